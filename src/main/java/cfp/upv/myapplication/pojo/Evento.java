/*
 * Serializable data for one sports event, passed between activities as the "Evento" extra. Title,
 * description, date, place and key are public fields and can also be set through setters. The
 * remaining fields are reached only through getters and setters.
 */
package cfp.upv.myapplication.pojo;

import java.io.Serializable;

/**
 * Evento deportivo. Viaja entre activities como extra "Evento"
 */
public class Evento implements Serializable {
    public String titulo;
    public String descripcion;
    public String fecha;
    public String lugar;
    /**
     * Used as the child name under "eventos", and its hashCode is the request code of the event's
     * alarm, so it has to be set before saving or scheduling.
     */
    public String clave;
    /**
     * Kept apart from the date: screens join them as "fecha hora" for the "dd/MM/yyyy HH:mm"
     * format.
     */
    private String hora;
    private String deporte;
    private String idCreador;
    /**
     * Primitive coordinates default to 0.0 when they were never set.
     */
    private double latitud;
    private double longitud;
    private int numapuntados;
    private boolean bApuntado;

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public void setLugar(String lugar) {
        this.lugar = lugar;
    }

    public String getClave() {
        return clave;
    }

    public void setclave(String clave) {
        this.clave = clave;
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public String getDeporte() {
        return deporte;
    }

    public void setDeporte(String deporte) {
        this.deporte = deporte;
    }

    public String getIdCreador() {
        return idCreador;
    }

    public void setIdCreador(String idCreador) {
        this.idCreador = idCreador;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public int getNumapuntados() {
        return numapuntados;
    }

    public void setNumapuntados(int numapuntados) {
        this.numapuntados = numapuntados;
    }

    public boolean isbApuntado() {
        return bApuntado;
    }

    public void setbApuntado(boolean bApuntado) {
        this.bApuntado = bApuntado;
    }
}

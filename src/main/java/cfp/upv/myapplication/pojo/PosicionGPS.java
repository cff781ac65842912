/*
 * One point of a recorded route, with getters and setters for position, altitude, speed and
 * distance in metres from the start.
 */
package cfp.upv.myapplication.pojo;

/**
 * Punto de una ruta grabada (rutas/ruta_<clave>); distancia en metros desde la salida
 */
public class PosicionGPS {
    private double latitud;
    private double longitud;
    private double altitud;
    private double velocidad;
    private double distancia;

    /**
     * A public no-argument constructor lets reflection-based mappers, such as Firebase's
     * DataSnapshot.getValue(Class), create instances and then fill them through the setters.
     */
    public PosicionGPS() {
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

    public double getAltitud() {
        return altitud;
    }

    public void setAltitud(double altitud) {
        this.altitud = altitud;
    }

    public double getVelocidad() {
        return velocidad;
    }

    public void setVelocidad(double velocidad) {
        this.velocidad = velocidad;
    }

    public double getDistancia() {
        return distancia;
    }

    public void setDistancia(double distancia) {
        this.distancia = distancia;
    }
}

// Sustituto de com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database): un árbol
// JSON en memoria (LinkedHashMap / String / Long / Double / Boolean) para todo el proceso. Los nodos no
// se modifican nunca: cada escritura copia los mapas de su camino, así las instantáneas no cambian.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instancia;

    private Object raiz;
    private final List<Registro> registros = new ArrayList<>();
    // Cambia con reiniciar(): las llamadas ya publicadas de antes no se entregan
    private int generacion;

    /** Escucha de hijos viva: su consulta y los hijos que cumplían la última vez. */
    private static class Registro {
        Query consulta;
        ChildEventListener oyente;
        LinkedHashMap<String, Object> anterior;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instancia == null) instancia = new FirebaseDatabase();
        return instancia;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /** Vacía el árbol y olvida todas las escuchas (para pruebas y el lanzador). */
    public synchronized void reiniciar() {
        Log.d("JCP....", "FirebaseDatabase reiniciada");
        raiz = null;
        registros.clear();
        generacion++;
    }

    synchronized Object leer(List<String> ruta) {
        return bajar(raiz, ruta);
    }

    synchronized void escribir(List<String> ruta, Object valor) {
        raiz = poner(raiz, ruta, 0, aArbol(valor));
        for (Registro reg : registros) {
            LinkedHashMap<String, Object> nuevo = reg.consulta.hijos();
            diferencias(reg.oyente, reg.anterior, nuevo);
            reg.anterior = nuevo;
        }
    }

    synchronized void registrar(Query consulta, ChildEventListener oyente) {
        Registro reg = new Registro();
        reg.consulta = consulta;
        reg.oyente = oyente;
        reg.anterior = consulta.hijos();
        registros.add(reg);
        diferencias(oyente, new LinkedHashMap<String, Object>(), reg.anterior);
    }

    synchronized void quitar(ChildEventListener oyente) {
        for (int i = registros.size() - 1; i >= 0; i--) {
            if (registros.get(i).oyente == oyente) registros.remove(i);
        }
    }

    private synchronized boolean registrado(ChildEventListener oyente) {
        for (Registro reg : registros) {
            if (reg.oyente == oyente) return true;
        }
        return false;
    }

    /** Quitados con su último valor; añadidos y cambiados con la clave anterior en el orden nuevo. */
    private void diferencias(ChildEventListener oyente, Map<String, Object> viejo, Map<String, Object> nuevo) {
        for (Map.Entry<String, Object> e : viejo.entrySet()) {
            if (!nuevo.containsKey(e.getKey())) avisar(oyente, 'R', e.getKey(), e.getValue(), null);
        }
        String previo = null;
        for (Map.Entry<String, Object> e : nuevo.entrySet()) {
            if (!viejo.containsKey(e.getKey())) avisar(oyente, 'A', e.getKey(), e.getValue(), previo);
            else if (!e.getValue().equals(viejo.get(e.getKey()))) avisar(oyente, 'C', e.getKey(), e.getValue(), previo);
            previo = e.getKey();
        }
    }

    /** Publica en el hilo principal un aviso de hijo: 'A' añadido, 'C' cambiado, 'R' quitado. */
    private void avisar(final ChildEventListener oyente, final char tipo, String clave, Object valor,
                        final String previo) {
        final DataSnapshot s = new DataSnapshot(clave, valor, false);
        publicar(new Runnable() {
            @Override
            public void run() {
                if (!registrado(oyente)) return;
                if (tipo == 'A') oyente.onChildAdded(s, previo);
                else if (tipo == 'C') oyente.onChildChanged(s, previo);
                else oyente.onChildRemoved(s);
            }
        });
    }

    /** Como el SDK real: nada se entrega dentro de la llamada que lo causa. */
    void publicar(final Runnable r) {
        final int gen = generacion;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (gen == generacion) r.run();
            }
        });
    }

    // ---- árbol ----

    static List<String> trocear(String ruta) {
        List<String> partes = new ArrayList<>();
        for (String p : ruta.split("/")) {
            if (!p.isEmpty()) partes.add(p);
        }
        return partes;
    }

    static Object bajar(Object nodo, List<String> ruta) {
        for (String p : ruta) {
            if (!(nodo instanceof Map)) return null;
            nodo = ((Map<?, ?>) nodo).get(p);
        }
        return nodo;
    }

    /** Devuelve una copia de nodo con valor en ruta[i..]; un mapa que queda vacío desaparece (null). */
    private static Object poner(Object nodo, List<String> ruta, int i, Object valor) {
        if (i == ruta.size()) return valor;
        Map<String, Object> copia = new LinkedHashMap<>();
        if (nodo instanceof Map) copia.putAll(castMapa(nodo));
        Object hijo = poner(copia.get(ruta.get(i)), ruta, i + 1, valor);
        if (hijo == null) copia.remove(ruta.get(i));
        else copia.put(ruta.get(i), hijo);
        return copia.isEmpty() ? null : copia;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMapa(Object nodo) {
        return (Map<String, Object>) nodo;
    }

    /** String, Number, Boolean, Map, List o bean (sus getters) a nodo del árbol. */
    static Object aArbol(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) {
            // Como Firebase: un número entero se lee después como Long
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0e15) return (long) d;
            return d;
        }
        if (v instanceof Number) return ((Number) v).longValue();
        Map<String, Object> mapa = new LinkedHashMap<>();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object hijo = aArbol(e.getValue());
                if (hijo != null) mapa.put(String.valueOf(e.getKey()), hijo);
            }
        } else if (v instanceof List) {
            int i = 0;
            for (Object o : (List<?>) v) {
                Object hijo = aArbol(o);
                if (hijo != null) mapa.put(String.valueOf(i), hijo);
                i++;
            }
        } else {
            for (Method m : v.getClass().getMethods()) {
                String n = m.getName();
                int prefijo = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
                if (prefijo == 0 || n.length() == prefijo || m.getParameterTypes().length != 0
                        || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) continue;
                if (prefijo == 2 && m.getReturnType() != boolean.class && m.getReturnType() != Boolean.class)
                    continue;
                try {
                    m.setAccessible(true);
                    Object hijo = aArbol(m.invoke(v));
                    if (hijo != null) mapa.put(propiedad(n, prefijo), hijo);
                } catch (Exception ex) {
                    throw new RuntimeException("No se puede leer " + n + " de " + v.getClass().getName(), ex);
                }
            }
        }
        return mapa.isEmpty() ? null : mapa;
    }

    /** Nombre de propiedad como Firebase: getNumApuntados -> numApuntados, getURL -> url. */
    static String propiedad(String metodo, int prefijo) {
        char[] c = metodo.substring(prefijo).toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) c[i] = Character.toLowerCase(c[i]);
        return new String(c);
    }
}

// Sustituto de com.google.firebase.database.DataSnapshot (Firebase Realtime Database): una vista
// inmutable de un nodo del árbol en memoria (o del resultado de una consulta).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String clave;
    private final Object valor;
    // true: los hijos del mapa ya vienen en el orden de la consulta; false: se recorren por clave
    private final boolean ordenado;

    DataSnapshot(String clave, Object valor, boolean ordenado) {
        this.clave = clave;
        this.valor = valor;
        this.ordenado = ordenado;
    }

    public boolean exists() {
        return valor != null;
    }

    /** Nunca null: un camino que no existe da una instantánea con exists() false. */
    public DataSnapshot child(String ruta) {
        List<String> partes = FirebaseDatabase.trocear(ruta);
        String k = partes.isEmpty() ? clave : partes.get(partes.size() - 1);
        return new DataSnapshot(k, FirebaseDatabase.bajar(valor, partes), false);
    }

    public long getChildrenCount() {
        return valor instanceof Map ? ((Map<?, ?>) valor).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> hijos = new ArrayList<>();
        if (!(valor instanceof Map)) return hijos;
        Map<String, Object> mapa = FirebaseDatabase.castMapa(valor);
        List<String> claves = new ArrayList<>(mapa.keySet());
        if (!ordenado) {
            Collections.sort(claves, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return Query.compararClaves(a, b);
                }
            });
        }
        for (String k : claves) hijos.add(new DataSnapshot(k, mapa.get(k), false));
        return hijos;
    }

    /** String, Long, Double, Boolean, un Map (copia) para un nodo con hijos, o null. */
    public Object getValue() {
        return copiar(valor);
    }

    /** Convierte el valor a la clase: números al tipo pedido; un nodo a bean por sus setters. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> clase) {
        return (T) aTipo(valor, clase);
    }

    private static Object copiar(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> copia = new HashMap<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.castMapa(v).entrySet())
            copia.put(e.getKey(), copiar(e.getValue()));
        return copia;
    }

    private static Object aTipo(Object v, Class<?> t) {
        if (v == null) return null;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (t == double.class || t == Double.class) return n.doubleValue();
            if (t == float.class || t == Float.class) return n.floatValue();
            if (t == long.class || t == Long.class) return n.longValue();
            if (t == int.class || t == Integer.class) return n.intValue();
        }
        if (t == boolean.class) t = Boolean.class;
        if (t.isInstance(v)) return copiar(v);
        if (!(v instanceof Map) || t.isPrimitive() || t.isInterface())
            throw new RuntimeException("No se puede convertir " + v + " a " + t.getName());
        try {
            Constructor<?> c = t.getDeclaredConstructor();
            c.setAccessible(true);
            Object bean = c.newInstance();
            Map<String, Object> mapa = FirebaseDatabase.castMapa(v);
            for (Method m : t.getMethods()) {
                String n = m.getName();
                if (!n.startsWith("set") || n.length() == 3 || m.getParameterTypes().length != 1
                        || Modifier.isStatic(m.getModifiers())) continue;
                Object hijo = mapa.get(FirebaseDatabase.propiedad(n, 3));
                if (hijo != null) m.invoke(bean, aTipo(hijo, m.getParameterTypes()[0]));
            }
            return bean;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("No se puede crear " + t.getName(), e);
        }
    }
}

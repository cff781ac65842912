// Sustituto de com.google.firebase.database.Query (Firebase Realtime Database): ordena y filtra los
// hijos de un nodo del árbol en memoria con las reglas de Firebase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final List<String> ruta;
    // Sin campo ni porClave: referencia simple (el nodo tal cual, hijos por clave)
    private String campo;
    private boolean porClave;
    private String inicio;
    private String fin;

    Query(FirebaseDatabase db, List<String> ruta) {
        this.db = db;
        this.ruta = ruta;
    }

    private Query copia(String campo, boolean porClave, String inicio, String fin) {
        Query q = new Query(db, ruta);
        q.campo = campo;
        q.porClave = porClave;
        q.inicio = inicio;
        q.fin = fin;
        return q;
    }

    public Query orderByChild(String campo) {
        return copia(campo, false, inicio, fin);
    }

    public Query orderByKey() {
        return copia(null, true, inicio, fin);
    }

    public Query startAt(String valor) {
        return copia(campo, porClave, valor, fin);
    }

    public Query endAt(String valor) {
        return copia(campo, porClave, inicio, valor);
    }

    public Query equalTo(String valor) {
        return copia(campo, porClave, valor, valor);
    }

    /** Sin efecto: todo está ya en memoria. */
    public void keepSynced(boolean mantener) {
    }

    /** Avisa de cada hijo que cumple y queda viva para las escrituras siguientes. */
    public ChildEventListener addChildEventListener(ChildEventListener oyente) {
        db.registrar(this, oyente);
        return oyente;
    }

    /** Deja de avisar a la escucha, también de lo ya publicado y aún no entregado. */
    public void removeEventListener(ChildEventListener oyente) {
        db.quitar(oyente);
    }

    /** Una sola entrega del resultado tal como está en el momento de la llamada. */
    public void addListenerForSingleValueEvent(final ValueEventListener oyente) {
        final DataSnapshot s;
        if (campo == null && !porClave) {
            s = new DataSnapshot(clave(), db.leer(ruta), false);
        } else {
            LinkedHashMap<String, Object> h = hijos();
            s = new DataSnapshot(clave(), h.isEmpty() ? null : h, true);
        }
        db.publicar(new Runnable() {
            @Override
            public void run() {
                oyente.onDataChange(s);
            }
        });
    }

    String clave() {
        return ruta.isEmpty() ? null : ruta.get(ruta.size() - 1);
    }

    /** Hijos que cumplen los filtros, en el orden de la consulta. */
    LinkedHashMap<String, Object> hijos() {
        Object nodo = db.leer(ruta);
        List<Map.Entry<String, Object>> lista = new ArrayList<>();
        if (nodo instanceof Map) {
            for (Map.Entry<String, Object> e : FirebaseDatabase.castMapa(nodo).entrySet()) {
                if ((inicio == null || comparar(e, inicio) >= 0) && (fin == null || comparar(e, fin) <= 0))
                    lista.add(e);
            }
        }
        Collections.sort(lista, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                if (campo != null) {
                    int c = compararValores(valorOrden(a), valorOrden(b));
                    if (c != 0) return c;
                }
                return compararClaves(a.getKey(), b.getKey());
            }
        });
        LinkedHashMap<String, Object> res = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : lista) res.put(e.getKey(), e.getValue());
        return res;
    }

    /** Posición del hijo respecto a un límite de startAt / endAt / equalTo. */
    private int comparar(Map.Entry<String, Object> e, String limite) {
        if (campo != null) return compararValores(valorOrden(e), limite);
        return compararClaves(e.getKey(), limite);
    }

    private Object valorOrden(Map.Entry<String, Object> e) {
        return FirebaseDatabase.bajar(e.getValue(), FirebaseDatabase.trocear(campo));
    }

    /** Orden de Firebase: ausente, false, true, números, textos, objetos. */
    static int compararValores(Object a, Object b) {
        int ta = rango(a);
        int tb = rango(b);
        if (ta != tb) return ta < tb ? -1 : 1;
        if (ta == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ta == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rango(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return ((Boolean) v) ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** Orden de claves de Firebase: las enteras primero y por valor ("2" antes que "10"), luego texto. */
    static int compararClaves(String a, String b) {
        Long ia = entero(a);
        Long ib = entero(b);
        if (ia != null && ib != null) {
            int c = ia.compareTo(ib);
            return c != 0 ? c : Integer.compare(a.length(), b.length());
        }
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Long entero(String clave) {
        if (!clave.matches("-?[0-9]{1,10}")) return null;
        long n = Long.parseLong(clave);
        return (n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE) ? n : null;
    }
}

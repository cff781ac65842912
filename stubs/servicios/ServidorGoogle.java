// Sustituye a dos servicios web de Google: la Directions API (GET /maps/api/directions/xml) y el
// servicio HTTP "legacy" de Firebase Cloud Messaging (POST /fcm/send). Un HttpServer del JDK en
// 127.0.0.1; iniciar() lo arranca una vez y apunta a él las propiedades directions.url y fcm.url.
package servicios;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ServidorGoogle {

    // Tramos en que se parte la línea recta entre origen y destino
    private static final int NUM_TRAMOS = 3;

    private static HttpServer servidor;
    private static final List<String> mensajes = new ArrayList<String>();

    public static synchronized int iniciar() {
        if (servidor == null) {
            try {
                final HttpServer nuevo = HttpServer.create(
                        new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                nuevo.createContext("/maps/api/directions/xml", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange intercambio) throws IOException {
                        responder(intercambio, "text/xml; charset=UTF-8",
                                xmlRuta(intercambio.getRequestURI().getQuery()));
                    }
                });
                nuevo.createContext("/fcm/send", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange intercambio) throws IOException {
                        String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                        System.out.println("FCM: " + cuerpo);
                        int n;
                        synchronized (mensajes) {
                            mensajes.add(cuerpo);
                            n = mensajes.size();
                        }
                        responder(intercambio, "application/json; charset=UTF-8", "{\"message_id\":" + n + "}");
                    }
                });
                nuevo.start();
                servidor = nuevo;
            } catch (IOException e) {
                throw new IllegalStateException("No se pudo arrancar ServidorGoogle", e);
            }
        }
        int puerto = servidor.getAddress().getPort();
        System.setProperty("directions.url", "http://127.0.0.1:" + puerto + "/maps/api/directions/xml?");
        System.setProperty("fcm.url", "http://127.0.0.1:" + puerto + "/fcm/send");
        return puerto;
    }

    // Los cuerpos JSON recibidos en /fcm/send, en orden de llegada (una copia)
    public static List<String> getMensajes() {
        synchronized (mensajes) {
            return new ArrayList<String>(mensajes);
        }
    }

    // La ruta: la línea recta de origin a destination partida en NUM_TRAMOS steps
    private static String xmlRuta(String consulta) {
        double[] origen = null, destino = null;
        for (String parametro : consulta.split("&")) {
            if (parametro.startsWith("origin=")) origen = leerPunto(parametro.substring(7));
            if (parametro.startsWith("destination=")) destino = leerPunto(parametro.substring(12));
        }
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<DirectionsResponse>\n <status>OK</status>\n <route>\n  <leg>\n");
        for (int i = 0; i < NUM_TRAMOS; i++) {
            double[] ini = interpolar(origen, destino, (double) i / NUM_TRAMOS);
            double[] fin = interpolar(origen, destino, (double) (i + 1) / NUM_TRAMOS);
            xml.append("   <step>\n");
            xml.append("    <start_location>").append(ubicacion(ini)).append("</start_location>\n");
            xml.append("    <end_location>").append(ubicacion(fin)).append("</end_location>\n");
            xml.append("    <polyline><points>").append(codificar(ini, fin))
                    .append("</points></polyline>\n");
            xml.append("   </step>\n");
        }
        xml.append("  </leg>\n");
        xml.append(" </route>\n</DirectionsResponse>\n");
        return xml.toString();
    }

    private static double[] leerPunto(String texto) {
        String[] partes = texto.split(",");
        return new double[]{Double.parseDouble(partes[0].trim()), Double.parseDouble(partes[1].trim())};
    }

    private static double[] interpolar(double[] a, double[] b, double t) {
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
    }

    private static String ubicacion(double[] punto) {
        return String.format(Locale.ROOT, "<lat>%.7f</lat><lng>%.7f</lng>", punto[0], punto[1]);
    }

    // Formato "encoded polyline" de Google: cada coordenada en 1e-5 grados, como diferencia con
    // la anterior, desplazada 1 bit a la izquierda (invertida si es negativa) y escrita en trozos
    // de 5 bits, de menor a mayor, cada uno + 63 y con 0x20 si le sigue otro trozo
    static String codificar(double[]... puntos) {
        StringBuilder texto = new StringBuilder();
        long latAnt = 0, lngAnt = 0;
        for (double[] punto : puntos) {
            long lat = Math.round(punto[0] * 1e5);
            long lng = Math.round(punto[1] * 1e5);
            codificarValor(lat - latAnt, texto);
            codificarValor(lng - lngAnt, texto);
            latAnt = lat;
            lngAnt = lng;
        }
        return texto.toString();
    }

    private static void codificarValor(long valor, StringBuilder texto) {
        long v = valor << 1;
        if (valor < 0) v = ~v;
        while (v >= 0x20) {
            texto.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        texto.append((char) (v + 63));
    }

    private static void responder(HttpExchange intercambio, String tipo, String texto) throws IOException {
        byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", tipo);
        intercambio.sendResponseHeaders(200, bytes.length);
        OutputStream salida = intercambio.getResponseBody();
        salida.write(bytes);
        salida.close();
    }
}

package cfp.upv.myapplication.manejadores_xml;

import com.google.android.gms.maps.model.LatLng;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Manejador SAX de la respuesta XML de la Directions API de Google
 * (DirectionsResponse/route/leg/step). Por cada step decodifica los puntos de su
 * polyline/points y los guarda en una lista, en el orden del documento.
 * El overview_polyline de la ruta no cuenta.
 */
public class ManejadorDirectionsAPI extends DefaultHandler {

    //Una lista de posiciones por cada step
    private ArrayList<ArrayList<LatLng>> arrPosicionesGPS;
    //Elementos abiertos, el ultimo arriba
    private ArrayDeque<String> pila;
    //Texto del points que se esta leyendo (puede llegar en varios trozos)
    private StringBuilder texto;

    public ArrayList<ArrayList<LatLng>> getArrPosicionesGPS() {
        return arrPosicionesGPS;
    }

    @Override
    public void startDocument() throws SAXException {
        arrPosicionesGPS = new ArrayList<ArrayList<LatLng>>();
        pila = new ArrayDeque<String>();
        texto = new StringBuilder();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        pila.push(nombre(localName, qName));
        texto.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        texto.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String elemento = pila.pop();
        //Solo el points de la polyline de un step: step/polyline/points
        if (elemento.equals("points") && pila.size() >= 2) {
            String padre = pila.pop();
            String abuelo = pila.peek();
            pila.push(padre);
            if (padre.equals("polyline") && abuelo.equals("step")) {
                arrPosicionesGPS.add(decodificar(texto.toString().trim()));
            }
        }
        texto.setLength(0);
    }

    //Sin espacios de nombres el nombre viene en qName, con ellos en localName
    private String nombre(String localName, String qName) {
        if (qName != null && qName.length() > 0) return qName;
        return localName;
    }

    /**
     * Decodifica el formato "encoded polyline" de Google: pares latitud, longitud en 1e-5 grados,
     * cada uno como diferencia con el anterior, en trozos de 5 bits (caracter - 63, el bit 0x20
     * indica que sigue otro trozo); el bit mas bajo indica si el valor es negativo.
     */
    private ArrayList<LatLng> decodificar(String codificado) {
        ArrayList<LatLng> posiciones = new ArrayList<LatLng>();
        int indice = 0;
        int lat = 0, lng = 0;
        while (indice < codificado.length()) {
            int[] valor = new int[2];
            for (int k = 0; k < 2; k++) {
                int resultado = 0, desplazamiento = 0, b;
                do {
                    b = codificado.charAt(indice++) - 63;
                    resultado |= (b & 0x1f) << desplazamiento;
                    desplazamiento += 5;
                } while (b >= 0x20);
                valor[k] = ((resultado & 1) != 0) ? ~(resultado >> 1) : (resultado >> 1);
            }
            lat += valor[0];
            lng += valor[1];
            posiciones.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return posiciones;
    }
}

package jalderex.com;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a driving-directions document (the XML form of the directions web service).
 */
public class GMapV2Direction {

    // the route's points in order: each step's polyline, decoded
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        Element leg = (Element) doc.getElementsByTagName("leg").item(0);
        for (Node n = leg.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("step"))
                points.addAll(decode_polyline(child_text(child((Element) n, "polyline"), "points")));
        }
        return points;
    }

    // the whole trip's duration, such as "12 mins"
    public String getDurationText(Document doc) {
        Element leg = (Element) doc.getElementsByTagName("leg").item(0);
        return child_text(child(leg, "duration"), "text");
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(name)) return (Element) n;
        }
        return null;
    }

    private static String child_text(Element parent, String name) {
        return child(parent, name).getTextContent().trim();
    }

    // the encoded polyline format: per point, the lat and lng deltas in 1e-5 degrees, 5 bits a char
    private static ArrayList<LatLng> decode_polyline(String encoded) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }
}

/*
 * Builds a directions query from the two points and the travel mode, downloads and parses the XML
 * reply on a background thread, and then on the main thread posts the parsed Document to the given
 * Handler as msg.obj. Any failure while opening, reading or parsing is printed and turns into a
 * null result. A null result sends no message, so the handler hears only of a successfully parsed
 * reply.
 */
package jalderex.com;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Fetches the directions document from start to end and hands it to the handler in msg.obj.
 */
public class GMapV2DirectionAsyncTask extends AsyncTask<Void, Void, Document> {

    // the directions web service; a setting can point it elsewhere
    public static final String DIRECTIONS_ADDRESS = System.getProperty("jalderex.directions.address", "https://maps.googleapis.com/maps/api/directions/xml");

    /**
     * Set once in the constructor and read later in doInBackground and onPostExecute.
     */
    private final Handler handler;
    private final LatLng start;
    private final LatLng end;
    private final String mode;

    public GMapV2DirectionAsyncTask(Handler handler, LatLng start, LatLng end, String mode) {
        this.handler = handler;
        this.start = start;
        this.end = end;
        this.mode = mode;
    }

    @Override
    protected Document doInBackground(Void... params) {
        // Coordinates go in as Java's default double text, e.g. origin=35.7,51.4, and mode is
        // appended as given.
        String url = DIRECTIONS_ADDRESS
                + "?origin=" + start.latitude + "," + start.longitude
                + "&destination=" + end.latitude + "," + end.longitude
                + "&sensor=false&units=metric&mode=" + mode;
        try {
            InputStream in = new URL(url).openStream();
            try {
                // The finally block closes the stream whether parsing returns or throws.
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Returning null here makes onPostExecute send nothing.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Document doc) {
        if (doc == null) return;
        // The handler must belong to a thread with a looper; onPostExecute runs on the main
        // thread.
        Message msg = new Message();
        msg.obj = doc;
        handler.sendMessage(msg);
    }
}

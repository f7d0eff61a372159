/*
 * Prepares each Robolectric test: a fresh test backend, granted storage and location permissions,
 * AsyncTasks run inline, an emptied app cache folder and no saved cellphone; stop_phone undoes the
 * executor override. The view helpers act on Jalderex_Lib.curr_activity, so view, text and click
 * work on whichever screen the app registered last. post and account talk to the backend directly
 * over HTTP at the jalderex.server.address property. sign_in goes through the app's own screens
 * and reads the activation code from the backend's SMS log.
 */
package jalderex.pakino;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Service_Provider_Lib;
import jalderex.stubs.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part in the tests: the backend stand-in answers, the permissions are granted, the
 * storage starts empty, and the app's requests run at once so that idle() delivers their replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class App_Case {
    /**
     * Replaced in every start_phone, so no test sees another test's backend state.
     */
    protected Backend backend;
    protected Application app;

    @Before
    public void start_phone() {
        backend = Backend.start(0);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the executor running each task on the calling thread, doInBackground finishes at
        // once; only the work posted to the main looper waits, and idle() then drains it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Deletes the app's Jalderex cache folder so no saved state carries from one test into the
        // next.
        delete(new File(Jalderex_Lib.Config.CACHE_PATH, "Jalderex"));
        // Clears the static cellphone, so a test starts with none unless it sets one.
        Jalderex_Service_Provider_Lib.cellphone = null;
    }

    @After
    public void stop_phone() {
        ShadowPausedAsyncTask.reset();
    }

    /** What the backend stand-in holds in its data file, such as "setting.0". */
    protected static String data(String key) throws Exception {
        Properties properties = new Properties();
        // Reads backend.properties from the Backend class's package on the classpath as UTF-8; a
        // missing key gives null.
        properties.load(new InputStreamReader(Backend.class.getResourceAsStream("backend.properties"), StandardCharsets.UTF_8));
        return properties.getProperty(key);
    }

    private static void delete(File file) {
        // listFiles is null for a missing folder or a plain file, which ends the recursion.
        // Children are deleted first, because File.delete fails on a folder that is not empty.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    protected static void idle() {
        // Runs every task already due on the main looper without moving its clock; delayed tasks
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void pass(int ms) {
        // Moves the main looper's clock forward by ms and runs everything that becomes due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected <T extends Activity> T open(Class<T> screen, String key) {
        Intent intent = new Intent(app, screen);
        if (key != null) intent.putExtra("key", key);
        // setup() takes the activity through create, start, resume and visible; idle() then
        // delivers the replies of requests started there.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The latest activity the app started (the latest first, each once), or null. */
    protected Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected String next_screen() {
        Intent intent = next();
        // A short name such as ".Activity_Tutorial" becomes "Activity_Tutorial", because every dot
        // is removed.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getShortClassName().replace(".", "");
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Every message shown so far, oldest first. */
    protected List<String> toasts() {
        List<String> texts = new ArrayList<>();
        // The toast's shadow keeps its text in a field named "text", which is read by reflection.
        for (Toast toast : shadowOf(app).getShownToasts()) texts.add(ReflectionHelpers.<String>getField(Shadow.extract(toast), "text"));
        return texts;
    }

    protected static View view(int id) {
        return Jalderex_Lib.curr_activity.findViewById(id);
    }

    protected static String string(int id) {
        return Jalderex_Lib.curr_activity.getString(id);
    }

    protected static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Every text view in the view and under it, in order. */
    protected static List<TextView> texts(View view) {
        List<TextView> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    protected static void click(int id) {
        // idle() after the click delivers the replies and posted work the click started.
        view(id).performClick();
        idle();
    }

    protected static void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** Signs up as a user does: cellphone, the rules accepted, the code from the SMS. */
    protected void sign_in(String cellphone) {
        open(Activity_User.class, null);
        type(R.id.et_cellphone, cellphone);
        ((CheckBox) view(R.id.cb_accept_rule)).setChecked(true);
        click(R.id.tv_enter_request);
        // The code is the last SMS the backend recorded for that cellphone, so the request click
        // must have reached it first.
        type(R.id.et_activate_code, backend.last_sms(cellphone));
        click(R.id.tv_activate);
        // Discards the intent started by the activation, so a test's next() sees only later
        // screens.
        next();
    }

    /** Posts a request to the backend as another phone would: the request code, then its params. */
    protected static String post(String... params) {
        // Params go as param0, param1 and so on, URL-encoded in UTF-8; post("0x402", "912", "3")
        // sends version_code=13971125&param0=0x402&param1=912&param2=3.
        StringBuilder form = new StringBuilder("version_code=13971125");
        for (int i = 0; i < params.length; i++)
            form.append("&param").append(i).append('=').append(URLEncoder.encode(params[i], StandardCharsets.UTF_8));
        try {
            // The address property must end in '/', because app-request.php is appended directly.
            HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("jalderex.server.address") + "app-request.php").openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = http.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            // HttpURLConnection throws for an error status as well, so any non-success reply ends
            // the test here.
            throw new UncheckedIOException(ex);
        }
    }

    /** Makes an account of a project (3 Customer, 2 Worker) as its app would; returns its password. */
    protected String account(String cellphone, int project_code) {
        post("0x402", cellphone, "" + project_code);
        // The backend's SMS from 0x402 is sent back with 0x403, and the second item of the decoded
        // JSON reply is returned.
        return Jalderex_Lib.Json.decode(post("0x403", cellphone, backend.last_sms(cellphone))).get(1);
    }

    /** The map of the screen's map fragment, once it is ready. */
    protected static GoogleMap map(FragmentActivity screen) {
        // A one-slot array holds the map because the lambda cannot assign a local; if the callback
        // has not run by the time idle() returns, null is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        idle();
        return map[0];
    }

    /** The phone's last known place, as its location service gives it. */
    protected void place(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // Only the GPS provider gets this location; code that asks other providers finds none.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }
}

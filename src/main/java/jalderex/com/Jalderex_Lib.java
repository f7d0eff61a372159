/*
 * Shared helpers for the app, grouped as static nested classes around one static Activity
 * reference. UI.init stores the current activity, and most helpers then act on it: toasts,
 * navigation, permissions, SMS, photo picking and network retries. So init has to run in each
 * activity before any of those helpers is called. Network calls go through Data_Request, which
 * puts the server request page in front of its parameters and runs a Post_Request AsyncTask; the
 * reply reaches an OnTaskCompleted listener on the main thread, and a failure shows a retry bar
 * that calls back through Try_Again. Image_Request looks first in a PNG cache under
 * Config.CACHE_PATH and downloads in the background only when no fresh copy exists; IO keeps text
 * files in a sibling data folder.
 */
package jalderex.com;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import jalderex.pakino.Activity_Dashboard;
import jalderex.pakino.Activity_Splash;
import jalderex.pakino.R;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class Jalderex_Lib {


    /**
     * Holds the activity last passed to UI.init; within this class it is assigned nowhere else.
     * Notification.clear_all, Audio_Player.play and nearly every Android, Photo_Picker, Opener and
     * retry helper dereference it without a null check. Calling any of them before the first init
     * therefore throws a NullPointerException.
     */
    public static Activity curr_activity = null; // save activity for use in other classes, methods, and functions



    //region firebase
    public static final String FIREBASE_TOKEN_CUSTOMER = "YOUR_FIREBASE_SERVER_KEY_CUSTOMER";
    public static final String FIREBASE_TOKEN_WORKER = "YOUR_FIREBASE_SERVER_KEY_WORKER";
    /**
     * The choice is inverted on purpose or not: when PROJECT_TYPE is Worker this picks the
     * customer key, and for any other project type it picks the worker key.
     */
    public static final String FIREBASE_TOKEN = Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Worker
            ? FIREBASE_TOKEN_CUSTOMER
            : FIREBASE_TOKEN_WORKER
            ;

    /**
     * Groups topic subscription, local notification posting and clearing of this app's status bar
     * notifications.
     */
    public static class Notification {

        /**
         * Every device that passes true joins the same fixed topic, so a message sent to that
         * topic reaches all subscribed installs at once. Passing false leaves the topic. Passing a
         * null Boolean throws a NullPointerException when it is unboxed in the if.
         */
        public static void set_active (Boolean is_notification_enable) {

            if(is_notification_enable) {

                FirebaseMessaging.getInstance()
                        .subscribeToTopic("Jalderex_Topic");
            } else {

                FirebaseMessaging.getInstance()
                        .unsubscribeFromTopic("Jalderex_Topic");
            }

        }


        /**
         * Posts a notification that opens the splash activity with page_name as its "key" extra.
         * Any exception in the whole sequence is caught and only printed, so a failure posts
         * nothing and the caller is never told.
         */
        public static void create(Context context,
                           int notification_id,
                           String page_name,
                           String title,
                           String msg) {

            try {
                /***** Get Default Time Value *****/
                long when = System.currentTimeMillis();

                /***** Create NotificationManager object *****/
                NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);

                //  setting open activity
                Intent notificationIntent = new Intent(context, Activity_Splash.class);
                // The splash activity receives page_name under "key", the same extra name that
                // Android.open_activity uses for its param.
                notificationIntent.putExtra("key", page_name);
                // With CLEAR_TOP, an existing instance of the splash activity in the task is
                // brought forward and the activities above it are finished, instead of a second
                // copy being stacked on top.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // one request code a notification, so each keeps its own page
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notification_id,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                //  setting sound id
                Uri alarmSound = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                //region Build notification
                /***** Build Notification  *****/
                NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setSound(alarmSound)
                        .setAutoCancel(true).setWhen(when)
                        .setContentIntent(pendingIntent)
                        .setVibrate(new long[]{1000L, 1000L});

                /***** Fire Notification *****/
                notificationManager.notify(notification_id, mNotifyBuilder.build());

                // play sound
                play_sound(context);
                //endregion

            } catch (Exception ex) {

                // The stack trace is the only trace of a failure here; the method returns normally
                // either way.
                ex.printStackTrace();
            }

        }

        // region private components
        public static void clear_all() {

            //  clear all notification page
            NotificationManager notificationManager;
            // Goes through curr_activity, so clear_all throws a NullPointerException until UI.init
            // has run at least once.
            notificationManager = (NotificationManager) curr_activity.getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels every notification this app has posted, whatever id create gave it.
            notificationManager.cancelAll();
        }

        /**
         * Plays the default notification ringtone directly, on top of the sound already attached
         * to the builder in create. On a device where both are honoured the tone can therefore
         * sound twice.
         */
        private static void play_sound(Context context) {
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                // RingtoneManager.getRingtone can return null; the resulting NullPointerException
                // is caught below along with any other error.
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // endregion private components
    }
    //endregion firebase


    /**
     * @param text the text to hash
     * @return the hex MD5 digest, or null if MD5 is not available
     */
    public static String md5(String text) {

        // Stays null when the MD5 algorithm is unavailable, because the catch below is empty and
        // leaves it unchanged.
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same text can hash differently
            // where the default charset differs.
            byte[] array = md.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing in 0x100 forces three hex digits, and substring(1, 3) keeps the last two,
                // which pads each byte to two digits. Byte 0x0A becomes 0x10A, "10a", then "0a".
                // Byte -1 masks to 0xFF, becomes 0x1FF, "1ff", then "ff". A 16-byte digest thus
                // always yields 32 lowercase characters.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }

            digest = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return digest;
    }

    //region headers and method segments
    public static class IO {

        /**
         * Builds CACHE_PATH/cache_directory/, creates it and any missing parents, and returns it.
         * Both image helpers below use it to locate the image cache.
         */
        public static File get_cache_directory(String cache_directory) {
            File folder = new File(Config.CACHE_PATH + "/" + cache_directory + "/");
            // mkdirs returns false on failure, and that result is ignored, so the returned folder
            // may still not exist; later file writes into it then fail with an IOException.
            if (!folder.exists()) folder.mkdirs();
            return folder;
        }

        // true when the file was modified within the last `time` minutes
        public static boolean is_file_older_than(String fileName, int time) {

            // The data folder is created as a side effect of this lookup.
            File folder = get_cache_directory(Config.CACHE_DIRECTORY_DATA);
            folder = new File(folder, fileName + ".txt");

            Calendar cal = Calendar.getInstance();
            //  how many minutes ago (positive mean before, negative mean after)
            cal.add(Calendar.MINUTE, -time);
            // File.lastModified returns 0 for a missing file, which gives a date at the epoch.
            // That date lies before any real cutoff, so a missing file yields false.
            Date lastModDate = new Date(folder.lastModified());
            if (!lastModDate.before(cal.getTime())) {

                return true;
            }
            return false;
        }

        public static boolean is_file_exsits(String fileName) {

            try {
                // Builds the same data folder path as
                // get_cache_directory(Config.CACHE_DIRECTORY_DATA), but without the trailing-slash
                // helper; the check also creates the folder if it is absent.
                File folder = new File(Config.CACHE_PATH + "/" + Config.CACHE_DIRECTORY_DATA + "/");
                if (!folder.exists()) folder.mkdirs();

                // A ".txt" suffix is always added, so callers pass the bare name. The same name
                // maps to the same file in write_to_file, read_from_file and delete_file.
                File myFile = new File(folder, fileName + ".txt");
                if (myFile.exists()) return true;
            } catch (Exception ex) {

                ex.printStackTrace();
            }

            return false;

        }

        public static void write_to_file(String fileName,
                                         String body) {
            try {
                // Creates the data folder on first use so the FileOutputStream below has a parent
                // to write into.
                File folder = new File(Config.CACHE_PATH + "/" + Config.CACHE_DIRECTORY_DATA + "/");
                if (!folder.exists()) folder.mkdirs();

                File myFile = new File(folder, fileName + ".txt");
                if (!myFile.exists()) {
                    myFile.createNewFile();
                }

                // FileOutputStream without the append flag truncates the file, so each call
                // replaces the previous contents rather than adding to them. An IOException is
                // printed and swallowed.
                FileOutputStream fos = new FileOutputStream(myFile);
                try {
                    // getBytes uses the platform default charset, and read_from_file decodes with
                    // the same default, so text round-trips on one device.
                    fos.write(body.getBytes());
                } finally {
                    fos.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public static String read_from_file(String fileName) {

            // Stays empty if reading fails, so callers cannot tell an I/O error from an empty
            // file.
            String contents = "";

            try {

                File folder = new File(Config.CACHE_PATH + "/" + Config.CACHE_DIRECTORY_DATA + "/");
                if (!folder.exists()) folder.mkdirs();

                File myFile = new File(folder, fileName + ".txt");

                // A missing file is created empty here, so reading a name that was never written
                // leaves an empty file behind and returns "".
                if (!myFile.exists()) {
                    myFile.createNewFile();
                }

                // The file length is cast to int, and the byte array is sized to hold the whole
                // file in one read.
                int length = (int) myFile.length();

                byte[] bytes = new byte[length];

                FileInputStream in = new FileInputStream(myFile);
                try {
                    in.read(bytes);
                } finally {
                    in.close();
                }

                // Decodes with the platform default charset, matching the encoding used by
                // write_to_file.
                contents = new String(bytes);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return contents;
        }

        /**
         * Deletes name.txt from the data folder if it is there. A missing file is not an error,
         * and the boolean result of delete is ignored.
         */
        public static void delete_file(String fileName) {
            try {

                File folder = new File(Config.CACHE_PATH + "/" + Config.CACHE_DIRECTORY_DATA + "/");
                if (!folder.exists()) folder.mkdirs();

                File myFile = new File(folder, fileName + ".txt");

                if (myFile.exists()) {
                    myFile.delete();
                }

            } catch (Exception ex) {

                ex.printStackTrace();
            }

        }


    }


    //region
    public interface OnTaskCompleted {

        /**
         * Receives the server reply from Post_Request.onPostExecute, on the main thread. It is not
         * called when the request fails or when the reply is the new-version marker.
         */
        void onTaskCompleted(final String result);
    }
    //endregion

    //region
    public interface Try_Again {
        /**
         * Lets the retry button re-send a request. Data_Request implements it, and
         * request_just_call passes an anonymous version of it.
         */
        void try_method ();
    }
    //endregion

    public static class Json {

        /**
         * @param str_json a JSON array of strings
         * @return the strings of the array, or null if the JSON is invalid
         */
        public static ArrayList<String> decode (String str_json) {
            // Stays null if the text is not a valid JSON array, because the empty catch leaves it
            // unchanged. Callers must tell null (invalid) apart from an empty list (valid "[]").
            ArrayList<String> al = null;
            try {

                JSONArray arr_json = new JSONArray(str_json);
                al = new ArrayList<String>();
                for (int i = 0; i < arr_json.length(); i++) {

                    // Elements keep their array order, so index i of the list matches index i of
                    // the JSON array.
                    String row = arr_json.getString(i);

                    al.add(row);
                }
            } catch (JSONException e) {
            }
            return al;
        }

    }

    public static class UI {

        /**
         * Set by init from the assets font. It stays null until init has run, and set_font would
         * then apply a null typeface.
         */
        private static Typeface activeFont;

        /**
         * To initialize the library for usage
         *
         * @param curr_activity current activity of your app
         */
        public static void init_without_action_bar(Activity curr_activity) {

            // Passes a null action bar, so the other overload sets the title and font and skips
            // the bar entirely.
            Jalderex_Lib.UI.init_without_action_bar(curr_activity, null);
        }


        /**
         * To initialize the library for usage
         *
         * @param curr_activity current activity of your app
         * @param actionBar     current action bar of your current activity
         */
        public static void init_without_action_bar(Activity curr_activity, ActionBar actionBar) {
            // An empty title and color 0 are passed only to satisfy init's signature. The bar is
            // hidden on the next line, so its color is never seen, but the activity title is still
            // cleared to "".
            Jalderex_Lib.UI.init(curr_activity, actionBar, "", 0);
            if (actionBar != null) actionBar.hide();
        }

        /**
         * * To initialize the library for usage
         *
         * @param curr_activity     current activity of your app
         * @param actionBar         current action bar of your current activity
         * @param activity_title    activity title that will be shown at top of the action bar
         * @param action_bar_bg_color the color of your action bar which must be a ColorInt
         */
        public static void init(Activity curr_activity,
                                ActionBar actionBar,
                                String activity_title,
                                int action_bar_bg_color) {

            // Has to come before the create_font call below. If the font asset is missing,
            // create_font's fallback path calls Android.echo, which shows its toast through
            // curr_activity.
            Jalderex_Lib.curr_activity = curr_activity;
            Jalderex_Lib.curr_activity.setTitle(activity_title);
            // Loads fonts/iransansz.ttf from assets; if that file cannot be loaded, the default
            // typeface of NORMAL style is used instead.
            Jalderex_Lib.UI.activeFont = Jalderex_Lib.Android.create_font(curr_activity, "iransansz.ttf", android.graphics.Typeface.NORMAL);
            if (actionBar != null) actionBar.setBackgroundDrawable(new ColorDrawable(action_bar_bg_color));

        }

        public static Typeface getFont() {
            return activeFont;
        }

        //region change default font
        public static void set_font(ViewGroup parent_view) {

            // Walks the whole view tree below parent_view depth first and applies the shared font
            // to every text view it finds. A null root simply returns.
            if (parent_view == null) return;

            int count = parent_view.getChildCount();
            View v;
            for (int i = 0; i < count; i++) {

                v = parent_view.getChildAt(i);

                // The EditText test comes before the TextView test because EditText is a subclass
                // of TextView; both branches set the same typeface.
                if (v instanceof ViewGroup) {
                    // recurse into child groups
                    set_font((ViewGroup) v);
                } else if (v instanceof EditText) {
                    ((EditText) v).setTypeface(getFont());
                } else if (v instanceof TextView) {
                    ((TextView) v).setTypeface(getFont());
                } else if (v instanceof Button) {
                    ((Button) v).setTypeface(getFont());
                }
            }

        }


        //endregion change default font
    }

    public static class String_Util {

        /**
         * The byte order mark as a single Java char, which is why exactly one character is removed
         * below.
         */
        private static final String UTF8_BOM = "\uFEFF";

        /**
         * Strips one leading BOM if present; a second BOM directly after it is kept. A null
         * argument throws a NullPointerException from startsWith. Post_Request relies on this so
         * that replies saved with a BOM still compare equal to Config.NEW_VERSION_REQUIRE.
         */
        public static String remove_utf8_bom(String s) {

            if (s.startsWith(UTF8_BOM)) {
                s = s.substring(1);
            }
            return s;
        }

        public static String get_clear_domain (String url) {

            if (url.startsWith("http://")) {

                url = url.substring(7);
            }

            if (url.startsWith("www.")) {

                url = url.substring(4);
            }

            return url;
        }
    }

    public static class Audio_Player {

        /**
         * Holds the current player, or null when nothing is loaded. Both stop and the completion
         * listener reset it to null after release.
         */
        private MediaPlayer mMediaPlayer;

        /**
         * Releases the native player and drops the reference, so a later play always creates a
         * fresh instance. Calling it when nothing is loaded does nothing.
         */
        public void stop () {

            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }

        /**
         * rid is a raw resource id. The player is built from the application context of
         * curr_activity, so UI.init must have run first.
         */
        public void play (int rid) {

            // get current application context
            Context c = curr_activity.getApplicationContext();

            // A call made while a clip is still playing is ignored, with no queueing or restart.
            // Otherwise any finished or paused player is released before the new one is created.
            if ( ! (mMediaPlayer != null && mMediaPlayer.isPlaying())) {

                stop();

                // initialize a new media player
                mMediaPlayer = MediaPlayer.create(c, rid);

                // attach a listener to check for completion
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {

                        // Releasing on completion frees the player as soon as the clip ends, so
                        // the isPlaying test above sees null and lets the next play start.
                        stop();
                    }
                });

                // start playing the clip
                mMediaPlayer.start();
            }


        }


    }

    /**
     * Helpers that act on curr_activity: navigation, toasts, keyboard, screen size, dialing and
     * unit conversion, plus nested groups for animation, permissions, SMS, shortcuts, view
     * settings and sharing.
     */
    public static class Android {

        /**
         * @return the font from the assets "fonts" folder, or the default font of the given style
         */
        public static Typeface create_font(Activity activity, String path, int style) {

            // Callers pass only the file name; the "fonts" folder is added below. createFromAsset
            // throws a RuntimeException for a missing asset, and that triggers the fallback to the
            // default typeface of the given style.
            Typeface typeface = null;
            try {
                path = "fonts" + File.separator + path;
                typeface = Typeface.createFromAsset(activity.getApplicationContext().getAssets(), path);
            } catch (RuntimeException ex) {
                // Shows the failure as a toast through echo, which needs curr_activity set;
                // UI.init sets it before it calls this method.
                Jalderex_Lib.Android.echo("Unable to create font: " +
                        path + ", " +
                        ex.getMessage());
                typeface = Typeface.defaultFromStyle(style);
            }

            return typeface;
        }

        //  convert unit of px to sp
        public static float px_to_sp(float px, Context ctx) {

            // Divides by scaledDensity, which includes the user's font scale. With scaledDensity
            // 2.0, 36 px gives 18 sp; the retry button passes this value to setTextSize, which
            // takes sp by default.
            float scaledDensity = ctx.getResources().getDisplayMetrics().scaledDensity;
            return px / scaledDensity;
        }

        // convert unit of dp to px
        public static int dp_to_px(int dp, Context ctx) {

            // Multiplies by the density factor and truncates toward zero. With density 2.0, 80 dp
            // gives 160 px; with density 1.5, 25 dp gives 37.5, which becomes 37.
            float scale = ctx.getResources().getDisplayMetrics().density;
            int pixels = (int) (dp * scale);
            return pixels;
        }

        /**
         * @param phone_number the number shown in the dialer
         */
        public static void dial(String phone_number) {

            // ACTION_DIAL only opens the dialer with the number filled in. It does not place the
            // call, so it needs no call permission.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phone_number));
            curr_activity.startActivity(intent);
        }



        /**
         * This function close the keyboard
         */
        public static void close_keyboard() {

            // Check if no view has focus:
            View view = curr_activity.getCurrentFocus();
            // Only a focused view has a window token to hide the keyboard from; if nothing has
            // focus the method does nothing.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) curr_activity
                        .getSystemService (
                                curr_activity.getApplicationContext().INPUT_METHOD_SERVICE
                        );

                // Flag 0 hides the keyboard whether the user opened it or it was opened by the
                // system.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        /**
         * To open target activity
         *
         * @param target target activity that you want to switch
         */
        public static void open_activity(Class target) {
            // Passes a null param, so no "key" extra is added, and the task is not cleared.
            open_activity(target, null);

            // IMPORTANT: if you use getIntent().getStringExtra("key") in your target activity, the value of String is null
        }

        /**
         * To open target activity
         *
         * @param target target activity that you want to switch
         * @param param  a variable to pass key to target activity and getIntent().getStringExtra("key") will get your string key
         */
        public static void open_activity(Class target, String param) {
            open_activity(target, param, false);
        }

        /**
         * @param target target activity that you want to switch
         * @param param  a variable to pass key to target activity and getIntent().getStringExtra("key") will get your string key
         * @param is_new whether to start the activity in a new, cleared task
         */
        public static void open_activity(Class target, String param, boolean is_new) {

            // The intent is built on curr_activity, so the new screen starts from whichever
            // activity last called UI.init.
            Intent myIntent = new Intent(curr_activity, target);
            // NEW_TASK together with CLEAR_TASK removes every activity of the task, so Back from
            // the target leaves the app instead of returning to earlier screens.
            if (is_new) myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Stored under the same "key" extra that Notification.create uses, so a target can
            // read its page argument in one way from either source.
            if (param != null) myIntent.putExtra("key", param);
            curr_activity.startActivity(myIntent);
        }

        /**
         * * To send a message to user using Toast.makeText(...) method
         *
         * @param msg          message
         */
        public static void echo(String msg){

            // Any failure here, such as a null curr_activity or a call from a thread that cannot
            // show toasts, is logged under the "Jalderex Error" tag instead of being thrown.
            try {
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(curr_activity.getApplicationContext(), msg, duration);
                toast.show();
            } catch (Exception ex) {

                // The message may be null; the "" + in the log call turns it into the text "null"
                // rather than passing a null string.
                String message = ex.getMessage();
                Log.d("Jalderex Error", "" + message);
            }
        }

        /**
         * Same as the previous echo, but this method gets a string resource id and shows its value.
         * @param id the id of multi-language string
         */
        public static void echo(int id) {

            // Unlike echo(String), this version has no try block, so a null curr_activity or an
            // unknown resource id throws to the caller.
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(curr_activity.getApplicationContext(), id, duration);
            toast.show();
        }


        /**
         * Does nothing in the release version.
         * @param ex any exception that happen in the code
         */
        public static void echo_stack_trace(Exception ex) {
            if (Config.is_release_version) return;
        }

        // detect emulator of Android
        public static boolean is_emulator () {
            // Returns true if any one of these build properties matches a known emulator value. A
            // single match is enough, and a real device whose build strings happen to match will
            // also be reported as an emulator.
            return Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk".equals(Build.PRODUCT);
        }

        /**
         * Reads the default display's metrics through the application context. Depending on the
         * platform, widthPixels may leave out areas such as system bars.
         */
        public static int get_screen_width() {
            Context ctx = curr_activity.getApplicationContext();
            WindowManager wm = (WindowManager) ctx
                    .getSystemService(curr_activity.getApplicationContext().WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            return metrics.widthPixels;
        }

        /**
         * Same lookup as get_screen_width, returning the height in pixels of the default display.
         */
        public static int get_screen_height() {
            Context ctx = curr_activity.getApplicationContext();
            WindowManager wm = (WindowManager) ctx
                    .getSystemService(curr_activity.getApplicationContext().WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            return metrics.heightPixels;
        }

        //region view_animation
        public static class Animation {

            /**
             * Prepares the views for translation_x_run: each becomes visible but fully transparent
             * and is shifted x pixels along X. It should be called before the run step.
             */
            public static void translation_x_init(int x, View... views) {
                for (View v: views) {
                    v.setVisibility(View.VISIBLE);
                    v.setAlpha(0);
                    v.setTranslationX(x);
                }
            }

            /**
             * Animates each view back to its laid-out position and to full opacity over time
             * milliseconds. Views set up by translation_x_init slide in from their offset while
             * fading in.
             */
            public static void translation_x_run(int time, View... views) {
                for (View v: views) {
                    v
                            .animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(time);
                }
            }
        }
        //endregion view_animation

        //region
        public static class Permission {

            /**
             * Requests storage and location access. The toast shown below appears only when at
             * least one of the two storage permissions is missing.
             */
            public static void init_permission () {

                // Both storage permissions are tested, and a missing read or write permission is
                // enough to show the message.
                if ( ! Android.Permission.has_permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                || ! Android.Permission.has_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    Jalderex_Lib.Android.echo("\u067e\u0627\u06a9\u06cc\u0646\u0648 \u062c\u0647\u062a \u0639\u0645\u0644\u06a9\u0631\u062f \u0635\u062d\u06cc\u062d \u0648 \u0630\u062e\u06cc\u0631\u0647 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u062e\u0648\u062f \u0646\u06cc\u0627\u0632 \u0628\u0647 \u062f\u0633\u062a\u0631\u0633\u06cc \u0641\u0627\u06cc\u0644 \u062f\u0627\u0631\u062f");
                }

                // Each request call checks its own permission first, so only permissions not yet
                // granted are asked for. All four calls use request code 1.
                Android.Permission.request_permission(Manifest.permission.READ_EXTERNAL_STORAGE);
                Android.Permission.request_permission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Android.Permission.request_permission(Manifest.permission.ACCESS_FINE_LOCATION);
                Android.Permission.request_permission(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            /**
             * @param permission could be android.Manifest.permission.___
             *                   like ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION or ...
             * @return true if current user has accepted this permission or
             * false if current users is denied.
             */
            public static boolean has_permission (@NonNull String permission) {

                // Any exception, such as a null curr_activity, is treated as "not granted", so a
                // false result can also mean the check itself failed.
                try {

                    return (ContextCompat
                            .checkSelfPermission(Jalderex_Lib.curr_activity, permission)
                            == PackageManager.PERMISSION_GRANTED);
                } catch (Exception ex) {
                    Android.echo_stack_trace(ex);
                    ex.printStackTrace();
                }
                return false;
            }

            /**
             * @param permission could be android.Manifest.permission.___
             *                   like ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION or ...
             */
            public static void request_permission (@NonNull String permission) {

                try {

                    // The check is repeated here, so callers can ask for a permission that is
                    // already granted without a dialog being shown.
                    if (ContextCompat.checkSelfPermission(Jalderex_Lib.curr_activity, permission) != PackageManager.PERMISSION_GRANTED) {

                        // Request code 1 is fixed. Results reach onRequestPermissionsResult of
                        // curr_activity, which cannot tell these permissions apart by code.
                        ActivityCompat.requestPermissions(Jalderex_Lib.curr_activity, new String[]{permission}, 1);
                    }
                } catch (Exception ex) {
                    Android.echo_stack_trace(ex);
                    ex.printStackTrace();
                }
            }

        } // end permission
        //endregion

        //region
        public static class SMS {

            /**
             * Sends the text of the string resource named author_0 to number. Any exception is
             * shown as a toast with its message.
             */
            public static void send_sms (String number) {

                try {

                    // An empty number is replaced with the device's own line number, so the
                    // message is sent to this phone. A null number throws here and ends in the
                    // catch below.
                    if (number.isEmpty()) {

                        //---retrieve the phone number ---
                        TelephonyManager tMgr =(TelephonyManager)
                                curr_activity
                                        .getApplicationContext()
                                        .getSystemService(Context.TELEPHONY_SERVICE);
                        // getLine1Number can return null or an empty value on devices that do not
                        // expose it; sendTextMessage then fails and the catch below shows the
                        // error.
                        number = tMgr.getLine1Number();

                    }

                    //---sends an SMS message to another device---
                    String message =
                            curr_activity
                                    .getResources()
                                    .getString(
                                            curr_activity
                                                    .getResources()
                                                    .getIdentifier("author_0", "string",
                                                            curr_activity.getPackageName()));
                    // The "sent_msg" and "delivered_msg" action names must match the ones
                    // Sms_Notifications checks. That receiver has to be registered for these
                    // actions to report status.
                    PendingIntent piSent =
                            PendingIntent.getBroadcast(curr_activity.getBaseContext(), 0, new Intent("sent_msg"), 0);

                    // Uses the same request code 0 as the sent intent; the two differ in their
                    // action, so they are separate PendingIntents.
                    PendingIntent piDelivered =
                            PendingIntent.getBroadcast(curr_activity.getBaseContext(), 0,
                                    new Intent("delivered_msg"), 0);

                    SmsManager smsManager = SmsManager.getDefault();
                    // A null service center uses the default one. The two PendingIntents fire when
                    // the message is sent and when delivery is reported.
                    smsManager.sendTextMessage(number, null, message, piSent, piDelivered);

                } catch (Exception ex) {
                    Android.echo(ex.getMessage());
                }
            }

            /**
             * Turns the sent and delivered broadcasts from send_sms into short toasts. Any result
             * code other than RESULT_OK counts as an error.
             */
            public static class Sms_Notifications extends
                    BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // The two ifs are independent, and an action matching neither name produces no
                    // toast.
                    String actionName = intent.getAction();

                    if (actionName.equals("sent_msg")) {
                        // getResultCode carries the outcome that SmsManager set when it fired the
                        // PendingIntent.
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                Toast.makeText(context, "Message is sent successfully",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(context, "Error in sending Message",
                                        Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                    if (actionName.equals("delivered_msg")) {
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                Toast.makeText(context, "Message is delivered",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(context, "Error in the delivery of message",
                                        Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }
            }
        }
        //endregion

        public static class Shortut {


            /**
             * Asks the launcher to add a home screen icon that opens the dashboard, using the
             * INSTALL_SHORTCUT broadcast. Launchers that do not listen for this broadcast ignore
             * it, and no result is returned.
             */
            public static void add_shortcut_to_home_screen () {

                Intent shortcutIntent = new Intent(
                        Jalderex_Lib.curr_activity.getApplicationContext(),
                        Activity_Dashboard.class);

                // ACTION_MAIN is set because the launcher starts shortcut intents as main entries.
                shortcutIntent.setAction(Intent.ACTION_MAIN);

                Intent addIntent = new Intent();
                addIntent
                        .putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                                shortcutIntent);
                // The label is fixed, and the remove method below uses the same name and intent so
                // that it can identify the same shortcut.
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "HelloWorldShortcut");
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(
                                Jalderex_Lib.curr_activity.getApplicationContext(),
                                R.drawable.ic_launcher));

                addIntent
                        .setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                Jalderex_Lib.curr_activity.getApplicationContext().sendBroadcast(addIntent);

            }

            /**
             * Mirrors add_shortcut_to_home_screen with the UNINSTALL_SHORTCUT action. It matches
             * the shortcut by the same intent and name, and needs no icon.
             */
            private static void remove_shortcut_to_home_screen () {

                Intent shortcutIntent = new Intent(
                        Jalderex_Lib.curr_activity.getApplicationContext(),
                        Activity_Dashboard.class);

                shortcutIntent.setAction(Intent.ACTION_MAIN);

                Intent addIntent = new Intent();
                addIntent
                        .putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                                shortcutIntent);
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "HelloWorldShortcut");
                addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
                Jalderex_Lib.curr_activity.getApplicationContext().sendBroadcast(addIntent);

            }
        }

        public static class View_Group_Setting {
            /**
             * Applies one visibility value, such as View.GONE, to every view id given. An id not
             * found in curr_activity makes findViewById return null and throws.
             */
            public static void set_visibile(int visibility, int... id) {

                for (int id_item: id)
                    Jalderex_Lib.curr_activity
                            .findViewById(id_item)
                            .setVisibility(visibility);
            }

            /**
             * setLeft moves the left edge directly, without layout params, so the next layout pass
             * of the parent can overwrite it.
             */
            public static void set_left(int val, int... id) {

                for (int id_item: id)
                    Jalderex_Lib.curr_activity
                            .findViewById(id_item)
                            .setLeft(val);
            }

            /**
             * Like set_left but for the right edge, with the same lifetime until the next layout
             * pass.
             */
            public static void set_right(int val, int... id) {

                for (int id_item: id)
                    Jalderex_Lib.curr_activity
                            .findViewById(id_item)
                            .setRight(val);
            }
        }

        public static class Share {

            /**
             * Sends plain text through the system chooser. The chooser title is the "sharing"
             * string, a space, and the app name string.
             */
            public static void share_text (String text) {

                Intent share_intent = new Intent(Intent.ACTION_SEND);
                share_intent.setType("text/plain");
                share_intent.putExtra(Intent.EXTRA_TEXT, text);
                curr_activity
                        .startActivity(Intent.createChooser(share_intent,

                                curr_activity.getResources().getString(R.string.sharing)+
                                        " "+
                                        curr_activity.getResources().getString(R.string.jalderex_app_name)



                        ));
            }
        }

    } // end Android class

    public static class Photo_Picker {
        public static void select_image_from_camera () {

            // Request code 0 marks a camera result for set_image_for_image_view. With no output
            // file given, camera apps usually return only a small thumbnail in the "data" extra.
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            curr_activity.startActivityForResult(takePicture, 0);
        }

        public static void select_image_from_gallery () {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Request code 1 marks a gallery result. The activity's onActivityResult has to pass
            // its arguments on to set_image_for_image_view for the image to appear.
            curr_activity.startActivityForResult(intent, 1);
        }

        /**
         * Decodes the picked image according to the request code, crops it to a centered square,
         * resizes it, and shows it in iv. Any other request code, or a result other than
         * RESULT_OK, leaves bm null and returns without changing the view.
         */
        public static void set_image_for_image_view (ImageView iv, int requestCode,
                                                     int resultCode, Intent imageReturnedIntent) {

            Bitmap bm = null;
            try {
                switch (requestCode) {
                    case 0:
                        if (resultCode == Activity.RESULT_OK) {
                            // Some camera apps return a content Uri and others only put a bitmap
                            // in the extras. Both cases are handled below.
                            Uri selectedImage = imageReturnedIntent.getData();

                            if (selectedImage == null) {

                                // The thumbnail bitmap is taken from the "data" extra when no Uri
                                // came back.
                                bm =
                                        (Bitmap) imageReturnedIntent
                                                .getExtras()
                                                .get("data");
                            } else {


                                bm = MediaStore
                                        .Images
                                        .Media
                                        .getBitmap(
                                                curr_activity
                                                        .getContentResolver(),
                                                selectedImage);
                            }
                        }
                        break;

                    case 1:
                        if (resultCode == Activity.RESULT_OK) {
                            Uri selectedImage = imageReturnedIntent.getData();

                            // A gallery result always carries a Uri; loading it can throw the
                            // IOException handled at the end.
                            bm = MediaStore
                                    .Images
                                    .Media
                                    .getBitmap(
                                            curr_activity
                                                    .getContentResolver(),
                                            selectedImage);
                        }
                        break;
                }

                if (bm == null) return;

                // Crop to square and resize bitmap to 256 x 256
                bm = Jalderex_Lib.Image.crop_bitmap_to_square(bm);
                // Both sides use the same size, so the square crop keeps its aspect ratio.
                // Image.resize returns null on failure, and that case shows the invalid-image
                // message.
                bm = Jalderex_Lib.Image.resize(bm, Jalderex_Service_Provider_Lib.USER_IMAGE_SIZE, Jalderex_Service_Provider_Lib.USER_IMAGE_SIZE);
                if (bm != null) {
                    iv.setImageBitmap(bm);
                } else {
                    Jalderex_Lib.Android.echo(R.string.select_valid_image);
                }

            } catch (IOException e) {
                // Read errors from the content resolver end here; the ImageView keeps its previous
                // image.
                Jalderex_Lib.Android.echo("Error getting bitmap : " + e.getMessage());
            }
        }
    }

    public static class Image {

        /**
         * Cuts the largest centered square from the bitmap. For 800 x 600, the left edge is 800/2
         * - 600/2 = 100, giving a 600 x 600 square from x 100. For 600 x 800, the top edge is 100
         * instead.
         */
        public static Bitmap crop_bitmap_to_square(Bitmap srcBmp){
            Bitmap dstBmp;
            // Width equal to height takes this branch with offset 0, so the square is the whole
            // image.
            if (srcBmp.getWidth() >= srcBmp.getHeight()){
                dstBmp = Bitmap.createBitmap(
                        srcBmp,
                        srcBmp.getWidth()/2 - srcBmp.getHeight()/2,
                        0,
                        srcBmp.getHeight(),
                        srcBmp.getHeight()
                );
            }
            else {
                dstBmp = Bitmap.createBitmap(
                        srcBmp,
                        0,
                        srcBmp.getHeight()/2 - srcBmp.getWidth()/2,
                        srcBmp.getWidth(),
                        srcBmp.getWidth()
                );
            }
            return dstBmp;
        }

        /**
         * Scales each axis on its own, so a non-square source is stretched to the target shape.
         * For 600 x 300 to 200 x 200, the factors are 0.333 and 0.667. Filtering is off, unlike
         * the filtered resize inside DownloadImageTask.
         */
        public static Bitmap resize(Bitmap bm, int newWidth, int newHeight)
        {
            // Stays null if anything throws, such as a null bitmap or a zero size, because the
            // catch below is empty.
            Bitmap resizedBitmap = null;
            try {
                int width = bm.getWidth();
                int height = bm.getHeight();
                float scaleWidth = ((float) newWidth) / width;
                float scaleHeight = ((float) newHeight) / height;
                // create a matrix for the manipulation
                Matrix matrix = new Matrix();
                // resize the bit map
                matrix.postScale(scaleWidth, scaleHeight);

                // recreate the new Bitmap
                resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
                        matrix, false);
            } catch (Exception ex) {

            }
            return resizedBitmap;
        }

        /**
         * Returns the bitmap as Base64 text of its PNG bytes, or "" for a null bitmap or any
         * failure.
         */
        public static String bitmap_to_string (Bitmap bm) {

            String encoded = "";
            if (bm != null) {
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // PNG is lossless and ignores the quality value, so 60 has no effect on the
                    // output.
                    bm.compress(
                            Bitmap.CompressFormat.PNG, 60, byteArrayOutputStream);

                    byte[] byteArray =
                            byteArrayOutputStream.toByteArray();

                    // Flag 0 is Base64.DEFAULT, which inserts line breaks into long output. A
                    // receiver has to accept or strip them.
                    encoded =
                            Base64.encodeToString(byteArray,
                                    0);
                } catch (Exception ex) {
                }
            }
            return encoded;

        }


    }

    public static class Internet {

        /**
         * Opens outside apps or pages. The app-specific variants fall back to the web page when no
         * app handles their link.
         */
        public static class Opener {

            public static void open_website (String url) {
                // No handler check is made here, so a device without a browser throws
                // ActivityNotFoundException to the caller.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                curr_activity.startActivity(browserIntent);
            }

            public static void open_instagram (String instagram_page_name) {

                // The "_u/" path together with setPackage asks the Instagram app itself to open
                // the profile.
                Uri uri = Uri.parse("http://instagram.com/_u/" + instagram_page_name);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                intent.setPackage("com.instagram.android");

                try {
                    curr_activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Reached only when the Instagram app is not installed. The browser then opens
                    // the public profile page instead.
                    open_website("http://instagram.com/" + instagram_page_name);
                }
            }

            public static void open_telegram_channel (String telegram_channel_name) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain="+ telegram_channel_name ));
                    curr_activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    open_website("http://t.me/" + telegram_channel_name);
                }
            }

            public static void open_telegram_chat (String username) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("tg://resolve?domain="+username));
                    curr_activity.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // Same fallback as for channels, using the telegram.me web page.
                    open_website("http://telegram.me/"+username);
                }
            }

        } // end Opener class

        public static class Image_Request {

            //region image_offline

            /**
             * Shows the cached image, or downloads it when no fresh cached copy exists
             *
             * @param url the server address prefix of the image
             * @param file_name the name of the image without extension; ".png" is appended
             * @param source the image view that you want to set your image to it
             * @param is_delete_if_null whether to remove your image view if the image could not be downloaded
             */
            public static void download_image(String url,
                                              String file_name,
                                              ImageView source,
                                              boolean is_delete_if_null) {

                // A width and height of -1 tell DownloadImageTask to save and show the image at
                // its original size.
                Jalderex_Lib.Internet.Image_Request.download_image(
                        url,
                        file_name,
                        source,
                        is_delete_if_null,
                        -1,
                        -1);

            }

            public static void download_image(String url,
                                              String file_name,
                                              ImageView source,
                                              boolean is_delete_if_null,
                                              int final_width,
                                              int final_height) {


                // The cache file name adds ".png" to file_name, the same name the task later saves
                // under. A fresh cached copy is shown at once with no network use.
                Bitmap bitmap = get_offline(file_name + ".png");
                // get_offline returns null both when there is no file and when the file was too
                // old and has just been deleted. Either case starts a download.
                if (bitmap == null) {

                    DownloadImageTask task = new Jalderex_Lib.Internet.Image_Request.DownloadImageTask(
                            source,
                            is_delete_if_null,
                            file_name
                    );
                    // Set on the task after construction because this constructor takes no size.
                    // Resizing happens only when both values differ from -1.
                    task.final_width = final_width;
                    task.final_height = final_height;
                    // The download URL is the url prefix followed by file_name and ".png", so url
                    // must end with its separator.
                    task.execute(url + file_name + ".png");
                } else {

                    source.setImageBitmap(bitmap);
                }

            }

            //region methods
            public static void delete_offline_image(String file_name) {
                // Unlike download_image, no ".png" is added here, so callers pass the full file
                // name including its extension.
                File folder =
                        Jalderex_Lib.IO.get_cache_directory(
                                Config.CACHE_DIRECTORY_IMAGE);

                File file =
                        new File(folder, file_name);
                if (file.exists()) file.delete();
            }

            // if the server is reachable but has no image, the result is null without any exception
            private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

                /**
                 * Holds the target view and options through the background download, for use in
                 * onPostExecute on the main thread.
                 */
                private ImageView bmImage;
                private String url;
                /**
                 * Base name without extension; ".png" is added both when saving and when the
                 * caller reads the cache.
                 */
                private String file_name = null;

                private int final_width = -1;
                private int final_height = -1;

                /**
                 * When true, a failed download removes the ImageView from its parent instead of
                 * leaving it empty.
                 */
                private boolean is_delete_if_null = false;

                /**
                 * Sets a target size but leaves is_delete_if_null false, so a failed download
                 * keeps the view in place.
                 */
                public DownloadImageTask(ImageView bmImage,
                                         String file_name,
                                         int final_width,
                                         int final_height) {

                    this.bmImage = bmImage;
                    this.final_width = final_width;
                    this.final_height = final_height;
                    this.file_name = file_name;
                }

                public DownloadImageTask(ImageView bmImage,
                                         boolean is_delete_if_null,
                                         String file_name) {
                    this.bmImage = bmImage;
                    this.file_name = file_name;
                    this.is_delete_if_null = is_delete_if_null;
                }

                @Override
                protected Bitmap doInBackground(String... urls) {

                    // Only the first URL is used; extra arguments to execute are ignored.
                    url = urls[0];

                    Bitmap image = null;

                    try {

                        // random query parameter to bypass caches
                        Random rn = new Random();
                        // nextInt(31999) + 1 gives a number from 1 to 31999. It is added as a
                        // query value so that HTTP caches treat each request as a new URL.
                        int r = rn.nextInt(32000 - 1) + 1;
                        // The "?r=" form assumes the URL has no query string yet; it is the prefix
                        // and file name built in download_image.
                        InputStream in = new
                                URL(
                                url + "?r=" + r)
                                .openStream();

                        // decodeStream returns null when the body is not an image, without
                        // throwing. That null then takes the failure path in onPostExecute.
                        image = BitmapFactory.decodeStream(in);
                        in.close();

                    } catch (Exception e) {
                        // This runs on the background thread. If the toast cannot be shown there,
                        // echo logs the failure instead of throwing.
                        Jalderex_Lib.Android.echo("Jalderex Error: "+e.getMessage());
                        e.printStackTrace();
                    }

                    return image;
                }

                @Override
                protected void onPostExecute(Bitmap result) {

                    // Runs on the main thread, so changing the view tree here is allowed.
                    if (result == null) {
                        if (is_delete_if_null) {
                            // The image is cleared before removal; the cast assumes the parent is
                            // a ViewGroup, which implements ViewManager.
                            bmImage.setImageBitmap(null);
                            ((ViewManager) bmImage.getParent())
                                    .removeView(bmImage);
                        }
                    } else {

                        // A value of -1 on either side keeps the downloaded size.
                        if (final_width != -1 && final_height != -1) {
                            result = resize(result, final_width, final_height);
                        }

                        // The resized bitmap is saved, so later cache hits in download_image show
                        // it at the final size with no further resizing.
                        Jalderex_Lib.Internet.Image_Request.create_directory_and_save_file(
                                result,
                                file_name + ".png");
                        bmImage.setImageBitmap(result);

                    }
                }

                /**
                 * Same scaling as Image.resize, but with filtering enabled for smoother output. It
                 * throws instead of returning null on bad input.
                 */
                private static Bitmap resize(Bitmap bm, int newWidth, int newHeight) {

                    int width = bm.getWidth();
                    int height = bm.getHeight();


                    float scaleWidth = ((float) newWidth) / width;
                    float scaleHeight = ((float) newHeight) / height;
                    // create a matrix for the manipulation
                    Matrix matrix = new Matrix();
                    // resize the bit map
                    matrix.postScale(scaleWidth, scaleHeight);

                    Bitmap resizedBitmap = Bitmap.createBitmap(
                            bm, 0, 0, width, height, matrix, true);
                    return resizedBitmap;
                }
            }

            /**
             * 3 x 60 x 60 x 1000 = 10800000 ms, used by get_offline to decide whether a cached
             * image is still fresh.
             */
            private static final long MAX_FILE_AGE = 10800000L; // 3 hours in milliseconds

            // returns the cached image, deleting it if it is older than MAX_FILE_AGE
            public static Bitmap get_offline(String file_name) {

                // Stays null when the file is missing or expired, which download_image takes as
                // the signal to download.
                Bitmap bitmap = null;

                File folder =
                        Jalderex_Lib.IO.get_cache_directory(
                                Config.CACHE_DIRECTORY_IMAGE);

                File file =
                        new File(folder, file_name);
                // Builds the same folder as get_cache_directory(Config.CACHE_DIRECTORY_IMAGE) as a
                // string, for decodeFile.
                String path =
                        Config.CACHE_PATH + "/" +
                                Config.CACHE_DIRECTORY_IMAGE +
                                "/";

                if (file.exists()) {

                    //Returns the time that the file was last modified
                    Long lastmodified = file.lastModified();
                    // For a file written at 10:00, the limit is 13:00. At 13:01 the file is
                    // deleted and null is returned; at 12:59 it is decoded.
                    if (lastmodified + Jalderex_Lib.Internet.Image_Request.MAX_FILE_AGE < System.currentTimeMillis()) {
                        file.delete();
                    } else {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // decodeFile returns null for an unreadable or corrupt file, so such a
                        // file also triggers a new download.
                        bitmap = BitmapFactory.decodeFile(path + file_name, options);
                    }
                }
                return bitmap;
            }

            /**
             * Overwrites any cached file of the same name with a full-quality PNG. Errors are only
             * printed, so the image is then shown without a cached copy.
             */
            public static void create_directory_and_save_file(Bitmap imageToSave, String file_name) {
                File folder =
                        Jalderex_Lib.IO.get_cache_directory(
                                Config.CACHE_DIRECTORY_IMAGE);

                File file =
                        new File(folder, file_name);
                // The old file is deleted first; FileOutputStream would truncate it anyway, so
                // both steps lead to a fresh file.
                if (file.exists()) file.delete();

                try {
                    // Writing into the folder on external storage needs the storage permission
                    // that Permission.init_permission asks for.
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        imageToSave.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //endregion
            //endregion image_offline

        } // end Image_Request class

        /**
         * Describes one server call by its parameters and listener. Being a Try_Again, it can be
         * handed to the retry button so the same call is sent again.
         */
        public static class Data_Request implements Try_Again {

            /**
             * Each parameter becomes a form field named param0, param1 and so on, in this order,
             * unless request_just_call is used.
             */
            private String[] params;
            private OnTaskCompleted listener;

            /**
             * The listener may be null, in which case the reply is dropped after the version
             * check.
             */
            public Data_Request(OnTaskCompleted listener, String... params) {

                this.params = params;
                this.listener = listener;
            }

            /**
             * Stores url as the only parameter with no listener. request_just_call posts straight
             * to that URL, while request would send it as param0 to the request page.
             */
            public Data_Request (String url) {

                this.params = new String[1];
                this.params[0] = url;
                this.listener = null;
            }

            @Override
            public void try_method () {
                request();
            }

            /**
             * Puts the request page URL in front of the parameters. With params {"a", "b"},
             * final_params is {request page, "a", "b"}, and Post_Request posts param0=a and
             * param1=b.
             */
            public void request() {

                String[] final_params = new String[this.params.length + 1];
                final_params[0] = Config.SERVER_ADDRESS_REQUEST_PAGE;

                System.arraycopy(this.params, 0, final_params, 1, this.params.length);


                // The retry handle is a new Data_Request with the same listener and parameters, so
                // pressing retry repeats this same request.
                new Jalderex_Lib.Internet.Post_Request (this.listener, new Data_Request(this.listener, this.params)).execute(final_params);
            }

            /**
             * Posts to params[0] itself with only the version_code field. The retry handle calls
             * this method again, keeping the same target.
             */
            public void request_just_call() {

                String[] final_params = new String[1];
                final_params[0] = this.params[0];

                new Jalderex_Lib.Internet.Post_Request (this.listener, new Try_Again() {
                    @Override
                    public void try_method() {
                        request_just_call();
                    }
                }).execute(final_params);
            }
        }


        /**
         * Runs one form POST in the background and hands the reply to the listener on the main
         * thread. Any I/O error, and any exception in the reply handling, shows a retry bar tied
         * to the given Try_Again.
         */
        private static class Post_Request extends AsyncTask<String, Void, String> {

            /**
             * Set only by the background step. onPostExecute reads it afterwards on the main
             * thread, after AsyncTask has ordered the two steps.
             */
            private boolean is_error = false;
            private OnTaskCompleted listener;

            //region try_again
            private Try_Again try_again;

            //endregion

            public Post_Request(OnTaskCompleted listener, Try_Again try_again) {
                this.listener = listener;

                //region try_again
                this.try_again = try_again;
                //endregion
            }


            /**
             * Shared between the background and main-thread steps. It starts empty, becomes the
             * reply text, and is set to null on cancellation or error.
             */
            String result = "";

            @Override
            protected String doInBackground(String... params) {

                try {

                    // params[0] is the URL; every later element is posted as a form field.
                    String url = params[0];
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost request = new HttpPost(url);
                    List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                    // The version_code field is sent with every request. The server can answer
                    // with Config.NEW_VERSION_REQUIRE, which onPostExecute checks for.
                    postParameters.add(new BasicNameValuePair("version_code", "13971125"));

                    // Shifts indices by one: params[1] is posted as param0, params[2] as param1,
                    // and so on.
                    for (int i = 0; i < params.length - 1; i++) {
                        postParameters.add(new BasicNameValuePair("param" + i, params[i + 1]));
                    }

                    // The fields are URL-encoded as UTF-8, so non-ASCII parameter values reach the
                    // server intact.
                    UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
                    request.setEntity(formEntity);
                    HttpResponse response = httpClient.execute(request);
                    InputStream is = response.getEntity().getContent();
                    StringBuilder str = new StringBuilder();
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String line = null;
                        // Reading stops early if the task is cancelled. Each line gets a "\n"
                        // appended, so the reply always ends with a newline, and the version check
                        // trims it.
                        while ((line = reader.readLine()) != null && !isCancelled()) {
                            str.append(line + "\n");
                        }
                    } finally {
                        is.close();
                    }

                    // remove the BOM character of the response
                    result = isCancelled() ? null : Jalderex_Lib.String_Util.remove_utf8_bom(str.toString());

                } catch (Exception ex) {
                    // A failure only sets the flag; the retry bar is shown later in onPostExecute,
                    // on the main thread.
                    is_error = true;
                    Log.d("Jalderex Error", "" + ex.getMessage());
                }

                return result;
            }

            @Override
            protected void onPostExecute(String page) {

                try {
                    // A failed request is treated as having no reply, regardless of what was read
                    // before the error.
                    result = (is_error) ? null : result;

                    //region try again
                    if (is_error) {
                        // The listener is not called for a failed request; retrying is left to the
                        // user through the bar.
                        try_connect(this.try_again);
                        return;
                    }
                    //endregion

                    if (result.trim().equals(Config.NEW_VERSION_REQUIRE)) {
                        // The listener is not called when the server sends this marker, so the
                        // screen that sent the request gets no callback.
                        Jalderex_Lib.Android.echo(R.string.new_version_require);
                        result = null;
                    } else {

                        if (listener != null) {
                            // The listener receives the text with its trailing newline. Any
                            // exception it throws is caught below and shows the retry bar.
                            listener.onTaskCompleted(result);
                        }
                    }
                } catch (Exception ex) {

                    //region try again
                    try_connect(this.try_again);
                    //endregion

                }
            }

            //region try again
            private static void try_connect(Try_Again try_again) {

                // The retry bar is added only to screens whose layout has a RelativeLayout with id
                // body_box; other screens get a toast asking to check the connection.
                RelativeLayout body_box = (RelativeLayout)
                        curr_activity
                                .findViewById(R.id.body_box);

                if (body_box == null) {
                    Android.echo(R.string.check_connection);
                } else {

                    // At most one bar exists at a time; if the box id is already present, a second
                    // failure adds nothing, and its Try_Again is not wired to any button.
                    if (! (curr_activity
                            .findViewById(R.id.try_connect_box) != null)) {

                        Context ctx = curr_activity.getApplicationContext();

                        // declare the box at the bottom of the page
                        final LinearLayout try_connect_box = new LinearLayout(ctx);
                        // Giving the box this id is what lets the check above find it when a later
                        // request fails.
                        try_connect_box.setId(R.id.try_connect_box);
                        try_connect_box.setGravity(Gravity.CENTER);
                        //    change box color
                        int color = Color.BLACK;
                        try_connect_box.setBackgroundColor(color);
                        try_connect_box.setOrientation(LinearLayout.HORIZONTAL);

                        // full width, 80dp high, aligned to the bottom
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(

                                RelativeLayout.LayoutParams.MATCH_PARENT

                                , Jalderex_Lib.Android.dp_to_px(80, ctx));
                        // A full-width box 80 dp high, which with density 2.0 is 160 px, pinned to
                        // the bottom of body_box.
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        try_connect_box.setLayoutParams(lp);

                        // declare the retry button
                        Button btn_try_connect = new Button(ctx);
                        btn_try_connect.setGravity(Gravity.CENTER);
                        btn_try_connect.setBackgroundColor(color); //    change button color
                        btn_try_connect.setTextColor(Color.WHITE);
                        // 36 px converted with px_to_sp; with scaledDensity 2.0 the text size is
                        // 18 sp.
                        btn_try_connect.setTextSize(
                                Jalderex_Lib.Android.px_to_sp(36, ctx));
                        btn_try_connect.setText(R.string.try_connect);
                        btn_try_connect.setTypeface(UI.getFont());

                        btn_try_connect.setGravity(Gravity.CENTER);
                        lp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        btn_try_connect.setLayoutParams(lp);

                        try_connect_box.addView(btn_try_connect);
                        body_box.addView(try_connect_box);

                        // Clears any earlier listener before setting the one below; the button is
                        // new, so it has none yet.
                        btn_try_connect.setOnClickListener(null);
                        btn_try_connect.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The bar is removed before retrying, so a new failure from the
                                // retried request can add a fresh bar.
                                try_connect_box.removeAllViews();
                                ((ViewManager) try_connect_box
                                        .getParent()).removeView(try_connect_box);
                                try_again.try_method();
                            }

                        });

                    }
                    //endregion
                }
            }
        }

    } // end Internet class

    public static class Config {

        /**
         * When true, echo_stack_trace returns at once.
         */
        public static final boolean is_release_version = true;
        /**
         * The project type chooses the folder name, so the customer and worker variants keep
         * separate caches on shared storage.
         */
        public static final String PROJECT_NAME =
                Jalderex_Service_Provider_Lib.PROJECT_TYPE == Jalderex_Service_Provider_Lib.Project_Type.Customer?
                        "Pakino-Customer"
                        : "Pakino-Worker";

        //region Authentication and Server Configuration
        // a setting (Java system property) can point the app at another server; on a phone it is unset
        public static final String SERVER_ADDRESS = System.getProperty("jalderex.server.address", "https://www.app-server.example/jalderex/");
        /**
         * Every Data_Request.request call posts to this page.
         */
        public static final String SERVER_ADDRESS_REQUEST_PAGE = SERVER_ADDRESS + "app-request.php";
        // the picture hosts and the site, set the same way
        public static final String USER_IMAGE_ADDRESS = System.getProperty("jalderex.user_image.address", "https://www.provider.example/app/assets/img/share/user/");
        public static final String INFO_USER_IMAGE_ADDRESS = System.getProperty("jalderex.info_user_image.address", "https://www.vendor.example/jalderex/assets/img/share/user/");
        public static final String TUTORIAL_IMAGE_ADDRESS = System.getProperty("jalderex.tutorial_image.address", "https://www.vendor-cdn.example/assets/img/share/tutorial/");
        public static final String SLIDESHOW_IMAGE_ADDRESS = System.getProperty("jalderex.slideshow_image.address", "https://media.example/jalderex/assets/img/share/slideshow/");
        public static final String SITE_ADDRESS = System.getProperty("jalderex.site.address", "http://www.vendor-site.example/");
        /**
         * Post_Request compares the trimmed reply with this exact text. A match shows the update
         * message and skips the listener.
         */
        public static final String NEW_VERSION_REQUIRE = "NEW VERSION REQUIRE";


        //endregion

        //region Misc - Miscellaneous
        public static final String DATABASE_USERNAME = "app_user";
        public static final int CACHE_LOAD_TIME = 180;  // caching options
        /**
         * The text cache used by IO, under CACHE_PATH and split per project.
         */
        public static final String CACHE_DIRECTORY_DATA = "Jalderex/"+PROJECT_NAME+"/Data";
        /**
         * The image cache used by Image_Request, next to the data folder of the same project.
         */
        public static final String CACHE_DIRECTORY_IMAGE = "Jalderex/"+PROJECT_NAME+"/Image";
        /**
         * The external storage root, read once when Config is first loaded. All cache folders
         * above are created below it.
         */
        public static final String CACHE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        //endregion
    }
}

/*
 * Calls the helpers of Jalderex_Lib and jalderex_module from inside a screen opened by App_Case,
 * since several of them act on the current screen or app. Network images come from a local
 * HttpServer built by image_server, which serves a PNG made by png and counts the requests it
 * answers. Bitmaps for cropping come from stripes. Robolectric shadows stand in for the
 * notification, package, SMS, media, permission and keyboard services. Where Robolectric doesn't
 * do what a device would, the helpers report, install and swipe do it by hand.
 */
package jalderex.pakino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Lib.Android;
import jalderex.com.Jalderex_Lib.Internet.Image_Request;
import jalderex.com.Jalderex_Lib.Internet.Opener;
import jalderex.com.jalderex_module.Jalderex_Circle;
import jalderex.com.jalderex_module.Jalderex_HorizontalScrollView;
import jalderex.com.jalderex_module.Jalderex_Slideshow.Jalderex_Slideshow_ViewPager;
import jalderex.com.jalderex_module.Jalderex_Slideshow.Slideshow_Auto_Change;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTypeface;

/** The calls that Jalderex_Lib and jalderex_module offer to other code, made from a running screen. */
public class LibTest extends App_Case {

    /**
     * Milliseconds in one hour, used to age the cached image past its three-hour limit.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    //region 16. notifications
    @Test
    public void notification_opens_the_splash_on_its_page_and_the_topic_follows_set_active() throws Exception {
        open(Activity_Page.class, null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Two notifications with ids 3 and 4 and different keys; the manager holds both until they
        // are cleared.
        Jalderex_Lib.Notification.create(app, 3, "about_us", "title", "message");
        Jalderex_Lib.Notification.create(app, 4, "worker-note", "title", "message");
        assertEquals(2, shadowOf(manager).size());
        // Sending notification 3's content intent starts Activity_Splash with the key "about_us"
        // as an extra.
        shadowOf(manager).getNotification(3).contentIntent.send();
        Intent opened = next();
        assertEquals(Activity_Splash.class.getName(), opened.getComponent().getClassName());
        assertEquals("about_us", opened.getStringExtra("key"));

        Jalderex_Lib.Notification.clear_all();
        assertEquals(0, shadowOf(manager).size());

        // Turning set_active off and then on checks both directions of the subscription to
        // Jalderex_Topic.
        Jalderex_Lib.Notification.set_active(false);
        assertFalse(FirebaseMessaging.getInstance().isSubscribed("Jalderex_Topic"));
        Jalderex_Lib.Notification.set_active(true);
        assertTrue(FirebaseMessaging.getInstance().isSubscribed("Jalderex_Topic"));
    }
    //endregion

    //region 17. images
    @Test
    public void download_image_shows_and_caches_the_image_for_three_hours() throws Exception {
        open(Activity_Page.class, null);
        // Counts how often pic.png is served, which tells a network fetch apart from a cache hit.
        AtomicInteger downloads = new AtomicInteger();
        HttpServer server = image_server(png(Color.RED, 40, 20), downloads);
        try {
            // The server was bound to port 0, so the URL is built from the port it actually got.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/";

            ImageView first = new ImageView(app);
            // The name "pic" is fetched as pic.png, the only path the server answers with an
            // image.
            Image_Request.download_image(url, "pic", first, false);
            idle();
            assertEquals(1, downloads.get());
            // The shown bitmap is red at pixel (5,5), and the cached copy keeps the 40 px width.
            assertEquals(Color.RED, ((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(5, 5));
            assertEquals(40, Image_Request.get_offline("pic.png").getWidth());

            ImageView cached = new ImageView(app);
            // Asking for the same name within three hours shows the cached copy, so the download
            // count stays at 1.
            Image_Request.download_image(url, "pic", cached, false);
            idle();
            assertEquals("a fresh copy is used without a download", 1, downloads.get());
            assertEquals(20, ((BitmapDrawable) cached.getDrawable()).getBitmap().getHeight());

            File file = new File(Jalderex_Lib.IO.get_cache_directory(Jalderex_Lib.Config.CACHE_DIRECTORY_IMAGE), "pic.png");
            // Backdating the file by 3 hours and 1 minute, 10,860,000 ms, makes it stale.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 3 * HOUR - 60_000));
            Image_Request.download_image(url, "pic", new ImageView(app), false);
            idle();
            assertEquals("an image older than 3 hours is fetched again", 2, downloads.get());

            Image_Request.delete_offline_image("pic.png");
            assertNull(Image_Request.get_offline("pic.png"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void a_missing_image_removes_the_view_only_when_asked() throws Exception {
        open(Activity_Page.class, null);
        // Only pic.png exists on this server, so "missing" gets a 404.
        HttpServer server = image_server(png(Color.RED, 4, 4), new AtomicInteger());
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/";
            LinearLayout parent = new LinearLayout(app);
            ImageView kept = new ImageView(app);
            ImageView removed = new ImageView(app);
            parent.addView(kept);
            parent.addView(removed);

            // The last argument decides what happens when the download fails: false keeps the view
            // in place, and true removes it from its parent.
            Image_Request.download_image(url, "missing", kept, false);
            Image_Request.download_image(url, "missing", removed, true);
            idle();
            assertSame(parent, kept.getParent());
            assertNull(removed.getParent());
            // A failed download leaves nothing in the cache.
            assertNull(Image_Request.get_offline("missing.png"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void download_image_with_a_size_shows_and_caches_it_at_that_size() throws Exception {
        open(Activity_Page.class, null);
        HttpServer server = image_server(png(Color.RED, 90, 30), new AtomicInteger());
        try {
            ImageView view = new ImageView(app);
            // The trailing 30 and 10 are the target width and height. The 90x30 source is scaled
            // to 30x10, the same 3:1 ratio.
            Image_Request.download_image("http://127.0.0.1:" + server.getAddress().getPort() + "/img/", "pic", view, false, 30, 10);
            idle();
            assertEquals(30, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
            assertEquals(10, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());
            assertEquals(30, Image_Request.get_offline("pic.png").getWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void image_crops_the_centre_square_resizes_and_encodes_a_png() {
        // A 30x10 image with vertical red, green and blue thirds; the centre 10x10 square covers
        // columns 10 to 19, which are all green.
        Bitmap wide = stripes(30, 10, true);
        Bitmap square = Jalderex_Lib.Image.crop_bitmap_to_square(wide);
        assertEquals(10, square.getWidth());
        assertEquals(10, square.getHeight());
        assertEquals(Color.GREEN, square.getPixel(0, 0));
        assertEquals(Color.GREEN, square.getPixel(9, 9));

        // A 10x30 image with stacked thirds: rows 10 to 19 are green, so the middle square is
        // green throughout.
        Bitmap tall = Jalderex_Lib.Image.crop_bitmap_to_square(stripes(10, 30, false));
        assertEquals(10, tall.getHeight());
        assertEquals(Color.GREEN, tall.getPixel(0, 0));
        assertEquals(Color.GREEN, tall.getPixel(9, 9));

        // resize stretches to exactly the width and height given, here 256x256.
        Bitmap resized = Jalderex_Lib.Image.resize(tall, 256, 256);
        assertEquals(256, resized.getWidth());
        assertEquals(256, resized.getHeight());

        // bitmap_to_string returns Base64 of PNG bytes, which start with the PNG signature 0x89
        // 'P' 'N' 'G'.
        byte[] png = Base64.decode(Jalderex_Lib.Image.bitmap_to_string(tall), Base64.DEFAULT);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // Decoding the bytes gives back the 10x10 green square, so the round trip keeps both size
        // and colour.
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(10, decoded.getWidth());
        assertEquals(Color.GREEN, decoded.getPixel(5, 5));
    }

    @Test
    public void photo_picker_asks_the_camera_and_the_gallery_for_a_result() {
        ShadowActivity screen = shadowOf(open(Activity_Page.class, null));

        // The camera uses request code 0 and the gallery uses 1, so the two results can be told
        // apart by their code.
        Jalderex_Lib.Photo_Picker.select_image_from_camera();
        ShadowActivity.IntentForResult camera = screen.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(0, camera.requestCode);

        Jalderex_Lib.Photo_Picker.select_image_from_gallery();
        ShadowActivity.IntentForResult gallery = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        assertEquals(1, gallery.requestCode);
    }
    //endregion

    //region 18. cache files
    @Test
    public void io_writes_reads_ages_and_deletes_cache_files() {
        open(Activity_Page.class, null);
        assertFalse(Jalderex_Lib.IO.is_file_exsits("note"));

        // The first text is longer, so a leftover tail would show if the second write appended to
        // the file or only partly overwrote it.
        Jalderex_Lib.IO.write_to_file("note", "a longer first text");
        Jalderex_Lib.IO.write_to_file("note", "second");
        assertTrue(Jalderex_Lib.IO.is_file_exsits("note"));
        assertEquals("second", Jalderex_Lib.IO.read_from_file("note"));
        // Here true means the file was written less than 180 minutes ago.
        assertTrue("fresh", Jalderex_Lib.IO.is_file_older_than("note", 180));

        // Each file is stored as its name plus ".txt" in the data cache directory.
        File file = new File(Jalderex_Lib.IO.get_cache_directory(Jalderex_Lib.Config.CACHE_DIRECTORY_DATA), "note.txt");
        // 181 minutes back is one minute past the 180-minute limit.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 181 * 60_000L));
        assertFalse("aged", Jalderex_Lib.IO.is_file_older_than("note", 180));

        Jalderex_Lib.IO.delete_file("note");
        assertFalse(Jalderex_Lib.IO.is_file_exsits("note"));
    }
    //endregion

    //region 19. the rest
    @Test
    public void opener_uses_the_apps_when_installed_and_the_website_otherwise() {
        open(Activity_Page.class, null);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // A browser for http and https, so plain web links have a handler.
        install(packages, new ComponentName("org.example.browser", "org.example.browser.Browser"), "http", "https");
        // With checkActivities(true), starting an intent that no installed activity handles fails,
        // so every link below must match one.
        shadowOf(app).checkActivities(true);

        Opener.open_website("http://www.servico.example");
        assertEquals("http://www.servico.example", next().getDataString());

        // With only the browser installed, the Instagram and Telegram names open as web URLs.
        Opener.open_instagram("servico");
        assertEquals("http://instagram.com/servico", next().getDataString());
        Opener.open_telegram_channel("servico");
        assertEquals("http://t.me/servico", next().getDataString());
        Opener.open_telegram_chat("someone");
        assertEquals("http://telegram.me/someone", next().getDataString());

        // Now an Instagram app handles http and a messenger handles tg, so the library switches to
        // the app forms.
        install(packages, new ComponentName("com.instagram.android", "com.instagram.android.Main"), "http");
        install(packages, new ComponentName("org.example.messenger", "org.example.messenger.Main"), "tg");

        Opener.open_instagram("servico");
        Intent instagram = next();
        assertEquals("http://instagram.com/_u/servico", instagram.getDataString());
        // The Instagram link uses the _u path and is pinned to the Instagram package.
        assertEquals("com.instagram.android", instagram.getPackage());
        Opener.open_telegram_channel("servico");
        // Once something handles tg, both Telegram calls use the tg resolve link.
        assertEquals("tg://resolve?domain=servico", next().getDataString());
        Opener.open_telegram_chat("someone");
        assertEquals("tg://resolve?domain=someone", next().getDataString());
    }

    @Test
    public void dial_share_and_shortcut_send_their_intents() {
        open(Activity_Page.class, null);

        Android.dial("0900-0000000");
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0900-0000000", dial.getDataString());

        // share_text wraps an ACTION_SEND text intent in a chooser, titled with the sharing string
        // followed by the app name.
        Android.Share.share_text("look");
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.sharing) + " " + app.getString(R.string.jalderex_app_name),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("look", shared.getStringExtra(Intent.EXTRA_TEXT));

        // The shortcut goes out as a broadcast, and it is the last broadcast sent.
        Android.Shortut.add_shortcut_to_home_screen();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Activity_Dashboard.class.getName(), target.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, target.getAction());
    }

    @Test
    public void send_sms_hands_the_message_over_and_the_receiver_tells_the_outcome() {
        open(Activity_Page.class, null);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

        // The message text is the author_0 string, not anything passed in.
        Android.SMS.send_sms("09120000001");
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("09120000001", sent.getDestinationAddress());
        assertEquals(app.getString(R.string.author_0), sent.getText());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("09120000002");
        Android.SMS.send_sms("");
        assertEquals("with no number, the phone's own", "09120000002", sms.getLastSentTextMessageParams().getDestinationAddress());

        // the SMS manager reports through the PendingIntents, as an ordered broadcast with its result code
        Intent sent_report = shadowOf(sent.getSentIntent()).getSavedIntent();
        Intent delivered_report = shadowOf(sent.getDeliveryIntent()).getSavedIntent();
        // Each report is sent with a success code and with a failure code. The receiver picks its
        // toast from the result code alone.
        report(sent_report, Activity.RESULT_OK);
        assertEquals("Message is sent successfully", toast());
        report(sent_report, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("Error in sending Message", toast());
        report(delivered_report, Activity.RESULT_OK);
        assertEquals("Message is delivered", toast());
        report(delivered_report, Activity.RESULT_CANCELED);
        assertEquals("Error in the delivery of message", toast());
    }

    @Test
    public void permission_is_asked_only_when_missing() {
        Activity screen = open(Activity_Page.class, null);

        // Fine location is already granted here, so request_permission asks for nothing.
        assertTrue(Android.Permission.has_permission(Manifest.permission.ACCESS_FINE_LOCATION));
        Android.Permission.request_permission(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        assertFalse(Android.Permission.has_permission(Manifest.permission.SEND_SMS));
        // A missing permission is requested with request code 1.
        Android.Permission.request_permission(Manifest.permission.SEND_SMS);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS}, asked.requestedPermissions);
        assertEquals(1, asked.requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        assertTrue(Android.Permission.has_permission(Manifest.permission.SEND_SMS));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void view_helpers_size_font_visibility_animation_and_keyboard() {
        Activity screen = open(Activity_Page.class, null);
        // 360x640 dp at xhdpi, a factor of 2, gives 720x1280 px.
        assertEquals(720, Android.get_screen_width());
        assertEquals(1280, Android.get_screen_height());

        LinearLayout box = new LinearLayout(app);
        LinearLayout inner = new LinearLayout(app);
        TextView label = new TextView(app);
        EditText field = new EditText(app);
        Button button = new Button(app);
        inner.addView(field);
        inner.addView(button);
        box.addView(label);
        box.addView(inner);
        ((ViewGroup) view(R.id.body_box)).addView(box);
        // set_font walks into nested groups, so the field and the button inside inner get the font
        // too.
        Jalderex_Lib.UI.set_font(box);
        // The shared typeface is loaded from the asset fonts/iransansz.ttf.
        assertEquals("fonts/iransansz.ttf", ((ShadowTypeface) Shadow.extract(Jalderex_Lib.UI.getFont())).getFontDescription().getFamilyName());
        for (TextView text : new TextView[]{label, field, button}) assertSame(Jalderex_Lib.UI.getFont(), text.getTypeface());

        // set_visibile takes a visibility and any number of view ids on the current screen.
        Android.View_Group_Setting.set_visibile(View.VISIBLE, R.id.tv_page_title, R.id.tv_page_body);
        assertEquals(View.VISIBLE, view(R.id.tv_page_title).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_page_body).getVisibility());

        // init makes the view visible but fully transparent and shifts it 200 px sideways. run
        // animates it over 300 ms back to 0 and alpha 1, which is checked after 400 ms.
        Android.Animation.translation_x_init(200, label);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(0f, label.getAlpha(), 0);
        assertEquals(200f, label.getTranslationX(), 0);
        Android.Animation.translation_x_run(300, label);
        pass(400);
        assertEquals(0f, label.getTranslationX(), 0);
        assertEquals(1f, label.getAlpha(), 0);

        field.requestFocus();
        shadowOf(screen).setCurrentFocus(field); // Robolectric's activity reports the focus it is told
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first, so close_keyboard has something to hide.
        keyboard.showSoftInput(field, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        Android.close_keyboard();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void md5_json_and_string_helpers() {
        // Returns the MD5 digest as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Jalderex_Lib.md5("abc"));
        assertEquals(Arrays.asList("a", "b c"), Jalderex_Lib.Json.decode("[\"a\", \"b c\"]"));
        // Input that is not JSON yields null.
        assertNull(Jalderex_Lib.Json.decode("<html>error</html>"));

        // The bytes EF BB BF are the UTF-8 byte order mark, which decodes to the single character
        // U+FEFF.
        String bom = new String(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, StandardCharsets.UTF_8);
        assertEquals("[\"x\"]", Jalderex_Lib.String_Util.remove_utf8_bom(bom + "[\"x\"]"));
        // Text without the mark comes back unchanged.
        assertEquals("[\"x\"]", Jalderex_Lib.String_Util.remove_utf8_bom("[\"x\"]"));
        assertEquals("servico.example", Jalderex_Lib.String_Util.get_clear_domain("http://www.servico.example"));
        assertEquals("servico.example", Jalderex_Lib.String_Util.get_clear_domain("www.servico.example"));
    }

    @Test
    public void audio_player_plays_once_at_a_time_and_stops() {
        open(Activity_Page.class, null);
        // Every player reports a 300 ms duration, so 400 ms is enough to play the sound to its
        // end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each created player, to count how many players the play calls
        // made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Jalderex_Lib.Audio_Player audio = new Jalderex_Lib.Audio_Player();

        audio.play(R.raw.new_request);
        audio.play(R.raw.new_request);
        assertEquals("no second player while one plays", 1, players.size());
        assertEquals(R.raw.new_request, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        pass(400);
        assertEquals("released when the sound ends", ShadowMediaPlayer.State.END, players.get(0).getState());

        // Once the first player is released, play makes a second one, and stop ends it.
        audio.play(R.raw.new_request);
        assertEquals(2, players.size());
        audio.stop();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }
    //endregion

    //region 21. module views
    @Test
    public void slideshow_advances_every_five_seconds_until_swiped_and_its_views_work() {
        open(Activity_Dashboard.class, null);
        // With two timers, the page would move by two after 5000 ms.
        open(Activity_Dashboard.class, null);    // made again, the slideshow runs on one timer
        Jalderex_Slideshow_ViewPager pager = (Jalderex_Slideshow_ViewPager) view(R.id.vp_slideshow);
        int page = pager.getCurrentItem();

        pass(5000);
        assertEquals(page + 1, pager.getCurrentItem());
        // There are three dots, so the active dot is the page number modulo 3.
        assert_active_dot((page + 1) % 3);

        swipe(pager);
        assertEquals("a swipe turns the page", page + 2, pager.getCurrentItem());
        pass(5000);
        assertEquals("and ends the auto-advance", page + 2, pager.getCurrentItem());
        assert_active_dot((page + 2) % 3);

        pager.disableScroll(true);
        swipe(pager);
        assertEquals("disabled, it ignores touches", page + 2, pager.getCurrentItem());
        pager.disableScroll(false);

        // A new Slideshow_Auto_Change drives the same pager: two 5-second periods move it from
        // page+2 to page+4, and after stop it stays there.
        Slideshow_Auto_Change auto = new Slideshow_Auto_Change();
        auto.start();
        pass(5000);
        pass(5000);
        assertEquals(page + 4, pager.getCurrentItem());
        auto.stop();
        pass(5000);
        assertEquals(page + 4, pager.getCurrentItem());

        View tile = view(R.id.ll_slider_3);
        // The tile's grandparent is the horizontal scroller.
        Jalderex_HorizontalScrollView slider = (Jalderex_HorizontalScrollView) tile.getParent().getParent();
        slider.fullScroll(View.FOCUS_RIGHT);
        pass(1000);
        assertTrue("the tiles scroll sideways", slider.getScrollX() > 0);
    }
    //endregion

    //region helpers
    private static byte[] png(int color, int width, int height) {
        // A single colour saved as lossless PNG, so pixel checks see exactly that colour.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Serves the image as /img/pic.png (404 for any other name), counting the downloads. */
    private static HttpServer image_server(byte[] image, AtomicInteger downloads) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/img/pic.png")) {
                downloads.incrementAndGet();
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                // The body length is given up front, so the client reads exactly image.length
                // bytes.
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
            } else {
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing ends the exchange; the client waits until this happens.
            exchange.close();
        });
        // Requests are handled on the server's own thread, which is why the download count is an
        // AtomicInteger.
        server.start();
        return server;
    }

    /** Red, green and blue thirds, side by side or one above the other. */
    private static Bitmap stripes(int width, int height, boolean side_by_side) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Column x gets colour x*3/width: for a width of 30, columns 0 to 9 are red, 10 to 19
        // green and 20 to 29 blue.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                bitmap.setPixel(x, y, colors[side_by_side ? x * 3 / width : y * 3 / height]);
        return bitmap;
    }

    private static void install(ShadowPackageManager packages, ComponentName activity, String... schemes) {
        // Registers the activity with a VIEW filter that has the DEFAULT and BROWSABLE categories
        // a link intent carries, for each scheme given.
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(activity, filter);
    }

    /** What Android does with a PendingIntent of the SMS manager: an ordered broadcast with the result code. */
    private void report(Intent intent, int result_code) {
        // The result code is passed as the initial code, with no permission and no result
        // receiver; the app's receivers read it through getResultCode.
        app.sendOrderedBroadcast(intent, null, null, null, result_code, null, null);
        idle();
    }

    private static void assert_active_dot(int active) {
        int[] dots = {R.id.cv_slideshow_tab_0, R.id.cv_slideshow_tab_1, R.id.cv_slideshow_tab_2};
        // Compares the colour resource held in cirlce_color, so dot i must hold bullet_active
        // exactly when it is the active dot.
        for (int i = 0; i < 3; i++)
            assertEquals("dot " + i, i == active ? R.color.bullet_active : R.color.bullet, ((Jalderex_Circle) view(dots[i])).cirlce_color);
    }

    /** A finger dragged slowly from right to left across the pager. */
    private static void swipe(View pager) {
        // Robolectric's window has no surface and draws nothing: the frames that end the pager's smooth scroll are drawn here
        Canvas screen = new Canvas(Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms each, 960 ms in all, let any scroll left over from the auto-advance
        // finish before the touch begins.
        for (int frame = 0; frame < 60; frame++) {
            ((View) pager.getParent()).draw(screen);
            pass(16);
        }
        long down = SystemClock.uptimeMillis();
        // The drag runs from 90% to 10% of the width, at half the height.
        float y = pager.getHeight() / 2f, right = pager.getWidth() * 0.9f, left = pager.getWidth() * 0.1f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, right, y, 0));
        // Ten moves 100 ms apart, each covering 8% of the width.
        for (int i = 1; i <= 10; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 100, MotionEvent.ACTION_MOVE, right - (right - left) * i / 10, y, 0));
        // The finger lifts at 1100 ms, then a second passes for the page change to settle.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, left, y, 0));
        pass(1000);
    }
    //endregion
}

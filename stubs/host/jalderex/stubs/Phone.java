/*
 * Stands in for the phone: there is no phone or emulator here, so this starts the backend stand-in
 * (Backend) and runs the app's launcher activity in Robolectric as a phone would. It grants the
 * permissions the app asks for (as a user tapping Allow), keeps the phone's storage in
 * target/phone-storage between starts, lets time pass, follows each activity the app starts and
 * prints each screen's name and the texts it shows. Run: mvn -q test-compile exec:exec@start
 */
package jalderex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Backend.start(Integer.getInteger("jalderex.backend.port", 0));
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/phone-storage").toAbsolutePath());
        // the sound of the new-request alert: the media player is told its length
        ShadowMediaPlayer.setMediaInfoProvider(data_source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screens = 0; intent != null && screens < 10; screens++) {
            if (intent.getComponent() == null) {
                System.out.println("== opens " + intent.getAction() + " " + intent.getData());
                break;
            }
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // let three seconds pass on the phone, while its requests are answered
            for (int i = 0; i < 30; i++) {
                Thread.sleep(30);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            System.out.println("== " + screen.getSimpleName());
            print_texts(activity.getWindow().getDecorView());
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void print_texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print_texts(((ViewGroup) view).getChildAt(i));
    }
}

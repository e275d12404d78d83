package standin;

import android.Manifest;

import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.main._new.activity.QLMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Test helper: the program's start up to its main screen, against the stand-in servers. */
public final class OptionLogin {

    private OptionLogin() {
    }

    /** Splash, certification and quote login, then the main screen from the intent it built. */
    public static QLMainActivity mainScreen() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Await.until("the main screen", 9000, () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(QLMainActivity.class,
                Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
    }
}

package standin;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.login.QLLoginForAllActivity;
import com.sellalia.main._new.activity.QLMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the program's start up to its main screen and the option login through the trade
 * tab, against the stand-in servers.
 */
public final class OptionLogin {

    private OptionLogin() {
    }

    /** Splash, certification and quote login, then the main screen from the intent it built. */
    public static QLMainActivity mainScreen() {
        QlMobileApp app = QlMobileApp.getInstance();
        if (app.mTradeqqNet != null) {
            app.mTradeqqNet.closeAllConnections(); // a link of an earlier test class's servers
        }
        app.isTradeLogin = false;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Await.until("the main screen", 9000, () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(QLMainActivity.class,
                Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** The option login screen that the trade tab of the main screen opens. */
    public static QLLoginForAllActivity loginScreen(QLMainActivity main) {
        main.tabGroup.check(3);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(QLLoginForAllActivity.class, intent).setup().get();
    }

    /** Types the account, password and the captcha the screen shows, and taps the login button. */
    public static void typeAndLogin(View screen, Object captchaOwner, String account, String password)
            throws ReflectiveOperationException {
        ((EditText) screen.findViewById(R.id.et_user)).setText(account);
        ((EditText) screen.findViewById(R.id.et_pwd)).setText(password);
        View captcha = screen.findViewById(R.id.et_authCode);
        if (captcha != null && captcha.isShown()) {
            ((EditText) captcha).setText(captcha(captchaOwner));
        }
        screen.findViewById(R.id.btn_login_trade).performClick();
    }

    /** The code the captcha image shows, as the user reads it. */
    static String captcha(Object owner) throws ReflectiveOperationException {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == String.class && (f.getName().equals("authCode") || f.getName().equals("authCodeText"))) {
                    f.setAccessible(true);
                    return (String) f.get(owner);
                }
            }
        }
        throw new NoSuchFieldException("captcha of " + owner.getClass());
    }

    /** Logs in on the trade tab's login screen; returns the main screen, now on the trade tab. */
    public static QLMainActivity login(String account, String password) throws ReflectiveOperationException {
        QLMainActivity main = mainScreen();
        QLLoginForAllActivity login = loginScreen(main);
        Fragment screen = login.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        typeAndLogin(screen.getView(), screen, account, password);
        Await.until("the login", 9000, login::isFinishing);
        Await.until("the trade home", 9000, () -> main.findViewById(R.id.tv_zzc) != null
                && main.findViewById(R.id.tv_zzc).isShown());
        return main;
    }

    /** Every text shown under a view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The texts of the dialog shown last, or an empty list. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }
}

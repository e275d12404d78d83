package standin;

import android.Manifest;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.login.QLLoginForAllActivity;
import com.sellalia.main._new.activity.QLMainActivity;
import com.sellalia.ui.datong.login.QqLoginFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Test helper: the program's start up to its main screen, and the option login as a user does it
 * on the broker's login screen (account, password and the captcha that the screen draws).
 */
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

    /** Logs in and returns whether the login screen closed with the app logged in. */
    public static QLLoginForAllActivity login(String account, String password) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        QlMobileApp.getInstance().isTradeLogin = false;
        QLLoginForAllActivity activity = Robolectric.buildActivity(QLLoginForAllActivity.class).setup().get();
        Await.until("the option login screen", 3000, () -> find(activity.getSupportFragmentManager()) != null);
        QqLoginFragment login = find(activity.getSupportFragmentManager());
        ((EditText) login.getView().findViewById(R.id.et_user)).setText(account);
        ((EditText) login.getView().findViewById(R.id.et_pwd)).setText(password);
        ((EditText) login.getView().findViewById(R.id.et_authCode)).setText(captcha(login));
        login.getView().findViewById(R.id.btn_login_trade).performClick();
        return activity;
    }

    /** The text that the captcha image shows. */
    private static String captcha(QqLoginFragment login) {
        try {
            java.lang.reflect.Field field = QqLoginFragment.class.getDeclaredField("authCode");
            field.setAccessible(true);
            return (String) field.get(login);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static QqLoginFragment find(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof QqLoginFragment) {
                return (QqLoginFragment) f;
            }
            if (f.isAdded()) {
                QqLoginFragment inner = find(f.getChildFragmentManager());
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** All the text of the dialog shown last, or "" when none is shown. */
    public static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    /** The texts of a view and of all views inside it. */
    public static String text(android.view.View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            all.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.append(text(group.getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** Logs in (out of another account first) unless logged in to this one, and waits for the login. */
    public static void loggedIn(String account, String password) {
        QlMobileApp app = QlMobileApp.getInstance();
        if (app.mHqNet == null) {
            mainScreen(); // the quote link that the trade screens also use comes from the start
        }
        if (app.isTradeLogin && app.mTradeqqNet.isConnected() && account.equals(app.qqAccountInfo.mBasicInfo.ZJZH)) {
            return;
        }
        logout();
        QLLoginForAllActivity activity = login(account, password);
        Await.until("the option login", 8000, () -> QlMobileApp.getInstance().isTradeLogin);
        activity.finish();
    }

    /** What the trade home's logout button does, so that a later test starts logged out. */
    public static void logout() {
        QlMobileApp app = QlMobileApp.getInstance();
        if (app.mTradeqqNet != null) {
            app.mTradeqqNet.closeAllConnections();
            app.mTradeqqNet.stopHeartbeat();
        }
        app.isTradeLogin = false;
    }
}

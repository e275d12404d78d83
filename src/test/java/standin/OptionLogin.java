package standin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.login.QLLoginForAllActivity;
import com.sellalia.main._new.activity.QLMainActivity;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Test helper: the program's start up to its main screen and the option login through the trade
 * tab, against the stand-in servers.
 */
public final class OptionLogin {

    /**
     * Weak keys, so the screens of finished tests are not kept reachable; the controller is found
     * by its activity.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> SCREENS = new WeakHashMap<>();
    private static final Map<Activity, Intent> STARTED_BY = new WeakHashMap<>();

    private OptionLogin() {
    }

    /** Starts a screen from an intent, as the system does; it stays the one in front. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, resume and the rest, as the system does for a launched screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        SCREENS.put(controller.get(), controller);
        return controller.get();
    }

    /** The screen that the one in front started last; the one in front is paused and stopped. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        // Skips intents of other screens that were started earlier and never opened.
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = Shadows.shadowOf(from).getNextStartedActivity(); // started earlier, left behind
        }
        if (intent == null) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started");
        }
        // The screen left is paused and stopped, not destroyed, so back can bring it back.
        ActivityController<? extends Activity> front = SCREENS.get(from);
        if (front != null) {
            front.pause().stop();
        }
        T started = start(type, intent);
        // The intent is kept so back can hand a result to the screen that asked for it.
        STARTED_BY.put(started, intent);
        return started;
    }

    /** Closes every screen still open, as at the end of a test: their timers and listeners stop. */
    public static void closeAll() {
        for (ActivityController<? extends Activity> screen : new ArrayList<>(SCREENS.values())) {
            try {
                // One screen that fails to close must not keep the others open.
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already paused or destroyed
            }
        }
        SCREENS.clear();
        // a stopped screen checks on a thread of its own whether the app went to the background;
        // that check ends here, inside the test, not while the next test sets up
        Await.pause(java.time.Duration.ofMillis(200));
    }

    /** Rebuilds a screen started here as a rotation does; returns the new one, now in front. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T screen) {
        // The same controller drives the rebuilt screen, so it is filed under the new activity.
        ActivityController<T> controller = (ActivityController<T>) SCREENS.remove(screen);
        T rebuilt = controller.recreate().get();
        SCREENS.put(rebuilt, controller);
        return rebuilt;
    }

    /** Starts a screen over another with the plain intent its callers build. */
    public static <T extends Activity> T over(Activity from, Class<T> type) {
        // startActivity only records the intent here; next then finds and starts it.
        from.startActivity(new Intent(from, type));
        return next(from, type);
    }

    /** Leaves the screen in front (as the back key does) and brings the one under it back. */
    public static void back(Activity front, Activity under) {
        ActivityController<? extends Activity> top = SCREENS.remove(front);
        if (top != null) {
            top.pause().stop().destroy();
        }
        Intent request = STARTED_BY.remove(front);
        // Only a screen that finished itself hands back a result.
        if (request != null && front.isFinishing()) {
            try {
                // A screen started for a result hands it back.
                Shadows.shadowOf(under).receiveResult(request, Shadows.shadowOf(front).getResultCode(),
                        Shadows.shadowOf(front).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without asking for a result
            }
        }
        ActivityController<? extends Activity> below = SCREENS.get(under);
        if (below != null) {
            // Returns a stopped screen to the front, as the system does on back.
            below.restart().start().resume();
        }
    }

    /**
     * Robolectric empties the main looper after each test. An event-bus delivery to the main
     * thread that was waiting there at that moment is lost, and the bus's main-thread poster then
     * believes it is still busy and delivers nothing posted from other threads again. This lets it
     * start afresh, as a new process would.
     */
    static void restartEventBusDelivery() {
        try {
            Field posterField = EventBus.class.getDeclaredField("mainThreadPoster");
            posterField.setAccessible(true);
            Object poster = posterField.get(EventBus.getDefault());
            Field active = poster.getClass().getDeclaredField("handlerActive");
            active.setAccessible(true);
            // Only a poster stuck as busy needs a nudge.
            if ((Boolean) active.get(poster)) {
                Handler handler = (Handler) poster;
                // An empty message makes the poster's handler run and go through its queue.
                handler.sendMessage(handler.obtainMessage());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Splash, certification and quote login, then the main screen from the intent it built. */
    public static QLMainActivity mainScreen() {
        // Before the splash, so events that start-up posts from network threads are delivered.
        restartEventBusDelivery();
        QlMobileApp app = QlMobileApp.getInstance();
        if (app.mTradeqqNet != null) {
            app.mTradeqqNet.closeAllConnections(); // a link of an earlier test class's servers
        }
        // Starts logged out of option trading whatever an earlier test left.
        app.isTradeLogin = false;
        // Granted up front, so start-up does not stop at a permission request.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // Cleared so awaitQuotes waits for this start's menu, not one left by an earlier start.
        app.mTMenu.menuList.clear();
        SplashActivity splash = start(SplashActivity.class, null);
        // The splash moves on by starting the next screen; the wait ends when it has.
        Await.until("the main screen", 9000, () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        return next(splash, QLMainActivity.class);
    }

    /**
     * Waits until the quote link of the start chain is up (its option menu has come), for the
     * screens whose lists wait for quotes.
     */
    public static void awaitQuotes() {
        Await.until("the option menu from the quote server", 20000,
                () -> !QlMobileApp.getInstance().mTMenu.menuList.isEmpty());
    }

    /** The option login screen that the trade tab of the main screen opens. */
    public static QLLoginForAllActivity loginScreen(QLMainActivity main) {
        // Tab 3 is the trade tab, which opens the login screen.
        main.tabGroup.check(3);
        return next(main, QLLoginForAllActivity.class);
    }

    /** Types the account, password and the captcha the screen shows, and taps the login button. */
    public static void typeAndLogin(View screen, Object captchaOwner, String account, String password)
            throws ReflectiveOperationException {
        ((EditText) screen.findViewById(R.id.et_user)).setText(account);
        ((EditText) screen.findViewById(R.id.et_pwd)).setText(password);
        View captcha = screen.findViewById(R.id.et_authCode);
        // The captcha is typed only when the screen shows it.
        if (captcha != null && captcha.isShown()) {
            ((EditText) captcha).setText(captcha(captchaOwner));
        }
        screen.findViewById(R.id.btn_login_trade).performClick();
    }

    /** The code the captcha image shows, as the user reads it. */
    public static String captcha(Object owner) throws ReflectiveOperationException {
        // The field may be declared in a base class, so superclasses are searched too.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                String name = f.getName().toLowerCase(java.util.Locale.ROOT);
                // Names are matched in lower case; the first String field that matches wins.
                if (f.getType() == String.class && (name.matches("(expected|current|generated)?authcode(text|value)?")
                        || name.equals("captchacode") || name.equals("imagecode"))) {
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
        // The login form is the fragment in frameLayout; it holds the fields and the captcha code.
        Fragment screen = login.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        typeAndLogin(screen.getView(), screen, account, password);
        // The login screen finishes itself once the login succeeds.
        Await.until("the login", 9000, login::isFinishing);
        back(login, main);
        // tv_zzc being shown marks the trade home.
        Await.until("the trade home", 9000, () -> main.findViewById(R.id.tv_zzc) != null
                && main.findViewById(R.id.tv_zzc).isShown());
        return main;
    }

    /** Taps the shown view under a view whose text is exactly this one (or its clickable parent). */
    public static void tap(View view, String text) {
        View found = find(view, text);
        if (found == null) {
            throw new AssertionError("no view shows " + text);
        }
        View target = found;
        // Climbs to the nearest clickable ancestor. A list row is usually not clickable itself, so
        // inside a list the tap becomes the list's item click.
        while (!target.isClickable() && target.getParent() instanceof View) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            target = (View) target.getParent();
        }
        target.performClick();
    }

    private static View find(View view, String text) {
        // isShown needs every ancestor visible, so text under a hidden parent is not found.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every text shown under a view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only the view's own visibility is checked, so a visible text inside a hidden group is
        // still collected.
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

    /** The rows of every list under a view, each row as the texts it shows. */
    public static List<List<String>> rows(View view) {
        List<List<String>> rows = new ArrayList<>();
        // A shown list's rows are all built from its adapter, including rows off screen; lists
        // inside those rows are not searched.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null && view.isShown()) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                rows.add(texts(list.getAdapter().getView(i, null, list)));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows.addAll(rows(((ViewGroup) view).getChildAt(i)));
            }
        }
        return rows;
    }

    /** The view of the list row under a view that shows a text, or null. */
    public static View rowView(View view, String text) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null && view.isShown()) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // A row built afresh by the adapter, not the one the list displays.
                View row = list.getAdapter().getView(i, null, list);
                if (texts(row).contains(text)) {
                    return row;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = rowView(((ViewGroup) view).getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /** The row of a list under a view that shows a text, or null. */
    public static List<String> row(View view, String text) {
        for (List<String> row : rows(view)) {
            if (row.contains(text)) {
                return row;
            }
        }
        return null;
    }

    /** The dialog shown last, if it is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts; if it was dismissed, an older one still showing gives
        // null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of the dialog shown last, or an empty list. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    /** Logs in through the trade tab, unless the app is logged in to this account already. */
    public static void loggedIn(String account, String password) {
        QlMobileApp app = QlMobileApp.getInstance();
        // The login is skipped only with a connected link logged in to this same account.
        if (app.isTradeLogin && app.mTradeqqNet != null && app.mTradeqqNet.isConnected()
                && account.equals(app.qqAccountInfo.mBasicInfo.ZJZH)) {
            return;
        }
        try {
            login(account, password);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        closeAll(); // the main screen's own quote requests stay out of the screens under test
    }

    /** What the trade home's logout button does, so that a later test starts logged out. */
    public static void logout() {
        QlMobileApp app = QlMobileApp.getInstance();
        if (app.mTradeqqNet != null) {
            // Closes the links and stops the heartbeat, so nothing keeps the old session alive.
            app.mTradeqqNet.closeAllConnections();
            app.mTradeqqNet.stopHeartbeat();
        }
        app.isTradeLogin = false;
    }

    /** All the text of the dialog shown last, or "" when none is showing. */
    public static String dialogText() {
        return String.join("\n", dialogTexts());
    }

    /** All the text shown under a view. */
    public static String text(View view) {
        return String.join("\n", texts(view));
    }
}

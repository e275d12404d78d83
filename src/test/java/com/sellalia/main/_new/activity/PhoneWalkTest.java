/*
 * Walks the app on a 360x740 dp phone by sending real touch events, and checks every screen it
 * reaches. check gathers each shown clickable view or EditText through controls and judges it with
 * reach. reach needs a nonzero size and a place inside the root, unless scrolled finds a scrolling
 * ancestor. It also needs hit, searching from the root at the visible centre, to return the
 * control or a descendant of it. touch records the same reach fault before it taps. All faults go
 * into one list, so a single run reports every screen, and only the final assertion fails the
 * test.
 */
package com.sellalia.main._new.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.datong.fz.R;
import com.sellalia.hq.activity.QQBDActivity;
import com.sellalia.hq.activity.TxbjActivity;
import com.sellalia.login.QLLoginForAllActivity;
import com.sellalia.main.activity.SubMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Await;
import standin.OptionLogin;
import standin.StandInServers;

/**
 * The walk from the start on a phone of 360 by 740 dp, by touch: the five tabs, the option board and
 * its T-type quote, a quote's detail, the sign-in and the trade home. On each screen every control
 * that shows has a size, lies on the screen (or in a list or scroll view that brings it there), and
 * a touch at its middle reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneWalkTest {

    /**
     * Shared by the class hooks: set once before the test and stopped after it, following
     * OptionLogin.closeAll.
     */
    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        OptionLogin.closeAll();
        servers.stop();
    }

    @Test
    public void everyScreenOnTheWayIsUsableByTouch() throws ReflectiveOperationException {
        // Each entry is one line prefixed by the screen name or "touch"; nothing fails until the
        // final assert, so later screens are still walked after a fault.
        List<String> faults = new ArrayList<>();
        QLMainActivity main = OptionLogin.mainScreen();
        OptionLogin.awaitQuotes();
        RadioGroup tabs = main.findViewById(R.id.rl_btm);
        check(main, "home tab", faults);
        // find returns the clickable ancestor of the shown TextView whose text equals this string,
        // or the row holding it in a list.
        touch(find(main.findViewById(R.id.fl_content), "行情报价"), faults);
        QQBDActivity board = OptionLogin.next(main, QQBDActivity.class);
        ViewGroup underlyings = board.findViewById(R.id.lv_qqbd);
        // The list is filled later, so the first row is touched only once at least one child
        // exists; the wait is bounded at 9000 ms.
        Await.until("the option board", 9000, () -> underlyings.getChildCount() > 0);
        check(board, "option board", faults);
        touch(underlyings.getChildAt(0), faults);
        TxbjActivity tQuote = OptionLogin.next(board, TxbjActivity.class);
        // The fixed pause lets the new activity lay out and load before its controls are measured.
        Await.pause(Duration.ofMillis(1500));
        check(tQuote, "T-type quote", faults);
        touch(((ViewGroup) tQuote.findViewById(R.id.lv_left)).getChildAt(0), faults);
        SubMainActivity detail = OptionLogin.next(tQuote, SubMainActivity.class);
        Await.pause(Duration.ofMillis(1500));
        check(detail, "quote detail", faults);
        // Unwinds in reverse order of opening, so the tabs below are touched on the main screen
        // again.
        OptionLogin.back(detail, tQuote);
        OptionLogin.back(tQuote, board);
        OptionLogin.back(board, main);

        // Indices into the RadioGroup's children, and each fault is labelled with that tab's text;
        // index 3 is skipped here because touching it leads to QLLoginForAllActivity, handled
        // next.
        for (int tab : new int[] {1, 2, 4}) {
            touch(tabs.getChildAt(tab), faults);
            check(main, "tab " + ((TextView) tabs.getChildAt(tab)).getText(), faults);
        }

        touch(tabs.getChildAt(3), faults);
        QLLoginForAllActivity login = OptionLogin.next(main, QLLoginForAllActivity.class);
        Await.pause(Duration.ofMillis(500));
        check(login, "sign-in", faults);
        // The fields live in the fragment placed in R.id.frameLayout, so they are looked up in the
        // fragment's view.
        Fragment form = login.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        View screen = form.getView();
        touch(screen.findViewById(R.id.et_user), faults);
        ((EditText) screen.findViewById(R.id.et_user)).setText("880001");
        touch(screen.findViewById(R.id.et_pwd), faults);
        ((EditText) screen.findViewById(R.id.et_pwd)).setText("123456");
        View captcha = screen.findViewById(R.id.et_authCode);
        // The code is filled only when its field exists and shows, using the value
        // OptionLogin.captcha gives for this form.
        if (captcha != null && captcha.isShown()) {
            ((EditText) captcha).setText(OptionLogin.captcha(form));
        }
        touch(screen.findViewById(R.id.btn_login_trade), faults);
        // Sign-in is done when its activity is finishing; the trade home counts as loaded once
        // tv_zzc shows.
        Await.until("the login", 9000, login::isFinishing);
        OptionLogin.back(login, main);
        Await.until("the trade home", 9000, () -> main.findViewById(R.id.tv_zzc) != null
                && main.findViewById(R.id.tv_zzc).isShown());
        Await.pause(Duration.ofMillis(500));
        check(main, "trade home", faults);

        // Comparing the joined text with "" makes a failure print every fault line.
        assertEquals("controls not usable on a 360x740 dp phone", "", String.join("\n", faults));
    }

    /** The list row or clickable view that shows this text. */
    private static View find(View view, String text) {
        // Depth-first in child order; the first match wins.
        if (view instanceof TextView && view.isShown()
                && text.equals(((TextView) view).getText().toString())) {
            View found = view;
            // The climb stops at a clickable view or at a direct child of an AdapterView, so a
            // list row is returned even when its text views are not clickable.
            while (!found.isClickable() && !(found.getParent() instanceof AdapterView)) {
                found = (View) found.getParent();
            }
            return found;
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

    /** Touches the middle of a control's shown part as a finger does; a fault if the touch lands elsewhere. */
    private static void touch(View control, List<String> faults) {
        // The fault is recorded but the tap is still sent, so the walk continues.
        String fault = reach(control);
        if (fault != null) {
            faults.add("touch: " + fault);
        }
        // Uses the visible part, not the full bounds: a row from y 700 to 760 cut off at 740 is
        // tapped at y 720.
        Rect shown = new Rect();
        control.getGlobalVisibleRect(shown);
        float x = shown.exactCenterX();
        float y = shown.exactCenterY();
        long now = SystemClock.uptimeMillis();
        View root = control.getRootView();
        // Dispatched on the root so normal routing picks the receiver, the same path hit models; a
        // down and an up 60 ms later at one point make a tap.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
        Await.pause(Duration.ofMillis(1000));
    }

    /** Every shown control of the screen has a size, is on the screen and is reached by a touch. */
    private static void check(Activity screen, String name, List<String> faults) {
        // The decor view covers the whole window, including views laid over the content.
        View root = screen.getWindow().getDecorView();
        List<View> controls = new ArrayList<>();
        controls(root, controls);
        for (View control : controls) {
            String fault = reach(control);
            if (fault != null) {
                faults.add(name + ": " + fault);
            }
        }
    }

    /** The controls that show, leaving out those that a list or scroll view keeps out of sight for now. */
    private static void controls(View view, List<View> out) {
        // A hidden view prunes its whole subtree; inside a scroller a view wholly out of sight is
        // skipped because scrolling can bring it in, while any other out-of-sight view stays and
        // reach reports it.
        if (!view.isShown() || scrolled(view) && !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view.isClickable() || view instanceof EditText) {
            out.add(view);
        }
        // Rows of an AdapterView are not collected one by one; only the list itself, if clickable.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                controls(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** True for a view inside a list or scroll view, which brings it on the screen when it is scrolled. */
    private static boolean scrolled(View view) {
        // Checks every ancestor until the parent stops being a View.
        for (View up = view; up.getParent() instanceof View; ) {
            up = (View) up.getParent();
            if (up instanceof ScrollView || up instanceof HorizontalScrollView || up instanceof AbsListView
                    || up instanceof RecyclerView || up instanceof ViewPager) {
                return true;
            }
        }
        return false;
    }

    /** Null when a touch at the middle of the control's shown part reaches it, else what is wrong. */
    private static String reach(View control) {
        String name = describe(control);
        if (control.getWidth() == 0 || control.getHeight() == 0) {
            return name + " is 0 px";
        }
        View root = control.getRootView();
        Rect shown = new Rect();
        int[] at = new int[2];
        control.getLocationInWindow(at);
        // No visible part always fails; the bounds test is skipped for scrolled views. Example:
        // root 720 px wide, control at x 680 and 80 px wide gives 760 > 720, so it is off the
        // screen.
        if (!control.getGlobalVisibleRect(shown) || !scrolled(control) && (at[0] < 0 || at[1] < 0
                || at[0] + control.getWidth() > root.getWidth() || at[1] + control.getHeight() > root.getHeight())) {
            return name + " is off the screen at " + at[0] + "," + at[1];
        }
        View hit = hit(root, shown.centerX(), shown.centerY());
        // Passes when the receiver is the control or lies inside it, or when an AdapterView took
        // the touch and the control is inside that list.
        if (hit != null && (within(hit, control) || hit instanceof AdapterView && within(control, hit))) {
            return null;
        }
        // Names the view that took the touch, or nothing when no clickable view lies there.
        return name + " is not reached by a touch" + (hit == null ? "" : ": " + describe(hit) + " takes it");
    }

    /** The view that takes a touch at a window point: the topmost clickable one there. */
    private static View hit(View view, int x, int y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Right and bottom edges are excluded, matching the half-open bounds.
        if (!view.isShown() || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Last child first, since later children draw on top; of two overlapping siblings,
            // index 1 wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = hit(group.getChildAt(i), x, y);
                if (child != null) {
                    return child;
                }
            }
        }
        // A non-clickable group whose children miss returns null, so its parent goes on to earlier
        // siblings.
        return view.isClickable() ? view : null;
    }

    /**
     * True when outer is inner itself or one of its ancestors.
     */
    private static boolean within(View inner, View outer) {
        for (View v = inner; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == outer) {
                return true;
            }
        }
        return false;
    }

    private static String describe(View view) {
        // Only positive ids whose top byte is 0x7f are named through resources; other ids give an
        // empty name.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "";
        return view.getClass().getSimpleName() + " " + id + text;
    }
}

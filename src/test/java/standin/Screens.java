package standin;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.main._new.activity.QLMainActivity;

import app.net.ConnectionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: the program's start against the stand-in servers, and the text that a list row
 * shows.
 */
public final class Screens {

    private Screens() {
    }

    /** Runs the start chain (certification, quote login) until the main screen is started. */
    public static void start() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Await.until("the main screen", 9000, () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        Await.until("the quote link", 5000, () -> ConnectionManager.getInstance().getHqConnection().isConnected());
    }

    /** The texts of a row's views, in order, separated by single spaces. */
    public static String row(Adapter adapter, int position, ViewGroup parent) {
        return row(adapter.getView(position, null, parent));
    }

    /** The intent that the home menu entry starts. */
    public static Intent menuIntent(String label) {
        QLMainActivity main = Robolectric.buildActivity(QLMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        GridView grid = find(main.findViewById(R.id.fl_content), label);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_label);
            if (label.contentEquals(name.getText())) {
                grid.performItemClick(null, i, i);
            }
        }
        return Shadows.shadowOf(main).getNextStartedActivity();
    }

    static GridView find(View view, String label) {
        if (view instanceof GridView && view.getId() == R.id.gv_menu) {
            GridView grid = (GridView) view;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_label);
                if (label.contentEquals(name.getText())) {
                    return grid;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of a view and its children, separated by single spaces. */
    public static String row(View view) {
        StringBuilder text = new StringBuilder();
        texts(view, text);
        return text.toString().trim();
    }

    static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

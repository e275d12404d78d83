/*
 * Prints what a full start produces, for a reader to see. The test starts the local servers, runs
 * the splash until it starts its next screen, and builds that screen from the started intent. It
 * then prints the bottom tabs with the checked one in brackets and every visible text of the home
 * fragment. Next it draws the window into a bitmap saved as a PNG, clicks the 期权标的 tab and prints
 * up to five of its rows.
 */
package com.sellalia.example;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.datong.fz.R;
import com.sellalia.common.basenew.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import standin.Await;
import standin.StandInServers;

/**
 * The start example (README): starts the stand-in servers, then the launcher as Android would,
 * lets the start chain run (certification and the quote login), prints the main screen's tabs
 * and the texts of its home tab, then opens the 期权标的 tab and prints its first rows with their
 * prices. A picture of the main screen goes to target/main-screen.png.
 * Run with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        StandInServers servers = StandInServers.start();
        try {
            // Kept apart from start so the servers are stopped in finally whatever it throws.
            run();
        } finally {
            servers.stop();
        }
    }

    private void run() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Await.until("the main screen", 15000, () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash started: " + next.getComponent().getClassName());

        @SuppressWarnings("unchecked")
        Class<? extends Activity> mainClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(mainClass, next).setup().get();
        ShadowLooper.idleMainLooper();

        RadioGroup tabs = main.findViewById(R.id.rl_btm);
        StringBuilder line = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getChildCount(); i++) {
            RadioButton tab = (RadioButton) tabs.getChildAt(i);
            // The checked tab is bracketed, so tabs A (checked) and B print as "Tabs: [A]  B".
            line.append(tab.isChecked() ? " [" : "  ").append(tab.getText()).append(tab.isChecked() ? "]" : "");
        }
        System.out.println(line);

        // The home tab's fragment is the one placed in the content frame; its view is walked for
        // texts.
        Fragment home = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fl_content);
        System.out.println("Home tab: " + home.getClass().getName());
        printTexts(home.getView(), "  ");

        View root = main.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 1080 by 1920 so it has a size to
        // draw; the class's native graphics mode lets the canvas draw real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());

        for (int i = 0; i < tabs.getChildCount(); i++) {
            RadioButton tab = (RadioButton) tabs.getChildAt(i);
            if ("期权标的".contentEquals(tab.getText())) {
                tab.performClick();
            }
        }
        Await.until("the 期权标的 rows", 10000, () -> {
            ListView list = main.findViewById(R.id.lv_qqbd);
            // Here any nonzero row count is enough.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        ListView rows = main.findViewById(R.id.lv_qqbd);
        System.out.println("期权标的:");
        ListAdapter adapter = rows.getAdapter();
        // At most five rows are printed; with three rows min(5, 3) gives 3.
        for (int i = 0; i < Math.min(5, adapter.getCount()); i++) {
            View row = adapter.getView(i, null, rows);
            // Each row prints its title and code, then three more text fields separated by two
            // spaces.
            System.out.println("  " + text(row, R.id.tv_listtitle) + " " + text(row, R.id.tv_code) + "  "
                    + text(row, R.id.tv_listXz) + "  " + text(row, R.id.tv_listtvFd) + "  " + text(row, R.id.tv_listtvBFFd));
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    private static void printTexts(View view, String indent) {
        // A null view ends that branch, and hidden or gone views are skipped along with their
        // children.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, and every text prints with the same indent whatever its depth.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}

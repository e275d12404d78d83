package app.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.SplashActivity;
import com.google.gson.Gson;
import com.sellalia.common.bean.KLineData;
import com.sellalia.hq.activity.QQBDActivity;
import com.sellalia.hq.activity.TxbjActivity;
import com.sellalia.utils.DateUtils;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.PreferenceHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import standin.Await;
import standin.StandInServers;

/** Jobs of the option board: the 期权标的 list and the T-quote boards, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class QuoteBoardsTest {

    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @Before
    public void loadMenu() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        QlMobileApp app = QlMobileApp.getInstance();
        // The start chain: certification, the quote login, then the option menu.
        app.mTMenu.menuList.clear();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Await.until("the main screen", 9000, () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        Await.until("the option menu", 8000, () -> app.mTMenu.menuList.size() == 3);
    }

    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void underlyingsListedAndTBoardOpens() {
        Activity qqbd = Robolectric.buildActivity(QQBDActivity.class).setup().get();
        Await.until("the underlyings", 8000, () -> {
            ListView list = qqbd.findViewById(R.id.lv_qqbd);
            return list.getAdapter() != null && list.getAdapter().getCount() == 3;
        });
        ListView list = qqbd.findViewById(R.id.lv_qqbd);
        ListAdapter adapter = list.getAdapter();
        View first = adapter.getView(0, null, list);
        assertEquals("[50ETF, 2.962, 0.012, 0.41%, 510050]", texts(first, new ArrayList<>()).toString());
        list.performItemClick(first, 0, 0);
        Intent next = Shadows.shadowOf(qqbd).getNextStartedActivity();
        Activity board = Robolectric.buildActivity(TxbjActivity.class, next).setup().get();
        Await.until("the T board", 8000, () -> {
            ListView mid = board.findViewById(R.id.lv_mid);
            return mid != null && mid.getAdapter() != null && mid.getAdapter().getCount() == 3;
        });
        ListView mid = board.findViewById(R.id.lv_mid);
        ListView left = board.findViewById(R.id.lv_left);
        ListView right = board.findViewById(R.id.lv_right);
        // 50ETF, December: strikes 2.9/3.0/3.1; the 2.9 call last 0.0840 (+0.0040), the put 0.0290.
        assertTrue(shown(board).contains("12月"));
        assertEquals("[2.9000]", texts(mid.getAdapter().getView(0, null, mid), new ArrayList<>()).toString());
        List<String> call = texts(left.getAdapter().getView(0, null, left), new ArrayList<>());
        assertEquals("0.0840", call.get(call.size() - 1));
        assertEquals("0.0040", call.get(call.size() - 2));
        assertEquals("0.0290", texts(right.getAdapter().getView(0, null, right), new ArrayList<>()).get(0));
    }

    static List<String> shown(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return texts(root, new ArrayList<>());
    }

}

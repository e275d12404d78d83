package app.trade.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.login.QLLoginForAllActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import standin.Await;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class StockTradeTest {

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
    public void grant() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void stockLoginFromTheLoginScreensStockTab() {
        QLLoginForAllActivity login = Robolectric.buildActivity(QLLoginForAllActivity.class).setup().get();
        login.findViewById(R.id.tv_title).performClick();
        PopupWindow popup = (PopupWindow) field(login, "popupWindow");
        LinearLayout items = (LinearLayout) popup.getContentView();
        items.getChildAt(2).performClick();
        Await.until("the stock login form", 3000,
                () -> login.getSupportFragmentManager().findFragmentById(R.id.frameLayout) != null);
        androidx.fragment.app.Fragment gp = login.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        View form = gp.getView();
        // The captcha the image shows.
        ((EditText) form.findViewById(R.id.et_authCode)).setText((String) field(gp, "captchaCode"));
        ((EditText) form.findViewById(R.id.et_user)).setText("880001");
        ((EditText) form.findViewById(R.id.et_pwd)).setText("123456");
        form.findViewById(R.id.btn_login_trade).performClick();
        System.out.println("DEBUG toast " + ShadowToast.getTextOfLatestToast() + " dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        QlMobileApp app = QlMobileApp.getInstance();
        Await.until("the stock login", 10000, () -> app.isGpLogin);
        assertEquals("张三", app.gpAccountInfo.mBasicInfo.NAME);
    }
}

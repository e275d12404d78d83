/*
 * Opens QLMainActivity and switches to the fifth bottom tab. It then clicks each settings row from
 * the second onward and compares the started activity with the class mapped to that row's label.
 * The terms entries all share PublicLoadlocalFileActivity, so for those the test also builds that
 * activity from the captured intent. It checks that the title equals the label and the content is
 * not empty.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.hq.activity.HybjFiledManageActivity;
import com.sellalia.hq.activity.TxbjFiledManageActivity;
import com.sellalia.main._new.activity.QLMainActivity;
import com.sellalia.main.activity.AboutUsActivity;
import com.sellalia.main.activity.ConnectServerActivity;
import com.sellalia.main.activity.PublicLoadlocalFileActivity;
import com.sellalia.main.activity.SelectServerActivity;
import com.sellalia.main.activity.ShowAssociationPhoneActivity;
import com.sellalia.main.activity.SkinChangActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings tab lists the entries the trade config names; each opens its screen, and the terms
 * entries show their text from the bundled files.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void eachEntryOpensItsScreen() {
        Map<String, Class<?>> screens = new HashMap<>();
        screens.put("T型报价字段管理", TxbjFiledManageActivity.class);
        screens.put("合约报价字段管理", HybjFiledManageActivity.class);
        screens.put("当前连接服务器", ConnectServerActivity.class);
        screens.put("服务器默认选择", SelectServerActivity.class);
        screens.put("关于我们", AboutUsActivity.class);
        screens.put("风格切换", SkinChangActivity.class);
        screens.put("修改/注销手机号", ShowAssociationPhoneActivity.class);
        // These four labels map to one class and can only be told apart by what the built page
        // shows.
        for (String terms : new String[] {"免责声明", "隐私协议", "用户协议", "可替代交易方式"}) {
            screens.put(terms, PublicLoadlocalFileActivity.class);
        }

        QLMainActivity activity = Robolectric.buildActivity(QLMainActivity.class).setup().get();
        ((RadioButton) ((RadioGroup) activity.findViewById(R.id.rl_btm)).getChildAt(4)).setChecked(true);
        // Runs the work posted by the tab switch, so lv_setting exists before it is looked up.
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.lv_setting);
        // A count of exactly 1 would leave the loop below with nothing to check.
        assertNotEquals(1, list.getAdapter().getCount());
        // Row 0 is skipped and not clicked.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            String entry = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_name))
                    .getText().toString();
            // No view is passed, so the list's listener has to work from the position alone.
            list.performItemClick(null, i, i);
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            // A label missing from the map makes screens.get return null and throws before the
            // comparison.
            assertEquals(entry, screens.get(entry).getName(), next.getComponent().getClassName());
            if (screens.get(entry) == PublicLoadlocalFileActivity.class) {
                // Built from the captured intent, the page receives the extras the settings list
                // put into it.
                PublicLoadlocalFileActivity page = Robolectric.buildActivity(PublicLoadlocalFileActivity.class, next)
                        .setup().get();
                assertEquals(entry, ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
                assertNotEquals(entry, "", ((TextView) page.findViewById(R.id.tv_content)).getText().toString());
            }
        }
    }
}

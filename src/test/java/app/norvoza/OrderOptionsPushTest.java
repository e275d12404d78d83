package app.norvoza;

import static org.junit.Assert.assertEquals;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.main.activity.SubMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

import app.net.ConnectionManager;
import app.net.connection.ConnectionListener;
import trade.protocol.RecordSet;
import trade.protocol.TradeLoginTest;

/**
 * A [146,212] reply pushed on the option trade connection reaches the option order page through
 * the event bus and shows the exercise number it carries.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderOptionsPushTest {

    @Test
    public void pushedExerciseNumberIsShownOnTheOrderPage() {
        QlMobileApp app = QlMobileApp.getInstance();
        // The contract saved under hyinfo is the one the order page opens with.
        ZxStockInfo contract = new ZxStockInfo(18);
        contract.zqdm = "10000001";
        contract.name = "50ETF购1月3000";
        app.spUtils.putString("hyinfo", new Gson().toJson(contract));
        // Marks the app as logged in to trade, with a fund account set.
        app.isTradeLogin = true;
        app.qqAccountInfo.mBasicInfo.ZJZH = "10010001";
        // Addresses without a port: the trade objects are made but nothing is dialled.
        List<String> none = Collections.singletonList("none");
        app.spUtils.putStringList(none, "addr_hq");
        ConnectionManager.getInstance().getHqConnection();
        app.initQqTradeNet(none);
        ConnectionListener session = ConnectionManager.getInstance().createQqConnector(none).getListener();
        // As after the [146,1] account reply: requests go out instead of waiting for a reconnect.
        app.isqqReconnect = true;

        SubMainActivity activity = Robolectric.buildActivity(SubMainActivity.class).setup().get();
        RadioGroup tabs = activity.findViewById(R.id.rl_btm);
        ((RadioButton) tabs.getChildAt(4)).setChecked(true);
        ShadowLooper.idleMainLooper();

        RecordSet reply = new RecordSet();
        // Field 27 carries the exercise number, so "12" must show as 买开:12.
        reply.setString(27, "12");
        // No key is passed, so this frame is built without the encryption used on the message
        // channel.
        session.onData(TradeLoginTest.replyFrame(146, 212, 21, 0, TradeLoginTest.bytes(reply), null));
        // Runs what the push posted to the main looper before the label is read.
        ShadowLooper.idleMainLooper();

        assertEquals("买开:12", ((TextView) activity.findViewById(R.id.tv_buy_num)).getText().toString());
    }
}

package app.trade.presenter;

import static org.junit.Assert.assertEquals;

import app.net.ConnectionManager;
import app.trade.view.QuoteView;

import com.sellalia.common.app.QlMobileApp;

import net.valsarex.trade.TradeHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import trade.protocol.RecordSet;
import trade.protocol.TradeLoginTest;
import trade.protocol.TradeRequestSender;

/**
 * A trade reply frame goes out on the event bus as (type, what, main type, child type) and reaches
 * the presenters' handleEvent with the child type they switch on.
 */
@RunWith(RobolectricTestRunner.class)
public class QuotePresenterTest {

    @Test
    public void contractNameReplyReachesTheQuoteView() {
        QlMobileApp app = QlMobileApp.getInstance();
        app.mTradeqqNet = new TradeRequestSender(app);
        // No addresses: the option trade connection is made but nothing is dialled.
        app.mTradeqqNet.setCodeList(new String[0], 0);
        List<String> shown = new ArrayList<>();
        // Every call on the view is recorded as its name and first argument, so any call other
        // than showQuoteName also makes the assertion fail.
        QuoteView view = (QuoteView) Proxy.newProxyInstance(QuoteView.class.getClassLoader(),
                new Class<?>[]{QuoteView.class}, (proxy, method, args) -> {
                    shown.add(method.getName() + " " + args[0]);
                    return null;
                });
        QuotePresenter presenter = new QuotePresenter(view);
        // Registered before the frame is delivered and unregistered only after the looper has run,
        // so exactly this frame's event is seen.
        presenter.registerEventBus();

        RecordSet name = new RecordSet();
        name.setString(27, "50ETF购1月3000");
        byte[] frame = TradeLoginTest.replyFrame(146, 212, 0, 0, TradeLoginTest.bytes(name), null);
        ((TradeHandler) ConnectionManager.getInstance().getListenerByType(4)).getListener().onData(frame);
        // The event reaches handleEvent through the main looper. Without idling it, nothing would
        // be recorded before the presenter unregisters.
        ShadowLooper.idleMainLooper();
        presenter.unregisterEventBus();

        assertEquals("[showQuoteName 50ETF购1月3000]", shown.toString());
    }
}

package stock.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseEventSubscriber;
import com.sellalia.common.bean.StockDictResp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Await;
import standin.QuoteLists;
import standin.Screens;
import standin.StandInServers;

/**
 * The contract dictionary kept in step from the start: the first start stores every market's
 * contracts, a second start with nothing changed on the server receives none, and a new
 * dictionary version is fetched whole again.
 */
@RunWith(RobolectricTestRunner.class)
public class DictSyncManagerTest {

    private static StandInServers servers;

    @BeforeClass
    public static void startServers() {
        servers = StandInServers.start();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
        QuoteLists.setDictVersion(null);
    }

    /** The dictionary replies the app delivers: their market and number of contracts. */
    static class Replies extends BaseEventSubscriber {
        final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        public void handleEvent(int type, int arg1, int arg2, Object obj) {
        }

        @Override
        public void handleEventDetail(int type, int arg1, int arg2, int arg3, Object obj) {
            if (arg2 == 145 && arg3 == 105 && obj instanceof StockDictResp) {
                received.add(((StockDictResp) obj).market + ":" + ((StockDictResp) obj).mDictList.size());
            }
        }
    }

    private static List<String> start() {
        Replies replies = new Replies();
        replies.registerEventBus();
        Screens.start();
        Await.until("four markets", 8000, () -> replies.received.size() >= 4);
        Await.pause(java.time.Duration.ofMillis(1500));
        replies.unregisterEventBus();
        return replies.received;
    }

    private static String md5(int market) {
        return QlMobileApp.getInstance().getDataManager().getDictMd5Flag(market);
    }

    @Test
    public void secondStartReceivesNothingUntilTheDictionaryChanges() {
        assertEquals("[1:4, 2:3, 18:24, 19:12]", start().toString());
        Await.until("the stored contract", 5000,
                () -> "50ETF购12月2900".equals(DictSyncManager.getInstance().queryStockDict("10008001").zqmc));
        String first = md5(18);

        assertEquals("[1:0, 2:0, 18:0, 19:0]", start().toString());
        assertEquals("浦发银行", DictSyncManager.getInstance().queryStockDict("600000").zqmc);
        assertEquals(first, md5(18));

        QuoteLists.setDictVersion("2");
        assertEquals("[1:4, 2:3, 18:24, 19:12]", start().toString());
        Await.until("the new md5", 5000, () -> !first.equals(md5(18)));
        assertNotEquals("", md5(18));
    }
}

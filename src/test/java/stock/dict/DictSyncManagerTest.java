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

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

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
        // Earlier test classes in this JVM may have put the app's dictionary in step already: a
        // version that it has not seen makes the first start fetch every market.
        QuoteLists.setDictVersion("first-" + System.nanoTime());
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
        QuoteLists.setDictVersion(null);
    }

    /**
     * The dictionary replies the app delivers: number of contracts by market (a request that an
     * earlier class's start still had under way answers the same).
     */
    static class Replies extends BaseEventSubscriber {
        /**
         * The TreeMap keeps markets in ascending order, so toString() compares against a fixed
         * string.
         */
        final Map<Integer, Integer> received = Collections.synchronizedMap(new TreeMap<>());

        @Override
        public void handleEvent(int type, int arg1, int arg2, Object obj) {
        }

        @Override
        public void handleEventDetail(int type, int arg1, int arg2, int arg3, Object obj) {
            if (arg2 == 145 && arg3 == 105 && obj instanceof StockDictResp) {
                // put overwrites, so a repeated reply for one market counts once, with its latest
                // size.
                received.put((int) ((StockDictResp) obj).market, ((StockDictResp) obj).mDictList.size());
            }
        }
    }

    private static Map<Integer, Integer> start() {
        Replies replies = new Replies();
        replies.registerEventBus();
        Screens.start();
        // At least four are awaited. The pause then lets later replies land before the counts are
        // compared.
        Await.until("four markets", 8000, () -> replies.received.size() >= 4);
        Await.pause(java.time.Duration.ofMillis(1500));
        // Unregistered so that only the next start()'s subscriber counts that start's replies.
        replies.unregisterEventBus();
        return replies.received;
    }

    private static String md5(int market) {
        return QlMobileApp.getInstance().getDataManager().getDictMd5Flag(market);
    }

    @Test
    public void secondStartReceivesNothingUntilTheDictionaryChanges() {
        // The four md5 values joined, so that each new value can be checked as absent from the old
        // ones.
        String before = md5(1) + md5(2) + md5(18) + md5(19);
        assertEquals("{1=4, 2=3, 18=24, 19=12}", start().toString());
        // Each market's md5 is kept once its contracts are stored (earlier classes may have stored
        // the same contracts under another version).
        Await.until("the stored dictionary", 5000, () -> !before.contains(md5(1)) && !before.contains(md5(2)) && !before.contains(md5(18))
                && !before.contains(md5(19)));
        assertEquals("50ETF购12月2900", DictSyncManager.getInstance().queryStockDict("10008001").zqmc);
        String first = md5(18);

        // With the version unchanged every market still replies, but with no contracts.
        assertEquals("{1=0, 2=0, 18=0, 19=0}", start().toString());
        // Stored contracts still answer queries after an empty reply.
        assertEquals("浦发银行", DictSyncManager.getInstance().queryStockDict("600000").zqmc);
        // An empty reply leaves the stored md5 as it was.
        assertEquals(first, md5(18));

        // nanoTime keeps the version one the app has not seen.
        QuoteLists.setDictVersion("second-" + System.nanoTime());
        assertEquals("{1=4, 2=3, 18=24, 19=12}", start().toString());
        Await.until("the new md5", 5000, () -> !first.equals(md5(18)));
        assertNotEquals("", md5(18));
    }
}

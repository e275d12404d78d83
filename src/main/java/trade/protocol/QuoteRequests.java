/*
 * Builds quote-service request packets and sends them over a QuoteConnection, with one static
 * method for each kind of request. When the connection is null nothing is sent. Otherwise a method
 * packs into a fresh 9000-byte array through a RequestPacker method and sends the first n bytes,
 * where n is the position that packer returns. Many requests carry lists of field codes: fixed
 * codes chosen here, sometimes followed by codes from the caller's Integer list, each narrowed to
 * one byte. Several overloads without a sequence argument fill in a fixed one, and some delegate
 * to private send methods.
 */
package trade.protocol;

import android.text.TextUtils;
import android.util.Log;

import app.net.decode.QuoteConnection;

import com.sellalia.common.bean.Hq105Bean;
import com.sellalia.common.bean.Hq39Bean;
import com.sellalia.common.bean.HybjBean;
import com.sellalia.common.bean.KLineBean;
import com.sellalia.common.bean.OptionNotificationQueryBean;
import com.sellalia.common.bean.QQDetailBean;
import com.sellalia.common.bean.QuanXiBean;
import com.sellalia.common.bean.RankBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TrendBean;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.bean.ZxStockBean;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.statistics.bean.StatisticsBean;
import com.sellalia.utils.DebugLog;
import com.sellalia.zhdc.ui.bean.ZhdcBean;

import java.util.List;

public class QuoteRequests {

    private static final String TAG = "g";

    /**
     * Requests K-line data with ten fixed field codes, passing the same array as both of
     * packKLine's code lists together with the caller's sequence.
     */
    public static void requestKLine(QuoteConnection manage, KLineBean klineBean, int sequence) {
        if (manage == null) return;
        DebugLog.logInfo(TAG, "[145,32]");
        int startPos = 0;
        // Each request packs into its own 9000-byte array; the packer's return value is both the
        // end position and the byte count passed to sendBytes.
        byte[] data = new byte[9000];
        byte[] tmpData = new byte[]{1, 2, 3, 4, 5, 6, 16, 17, 29, 28};
        startPos = RequestPacker.packKLine(startPos, 0, sequence, klineBean, tmpData.length, tmpData, tmpData.length, tmpData, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Follows the same flow as requestKLine, but uses eight fixed codes and packTrendRequest,
     * which takes a single code list.
     */
    public static void requestTrend2(QuoteConnection manage, TrendBean trendBean, int sequence) {
        if (manage == null) return;
        DebugLog.logInfo(TAG, "[145,33]");
        int startPos = 0;
        byte[] data = new byte[9000];
        byte[] tmpData = new byte[]{1, 2, 3, 4, 5, 9, 20, 22};
        startPos = RequestPacker.packTrendRequest(startPos, 0, sequence, trendBean, tmpData.length, tmpData, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Sends packFlagRequest with only the caller's sequence and no field codes.
     */
    public static void requestByPosition(QuoteConnection manage, int sequence) {
        if (manage == null) return;
        int startPos = 0;
        byte[] data = new byte[9000];
        startPos = RequestPacker.packFlagRequest(startPos, 0, 0, sequence, data, startPos);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Builds the same packet as requestKLine, but with the sequence fixed at 99.
     */
    public static void requestKLineDefault(QuoteConnection manage, KLineBean klineBean) {
        if (manage == null) return;
        DebugLog.logInfo(TAG, "[145,32]");
        int startPos = 0;
        byte[] data = new byte[9000];
        byte[] tmpData = new byte[]{1, 2, 3, 4, 5, 6, 16, 17, 29, 28};
        startPos = RequestPacker.packKLine(startPos, 0, 99, klineBean, tmpData.length, tmpData, tmpData.length, tmpData, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Logs, then delegates to sendQQDetail, which repeats the null check.
     */
    public static void requestQQDetail(QuoteConnection manage, QQDetailBean qqDetailBean, int sequence) {
        if (manage == null) return;
        DebugLog.logInfo(TAG, "[145,14]");
        sendQQDetail(manage, qqDetailBean, sequence);
    }

    /**
     * Uses sequence 36; with a null or empty code list nothing is sent.
     */
    public static void requestStockList(QuoteConnection manage, List<StockInfo> stockList, List<Integer> dataList) {
        sendStockList(manage, stockList, dataList, 36);
    }

    public static void requestStockList(QuoteConnection manage, List<StockInfo> stockList, List<Integer> dataList, int sequence) {
        sendStockList(manage, stockList, dataList, sequence);
    }

    /**
     * Sends the ten fixed codes 1 through 10 to packQuanXi as its only code list.
     */
    public static void requestQuanXi(QuoteConnection manage, QuanXiBean quanXiBean, int sequence) {
        if (manage == null) return;
        DebugLog.logInfo(TAG, "[145,16]");
        int startPos = 0;
        byte[] data = new byte[9000];
        byte[] tmpData = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        startPos = RequestPacker.packQuanXi(startPos, 0, sequence, quanXiBean, tmpData.length, tmpData, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Passes the caller's codes and sequence to sendOptionNotification.
     */
    public static void requestOptionNotification(QuoteConnection manage, OptionNotificationQueryBean bean, List<Integer> dataList, int sequence) {
        sendOptionNotification(manage, bean, dataList, sequence);
    }

    public static void requestTypeMenu(QuoteConnection manage, TypeTmenu type, List<Integer> dataList, int sequence, boolean flag) {
        sendTypeMenu(manage, type, dataList, sequence, flag);
    }

    /**
     * Logs, then hands the bounds zqfrom and zqto to sendRange with the caller's sequence.
     */
    public static void requestRange(QuoteConnection manage, int zqfrom, int zqto, int sequence) {
        if (manage == null) return;
        DebugLog.logInfo(TAG, "[145,26]");
        sendRange(manage, zqfrom, zqto, sequence);
    }

    private static void sendQQDetail(QuoteConnection manage, QQDetailBean type, int sequence) {
        if (manage == null) return;
        int startPos = 0;
        byte[] data = new byte[9000];
        // Seven fixed codes in this unsorted order, given to the packer exactly as listed.
        byte[] tmpData = new byte[]{6, 2, 4, 9, 7, 8, 3};

        startPos = RequestPacker.packQQDetail(startPos, 0, sequence, type, tmpData.length, tmpData, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Passes pageId to packCodeBlock in the slot where the other senders pass a sequence; a null
     * or empty zqdm sends nothing.
     */
    public static void requestMarketCodePage(QuoteConnection manage, int market, String zqdm, int pageId) {
        if (manage == null) return;
        sendMarketCodePage(manage, market, zqdm, pageId);
    }

    /**
     * Packs a statistics upload with fixed sequence 55, whereas requestStatistics uses 54 and
     * packStatisticsQuery.
     */
    public static void requestStatistics2(QuoteConnection manage, StatisticsBean statisticsBean) {
        if (manage == null) return;
        DebugLog.logInfo(TAG, "[13,55]");
        int startPos = 0;
        byte[] data = new byte[9000];
        startPos = RequestPacker.packStatisticsUpload(startPos, 0, 55, statisticsBean, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    private static void sendStockList(QuoteConnection manage, List<StockInfo> krsStockList, List<Integer> dataList, int sequence) {
        if (manage == null) return;
        DebugLog.logInfo(TAG, "[145,36]");
        int startPos = 0;
        byte[] data = new byte[9000];
        // This check runs before any packing, so an empty code list sends nothing. krsStockList
        // must not be null, because its size is read below.
        if (dataList == null || dataList.size() == 0) {
            return;
        }
        byte[] requestData = new byte[dataList.size()];
        int num = 0;
        for (Integer datum : dataList) {
            // Each code keeps only its low 8 bits: 188 becomes the byte -68 and 300 becomes 44.
            requestData[num++] = (byte) datum.intValue();
        }
        startPos = RequestPacker.packStockList(startPos, 0, sequence, krsStockList, krsStockList.size(), requestData.length, requestData, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Logs before the null check, so the log line appears even when nothing is sent. Packs through
     * packShortRequest with 81 in two argument slots and a short 0.
     */
    public static void requestHq81(QuoteConnection manage, int sequence) {
        DebugLog.logInfo(TAG, "[04,81]" + "--->:");
        if (manage == null) return;
        byte[] array = new byte[9000];
        int len = RequestPacker.packShortRequest(4, 81, (short) 0, 0, 0, 81, sequence, array, 0);
        manage.sendBytes(array, 0, len);
    }

    /**
     * Eight fixed codes come first, then the caller's codes; the same array is passed as both code
     * lists, with sequence 12. dataType and stockList must not be null.
     */
    public static void requestZxStockInfo(QuoteConnection manage, List<ZxStockInfo> stockList, List<Integer> dataType) {
        if (manage == null) return;
        DebugLog.logInfo(TAG, "[145,12]");
        int startPos = 0;
        byte[] data = new byte[9000];

        int index = 0;
        // The +8 leaves room for the fixed codes; with two caller codes the array has 10 bytes and
        // index ends at 10.
        byte[] dataList = new byte[dataType.size() + 8];
        dataList[index++] = (byte) 1;
        dataList[index++] = (byte) 9;
        dataList[index++] = (byte) 10;
        dataList[index++] = (byte) 11;
        dataList[index++] = (byte) 19;
        dataList[index++] = (byte) 22;
        dataList[index++] = (byte) 32;
        dataList[index++] = (byte) 188;
        for (Integer datum : dataType) {
            dataList[index++] = (byte) datum.intValue();
        }
        startPos = RequestPacker.packZxStockList(startPos, 0, 12, stockList, stockList.size(), dataList.length, dataList, dataList.length, dataList, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    private static void sendOptionNotification(QuoteConnection manage, OptionNotificationQueryBean optionNotificationQueryBean, List<Integer> dataList, int sequence) {
        if (manage == null) {
            return;
        }

        DebugLog.logInfo(TAG, "[145,29]");

        // Only a null list stops the request; unlike sendStockList, an empty list is still sent,
        // with a zero-length code list.
        if (dataList == null) return;


        int startPos = 0;
        byte[] data = new byte[9000];

        byte[] requestDadta = new byte[dataList.size()];
        int num = 0;
        for (Integer datum : dataList) {
            requestDadta[num++] = (byte) datum.intValue();
        }

        startPos = RequestPacker.packOptionNotification(startPos, 0, sequence, optionNotificationQueryBean, requestDadta.length, requestDadta, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Nine fixed codes with 163 first, then the caller's codes, sent with sequence 28; this method
     * logs through android.util.Log rather than DebugLog.
     */
    public static void requestHybj(QuoteConnection manage, HybjBean hybjBean, List<Integer> dataList) {
        if (manage == null) return;
        Log.i(TAG, "request_hq_28>>>[145,28]");
        int startPos = 0;
        byte[] data = new byte[9000];
        int index = 0;
        byte[] dataListBytes = new byte[dataList.size() + 9];
        dataListBytes[index++] = (byte) 163;
        dataListBytes[index++] = (byte) 9;
        dataListBytes[index++] = (byte) 10;
        dataListBytes[index++] = (byte) 11;
        dataListBytes[index++] = (byte) 19;
        dataListBytes[index++] = (byte) 22;
        dataListBytes[index++] = (byte) 32;
        dataListBytes[index++] = (byte) 188;
        dataListBytes[index++] = (byte) 74;
        for (Integer datum : dataList) {
            dataListBytes[index++] = (byte) datum.intValue();
        }
        startPos = RequestPacker.packHybj(startPos, 0, 28, hybjBean, dataListBytes.length, dataListBytes, dataListBytes.length, dataListBytes, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Nine fixed codes with 163 last, then the caller's codes, packed with sequence 17.
     */
    public static void requestRank(QuoteConnection manage, RankBean rankBean, List<Integer> dataList) {
        if (manage == null) return;
        DebugLog.logInfo(TAG, "[145,17] 请求排名数据");

        int startPos = 0;
        byte[] data = new byte[9000];

        int index = 0;
        byte[] dataListBytes = new byte[dataList.size() + 9];
        dataListBytes[index++] = (byte) 1;
        dataListBytes[index++] = (byte) 9;
        dataListBytes[index++] = (byte) 10;
        dataListBytes[index++] = (byte) 11;
        dataListBytes[index++] = (byte) 19;
        dataListBytes[index++] = (byte) 22;
        dataListBytes[index++] = (byte) 32;
        dataListBytes[index++] = (byte) 188;
        dataListBytes[index++] = (byte) 163;
        for (Integer datum : dataList) {
            dataListBytes[index++] = (byte) datum.intValue();
        }
        startPos = RequestPacker.packRank(startPos, 0, 17, rankBean, dataListBytes.length, dataListBytes, dataListBytes.length, dataListBytes, data, 0);
        manage.sendBytes(data, 0, startPos);
    }


    /**
     * Identical to the overload above, except that the caller chooses the sequence.
     */
    public static void requestRank(QuoteConnection manage, RankBean rankBean, List<Integer> dataList, int sequence) {
        if (manage == null) return;
        DebugLog.logInfo(TAG, "[145,17] 请求排名数据");

        int startPos = 0;
        byte[] data = new byte[9000];

        int index = 0;
        byte[] dataListBytes = new byte[dataList.size() + 9];
        dataListBytes[index++] = (byte) 1;
        dataListBytes[index++] = (byte) 9;
        dataListBytes[index++] = (byte) 10;
        dataListBytes[index++] = (byte) 11;
        dataListBytes[index++] = (byte) 19;
        dataListBytes[index++] = (byte) 22;
        dataListBytes[index++] = (byte) 32;
        dataListBytes[index++] = (byte) 188;
        dataListBytes[index++] = (byte) 163;
        for (Integer datum : dataList) {
            dataListBytes[index++] = (byte) datum.intValue();
        }
        startPos = RequestPacker.packRank(startPos, 0, sequence, rankBean, dataListBytes.length, dataListBytes, dataListBytes.length, dataListBytes, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * The caller supplies both code arrays: queryBlockBytes goes in the packer's first list slot
     * and dataBytes in the second. rankBean and both arrays must not be null, because the log line
     * and the length arguments read them.
     */
    public static void requestRankWithBuffers(QuoteConnection manage, RankBean rankBean, int sequence, byte[] dataBytes, byte[] queryBlockBytes) {
        if (manage == null) return;
        int startPos = 0;
        byte[] data = new byte[9000];

        DebugLog.logInfo(TAG, "[145,17]" + "--->market" + (int) rankBean.market + ", stocktype = " + (int) rankBean.stockType + ", sorttype = " + (int) rankBean.sortType + ", start = " + (int) rankBean.startPos + ", num = " + (int) rankBean.num);
        startPos = RequestPacker.packRank(startPos, 0, sequence, rankBean, queryBlockBytes.length, queryBlockBytes, dataBytes.length, dataBytes, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Packs through packSubscribe with fixed sequence 19; returns 0 whether or not a packet was
     * sent.
     */
    public static int requestByCode(QuoteConnection quoteSocketMannage, String code) {
        if (quoteSocketMannage == null) return 0;
        DebugLog.logInfo(TAG, "[145,11]" + "--->code" + code);
        int startPos = 0;
        byte[] data = new byte[9000];
        startPos = RequestPacker.packSubscribe(startPos, 0, 19, code, data, startPos);
        quoteSocketMannage.sendBytes(data, 0, startPos);
        return 0;
    }

    /**
     * Packs through packUnsubscribe with sequence 11; data must not be null, because its length is
     * logged first. Always returns 0.
     */
    public static int requestCodeMarket(QuoteConnection quoteSocketMannage, String code, byte[] data) {
        if (quoteSocketMannage == null) return 0;
        DebugLog.logInfo(TAG, "[145,11]" + "--->code:" + code + " market num:" + data.length);
        int startPos = 0;
        byte[] dataArray = new byte[9000];
        startPos = RequestPacker.packUnsubscribe(startPos, 0, 11, code, data, dataArray, startPos);
        quoteSocketMannage.sendBytes(dataArray, 0, startPos);
        return 0;
    }

    /**
     * Passes sequence 19 and the board arguments to packStockQuery, with requestData as the code
     * list; requestData must not be null. Always returns 0.
     */
    public static int requestBoardList(QuoteConnection quoteSocketMannage, String boardID, int stocktype, int flag_ts, int startpos, int num, byte[] requestData) {
        if (quoteSocketMannage == null) return 0;
        int startPos = 0;
        byte[] data = new byte[9000];

        DebugLog.logInfo(TAG, "[145,24]" + "--->boardID" + boardID + ", stocktype = " + stocktype + ", flag_ts = " + flag_ts + ", startpos = " + startpos + ", num = " + num);
        startPos = RequestPacker.packStockQuery(startPos, 0, 19, boardID, stocktype, flag_ts, startpos, num, "", requestData.length, requestData, data, 0);
        quoteSocketMannage.sendBytes(data, 0, startPos);
        return 0;
    }

    /**
     * Fills in sequence 27 before delegating.
     */
    public static void requestTypeMenu(QuoteConnection manage, TypeTmenu type, List<Integer> dataList, boolean flag) {
        sendTypeMenu(manage, type, dataList, 27, flag);
    }

    private static void sendTypeMenu(QuoteConnection manage, TypeTmenu type, List<Integer> dataList, int sequence, boolean flag) {
        if (manage == null) return;
        DebugLog.logInfo(TAG, "[145,27]");
        int startPos = 0;
        byte[] data = new byte[9000];

        int index = 0;
        // Fourteen fixed codes go first; 19 appears twice among them. 208 goes last, after the
        // caller's codes, without changing the caller's list.
        byte[] dataListBytes = new byte[dataList.size() + 15];
        dataListBytes[index++] = (byte) 163;
        dataListBytes[index++] = (byte) 9;
        dataListBytes[index++] = (byte) 10;
        dataListBytes[index++] = (byte) 11;
        dataListBytes[index++] = (byte) 19;
        dataListBytes[index++] = (byte) 31;
        dataListBytes[index++] = (byte) 22;
        dataListBytes[index++] = (byte) 32;
        dataListBytes[index++] = (byte) 188;
        dataListBytes[index++] = (byte) 170;
        dataListBytes[index++] = (byte) 19;
        dataListBytes[index++] = (byte) 74;
        dataListBytes[index++] = (byte) 7;
        dataListBytes[index++] = (byte) 189;
        for (Integer datum : dataList) {
            dataListBytes[index++] = (byte) datum.intValue();
        }
        // Written after the loop, so with three caller codes index reaches 18, which is the full
        // array length.
        dataListBytes[index++] = (byte) 208;
        // Without the flag no field lists are sent
        startPos = RequestPacker.packTypeMenu(startPos, 0, sequence, type, flag ? dataListBytes.length : 0, flag ? dataListBytes : null, flag ? dataListBytes.length : 0, flag ? dataListBytes : null, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Fills in sequence 26 and logs the same tag as the overload that takes a sequence.
     */
    public static void requestRange(QuoteConnection manage, int zqfrom, int zqto) {
        if (manage == null) return;
        DebugLog.logInfo(TAG, "[145,26]");
        sendRange(manage, zqfrom, zqto, 26);
    }

    private static void sendRange(QuoteConnection manage, int zqfrom, int zqto, int sequence) {
        if (manage == null) return;
        int startPos = 0;
        byte[] data = new byte[9000];

        // Hands zqfrom and zqto unchanged to packSimpleRequest; no code list is sent.
        startPos = RequestPacker.packSimpleRequest(startPos, 0, sequence, zqfrom, zqto, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Uses 10 as the page id.
     */
    public static void requestMarketCode(QuoteConnection manage, int market, String zqdm) {
        if (manage == null) return;
        sendMarketCodePage(manage, market, zqdm, 10);
    }

    private static void sendMarketCodePage(QuoteConnection manage, int market, String zqdm, int pageId) {
        // TextUtils.isEmpty is true for both null and an empty string, so no request is built
        // without a code.
        if (manage == null || TextUtils.isEmpty(zqdm)) return;

        DebugLog.logInfo(TAG, "[145,10]," + "market:" + market + ",zqdm:" + zqdm + ",pageId:" + pageId);
        int startPos = 0;
        byte[] data = new byte[9000];
        // A fixed code table sent as both lists. Some values repeat, such as 83, 84 and 16, and
        // the negative literals hold the same bytes as values from 128 to 255.
        byte[] value = new byte[]{1, 2, 3, 4, 5, 7, 62, 75, 83, 84, 9, 10, 32, 14, 15, 16, 8, 27, 29, 18, 17, 23, 19, -66, -67, 74, 70, 71, -93, 60, 61, 72, 73, -73, -79, -96, 6, -85, -84, -83, -82, -81, -80, -78, -77, -76, -75, -74, 11, 85, 83, 84, 80, 40, 25, 24, 22, 16, -86, 114, -90, -89, -92, -88, -87};
        startPos = RequestPacker.packCodeBlock(startPos, 0, pageId, market, zqdm, value.length, value, value.length, value, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Packs with sequence 53 through packZxStock, which takes no output offset argument.
     */
    public static void requestZxStock(QuoteConnection manage, ZxStockBean zxstock) {
        if (manage == null) return;
        int startPos = 0;
        byte[] data = new byte[9000];

        startPos = RequestPacker.packZxStock(startPos, 0, 53, zxstock, data);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Packs the ZhdcBean with sequence 71 and no code list.
     */
    public static void requestZhdc(QuoteConnection manage, ZhdcBean zhdc) {
        if (manage == null) return;
        DebugLog.logInfo(TAG, "[145,71]");
        int startPos = 0;
        byte[] data = new byte[9000];

        startPos = RequestPacker.packZhdc(startPos, 0, 71, zhdc, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    public static void requestStatistics(QuoteConnection manage, StatisticsBean statisticsBean) {
        if (manage == null) return;
        DebugLog.logInfo(TAG, "[13,54]");
        int startPos = 0;
        byte[] data = new byte[9000];
        startPos = RequestPacker.packStatisticsQuery(startPos, 0, 54, statisticsBean, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * hq105Bean must not be null, because its toString is logged before packing; the packer
     * receives 5 as its sequence argument.
     */
    public static void requestHq105(QuoteConnection manage, Hq105Bean hq105Bean) {
        if (manage == null) return;
        int startPos = 0;
        byte[] data = new byte[9000];
        DebugLog.logInfo(TAG, "[145,105]" + "--->" + hq105Bean.toString());
        startPos = RequestPacker.packHq105(startPos, 0, 5, hq105Bean, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * All three leading arguments are 39, where the other calls pass startPos, 0 and a sequence;
     * the return value is still sent as the length from offset 0.
     */
    public static void requestHq39(QuoteConnection manage, Hq39Bean hq39bean) {
        if (manage == null) return;
        int startPos = 0;
        byte[] data = new byte[9000];
        startPos = RequestPacker.packHq39(39, 39, 39, hq39bean, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Sends three fixed codes through packApplyRequest, whereas requestTrend2 sends eight through
     * packTrendRequest.
     */
    public static void requestTrend(QuoteConnection manage, TrendBean trendBean, int sequence) {
        if (manage == null) return;
        int startPos = 0;
        byte[] data = new byte[9000];
        byte[] valueDf = new byte[]{1, 3, 4};
        startPos = RequestPacker.packApplyRequest(startPos, 0, sequence, trendBean, valueDf.length, valueDf, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Packs through packHeartbeat with sequence 65; takes no bean and no codes.
     */
    public static void requestHq65(QuoteConnection manage) {
        if (manage == null) return;
        int startPos = 0;
        byte[] data = new byte[9000];
        startPos = RequestPacker.packHeartbeat(startPos, 0, 65, data, 0);
        manage.sendBytes(data, 0, startPos);
    }

    /**
     * Works like requestHq81, but with 66 in both slots and a short 1; it also logs before the
     * null check.
     */
    public static void requestHq66(QuoteConnection manage, int sequence) {
        DebugLog.logInfo(TAG, "[04,66]" + "--->:");
        if (manage == null) return;
        int startPos = 0;
        byte[] array = new byte[9000];
        startPos = RequestPacker.packShortRequest(4, 66, (short) 1, 0, 0, 66, sequence, array, 0);
        manage.sendBytes(array, 0, startPos);
    }

    /**
     * Packs the code text through packCodeRequest with the caller's sequence.
     */
    public static void requestByText(QuoteConnection manage, String code, int sequence) {
        if (manage == null) return;
        int startPos = 0;
        byte[] array = new byte[9000];
        startPos = RequestPacker.packCodeRequest(startPos, 0, 0, code, sequence, array, 0);
        manage.sendBytes(array, 0, startPos);
    }
}

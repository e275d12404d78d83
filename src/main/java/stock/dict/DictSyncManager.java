package stock.dict;

import android.text.TextUtils;

import app.hq.listener.StockDictCallback;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.Hq105Bean;
import com.sellalia.common.bean.StockDictInfo;
import com.sellalia.common.bean.StockDictRealmItem;
import com.sellalia.common.bean.StockDictResp;
import com.sellalia.common.hq.presenter.DictPresenter;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.rx.ValueBridge;
import com.sellalia.utils.rx.ValueHolder;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Process-wide singleton that requests stock dictionaries market by market and stores the
 * responses it gets back through the presenter callbacks.
 */
public class DictSyncManager implements StockDictCallback {
    private static final String TAG = "f";

    private static DictSyncManager instance;
    //是否是数据更新的字典
    private boolean isTempUpdateFlag = false;

    private DictDataManager dataManager;

    private final DictPresenter presenter;

    static {
        // The compiled pattern is discarded; this block has no other effect.
        Pattern.compile("[0-9]*");
    }

    public DictSyncManager() {
        dataManager = QlMobileApp.getInstance().getDataManager();
        presenter = new DictPresenter(this);
        presenter.registerEventBus();
    }

    /**
     * Double-checked locking; because instance is not volatile, another thread could see a partly
     * built object.
     */
    public static DictSyncManager getInstance() {
        if (instance == null) {
            synchronized (DictSyncManager.class) {
                if (instance == null) {
                    instance = new DictSyncManager();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the ValueBridge loader, so the per-market sleeps below do not block the caller.
     */
    public void syncDictionaries() {


        new ValueBridge<Boolean>().load(new ValueHolder<Boolean>() {
            @Override
            public void setValue(Boolean aBoolean) {
            }

            @Override
            public Boolean getValue() {
                final String tempDictflag = dataManager.getDictUpdate();
                IniFile mIniFile = QlMobileApp.getInstance().getMIniFile();
                String dictflag = mIniFile.getValue("requestdict", "markets", "");

                // An empty or missing market list in the ini file means no dictionary is
                // requested.
                if (TextUtils.isEmpty(dictflag)) {
                    return null;
                }

                int sqlVersion = mIniFile.getInt("updatesql","version",0);
                // A newer sql version, or a market list that differs from the last one stored,
                // forces a full reload without md5 flags; both are stored, so an unchanged next
                // pass sends the md5 flags.
                isTempUpdateFlag = false;
                if(sqlVersion>dataManager.getSqlVersion()){
                    isTempUpdateFlag = true;
                    dataManager.setSqlVersion(sqlVersion);
                }
                if(!TextUtils.isEmpty(dictflag) && !TextUtils.equals(tempDictflag, dictflag)){
                    isTempUpdateFlag = true;
                    dataManager.setDictUpdate(dictflag);
                }

                // Markets are comma separated integers, e.g. "1,2,23"; a non-numeric entry throws
                // NumberFormatException and stops the whole sync.
                final String[] dictArray = dictflag.split(",");
                List<Integer> dictList = new ArrayList<Integer>();

                for (String aDictArray : dictArray) {
                    dictList.add(Integer.parseInt(aDictArray));
                }
                for (Integer marketIndex : dictList) {
                    try {
                        // 500 ms between markets spaces out the requests; an interrupt is only
                        // logged and the loop goes on.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    presenter.saveHq105Bean(buildHq105Request(marketIndex,isTempUpdateFlag,0));
                }
                return null;
            }
        });
    }


    /**
     * With clear true the md5 flag is sent empty, which asks for the market's whole dictionary;
     * startPos is narrowed to short.
     */
    private Hq105Bean buildHq105Request(int marketIndex, boolean clear, int startPos) {
        Hq105Bean hq105Bean = new Hq105Bean();
        hq105Bean.reqType = 0;
        hq105Bean.market = (byte) marketIndex;
        String temp = (clear == true ? "" : dataManager.getDictMd5Flag(marketIndex));
        DebugLog.logInfo(TAG, "md5show: getmd5Flag = " + temp);
        hq105Bean.md5Flag = TextUtils.isEmpty(temp) ? "" : temp;
        hq105Bean.startPos = (short) startPos;
        // Market 23 asks for six fields and all others for five. Only the first two slots are set,
        // and the rest stay zero.
        hq105Bean.reqFileds = new byte[marketIndex == 23 ? 6 : 5];
        if (marketIndex == 1 || marketIndex == 16 || marketIndex == 3) {
            hq105Bean.reqFileds[0] = 6;
        } else if (marketIndex == 19 || marketIndex == 18) {
            hq105Bean.reqFileds[0] = 7;
        } else {
            hq105Bean.reqFileds[0] = 1;
        }
        hq105Bean.reqFileds[1] = 3;
        return hq105Bean;
    }


    /**
     * Looks up a single dictionary item by code. It always returns a non-null StockDictInfo, which
     * is left blank if no item matches.
     */
    public StockDictInfo queryStockDict(String code) {
        Realm realm = Realm.getDefaultInstance();
        RealmQuery query = realm.where(StockDictRealmItem.class);
        query.equalTo("zqdm", code);
        StockDictRealmItem result = (StockDictRealmItem) query.findFirst();
        StockDictInfo stockDictInfo = new StockDictInfo();
        if (result != null) {
            DebugLog.logDebug(TAG, "primaryKey:" + result.primaryKey + ",Kcb code:" + result.zqdm + ",name:" + result.zqmc);
            stockDictInfo.primaryKey = result.primaryKey;
            stockDictInfo.zqdm = result.zqdm;
            stockDictInfo.zqmc = result.zqmc;
            stockDictInfo.zqlb = result.zqlb;
            stockDictInfo.market = result.market;
            stockDictInfo.sortFlag = result.sortFlag;
            stockDictInfo.zqlbSortFlag = result.zqlbSortFlag;
        }
        // The Realm instance is opened per call, so it must be closed here on every path.
        closeRealm(realm);
        return stockDictInfo;
    }

    private void closeRealm(Realm mRealm) {
        if (mRealm != null && !mRealm.isClosed()) {
            DebugLog.logInfo(TAG, "主动关闭realm");
            mRealm.close();
        }
    }


    @Override
    public void onStockDict(StockDictResp stockDictResp) {
        dataManager.saveStockDict(stockDictResp);
    }

    @Override
    public void onComplete() {
    }

    /**
     * Asks for the next page of the same market starting at startIndex, keeping the same clear
     * mode as the first request.
     */
    @Override
    public void onRangeChanged(int market, int startIndex) {
        presenter.saveHq105Bean(buildHq105Request(market,isTempUpdateFlag,startIndex));
    }

    @Override
    public void onProgress(int market) {
        presenter.saveHq105Bean(buildHq105Request(market,isTempUpdateFlag,0));
    }
}

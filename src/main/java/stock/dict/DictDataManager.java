/*
 * Puts three collaborators behind one object. Hq105Bean pushes go to the Hq105Sink; sql version,
 * md5 flags and the market list go to the DictStore; dictionary saves and fuzzy stock lookups go
 * to the StockDictStore. It keeps no state of its own, so its behaviour is entirely that of the
 * objects passed to the constructor.
 */
package stock.dict;

import app.stock.dict.StockDictStore;

import com.sellalia.common.bean.Hq105Bean;
import com.sellalia.common.bean.StockDictResp;
import com.sellalia.common.bean.StockInfo;

import java.util.List;

public class DictDataManager implements Hq105Sink, DictStore, StockDictStore {

    private Hq105Sink dictPusher;
    private DictStore dictStore;
    private StockDictStore dictRepository;

    /**
     * None of the three delegates is checked, so a null one fails only when its methods are first
     * called.
     */
    public DictDataManager(Hq105Sink hq105Client, DictStore dictPrefs, StockDictStore fileRepo) {
        this.dictPusher = hq105Client;
        this.dictStore = dictPrefs;
        this.dictRepository = fileRepo;
    }

    @Override
    public void push(Hq105Bean hq105Bean) {
        dictPusher.push(hq105Bean);
    }

    @Override
    public void setSqlVersion(int version) {
        dictStore.setSqlVersion(version);
    }

    @Override
    public void setDictMd5Flag(int market, String md5flag) {
        dictStore.setDictMd5Flag(market, md5flag);
    }

    @Override
    public int getSqlVersion() {
        return dictStore.getSqlVersion();
    }

    @Override
    public String getDictMd5Flag(int market) {
        return dictStore.getDictMd5Flag(market);
    }

    @Override
    public void setDictUpdate(String dictUpdate) {
        dictStore.setDictUpdate(dictUpdate);
    }

    @Override
    public String getDictUpdate() {
        return dictStore.getDictUpdate();
    }

    @Override
    public void saveStockDict(StockDictResp bean) {
        dictRepository.saveStockDict(bean);
    }

    @Override
    public List<StockInfo> queryStockFuzzy(final String keyword, final int count) {
        return dictRepository.queryStockFuzzy(keyword, count);
    }

}

/*
 * Persistence contract for dictionary sync markers: the last market list, per-market md5 flags and
 * the sql version.
 */
package stock.dict;

public interface DictStore {

    String getDictUpdate();

    String getDictMd5Flag(int market);

    void setDictMd5Flag(int market, String md5flag);

    void setDictUpdate(String dictUpdate);

    int getSqlVersion();

    void setSqlVersion(int version);
}

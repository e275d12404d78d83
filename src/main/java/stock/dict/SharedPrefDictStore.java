/*
 * Implements DictStore on the private SharedPreferences file "my_shared_preference". Each marker
 * has its own key, and md5 flags are keyed per market as dict_md5flag_ followed by the market
 * number. Writes use apply, so they reach disk asynchronously while later reads see the new value
 * at once.
 */
package stock.dict;

import android.content.Context;
import android.content.SharedPreferences;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.PreferenceHelper;

public class SharedPrefDictStore implements DictStore {

    private final SharedPreferences prefs;

    public SharedPrefDictStore(Context context) {
        this.prefs = context.getSharedPreferences("my_shared_preference", Context.MODE_PRIVATE);
        QlMobileApp.getInstance();
        PreferenceHelper.getInstance(context);
    }

    @Override
    public void setDictMd5Flag(int market, String md5flag) {
        prefs.edit().putString("dict_md5flag_" + market, md5flag).apply();
    }

    @Override
    public void setSqlVersion(int version) {
        prefs.edit().putInt("sql_version", version).apply();
    }

    @Override
    public String getDictMd5Flag(int market) {
        return prefs.getString("dict_md5flag_" + market, "");
    }

    @Override
    public int getSqlVersion() {
        // The -1 default makes any configured version of 0 or more count as newer on the first
        // run, so DictSyncManager forces a full reload.
        return prefs.getInt("sql_version", -1);
    }

    @Override
    public void setDictUpdate(String dictUpdate) {
        prefs.edit().putString("dict_update",dictUpdate).apply();
    }

    @Override
    public String getDictUpdate() {
        // The empty default differs from any non-empty market list, so the first sync pass forces
        // a full reload.
        return prefs.getString("dict_update","");
    }


}

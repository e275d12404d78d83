/*
 * Stores app settings in the private preferences file "ql_data" through one lazily built instance,
 * and keeps account values in a second file, "Account_info", which is opened on each call. Every
 * write goes through the one static editor and is committed at once, so a put or remove is saved
 * before the method returns. A list is kept as a count key plus one key per index, and it is read
 * back by that count. Values for the two login-info keys are rewritten before saving: the trading
 * password is blanked and the JSON is encrypted.
 */
package com.sellalia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.bean.TradeLoginBean;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 配置文件工具类
 */

public class PreferenceHelper {

    /**
     * Context from the first getInstance call; it is used to open Account_info and to read string
     * resources.
     */
    private Context context;
    private volatile static PreferenceHelper instance;
    /**
     * Static, so the one editor made in the constructor serves every write method.
     */
    private static SharedPreferences.Editor editor;
    private static SharedPreferences prefs;

    private PreferenceHelper(Context context) {
        prefs = context.getSharedPreferences("ql_data", Context.MODE_PRIVATE);
        editor = prefs.edit();
        this.context = context;
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check skip the lock once
     * the instance exists, and the second check inside the lock stops two threads from each
     * building one. The context only matters on the first call; later calls return the existing
     * instance whatever they pass.
     */
    public static PreferenceHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (PreferenceHelper.class) {//同步代码块
                if (instance == null) {//为空才可以进入创建
                    instance = new PreferenceHelper(context);
                }
            }
        }
        return instance;
    }

    public void putEncryptedString(String key, String value) {
        value = prepareValueForSave(key, value);
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Reads the count stored under txbj_filed_num, then each txbj_filed_id_i in turn, with a
     * missing entry read as 0. Returns an empty list when no count was ever saved.
     */
    public List<Integer> getTxbjFieldIds() {
        List<Integer> ids = new ArrayList<>();
        int count = prefs.getInt("txbj_filed_num", 0);
        for (int i = 0; i < count; i++) {
            int id = prefs.getInt("txbj_filed_id_" + i, 0);
            ids.add(id);
        }
        return ids;
    }

    /**
     * Reverse of putStringList: for key "x" with x_num=2 it returns the values of x_id_0 and
     * x_id_1, using "" for any entry that is missing.
     */
    public List<String> getStringList(String key) {
        List<String> list = new ArrayList<>();
        int count = prefs.getInt(key + "_num", 0);
        for (int i = 0; i < count; i++) {
            String id = prefs.getString(key + "_id_" + i, "");
            list.add(id);
        }
        return list;
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    /**
     * Returns the text as it was saved, so for the two login keys this is the encrypted form; ""
     * when the key is absent.
     */
    public String getString2(String key) {
        return prefs.getString(key, "");
    }

    public String getString(String key) {
        return getString2(key);
    }

    public void putString(String key, String value) {
        putEncryptedString(key, value);
    }

    public void put(String key, String value) {
        putEncryptedString(key, value);
    }

    public void put(String key, int value) {
        putInt(key, value);
    }

    public int getInt(String key, int defaultValue) {
        return getIntWithDefault(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getBooleanWithDefault(key, defaultValue);
    }

    public int getIntValue(String key) {
        return getInt(key);
    }

    public int getIntOrDefault(String key, int defaultValue) {
        return getIntWithDefault(key, defaultValue);
    }

    public List<String> getList(String key) {
        return getStringList(key);
    }

    public boolean putList(List<String> values, String key) {
        return putStringList(values, key);
    }

    public void removeKey(String key) {
        Log.i("remove", "remove>>>" + key);
        editor.remove(key);
        editor.commit();
    }

    /**
     * Only qqlogin_info and gplogin_info are changed. For these, the value is parsed as
     * TradeLoginBean JSON, tradePwd is cleared so the password is not stored, and the result is
     * serialized again and encrypted with AesUtil's default key. Any other key passes through
     * unchanged.
     */
    private String prepareValueForSave(String key, String value) {
        if (TextUtils.equals(key, "qqlogin_info") || TextUtils.equals(key, "gplogin_info")) {
            Gson gson = new Gson();
            TradeLoginBean bean = gson.fromJson(value, TradeLoginBean.class);
            bean.tradePwd = "";
            value = AesUtil.encryptWithDefaultKey(new Gson().toJson(bean));
        }

        return value;
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public boolean containsKey(String key) {
        return prefs.contains(key);
    }

    /**
     * Account values go to the separate Account_info file, which is opened here on each call and
     * not held in a field.
     */
    public void putAccountString(String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("Account_info", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    // 向xml中保存布尔值
    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public int getIntWithDefault(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public boolean getBooleanWithDefault(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Removes the entries key_id_0 up to key_id_(n-1), where n is the count stored under key_num;
     * the count key itself is not removed by this method.
     */
    public boolean removeStringList(String key) {
        int count = prefs.getInt(key + "_num", 0);
        for (int i = 0; i < count; i++) {
            editor.remove(key + "_id_" + i);
        }
        return editor.commit();
    }

    /**
     * Writes key_num as the list size and then one string per index, all in one commit, and
     * returns the commit's result. A null or empty list returns false and leaves any stored list
     * as it was. Entries past the new size from an earlier, longer list stay stored, but readers
     * stop at the new count.
     */
    public boolean putStringList(List<String> fieldIds, String key) {
        if (fieldIds == null || fieldIds.size() == 0) return false;
        int size = fieldIds.size();

        editor.putInt(key + "_num", size);
        for (int i = 0; i < size; i++) {
            editor.remove(key + "_id_" + i);
            editor.putString(key + "_id_" + i, fieldIds.get(i));
        }

        return editor.commit();
    }

    /**
     * Uses the same index layout as putStringList, with int values under fixed keys. Unlike
     * putStringList, an empty list is saved and sets the count to 0; only null returns false.
     */
    public boolean saveTxbjFieldIds(List<Integer> fieldIds) {
        if (fieldIds == null) return false;
        int size = fieldIds.size();
        editor.putInt("txbj_filed_num", size);
        for (int i = 0; i < size; i++) {
            editor.remove("txbj_filed_id_" + i);
            editor.putInt("txbj_filed_id_" + i, fieldIds.get(i));
        }

        return editor.commit();
    }

    public boolean saveHybjFieldIds(List<Integer> fieldIds) {
        if (fieldIds == null) return false;
        int size = fieldIds.size();
        editor.putInt("hybj_filed_num", size);
        for (int i = 0; i < size; i++) {
            editor.remove("hybj_filed_id_" + i);
            editor.putInt("hybj_filed_id_" + i, fieldIds.get(i));
        }

        return editor.commit();
    }

    public List<Integer> getHybjFieldIds() {
        List<Integer> ids = new ArrayList<>();
        int count = prefs.getInt("hybj_filed_num", 0);
        for (int i = 0; i < count; i++) {
            int id = prefs.getInt("hybj_filed_id_" + i, 0);
            ids.add(id);
        }
        return ids;
    }

    /**
     * Returns defaultValue when the key is absent; returns null only if no preferences object came
     * back.
     */
    public String getAccountString(String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("Account_info", Context.MODE_PRIVATE);
        String value = null;
        if (prefs != null) {
            value = prefs.getString(key, defaultValue);
        }
        return value;
    }

    public void removeAccountString(String key) {
        SharedPreferences prefs = context.getSharedPreferences("Account_info", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * When nothing is stored, the default is the keep_one_day string, which shows the tip. The
     * method returns false only when the stored setting equals the don_not_show string; an empty
     * stored value counts as showing.
     */
    public boolean shouldShowPositionFilterTip() {
        String position_filter_settings = prefs.getString("POSITION_FILTER_SETTINGS", context.getResources().getString(R.string.keep_one_day));
        return StringUtils.isEmpty(position_filter_settings) ||
                !StringUtils.equalsStrings(position_filter_settings, context.getResources().getString(R.string.don_not_show));
    }
}

/*
 * Stores one Account as JSON in preferences under a caller-given key, reads it back and deletes
 * it, using the same key and PreferenceHelper.
 */
package com.sellalia.utils;

import com.google.gson.Gson;
import com.sellalia.common.bean.Account;

public class AccountStore {
    /**
     * Clears the password on the caller's own Account object, not a copy.
     */
    public static void saveAccount(Account account, Gson gson, PreferenceHelper spUtils, String accountJson) {
        // The trade password is blanked, so it is never persisted.
        account.accPwd = "";
        spUtils.putAccountString(accountJson, gson.toJson(account));
    }

    public static Account loadAccount(Gson gson, PreferenceHelper spUtils, String accountJson) {
        String json = spUtils.getAccountString(accountJson, "");
        // A missing key yields an empty string, which Gson turns into null.
        return gson.fromJson(json, Account.class);
    }

    public static void removeAccount(PreferenceHelper spUtils, String accountJson) {
        spUtils.removeAccountString(accountJson);
    }
}

/*
 * Parses a server-list string into ';'-separated groups, collects each group's addrN entries by
 * the group's type, and stores them in preferences under one key per type. Market-data and trade
 * lists are then merged by mergeIpList with entries from an ini section named by an app field.
 * Information addresses go on to app.initMessageNet, and certification addresses are only stored.
 * The single shared instance holds no state of its own; all data lives in the app's
 * PreferenceHelper and IniFile.
 */
package com.sellalia.newlogin;

import android.text.TextUtils;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerAddressManager {

    private static ServerAddressManager instance;

    private ServerAddressManager() {

    }

    /**
     * Creates the instance on the first call and hands back that same one afterwards.
     */
    public static ServerAddressManager getInstance() {
        if (instance == null) {
            instance = new ServerAddressManager();
        }
        return instance;
    }

    /**
     * Each group carries a type value and up to twenty fields addr1..addr20, read with '=' and ','
     * as delimiters. Groups of a type not listed in the switch are skipped.
     */
    public void updateAddresses(String srvAddr) {
        QlMobileApp app = QlMobileApp.getInstance();
        PreferenceHelper spUtils = app.spUtils;

        // Splitting drops trailing empty pieces, so "a;b;" counts 2. Without any ';' the loop
        // allows up to 6 groups, but it still ends at the first empty group.
        int totalGroups = (srvAddr != null && srvAddr.contains(";"))
                ? srvAddr.split(";").length
                : 6;

        for (int i = 0; i < totalGroups; i++) {
            String serverGroupDesc = StringUtils.extractToken(srvAddr, i + 1, ';');
            // An empty group ends the walk, so no group after a gap is read.
            if (TextUtils.isEmpty(serverGroupDesc)) {
                break;
            }

            DebugLog.logInfo(TAG, serverGroupDesc);

            // 服务器类型：1 行情，2 交易，3 资讯，6 认证
            int serverType = StringUtils.parseIntBetween(serverGroupDesc, "type", '=', ',');

            switch (serverType) {
                case 1:
                    List<String> hqList = new ArrayList<>();

                    // Market-data slots are all checked and gaps are skipped, so addr1 and addr3
                    // are both kept even when addr2 is missing.
                    for (int j = 1; j < 21; j++) {
                        String addressEntry = StringUtils.extractField(
                                serverGroupDesc, "addr" + j, '=', ',');
                        if (!TextUtils.isEmpty(addressEntry)) {
                            DebugLog.logInfo(TAG, "行情地址：" + addressEntry);
                            hqList.add(addressEntry);
                        }
                    }

                    // The stored list is merged right away with the ini section named by app.HqIp,
                    // and the merge writes its result back under the same key.
                    spUtils.putStringList(hqList, "addr_hq");
                    mergeIpList("addr_hq", app.HqIp);
                    break;

                case 2:
                    List<String> qqList = new ArrayList<>();
                    List<String> gpList = new ArrayList<>();

                    for (int j = 1; j < 21; j++) {
                        String addressEntry = StringUtils.extractField(
                                serverGroupDesc, "addr" + j, '=', ',');
                        // Trade and later types stop at the first missing addrN, unlike the
                        // market-data loop.
                        if (TextUtils.isEmpty(addressEntry)) {
                            break;
                        }

                        DebugLog.logDebug(TAG, "addr:" + addressEntry);
                        // Both trade lists get the same entries here; they differ only after each
                        // is merged with its own ini section.
                        qqList.add(addressEntry);
                        gpList.add(addressEntry);
                    }

                    spUtils.putStringList(qqList, "addr_trade_qq");
                    spUtils.putStringList(gpList, "addr_trade_gp");

                    mergeIpList("addr_trade_qq", app.QqIp);
                    mergeIpList("addr_trade_gp", app.GpIp);
                    break;

                case 3:
                    List<String> msgList = new ArrayList<>();

                    for (int j = 1; j < 21; j++) {
                        String addressEntry = StringUtils.extractField(
                                serverGroupDesc, "addr" + j, '=', ',');
                        if (TextUtils.isEmpty(addressEntry)) {
                            break;
                        }

                        DebugLog.logError(TAG, "addr: " + addressEntry);
                        // Addresses are kept only when the group text contains the information
                        // label; otherwise an empty list is stored and passed on.
                        if (serverGroupDesc.contains("资讯")) {
                            msgList.add(addressEntry);
                        }
                    }

                    spUtils.putStringList(msgList, "addr_message");
                    // initMessageNet gets this unmerged list; type 3 has no ini merge.
                    app.initMessageNet(msgList);
                    break;

                case 6:
                    List<String> attList = new ArrayList<>();

                    for (int j = 1; j < 21; j++) {
                        String addressEntry = StringUtils.extractField(
                                serverGroupDesc, "addr" + j, '=', ',');
                        if (TextUtils.isEmpty(addressEntry)) {
                            break;
                        }

                        DebugLog.logInfo(TAG, "addr: " + addressEntry);
                        if (serverGroupDesc.contains("认证")) {
                            attList.add(addressEntry);
                        }
                    }

                    // Stored only; nothing in this class merges or reads this list again.
                    spUtils.putStringList(attList, "addr_attestation");
                    break;

                default:
                    break;
            }
        }
    }

    // 合并已保存的地址与配置文件中的地址，按 "|" 之前的部分去重
    public List<String> mergeIpList(String spKey, String sectionName) {
        QlMobileApp app = QlMobileApp.getInstance();
        PreferenceHelper spUtils = app.spUtils;
        IniFile iniFile = app.getMIniFile();

        Map<String, String> ipMap = new HashMap<>();

        List<String> existingList = spUtils.getStringList(spKey);
        for (String ipInfo : existingList) {
            // Blank saved entries are dropped rather than kept as empty keys.
            if (!TextUtils.isEmpty(ipInfo) && !TextUtils.isEmpty(ipInfo.trim())) {
                String[] parts = ipInfo.split("\\|");
                ipMap.put(parts[0], ipInfo);
            }
        }

        // num gives how many ipN keys to read, 0 when absent, so a missing section adds nothing.
        int count = iniFile.getInt(sectionName, "num", 0);

        for (int i = 0; i < count; i++) {
            String info = iniFile.getValue(sectionName, "ip" + (i + 1), "");
            info = info.trim();

            String[] parts = info.split("\\|");
            ipMap.put(parts[0].trim(), info);
        }

        // The list from getStringList is cleared and refilled in HashMap iteration order, not
        // input order. It is then written back under spKey and returned.
        existingList.clear();

        for (Map.Entry<String, String> entry : ipMap.entrySet()) {
            existingList.add(entry.getValue());
        }

        ipMap.clear();
        spUtils.putStringList(existingList, spKey);
        return existingList;
    }

    private static final String TAG = "a";
}

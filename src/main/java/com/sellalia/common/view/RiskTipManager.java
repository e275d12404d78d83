/*
 * Warns the user once per risk band when an options account's real-time risk ratio is high, by
 * starting DialogActivity with a message. checkRisk loads the saved warning flags, reads the ratio
 * from field 53 of a RecordSet and picks the band. If that band has not been flagged, it marks the
 * band and saves the flags as JSON through PreferenceHelper, then shows the message. Any
 * exception, including an unparsable ratio, is caught and printed.
 */
package com.sellalia.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.options.activity.DialogActivity;
import com.sellalia.utils.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

import trade.protocol.RecordSet;

public class RiskTipManager {

    private static RiskTipManager instance;

    /**
     * Replaced on each checkRisk call by the loaded map; it also supplies the class used for
     * deserializing.
     */
    Map<String, Boolean> riskFlags = new HashMap<>();
    QlMobileApp app = QlMobileApp.getInstance();
    boolean fxdjWarned = false;
    boolean over100Warned = false;

    private RiskTipManager() {
    }

    public static RiskTipManager getInstance() {
        if (instance == null) {
            instance = new RiskTipManager();
        }
        return instance;
    }

    /**
     * Bands: below 85 nothing happens; from 85 up to 100 uses flag FXDJ; 100 and above uses FXDJ1.
     * A ratio of "92.5%" parses to 92.5 and warns only if FXDJ is not yet true.
     */
    public void checkRisk(Activity context, RecordSet result) {
        try {
            if(!app.IsShowRiskTip){
                return;
            }
            riskFlags = loadRiskFlags(context);
            if (riskFlags == null) {
                riskFlags = new HashMap<>();
            }
            if (riskFlags != null) {
                // A key missing from saved data counts as a warning not yet given.
                fxdjWarned = Boolean.TRUE.equals(riskFlags.get("FXDJ"));
                over100Warned = Boolean.TRUE.equals(riskFlags.get("FXDJ1"));
            }
            String riskStr = result.getString(53);
            // Only "%" is removed before parsing; an empty string makes parseDouble throw, the
            // catch below absorbs it, and no dialog appears.
            double riskTemp = Double.parseDouble(com.sellalia.utils.StringUtils.isEmpty(riskStr) ? "" : riskStr.replace("%", ""));
            String message = "";
            if (riskTemp < 85) {
                return;
            } else if (riskTemp >= 85 && riskTemp < 100) {
                if (fxdjWarned) {
                    return;
                }
                message = "你当前期权账户的实时风险度为" + riskStr + "。若实时风险度高于或因卖出开仓委托（含在途）计算后高于100% 时，" +
                        "讲限制买入开仓与卖出开仓。";
                riskFlags.put("FXDJ", true);
            }

            // Not an else of the branch above, so a value of 100 or more skips the 85 band and
            // sets only FXDJ1.
            if (riskTemp >= 100) {
                if (over100Warned) {
                    return;
                }
                message = "你当前期权账户的实时风险度为"+ riskStr + "。已超过100%，高于盘中追保线，将被限制买入开仓与卖出开仓。";
                riskFlags.put("FXDJ1", true);
            }

            // Flags are saved before the dialog starts, so a failure while starting it still
            // leaves the band marked.
            saveRiskFlags(context, riskFlags);
            if(!TextUtils.isEmpty(message)) {
                Intent intent = new Intent(context, DialogActivity.class);
                intent.putExtra("message", message);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Map<String, Boolean> loadRiskFlags(Context context) {
        String json = PreferenceHelper.getInstance(context).getString2("risk_tip");
        if (!com.sellalia.utils.StringUtils.isEmpty(json)) {
            // Deserializes into the class of the current map, a HashMap; a missing or empty stored
            // string returns null, which checkRisk replaces with an empty map.
            return new Gson().fromJson(json, riskFlags.getClass());
        }
        return null;
    }

    public void saveRiskFlags(Context context, Map<String, Boolean> riskFlags) {
        Gson gson = new Gson();
        String json = gson.toJson(riskFlags);
        PreferenceHelper.getInstance(context).putEncryptedString("risk_tip", json);
    }

}

/*
 * Sends the user on to the risk-check screen that matches the configured id from QlMobileApp,
 * passing the caller's Intent along. When that screen finishes, this activity returns its result
 * code to its own caller and closes, so it shows no UI of its own. The id is read once in
 * onCreate, and each id in the chain maps to exactly one target activity class.
 */
package com.sellalia.sdx;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.ui.anxin.sdx.AnXinRiskCheckActivity;
import com.sellalia.ui.caifu.sdx.CaiFuRiskCheckActivity;
import com.sellalia.ui.datong.sdx.DaTongRiskCheckActivity;
import com.sellalia.ui.dongfangcaifu.sdx.DongFangCaiFuRiskCheckActivity;
import com.sellalia.ui.donghai.sdx.DongHaiRiskCheckActivity;
import com.sellalia.ui.dongxing.sdx.DongXingRiskCheckActivity;
import com.sellalia.ui.fangzheng.sdx.FangZhengRiskCheckActivity;
import com.sellalia.ui.guangzhou.sdx.GuangZhouRiskCheckActivity;
import com.sellalia.ui.guojin.sdx.GuoJinRiskCheckActivity;
import com.sellalia.ui.huaan.sdx.HuaAnRiskCheckActivity;
import com.sellalia.ui.huabao.sdx.HuaBaoRiskCheckActivity;
import com.sellalia.ui.huafu.sdx.HuaFuRiskCheckActivity;
import com.sellalia.ui.huarong.sdx.HuaRongRiskCheckActivity;
import com.sellalia.ui.lianchu.sdx.LianChuRiskCheckActivity;
import com.sellalia.ui.lianxun.sdx.LianXunRiskCheckActivity;
import com.sellalia.ui.minsheng.sdx.MinShengRiskCheckActivity;
import com.sellalia.ui.pingan.sdx.PingAnRiskCheckActivity;
import com.sellalia.ui.wanlian.sdx.WanLianRiskCheckActivity;
import com.sellalia.ui.wukuang.sdx.WuKuangRiskCheckActivity;
import com.sellalia.ui.xibuetf.sdx.XiBuEtfRiskCheckActivity;
import com.sellalia.ui.xinan.sdx.XinNanRiskCheckActivity;
import com.sellalia.ui.zhongshan.sdx.ZhongShanRiskCheckActivity;
import com.sellalia.ui.zhongxin.sdx.ZhongXingRiskCheckActivity;
import com.sellalia.ui.zhongxinjiantou.sdx.ZhongXinJianTouRiskCheckActivity;
import com.sellalia.ui.zhongyuang.sdx.ZhongYuanRiskCheckActivity;

public class RiskCheckActivity extends FragmentActivity {

    /**
     * Reuses the incoming Intent and only replaces its component with toCls, so any extras the
     * caller put in reach the chosen screen unchanged. The fixed request code 1 is never checked
     * in onActivityResult.
     */
    private void startTargetActivity(Intent i, Class<?> toCls) {
        i.setClass(this, toCls);
        startActivityForResult(i, 1);
    }

    /**
     * Runs for any request code, including after recreation, because the target was started from
     * the first onCreate and this instance still receives its result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes back only the result code; the Intent in data is not forwarded, so the caller
        // never sees extras set by the target screen.
        setResult(resultCode);
        // Finishing right away keeps this routing screen off the back stack once the target is
        // done.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When recreated, the target screen is already open and its result still arrives here.
        if (savedInstanceState != null) {
            return;
        }
        Intent i = getIntent();
        // getIntent can be null, so an empty Intent is used to keep setClass and
        // startActivityForResult from failing.
        if(i == null) {
            i = new Intent();
        }
        // The id comes from the app-wide config object; the chain below compares it with fixed
        // values in order and stops at the first match.
        int companyCode = QlMobileApp.getInstance().mConfigInfo.getQsId();
        if (companyCode == 50) {
            startTargetActivity(i, MinShengRiskCheckActivity.class);
        } else if (companyCode == 75) {
            startTargetActivity(i, HuaRongRiskCheckActivity.class);
        } else if (companyCode == 52) {
            startTargetActivity(i, GuoJinRiskCheckActivity.class);
        } else if (companyCode == 64) {
            startTargetActivity(i, GuangZhouRiskCheckActivity.class);
        } else if (companyCode == 99) {
            startTargetActivity(i, WuKuangRiskCheckActivity.class);
        } else if (companyCode == 9) {
            startTargetActivity(i, ZhongXinJianTouRiskCheckActivity.class);
        } else if (companyCode == 214) {
            startTargetActivity(i, XiBuEtfRiskCheckActivity.class);
        } else if (companyCode == 49) {
            startTargetActivity(i, HuaAnRiskCheckActivity.class);
        } else if (companyCode == 78) {
            startTargetActivity(i, LianXunRiskCheckActivity.class);
        } else if (companyCode == 34) {
            startTargetActivity(i, DongXingRiskCheckActivity.class);
        } else if (companyCode == 45) {
            startTargetActivity(i, XinNanRiskCheckActivity.class);
        } else if (companyCode == 59) {
            startTargetActivity(i, WanLianRiskCheckActivity.class);
        } else if (companyCode == 85) {
            startTargetActivity(i, HuaBaoRiskCheckActivity.class);
        } else if (companyCode == 35) {
            startTargetActivity(i, DongHaiRiskCheckActivity.class);
        } else if (companyCode == 205) {
            startTargetActivity(i, FangZhengRiskCheckActivity.class);
        } else if (companyCode == 220) {
            startTargetActivity(i, LianChuRiskCheckActivity.class);
        } else if (companyCode == 43) {
            startTargetActivity(i, ZhongYuanRiskCheckActivity.class);
        } else if (companyCode == 13) {
            startTargetActivity(i, AnXinRiskCheckActivity.class);
        } else if (companyCode == 72) {
            startTargetActivity(i, ZhongShanRiskCheckActivity.class);
        } else if (companyCode == 61) {
            startTargetActivity(i, CaiFuRiskCheckActivity.class);
        } else if (companyCode == 3001) {
            startTargetActivity(i, HuaFuRiskCheckActivity.class);
        } else if (companyCode == 3003) {
            startTargetActivity(i, DongFangCaiFuRiskCheckActivity.class);
        } else if (companyCode == 63) {
            startTargetActivity(i, DaTongRiskCheckActivity.class);
        } else if (companyCode == 31) {
            startTargetActivity(i, PingAnRiskCheckActivity.class);
        } else if (companyCode == 3002) {
            // An id matching none of the branches starts nothing, so onActivityResult never runs
            // and this activity is not finished here.
            startTargetActivity(i, ZhongXingRiskCheckActivity.class);
        }

    }
}

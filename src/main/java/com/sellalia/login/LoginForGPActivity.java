/*
 * Acts as an invisible dispatcher for one login flow. It reads the broker id from the app-wide
 * configuration, starts the login screen mapped to that id with the Intent it was launched with,
 * and waits. When that screen returns, its result code becomes this activity's own result and this
 * activity finishes, so whoever started it receives the outcome directly. No layout is set and no
 * fields are kept; the forwarded Intent and the result code are the only data that pass through.
 */
package com.sellalia.login;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.ui.anxin.login.AnXinLoginForGPActivity;
import com.sellalia.ui.caifu.login.CaiFuLoginForGPActivity;
import com.sellalia.ui.datong.login.DaTongLoginForGPActivity;
import com.sellalia.ui.dongfangcaifu.login.DongFangCaiFuLoginForGPActivity;
import com.sellalia.ui.dongfangcaifuzhengquan.login.DongFangCaiFuZhengQuanLoginForGPActivity;
import com.sellalia.ui.donghai.login.DongHaiLoginForGPActivity;
import com.sellalia.ui.dongwu.DongWuLoginForGPActivity;
import com.sellalia.ui.dongxing.login.DongXingLoginForGPActivity;
import com.sellalia.ui.fangzheng.login.FangZhengLoginForGPActivity;
import com.sellalia.ui.guangzhou.login.GuangZhouLoginForGPActivity;
import com.sellalia.ui.guojin.login.GuoJinLoginForGPActivity;
import com.sellalia.ui.huaan.login.HuaAnLoginForGPActivity;
import com.sellalia.ui.huabao.login.HuaBaoLoginForGPActivity;
import com.sellalia.ui.huafu.login.HuaFuLoginForGPActivity;
import com.sellalia.ui.huarong.login.HuaRongLoginForGPActivity;
import com.sellalia.ui.lianchu.login.LianChuLoginForGPActivity;
import com.sellalia.ui.lianxun.login.LianXunLoginForGPActivity;
import com.sellalia.ui.luzheng.login.LuZhengLoginForGPActivity;
import com.sellalia.ui.minsheng.login.MinShengLoginForGPActivity;
import com.sellalia.ui.pingan.login.PingAnLoginForGPActivity;
import com.sellalia.ui.qlmoni.login.QlMoNiLoginForGPActivity;
import com.sellalia.ui.wanlian.login.WanLianLoginForGPActivity;
import com.sellalia.ui.wukuang.login.WuKuangLoginForGPActivity;
import com.sellalia.ui.login.XiBuEtfLoginForGPActivity;
import com.sellalia.ui.xinan.login.XiNanLoginForGPActivity;
import com.sellalia.ui.zhongshan.login.ZhongShanLoginForGPActivity;
import com.sellalia.ui.zhongtai.login.ZhongTaiLoginForGPActivity;
import com.sellalia.ui.zhongxin.login.ZhongXingLoginForGPActivity;
import com.sellalia.ui.zhongxinjiantou.login.ZhongXinJianTouLoginForGPActivity;
import com.sellalia.ui.zhongyuang.login.ZhongYuanLoginForGPActivity;

public class LoginForGPActivity extends FragmentActivity{

    /**
     * Retargets the caller's Intent instead of building a new one. setClass changes only the
     * component, so the action, extras and flags this activity was launched with reach the login
     * screen unchanged. Every branch uses request code 1, and onActivityResult does not check it.
     */
    private void startTargetActivity(Intent intent, Class<?> clazz){
        intent.setClass(this, clazz);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is relayed. The Intent returned by the login screen is not passed on, so
        // any extras it carries go no further than this activity.
        super.onActivityResult(requestCode, resultCode, data);
        // The result has to be set before finish so that it is the one handed back to the caller.
        // Finishing here removes this empty screen, so the user returns straight to the caller.
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When recreated, the login screen started earlier is still on top and will return here.
        if (savedInstanceState != null){
            // Returning here keeps a second login screen from being started on top of the first.
            return;
        }

        Intent intent = this.getIntent();
        // getIntent is normally the launching Intent. The empty fallback only keeps setClass from
        // being called on null; in that case the login screen starts with no extras.
        if (intent == null){
            intent = new Intent();
        }
        // Forward to the broker-specific login screen for the configured broker id
        int brokerId = QlMobileApp.getInstance().mConfigInfo.getQsId();
        // Each id appears in exactly one branch, so the order of the tests does not change which
        // screen opens. For example, an id of 52 fails the tests against 50 and 75, matches the
        // third branch and starts that login class, and no later branch is checked. An id that
        // matches none of the 30 branches starts nothing, so onActivityResult is never reached and
        // this activity does not finish on its own.
        if (brokerId == 50){
            startTargetActivity(intent, MinShengLoginForGPActivity.class);
        }else if (brokerId == 75){
            startTargetActivity(intent, HuaRongLoginForGPActivity.class);
        }else if (brokerId == 52){
            startTargetActivity(intent, GuoJinLoginForGPActivity.class);
        }else if (brokerId == 64){
            startTargetActivity(intent, GuangZhouLoginForGPActivity.class);
        }else if (brokerId == 99){
            startTargetActivity(intent, WuKuangLoginForGPActivity.class);
        }else if(brokerId == 9){
            startTargetActivity(intent, ZhongXinJianTouLoginForGPActivity.class);
        }else if(brokerId == 11){
            startTargetActivity(intent, ZhongTaiLoginForGPActivity.class);
        }else if(brokerId == 214){
            startTargetActivity(intent, XiBuEtfLoginForGPActivity.class);
        }else if(brokerId == 49){
            startTargetActivity(intent, HuaAnLoginForGPActivity.class);
        }else if(brokerId == 78){
            startTargetActivity(intent, LianXunLoginForGPActivity.class);
        }else if(brokerId == 34){
            startTargetActivity(intent, DongXingLoginForGPActivity.class);
        }else if(brokerId == 45) {
            startTargetActivity(intent, XiNanLoginForGPActivity.class);
        }else if(brokerId == 59) {
            startTargetActivity(intent, WanLianLoginForGPActivity.class);
        }else if(brokerId == 85) {
            startTargetActivity(intent, HuaBaoLoginForGPActivity.class);
        }else if (brokerId == 35){
            startTargetActivity(intent, DongHaiLoginForGPActivity.class);
        }else if (brokerId == 205){
            startTargetActivity(intent, FangZhengLoginForGPActivity.class);
        }else if (brokerId == 220){
            startTargetActivity(intent, LianChuLoginForGPActivity.class);
        }else if (brokerId == 43){
            startTargetActivity(intent, ZhongYuanLoginForGPActivity.class);
        }else if (brokerId == 13){
            startTargetActivity(intent, AnXinLoginForGPActivity.class);
        }else if (brokerId == 72){
            startTargetActivity(intent, ZhongShanLoginForGPActivity.class);
        }else if (brokerId == 61){
            startTargetActivity(intent, CaiFuLoginForGPActivity.class);
        }else if (brokerId == 218){
            startTargetActivity(intent, QlMoNiLoginForGPActivity.class);
        }else if (brokerId == 217){
            startTargetActivity(intent, LuZhengLoginForGPActivity.class);
        }else if (brokerId == 219){
            startTargetActivity(intent, DongFangCaiFuZhengQuanLoginForGPActivity.class);
        }else if (brokerId == 63){
            startTargetActivity(intent, DaTongLoginForGPActivity.class);
        }else if (brokerId == 3001){
            startTargetActivity(intent, HuaFuLoginForGPActivity.class);
        }else if (brokerId == 3003){
            startTargetActivity(intent, DongFangCaiFuLoginForGPActivity.class);
        }else if (brokerId == 3002){
            startTargetActivity(intent, ZhongXingLoginForGPActivity.class);
        }else if (brokerId == 31){
            startTargetActivity(intent, PingAnLoginForGPActivity.class);
        }else if (brokerId == 29){
            startTargetActivity(intent, DongWuLoginForGPActivity.class);
        }
    }
}

/*
 * Dispatches to a broker-specific login screen in the same way as LoginForGPActivity, but picks
 * from the login classes whose names end in ForQQActivity. The broker id from the app-wide
 * configuration selects one target class. The Intent this activity received is redirected to that
 * class and started for a result. When the result arrives, only its code is set as this activity's
 * result before the activity closes, so the caller in effect talks to the selected login screen
 * through this pass-through.
 */
package com.sellalia.login;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.ui.anxin.login.AnXinLoginForQQActivity;
import com.sellalia.ui.caifu.login.CaiFuLoginForQQActivity;
import com.sellalia.ui.datong.login.DaTongLoginForQQActivity;
import com.sellalia.ui.dongfangcaifu.login.DongFangCaiFuLoginForQQActivity;
import com.sellalia.ui.dongfangcaifuzhengquan.login.DongFangCaiFuZhengQuanLoginForQQActivity;
import com.sellalia.ui.donghai.login.DongHaiLoginForQQActivity;
import com.sellalia.ui.dongwu.DongWuLoginForQQActivity;
import com.sellalia.ui.dongxing.login.DongXingLoginForQQActivity;
import com.sellalia.ui.fangzheng.login.FangZhengLoginForQQActivity;
import com.sellalia.ui.guangzhou.login.GuangZhouLoginForQQActivity;
import com.sellalia.ui.guojin.login.GuoJinLoginForQQActivity;
import com.sellalia.ui.huaan.login.HuaAnLoginForQQActivity;
import com.sellalia.ui.huabao.login.HuaBaoLoginForQQActivity;
import com.sellalia.ui.huafu.login.HuaFuLoginForQQActivity;
import com.sellalia.ui.huarong.login.HuaRongLoginForQQActivity;
import com.sellalia.ui.lianchu.login.LianChuLoginForQQActivity;
import com.sellalia.ui.lianxun.login.LianXunLoginForQQActivity;
import com.sellalia.ui.luzheng.login.LuZhengLoginForQQActivity;
import com.sellalia.ui.minsheng.login.MinShengLoginForQQActivity;
import com.sellalia.ui.pingan.login.PingAnLoginForQQActivity;
import com.sellalia.ui.qlmoni.login.QlMoNiLoginForQQActivity;
import com.sellalia.ui.wanlian.login.WanLianLoginForQQActivity;
import com.sellalia.ui.wukuang.login.WuKuangLoginForQQActivity;
import com.sellalia.ui.login.XiBuEtfLoginForQQActivity;
import com.sellalia.ui.xinan.login.XiNanLoginForQQActivity;
import com.sellalia.ui.zhongshan.login.ZhongShanLoginForQQActivity;
import com.sellalia.ui.zhongtai.login.ZhongTaiLoginForQQActivity;
import com.sellalia.ui.zhongxin.login.ZhongXingLoginForQQActivity;
import com.sellalia.ui.zhongxinjiantou.login.ZhongXinJianTouLoginForQQActivity;
import com.sellalia.ui.zhongyuang.login.ZhongYuanLoginForQQActivity;

public class LoginForQQActivity extends FragmentActivity{

    /**
     * Reuses the received Intent by pointing its component at the chosen class, so everything else
     * in it, such as extras, travels to the login screen. All branches use request code 1, and the
     * result handler never compares it.
     */
    private void startTargetActivity(Intent intent, Class<?> clazz){
        intent.setClass(this, clazz);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super keeps FragmentActivity's own result handling. After it, requestCode and
        // data are ignored and only resultCode is passed on.
        super.onActivityResult(requestCode, resultCode, data);
        // Copying resultCode before finish means the caller sees, for example, RESULT_OK from the
        // login screen as RESULT_OK from this activity. The returned Intent is not forwarded.
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance still receives the result of the login screen already started.
        if (savedInstanceState != null){
            // Without this return, every recreation would launch another login screen over the one
            // already waiting.
            return;
        }

        Intent intent = this.getIntent();
        // The new empty Intent is only a guard against null; with it, the chosen login screen
        // starts without any extras.
        if (intent == null){
            intent = new Intent();
        }
        // Forward to the broker-specific login screen for the configured broker id
        int brokerId = QlMobileApp.getInstance().mConfigInfo.getQsId();
        // The branches test distinct ids, so at most one can match. Taking 219 as an example, it
        // runs past the first 23 tests, matches the 24th and starts that class. An id found in
        // none of the 30 branches starts no screen, no result ever comes back, and nothing here
        // finishes the activity.
        if (brokerId == 50){
            startTargetActivity(intent, MinShengLoginForQQActivity.class);
        }else if (brokerId == 75){
            startTargetActivity(intent, HuaRongLoginForQQActivity.class);
        }else if (brokerId == 52){
            startTargetActivity(intent, GuoJinLoginForQQActivity.class);
        }else if (brokerId == 64){
            startTargetActivity(intent, GuangZhouLoginForQQActivity.class);
        }else if (brokerId == 99){
            startTargetActivity(intent, WuKuangLoginForQQActivity.class);
        }else if(brokerId == 9){
            startTargetActivity(intent, ZhongXinJianTouLoginForQQActivity.class);
        }else if(brokerId == 11){
            startTargetActivity(intent, ZhongTaiLoginForQQActivity.class);
        }else if(brokerId == 214){
            startTargetActivity(intent, XiBuEtfLoginForQQActivity.class);
        }else if(brokerId == 49){
            startTargetActivity(intent, HuaAnLoginForQQActivity.class);
        }else if(brokerId == 78){
            startTargetActivity(intent, LianXunLoginForQQActivity.class);
        }else if(brokerId == 34){
            startTargetActivity(intent, DongXingLoginForQQActivity.class);
        }else if(brokerId == 45) {
            startTargetActivity(intent, XiNanLoginForQQActivity.class);
        }else if(brokerId == 59) {
            startTargetActivity(intent, WanLianLoginForQQActivity.class);
        }else if(brokerId == 85) {
            startTargetActivity(intent, HuaBaoLoginForQQActivity.class);
        }else if (brokerId == 35){
            startTargetActivity(intent, DongHaiLoginForQQActivity.class);
        }else if (brokerId == 205){
            startTargetActivity(intent, FangZhengLoginForQQActivity.class);
        }else if (brokerId == 220){
            startTargetActivity(intent, LianChuLoginForQQActivity.class);
        }else if (brokerId == 43){
            startTargetActivity(intent, ZhongYuanLoginForQQActivity.class);
        }else if (brokerId == 13){
            startTargetActivity(intent, AnXinLoginForQQActivity.class);
        }else if (brokerId == 72){
            startTargetActivity(intent, ZhongShanLoginForQQActivity.class);
        }else if (brokerId == 61){
            startTargetActivity(intent, CaiFuLoginForQQActivity.class);
        }else if (brokerId == 218){
            startTargetActivity(intent, QlMoNiLoginForQQActivity.class);
        }else if (brokerId == 217){
            startTargetActivity(intent, LuZhengLoginForQQActivity.class);
        }else if (brokerId == 219){
            startTargetActivity(intent, DongFangCaiFuZhengQuanLoginForQQActivity.class);
        }else if (brokerId == 63){
            startTargetActivity(intent, DaTongLoginForQQActivity.class);
        }else if (brokerId == 3001){
            startTargetActivity(intent, HuaFuLoginForQQActivity.class);
        }else if (brokerId == 3003){
            startTargetActivity(intent, DongFangCaiFuLoginForQQActivity.class);
        }else if (brokerId == 3002){
            startTargetActivity(intent, ZhongXingLoginForQQActivity.class);
        }else if (brokerId == 31){
            startTargetActivity(intent, PingAnLoginForQQActivity.class);
        }else if (brokerId == 29){
            startTargetActivity(intent, DongWuLoginForQQActivity.class);
        }
    }
}

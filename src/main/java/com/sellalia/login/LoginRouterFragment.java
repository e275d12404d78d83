/*
 * Chooses the account login screen for the running app. Once its own placeholder view exists, it
 * reads the configured qsId from QlMobileApp's config info and swaps in the login fragment mapped
 * to that id, one class per id, mostly from a per-id package. replaceFragment carries this
 * router's arguments over to the chosen fragment and commits the swap. An id with no branch
 * replaces nothing, so the inflated R.layout.fragment stays on screen.
 */
package com.sellalia.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;

import java.util.Objects;

public class LoginRouterFragment extends Fragment {

    /**
     * Passes this router's own arguments Bundle on, so whatever the caller put in it reaches the
     * login fragment; with no arguments the new fragment gets none. getFragmentManager is the
     * manager this router is attached to, not its child manager, and requireNonNull throws
     * NullPointerException when the router is detached.
     */
    public void replaceFragment(Fragment fragment) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        FragmentTransaction transaction = Objects.requireNonNull(getFragmentManager()).beginTransaction();
        // replace removes every fragment that manager holds in R.id.frameLayout before adding the
        // new one. commit only schedules the transaction, so the swap happens after this method
        // returns.
        transaction.replace(R.id.frameLayout, fragment);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This layout is visible only until the transaction scheduled in onViewCreated runs, or
        // for good when the id matches no branch.
        return inflater.inflate(R.layout.fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lookup runs on every view creation, so recreating the view builds and commits a
        // fresh login fragment. Branches are tested in order and the first equal id wins. For
        // example, 214 fails the seven tests before it and gets
        // com.sellalia.ui.login.GpTradeLoginFragment, which sits in the shared login package
        // rather than a per-id subpackage.
        int configValue = QlMobileApp.getInstance().mConfigInfo.getQsId();
        if (configValue == 50) {
            replaceFragment(new com.sellalia.ui.minsheng.login.TradeLoginFragment());
        } else if (configValue == 75) {
            replaceFragment(new com.sellalia.ui.huarong.login.GpTradeLoginFragment());
        } else if (configValue == 52) {
            replaceFragment(new com.sellalia.ui.guojin.login.GpTradeLoginActivity());
        } else if (configValue == 64) {
            replaceFragment(new com.sellalia.ui.guangzhou.login.GpLoginFragment());
        } else if (configValue == 99) {
            replaceFragment(new com.sellalia.ui.wukuang.login.GpTradeLoginFragment());
        } else if (configValue == 9) {
            replaceFragment(new com.sellalia.ui.zhongxinjiantou.login.GpLoginFragment());
        } else if (configValue == 11) {
            replaceFragment(new com.sellalia.ui.zhongtai.login.GpLoginFragment());
        } else if (configValue == 214) {
            replaceFragment(new com.sellalia.ui.login.GpTradeLoginFragment());
        } else if (configValue == 49) {
            replaceFragment(new com.sellalia.ui.huaan.login.GpLoginActivity());
        } else if (configValue == 78) {
            replaceFragment(new com.sellalia.ui.lianxun.login.GpTradeLoginFragment());
        } else if (configValue == 34) {
            replaceFragment(new com.sellalia.ui.dongxing.login.GpTradeLoginFragment());
        } else if (configValue == 45) {
            replaceFragment(new com.sellalia.ui.xinan.login.GpLoginFragment());
        } else if (configValue == 59) {
            replaceFragment(new com.sellalia.ui.wanlian.login.GpLoginFragment());
        } else if (configValue == 85) {
            replaceFragment(new com.sellalia.ui.huabao.login.GpLoginActivity());
        } else if (configValue == 35) {
            replaceFragment(new com.sellalia.ui.donghai.login.GpLoginFragment());
        } else if (configValue == 205) {
            replaceFragment(new com.sellalia.ui.fangzheng.login.GpTradeLoginFragment());
        } else if (configValue == 220) {
            replaceFragment(new com.sellalia.ui.lianchu.login.GpLoginFragment());
        } else if (configValue == 43) {
            replaceFragment(new com.sellalia.ui.zhongyuang.login.GpTradeLoginFragment());
        } else if (configValue == 13) {
            replaceFragment(new com.sellalia.ui.anxin.login.GpLoginFragment());
        } else if (configValue == 72) {
            replaceFragment(new com.sellalia.ui.zhongshan.login.GpTradeLoginFragment());
        } else if (configValue == 61) {
            replaceFragment(new com.sellalia.ui.caifu.login.GpLoginFragment());
        } else if (configValue == 218) {
            replaceFragment(new com.sellalia.ui.qlmoni.login.GpTradeLoginFragment());
        } else if (configValue == 217) {
            replaceFragment(new com.sellalia.ui.luzheng.login.GpTradeLoginFragment());
        } else if (configValue == 219) {
            replaceFragment(new com.sellalia.ui.dongfangcaifuzhengquan.login.GpLoginFragment());
        } else if (configValue == 63) {
            replaceFragment(new com.sellalia.ui.datong.login.GpLoginFragment());
        } else if (configValue == 3001) {
            replaceFragment(new com.sellalia.ui.huafu.login.GpLoginActivity());
        } else if (configValue == 3003) {
            replaceFragment(new com.sellalia.ui.dongfangcaifu.login.GpTradeLoginFragment());
        } else if (configValue == 3002) {
            replaceFragment(new com.sellalia.ui.zhongxin.login.GpTradeLoginFragment());
        } else if (configValue == 31) {
            replaceFragment(new com.sellalia.ui.pingan.login.GpTradeLoginFragment());
        } else if (configValue == 29) {
            replaceFragment(new com.sellalia.ui.dongwu.GpTradeLoginFragment());
        }
    }
}

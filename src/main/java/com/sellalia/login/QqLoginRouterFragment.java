/*
 * Picks which Qq login fragment to show. After its placeholder view is created, it reads the
 * configured qsId from QlMobileApp's config info and commits the fragment mapped to that id,
 * forwarding its own arguments. It checks the same thirty ids in the same order as
 * LoginRouterFragment but creates different classes. An id added to only one of the two routers
 * leaves the other showing just its empty layout.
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
import com.sellalia.ui.huafu.login.QqTradeLoginFragment;

import java.util.Objects;

public class QqLoginRouterFragment extends Fragment {

    /**
     * Hands the same arguments Bundle to the new fragment; when this router has no arguments, the
     * new fragment gets none. requireNonNull turns a detached router, which has no
     * FragmentManager, into a NullPointerException rather than a silent no-op.
     */
    public void replaceFragment(Fragment fragment) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        FragmentTransaction transaction = Objects.requireNonNull(getFragmentManager()).beginTransaction();
        // Replaces whatever the attached manager holds in R.id.frameLayout. commit is
        // asynchronous, so callers cannot rely on the new fragment being added when this method
        // returns.
        transaction.replace(R.id.frameLayout, fragment);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Placeholder layout; it stays only until the scheduled replace runs, or for good if the
        // id is unmatched.
        return inflater.inflate(R.layout.fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first matching branch wins. Class names vary by id: most ids get a
        // QqTradeLoginFragment, but for example 49 gets OptionTradeLoginFragment, 78 gets
        // TradeQqLoginFragment and 31 gets LoginTradeFragment. Check the class per id rather than
        // assuming it from the pattern.
        int configValue = QlMobileApp.getInstance().mConfigInfo.getQsId();
        if (configValue == 50) {
            replaceFragment(new com.sellalia.ui.minsheng.login.QqTradeLoginFragment());
        } else if (configValue == 75) {
            replaceFragment(new com.sellalia.ui.huarong.login.QqTradeLoginFragment());
        } else if (configValue == 52) {
            replaceFragment(new com.sellalia.ui.guojin.login.QqLoginFragment());
        } else if (configValue == 64) {
            replaceFragment(new com.sellalia.ui.guangzhou.login.QqTradeLoginFragment());
        } else if (configValue == 99) {
            replaceFragment(new com.sellalia.ui.wukuang.login.QqTradeLoginFragment());
        } else if (configValue == 9) {
            replaceFragment(new com.sellalia.ui.zhongxinjiantou.login.QqTradeLoginFragment());
        } else if (configValue == 11) {
            replaceFragment(new com.sellalia.ui.zhongtai.login.QqTradeLoginFragment());
        } else if (configValue == 214) {
            // 214 maps to the shared com.sellalia.ui.login package instead of a per-id subpackage.
            replaceFragment(new com.sellalia.ui.login.QqTradeLoginFragment());
        } else if (configValue == 49) {
            replaceFragment(new com.sellalia.ui.huaan.login.OptionTradeLoginFragment());
        } else if (configValue == 78) {
            replaceFragment(new com.sellalia.ui.lianxun.login.TradeQqLoginFragment());
        } else if (configValue == 34) {
            replaceFragment(new com.sellalia.ui.dongxing.login.QqTradeLoginFragment());
        } else if (configValue == 45) {
            replaceFragment(new com.sellalia.ui.xinan.login.QqTradeLoginFragment());
        } else if (configValue == 59) {
            replaceFragment(new com.sellalia.ui.wanlian.login.QqTradeLoginFragment());
        } else if (configValue == 85) {
            replaceFragment(new com.sellalia.ui.huabao.login.QqTradeLoginFragment());
        } else if (configValue == 35) {
            replaceFragment(new com.sellalia.ui.donghai.login.QqTradeLoginFragment());
        } else if (configValue == 205) {
            replaceFragment(new com.sellalia.ui.fangzheng.login.QqTradeLoginFragment());
        } else if (configValue == 220) {
            replaceFragment(new com.sellalia.ui.lianchu.login.QqTradeLoginFragment());
        } else if (configValue == 43) {
            replaceFragment(new com.sellalia.ui.zhongyuang.login.QqTradeLoginFragment());
        } else if (configValue == 13) {
            replaceFragment(new com.sellalia.ui.anxin.login.QqLoginFragment());
        } else if (configValue == 72) {
            replaceFragment(new com.sellalia.ui.zhongshan.login.QqTradeLoginFragment());
        } else if (configValue == 61) {
            replaceFragment(new com.sellalia.ui.caifu.login.QqTradeLoginFragment());
        } else if (configValue == 218) {
            replaceFragment(new com.sellalia.ui.qlmoni.login.QqLoginFragment());
        } else if (configValue == 217) {
            replaceFragment(new com.sellalia.ui.luzheng.login.QqLoginFragment());
        } else if (configValue == 219) {
            replaceFragment(new com.sellalia.ui.dongfangcaifuzhengquan.login.QqLoginFragment());
        } else if (configValue == 63) {
            replaceFragment(new com.sellalia.ui.datong.login.QqLoginFragment());
        } else if (configValue == 3001) {
            // The imported simple name refers to com.sellalia.ui.huafu.login.QqTradeLoginFragment;
            // every other branch uses a fully qualified name, because many packages define classes
            // with the same name.
            replaceFragment(new QqTradeLoginFragment());
        } else if (configValue == 3003) {
            replaceFragment(new com.sellalia.ui.dongfangcaifu.login.QqTradeLoginFragment());
        } else if (configValue == 3002) {
            replaceFragment(new com.sellalia.ui.zhongxin.login.QqTradeLoginFragment());
        } else if (configValue == 31) {
            replaceFragment(new com.sellalia.ui.pingan.login.LoginTradeFragment());
        } else if (configValue == 29) {
            // 29 uses com.sellalia.ui.dongwu directly, with no login subpackage, as the other
            // router does.
            replaceFragment(new com.sellalia.ui.dongwu.QqTradeLoginFragment());
        }
    }
}

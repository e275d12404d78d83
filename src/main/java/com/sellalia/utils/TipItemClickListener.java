/*
 * Opens a tip's content when its name is tapped: an asset file goes to the owning dialog's detail
 * popup, and a URL goes to the web view launcher along with the tip's page title.
 */
package com.sellalia.utils;

import android.view.View;

import com.sellalia.common.bean.TipInfor;

/**
 * 提示条目点击监听
 */
class TipItemClickListener implements View.OnClickListener {
    final TipListAdapter adapter;
    final TipInfor tip;

    TipItemClickListener(TipListAdapter adapter, TipInfor tip) {
        this.adapter = adapter;
        this.tip = tip;
    }

    @Override
    public void onClick(View view) {
        if (!tip.isUrl) {
            adapter.dialog.showPolicyDetail(tip.urlOrFileName);
        } else {
            WebViewLauncher.startWebView(view.getContext(), tip.detailPageTitle, tip.urlOrFileName, false);
        }
    }
}

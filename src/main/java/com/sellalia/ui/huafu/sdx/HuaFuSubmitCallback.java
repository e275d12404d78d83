/*
 * Handles the submit confirmation dialog. On OK, it rebuilds the shared StringBuilder as one
 * "order:answer;" entry per question and hands the string to the activity's submitRiskCheck.
 * Multi-choice answers are joined with commas, so a single answer of 2 and choices 1 and 3 give
 * "1:2;2:1,3;". Cancel sends nothing.
 */
package com.sellalia.ui.huafu.sdx;

import android.util.Log;

import com.sellalia.common.app.IClickCallBack;
import com.sellalia.login.RiskCheckData;

class HuaFuSubmitCallback implements IClickCallBack {

    final HuaFuRiskCheckActivity.HuaFuRiskCheckAdapter.HuaFuRiskCheckViewHolder holder;
    final StringBuilder stringBuilder;

    HuaFuSubmitCallback(HuaFuRiskCheckActivity.HuaFuRiskCheckAdapter.HuaFuRiskCheckViewHolder holder, StringBuilder stringBuilder) {
        this.holder = holder;
        this.stringBuilder = stringBuilder;
    }

    @Override
    public void onClickOk() {
        // Clears the "您还有第" prefix left by the submit click.
        stringBuilder.replace(0, stringBuilder.length(), "");
        for (RiskCheckData checkData : holder.adapter.items) {
            RiskCheckData cc = checkData;
            if (!"last_item".equals(cc.title)) {
                stringBuilder.append(cc.orderNum);
                stringBuilder.append(":");
                if (cc.questType == 0) {
                    stringBuilder.append(cc.answer);
                } else if (cc.questType == 1) {
                    // Choices keep click order and are joined with commas, with no comma after the
                    // last one.
                    for (int i = 0; i < cc.chooses.size(); i++) {
                        Integer item = cc.chooses.get(i);
                        int value = item;
                        if (i == (cc.chooses.size() - 1)) {
                            stringBuilder.append(value);
                        } else {
                            stringBuilder.append(value);
                            stringBuilder.append(",");
                        }
                    }
                }
                stringBuilder.append(";");
            }
        }
        Log.d(HuaFuRiskCheckActivity.TAG, "onClick: " + stringBuilder.toString());
        holder.adapter.activity.submitRiskCheck(stringBuilder.toString());
    }

    @Override
    public void onClickCancel() {

    }

}

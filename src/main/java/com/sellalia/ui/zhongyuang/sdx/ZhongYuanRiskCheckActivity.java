/*
 * Runs a risk questionnaire screen that loads its data through a chain of three trade requests,
 * each fired from onMessage when the previous reply (arg1 36, then 37) arrives, until reply 39
 * sets the title and shows the list. fromWhere picks, for every request, whether the qq or gp
 * trade channel and account are used. The activity and RiskAdapter share one RiskCheckData list:
 * the adapter appends a "last_item" row that renders the submit button, and the views write
 * answers straight into the items. Submitting sends an "orderNum:answer;" string, and the reply
 * with arg1 34 opens a dialog that either confirms with RESULT_OK or resets the answers for a
 * retest.
 */
package com.sellalia.ui.zhongyuang.sdx;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import trade.protocol.RecordSet;

import com.datong.fz.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.view.RiskTestDialog;
import com.sellalia.login.RiskCheckData;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 风险测试
 */
public class ZhongYuanRiskCheckActivity extends BaseActivity {

    /**
     * Log tag used by every DebugLog call in this screen.
     */
    private static final String TAG = ZhongYuanRiskCheckActivity.class.getSimpleName();

    RecyclerView recyclerView;

    /**
     * Read from the "from_where" extra; 1 selects the qq channel and account in every request, any
     * other value (including the default 0 when the key is absent) selects gp.
     */
    private int fromWhere; // 来自哪个界面
    private RiskAdapter adapter; // 适配器
    /**
     * Sent unchanged as ProtocalIndex in every request this screen makes.
     */
    private String protocolIndex = "1";
    /**
     * Shared with RiskAdapter, which appends its sentinel row to this same list, so after the
     * adapter is built the list holds one more entry than there are questions.
     */
    private List<RiskCheckData> riskCheckList = new ArrayList<>();

    private TextView txtTitle;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Only the layout is set here; views are looked up and the first request is sent later in
        // initParams.
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initParams() {
        //返回
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithCancel();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        RecyclerView.RecycledViewPool pool = recyclerView.getRecycledViewPool();
        // Disables recycling for the question view type 0. bindData fills a RadioGroup only while
        // it is empty, so a holder reused for another question would keep the old options; with no
        // pooling each question row keeps its own views.
        pool.setMaxRecycledViews(0, 0);

        txtTitle = findViewById(R.id.tv_title);

        Bundle bundle = getIntent().getExtras();
        // Without extras no request is sent and the list stays empty, so the screen shows nothing
        // until the user leaves.
        if (bundle != null) {
            try {
                fromWhere = bundle.getInt("from_where");
                // Starts the load chain; the later steps run from onMessage, not from here.
                requestRiskInfo(protocolIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initOther() {

    }

    @Override
    public void onMessage(Message msg) {
        // what 100 carries a RecordSet reply whose type is in arg1; what 102 carries an error
        // text.
        switch (msg.what) {
            case 100:
                int msgType = msg.arg1;
                if (msgType == 34) {
                    // Reply to submitRiskLevel; the text read from the record is shown in the
                    // result dialog.
                    showRiskTestDialog(((RecordSet) msg.obj).getText(559));
                } else if (msgType == 36) {
                    //取风险调查问题列表
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet result = (RecordSet) msg.obj;
                    // Cleared so a repeated question reply does not duplicate entries.
                    riskCheckList.clear();
                    int count = result.getCount();
                    for (int i = 0; i < count; i++) {
                        // Called with the loop index before this row's fields are read; its return
                        // value is not used.
                        result.getNumber(i);
                        // Question key from field 682; the option reply in case 37 uses the same
                        // field to find the question each option belongs to.
                        int index_id = result.getLength(682);
                        String content = result.getText(685);//问题的题干
                        int questType = result.getLength(683);//问题类型
                        RiskCheckData riskCheckData = new RiskCheckData();
                        riskCheckData.questNo = index_id;
                        // orderNum is the 1-based display position, independent of the key; e.g.
                        // the third row gets orderNum 3 and a title starting with "3、".
                        riskCheckData.orderNum = i + 1;
                        riskCheckData.questType = questType;
                        riskCheckData.title = riskCheckData.orderNum + "、" + content;
                        riskCheckList.add(riskCheckData);
                    }
                    // The options are requested only after all questions are stored, so every
                    // option reply can find its question.
                    requestQuestionList(protocolIndex);
                } else if (msgType == 37) {
                    //取答案信息
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    String answer_content;
                    RecordSet result = (RecordSet) msg.obj;
                    int count = result.getCount();
                    for (int i = 0; i < count; i++) {
                        result.getNumber(i);
                        answer_content = result.getText(687);
                        int index = result.getLength(682);
                        // Options whose key matches no stored question are dropped by the null
                        // check below; matched ones are appended in reply order, which becomes the
                        // option numbering 1..n in bindData.
                        RiskCheckData riskCheckData = RiskCheckData.getDataFromQuestNo(index, riskCheckList);
                        if (riskCheckData != null)
                            riskCheckData.chooseItem.add(answer_content);
                    }
                    // Third step of the chain; its reply arrives as case 39.
                    requestAnswerList(protocolIndex);
                } else if (msgType == 39) {
                    //取风险卷信息
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet result = (RecordSet) msg.obj;
                    String volumeTitle = result.getText(693);
                    txtTitle.setText(volumeTitle);
                    // The adapter is built only when at least one question exists, so with an
                    // empty question list no submit button appears either.
                    if (riskCheckList != null && riskCheckList.size() > 0) {
                        adapter = new RiskAdapter(this, riskCheckList);
                        recyclerView.setAdapter(adapter);
                    }
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    // Shows the error text and leaves with the cancel result 101.
                    Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    closeWithCancel();
                }
                break;
        }
    }

    /**
     * 重置状态
     */
    private void resetAnswers() {
        try {
            // If no adapter was ever built, this access throws and the catch closes the screen
            // instead.
            for (RiskCheckData data : adapter.items) {
                // Clearing answer and chooses is what the submit check reads as "not answered",
                // and the rebind after notifyDataSetChanged unchecks the views.
                data.answer = "";
                if (data.questType == 1)
                    data.chooses.clear();
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            finish();
        }
    }

    private void closeWithCancel() {
        // 101 tells the caller the test was left without confirmation; used by the back button,
        // back key and error replies.
        setResult(101);
        finish();
    }

    /**
     * 显示 风险测试 对话窗
     */
    private void showRiskTestDialog(final String content) {
        final RiskTestDialog dialog = RiskTestDialog.newInstance(content);
        dialog.setDialogActionListener(new RiskTestDialog.DialogActionListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                // RESULT_OK is set only here, after a submission reply and the user's
                // confirmation.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onRetest() {
                // Answers are reset before dismissing, so the list is empty again when the dialog
                // disappears.
                resetAnswers();
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    private class
    RiskAdapter extends RecyclerView.Adapter<RiskAdapter.RiskViewHolder> {

        private List<RiskCheckData> items; // 问题列表

        public RiskAdapter(ZhongYuanRiskCheckActivity activity, List<RiskCheckData> items) {
            this.items = items;
            // Sentinel row matched everywhere by the title "last_item"; it maps to the submit
            // button layout and is skipped when checking and building answers.
            RiskCheckData lastItem = new RiskCheckData();
            lastItem.title = "last_item";
            this.items.add(lastItem);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RiskViewHolder holder, int position) {
            holder.bindData(items.get(position));
        }

        @Override
        public RiskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new RiskViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
            }
            return new RiskViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
        }

        @Override
        public int getItemViewType(int position) {
            // Only the final position, which is always the sentinel, gets type 1; e.g. with 10
            // questions the list holds 11 items and position 10 is the button.
            return position != items.size() - 1 ? 0 : 1;
        }

        class RiskViewHolder extends RecyclerView.ViewHolder {

            private TextView titleView;
            private TextView lastDivideView;
            private RadioGroup choiceGroup;
            private LinearLayout multipleChooseLayout;
            private LayoutInflater inflater;

            /**
             * Item last bound to this holder; the radio listener writes into it, and it is null
             * until the first bind, which the listener checks.
             */
            private RiskCheckData currentData;

            RiskViewHolder(View itemView, int viewType) {
                super(itemView);
                inflater = getLayoutInflater();
                // Looked up for both view types; the other views exist only for type 0, which is
                // safe because bindData returns for the sentinel before touching them.
                lastDivideView = itemView.findViewById(R.id.tv_last_divide);

                if (viewType == 0) {
                    titleView = ((TextView) itemView.findViewById(R.id.txt_risk_check_item_title));
                    choiceGroup = ((RadioGroup) itemView.findViewById(R.id.rg_check_datas));
                    multipleChooseLayout = ((LinearLayout) itemView.findViewById(R.id.line_multiple_choose));
                    choiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (currentData != null) {
                                RadioButton checkedButton = group.findViewById(checkedId);
                                // The tag set in bindData is the 1-based option number, so
                                // choosing the second option stores "2" as the answer.
                                currentData.answer = String.valueOf(checkedButton.getTag());
                                DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + currentData.answer);
                            }
                        }
                    });
                } else {
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean allChecked = true;
                            StringBuilder noCompletedNo = new StringBuilder();
                            noCompletedNo.append("您还有第");
                            // Single-choice (type 0) questions need a non-empty answer,
                            // multiple-choice (type 1) need at least one entry in chooses; the
                            // sentinel is skipped in both branches.
                            for (RiskCheckData data : items) {
                                if (data.questType == 0) {
                                    if (!TextUtils.isEmpty(data.answer)) {
                                        continue;
                                    }
                                    if ("last_item".equals(data.title)) {
                                        continue;
                                    }
                                    noCompletedNo.append(data.orderNum).append(",");
                                    allChecked = false;
                                } else if (data.questType == 1) {
                                    if ("last_item".equals(data.title)) continue;
                                    if (data.chooses.size() > 0)
                                        continue;
                                    noCompletedNo.append(data.orderNum).append(",");
                                    allChecked = false;
                                }
                            }
                            if (!allChecked) {
                                // Reached only when at least one number was appended, so the last
                                // character is always a trailing comma; e.g. missing questions 2
                                // and 5 give "您还有第2,5题没有做完."
                                noCompletedNo.deleteCharAt(noCompletedNo.length() - 1);
                                noCompletedNo.append("题没有做完."); //请做完全部后再做提交
                                Toast.makeText(ZhongYuanRiskCheckActivity.this, noCompletedNo.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    DialogUtils dialogUtils = new DialogUtils(ZhongYuanRiskCheckActivity.this, "提示", "您确认提交委托？", null, false);
                                    dialogUtils.setonClick(new IClickCallBack() {
                                        @Override
                                        public void onClickOk() {
                                            // Reuses the same builder, emptied first, to build the
                                            // submission string.
                                            StringBuilder builder = noCompletedNo;
                                            builder.replace(0, builder.length(), "");
                                            for (RiskCheckData item : items) {
                                                if ("last_item".equals(item.title)) continue;
                                                // Each question becomes "orderNum:answer;"; e.g.
                                                // question 1 with option 2 and question 2 with
                                                // options 1 and 3 yield "1:2;2:1,3;".
                                                builder.append(item.orderNum).append(":");
                                                if (item.questType == 0) {
                                                    builder.append(item.answer);
                                                } else if (item.questType == 1) {
                                                    // Options are joined in the order they were ticked,
                                                    // since chooses is appended on each click rather
                                                    // than sorted.
                                                    for (int j = 0; j < item.chooses.size(); j++) {
                                                        int number = item.chooses.get(j);
                                                        if (j == item.chooses.size() - 1) {
                                                            builder.append(number);
                                                        } else {
                                                            builder.append(number).append(",");
                                                        }
                                                    }
                                                }
                                                builder.append(";");
                                            }

                                            DebugLog.logDebug(TAG, "onClick: " + builder.toString());

                                            // The reply arrives in onMessage as arg1 34.
                                            submitRiskLevel(builder.toString());
                                        }

                                        @Override
                                        public void onClickCancel() {
                                        }
                                    });
                                    dialogUtils.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }

            public void bindData(RiskCheckData data) {

                currentData = data;
                // The sentinel row has no question views, so binding stops here.
                if ("last_item".equals(currentData.title)) return;
                lastDivideView.setVisibility(View.VISIBLE);
                final List<String> items = data.chooseItem;
                titleView.setText(data.title);
                if (data.questType == 0) {
                    // Radio buttons are created only for an empty group; combined with the
                    // disabled view pool, each question's group is filled once.
                    if (choiceGroup.getChildCount() <= 0) {
                        for (int j = 0; j < items.size(); j++) {
                            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, choiceGroup, false);
                            // Tags 1..n give each option its number, read back as the answer by
                            // the RadioGroup listener.
                            radioButton.setTag(j + 1);
                            choiceGroup.addView(radioButton);
                            radioButton.setText(items.get(j));
                        }
                    }
                } else if (data.questType == 1) {
                    for (int j = 0; j < items.size(); j++) {
                        final CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, choiceGroup, false);
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The tag is set right after the listener is attached, so clicks
                                // always see the option number.
                                if (checkBox.getTag() == null)
                                    return;
                                int tag = Integer.valueOf(checkBox.getTag().toString());
                                if (checkBox.isChecked()) {
                                    data.chooses.add(tag);
                                } else {
                                    try {
                                        // Removes by value, not by position, because tag is
                                        // wrapped in an Integer.
                                        data.chooses.remove(Integer.valueOf(tag));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        // 1-based number stored in chooses and later used as chooseStr - 1 to find
                        // this box again.
                        checkBox.setTag(j + 1);
                        multipleChooseLayout.addView(checkBox);
                        checkBox.setText(items.get(j));
                    }
                }

                if (data.questType == 0) {
                    for (int k = 0; k < items.size(); k++) {
                        RadioButton radioButton = (RadioButton) choiceGroup.getChildAt(k);
                        if (!TextUtils.isEmpty(data.answer)) {
                            // Restores the saved answer by comparing its number with the 1-based
                            // position; an empty answer takes the else branch and unchecks every
                            // button.
                            if (Integer.valueOf(data.answer) == k + 1) {
                                radioButton.setChecked(true);
                            }
                        } else {
                            radioButton.setChecked(false);
                        }
                    }
                } else if (data.questType == 1) {
                    // Each saved number n re-checks the child at index n - 1 in the layout.
                    for (Integer chooseStr : data.chooses) {
                        CheckBox checkBox = (CheckBox) multipleChooseLayout.getChildAt(chooseStr - 1);
                        checkBox.setChecked(true);
                    }
                    if (data.chooses.size() == 0) {
                        int childCount = multipleChooseLayout.getChildCount() - 1;
                        for (int k = 0; k < childCount; k++) {
                            CheckBox checkBox = (CheckBox) multipleChooseLayout.getChildAt(k);
                            checkBox.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * 发送风险等级
     */
    private void submitRiskLevel(String checkString) {
        // The request goes through the trade channel chosen by fromWhere, with that channel's
        // account number and password and the answer string in accRiskLevel.
        QlMobileApp mQlMobileApp = QlMobileApp.getInstance();
        SdxInfo sendInfo = new SdxInfo();
        sendInfo.ProtocalIndex = protocolIndex;
        sendInfo.accRiskLevel = checkString;
        if (fromWhere == 1) {
            // Registers this screen's handler on the channel before sending, so the reply reaches
            // onMessage.
            mQlMobileApp.mTradeqqNet.setMainHandler(handler);
            AccountInfo.BasicInfo basicInfo = mQlMobileApp.qqAccountInfo.mBasicInfo;
            sendInfo.zjzh = basicInfo.ZJZH;
            sendInfo.tradePwd = basicInfo.PassWord;
            mQlMobileApp.mTradeqqNet.requestSdx34(sendInfo);
        } else {
            mQlMobileApp.mTradegpNet.setMainHandler(handler);
            AccountInfo.BasicInfo basicInfo = mQlMobileApp.gpAccountInfo.mBasicInfo;
            sendInfo.zjzh = basicInfo.ZJZH;
            sendInfo.tradePwd = basicInfo.PassWord;
            mQlMobileApp.mTradegpNet.querySdxA(sendInfo);
        }
    }


    /**
     * First request of the load chain; its reply is handled in onMessage as arg1 36 before the
     * next request is sent.
     */
    private void requestRiskInfo(String index) {
        QlMobileApp mQlMobileApp = QlMobileApp.getInstance();
        SdxInfo sendInfo = new SdxInfo();
        sendInfo.ProtocalIndex = index;
        if (fromWhere == 1) {
            mQlMobileApp.mTradeqqNet.setMainHandler(handler);
            AccountInfo.BasicInfo basicInfo = mQlMobileApp.qqAccountInfo.mBasicInfo;
            sendInfo.zjzh = basicInfo.ZJZH;
            sendInfo.tradePwd = basicInfo.PassWord;
            mQlMobileApp.mTradeqqNet.queryRiskQuestions(sendInfo);
        } else {
            mQlMobileApp.mTradegpNet.setMainHandler(handler);
            AccountInfo.BasicInfo basicInfo = mQlMobileApp.gpAccountInfo.mBasicInfo;
            sendInfo.zjzh = basicInfo.ZJZH;
            sendInfo.tradePwd = basicInfo.PassWord;
            mQlMobileApp.mTradegpNet.querySdxE(sendInfo);
        }
    }

    /**
     * 获取问题列表
     */
    private void requestQuestionList(String index) {
        QlMobileApp mQlMobileApp = QlMobileApp.getInstance();
        SdxInfo sendInfo = new SdxInfo();
        sendInfo.ProtocalIndex = index;
        if (fromWhere == 1) {
            mQlMobileApp.mTradeqqNet.setMainHandler(handler);
            AccountInfo.BasicInfo basicInfo = mQlMobileApp.qqAccountInfo.mBasicInfo;
            sendInfo.zjzh = basicInfo.ZJZH;
            sendInfo.tradePwd = basicInfo.PassWord;
            mQlMobileApp.mTradeqqNet.queryRiskAnswers(sendInfo);
        } else {
            mQlMobileApp.mTradegpNet.setMainHandler(handler);
            AccountInfo.BasicInfo basicInfo = mQlMobileApp.gpAccountInfo.mBasicInfo;
            sendInfo.zjzh = basicInfo.ZJZH;
            sendInfo.tradePwd = basicInfo.PassWord;
            mQlMobileApp.mTradegpNet.querySdxD(sendInfo);
        }
    }

    /**
     * 请求答案列表
     */
    private void requestAnswerList(String index) {
        QlMobileApp mQlMobileApp = QlMobileApp.getInstance();

        SdxInfo sendInfo = new SdxInfo();
        sendInfo.ProtocalIndex = index;
        if (fromWhere == 1) {
            mQlMobileApp.mTradeqqNet.setMainHandler(handler);
            AccountInfo.BasicInfo basicInfo = mQlMobileApp.qqAccountInfo.mBasicInfo;
            sendInfo.zjzh = basicInfo.ZJZH;
            sendInfo.tradePwd = basicInfo.PassWord;
            mQlMobileApp.mTradeqqNet.queryRiskPaper(sendInfo);
        } else {
            mQlMobileApp.mTradegpNet.setMainHandler(handler);
            AccountInfo.BasicInfo basicInfo = mQlMobileApp.gpAccountInfo.mBasicInfo;
            sendInfo.zjzh = basicInfo.ZJZH;
            sendInfo.tradePwd = basicInfo.PassWord;
            mQlMobileApp.mTradegpNet.queryRiskPaper(sendInfo);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key leaves with the same cancel result 101 as the back view.
        closeWithCancel();
    }
}

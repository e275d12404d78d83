/*
 * Runs a risk-assessment questionnaire: it fetches the paper, its questions and their options
 * through one of two trade connections, shows them as a list, and submits the collected answers.
 * Three requests are chained: each reply that arrives in onMessage starts the next request, and
 * the last reply builds the adapter. The adapter stores answers in the shared RiskCheckData
 * objects as the user taps, and the footer row's submit button checks, formats and sends them. A
 * confirmed result closes the screen with RESULT_OK, while back, the title back button or an error
 * message close it with result code 101.
 */
package com.sellalia.ui.zhongxinjiantou.sdx;

import android.content.Context;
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
import trade.protocol.RequestBuilder;

import com.datong.fz.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.view.RiskTestDialog;
import com.sellalia.login.RiskCheckData;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：风险评测试题
 */
public class ZhongXinJianTouRiskCheckActivity extends BaseActivity {
    /**
     * Tag used only for debug logging.
     */
    private static final String TAG = RiskCheckActivity.class.getSimpleName();
    RecyclerView recyclerView;
    private TextView titleView;
    /**
     * Index sent with every request and the submission; it is set only here, so every request in
     * this screen uses "1".
     */
    private String protocolIndex = "1";
    /**
     * Filled by the arg1 36 reply, extended with option texts by the arg1 37 reply, and handed to
     * the adapter, which appends its footer row to this same list.
     */
    private List<RiskCheckData> riskCheckDataList = new ArrayList<>();
    /**
     * Chooses the connection and account: 1 selects the qq connection and account, and any other
     * value, including the default 0 when the extra is absent, selects the gp pair.
     */
    private int fromWhere;
    private RiskAdapter adapter;

    /**
     * Wires the back button and list, then starts the request chain only when the launching intent
     * carries extras; without extras the list stays empty.
     */
    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithCancel();
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        /*试题条目不放入复用池*/
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        titleView = findViewById(R.id.tv_title);
        // The from_where value must be read before requestPaperInfo, since that call branches on
        // fromWhere.
        Bundle bundle = getIntent().getExtras();
        if ((bundle != null)) {
            try {
                fromWhere = bundle.getInt("from_where");
                requestPaperInfo(protocolIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the layout here, so the findViewById calls in initParams depend on initData running
     * first.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rise_check);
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

    /**
     * System back leaves with the same 101 result as the title back button.
     */
    @Override
    public void onBackPressed() {
        closeWithCancel();
    }

    /**
     * Clears every single-choice answer and multi-choice selection, then rebinds so bind()
     * unchecks the buttons. If the adapter has not been built yet, the loop throws and the catch
     * closes the screen.
     */
    private void resetAnswers() {
        try {
            for (RiskCheckData data : adapter.items) {
                data.answer = "";
                if (data.questType == 1) {
                    data.chooses.clear();
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Result code 101 tells the caller that no assessment result was accepted.
     */
    private void closeWithCancel() {
        //直接回到原来的界面
        setResult(101);
        finish();
    }

    /**
     * 显示评测对话框
     */
    private void showRiskTestDialog(String result) {
        // Shows the submission result text; confirm closes with RESULT_OK, and retest clears the
        // answers but keeps the screen open.
        final RiskTestDialog dialog = RiskTestDialog.newInstance(result);
        dialog.setDialogActionListener(new RiskTestDialog.DialogActionListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onRetest() {
                resetAnswers();
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * 提交评测答案
     */
    private void submitRiskLevel(String result) {
        // Sends the answer string built by the submit button as accRiskLevel, together with the
        // account id and password of the connection picked by fromWhere. The handler is attached
        // before the send so the reply reaches onMessage.
        QlMobileApp tradeMobileApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();

        sdxInfo.ProtocalIndex = protocolIndex;
        sdxInfo.accRiskLevel = result;

        if (fromWhere == 1) {
            tradeMobileApp.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = tradeMobileApp.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(tradeMobileApp.mTradeqqNet, sdxInfo);
        } else {
            tradeMobileApp.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = tradeMobileApp.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(tradeMobileApp.mTradegpNet, sdxInfo);
        }
    }

    /**
     * First request of the chain; its reply is expected under arg1 36, which then calls
     * requestQuestionList.
     */
    private void requestPaperInfo(String index) {
        QlMobileApp tradeMobileApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = index;

        if (fromWhere == 1) {
            tradeMobileApp.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = tradeMobileApp.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            tradeMobileApp.mTradeqqNet.requestSdx36(sdxInfo);
        } else {
            tradeMobileApp.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = tradeMobileApp.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            tradeMobileApp.mTradegpNet.querySdxE(sdxInfo);
        }
    }

    /**
     * Second request, sent from the arg1 36 reply after the questions are stored; the arg1 37
     * reply fills the option texts.
     */
    private void requestQuestionList(String index) {
        QlMobileApp tradeMobileApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = index;

        if (fromWhere == 1) {
            tradeMobileApp.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = tradeMobileApp.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            tradeMobileApp.mTradeqqNet.requestSdx37(sdxInfo);
        } else {
            tradeMobileApp.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = tradeMobileApp.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            tradeMobileApp.mTradegpNet.querySdxD(sdxInfo);
        }
    }

    /**
     * Last request, sent from the arg1 37 reply; the arg1 39 reply sets the title and builds the
     * list.
     */
    private void requestAnswerList(String index) {
        QlMobileApp tradeMobileApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = index;

        if (fromWhere == 1) {
            tradeMobileApp.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = tradeMobileApp.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            tradeMobileApp.mTradeqqNet.requestSdx39(sdxInfo);
        } else {
            tradeMobileApp.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = tradeMobileApp.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            tradeMobileApp.mTradegpNet.querySdxB(sdxInfo);
        }
    }

    /**
     * what 100 carries a RecordSet whose arg1 selects the step; what 102 carries an error text
     * that is shown before the screen closes with 101.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    //评测结果
                    case 34: {
                        // Reply to the submission: field 559 is passed as the text shown in the
                        // result dialog.
                        RecordSet recordSet = (RecordSet) msg.obj;
                        String result = recordSet.getText(559);
                        showRiskTestDialog(result);
                        break;

                    }
                    //取试题信息
                    case 36: {
                        DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                        RecordSet recordSet = (RecordSet) msg.obj;
                        // The list is cleared first, so a repeated reply replaces the questions
                        // rather than adding to them.
                        riskCheckDataList.clear();
                        int count = recordSet.getCount();
                        for (int i = 0; i < count; i++) {
                            // Called once per row index before that row's fields are read.
                            recordSet.getNumber(i);
                            int questNo = recordSet.getLength(682);
                            String titleTxt = recordSet.getText(685);
                            int questType = recordSet.getLength(683);

                            RiskCheckData data = new RiskCheckData();
                            data.questNo = questNo;
                            // orderNum is the 1-based display position and is used in the toast
                            // and the submitted string, while questNo is the key that matches
                            // options to their question.
                            data.orderNum = i + 1;
                            data.questType = questType;
                            // For example, row 0 with text "X" gets the title "1、X".
                            data.title = data.orderNum + "、" + titleTxt;
                            riskCheckDataList.add(data);
                        }
                        //向下查询试题答案
                        requestQuestionList(protocolIndex);
                        // The request is sent only after all rows are stored, so the option reply
                        // can find its questions by questNo.
                        break;
                    }
                    //取取答案信息
                    case 37: {
                        DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                        RecordSet recordSet = (RecordSet) msg.obj;
                        int count = recordSet.getCount();
                        for (int i = 0; i < count; i++) {
                            recordSet.getNumber(i);
                            String answerTxt = recordSet.getText(687);
                            // Each option row is matched to its question by questNo; rows with no
                            // matching question are skipped, and options are appended in reply
                            // order, which sets their 1-based index.
                            RiskCheckData riskCheckData = RiskCheckData.getDataFromQuestNo(recordSet.getLength(682), riskCheckDataList);
                            if (riskCheckData != null) {
                                riskCheckData.chooseItem.add(answerTxt);
                            }
                        }
                        //向下查询试卷信息
                        requestAnswerList(protocolIndex);
                        break;
                    }
                    //取试卷信息
                    case 39: {
                        DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                        RecordSet recordSet = (RecordSet) msg.obj;
                        String text = recordSet.getText(693);
                        titleView.setText(text);
                        // The adapter is created only when at least one question arrived;
                        // otherwise the list stays empty and no submit row appears.
                        if (riskCheckDataList != null && riskCheckDataList.size() > 0) {
                            adapter = new RiskAdapter(this, riskCheckDataList);
                            recyclerView.setAdapter(adapter);
                        }
                        break;
                    }
                }
                break;
            case 102:
                // Only a String payload shows the toast and closes the screen; any other payload
                // leaves the screen open.
                if (msg.obj instanceof String) {
                    Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    closeWithCancel();
                }
                break;
        }
    }

    /**
     * Shows one row per question plus a footer row holding the submit button. The footer is a
     * RiskCheckData titled "last_item", and the loops skip it by that title.
     */
    private class RiskAdapter extends RecyclerView.Adapter<RiskAdapter.RiskViewHolder> {
        private List<RiskCheckData> items;

        public RiskAdapter(Context context, List<RiskCheckData> items) {
            this.items = items;
            //添加一个尾巴
            RiskCheckData lastData = new RiskCheckData();
            // The footer is added to the caller's list, so riskCheckDataList also holds it after
            // this.
            lastData.title = "last_item";
            this.items.add(lastData);
        }

        @Override
        public RiskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 inflates a question row and type 1 inflates the submit row.
            if (viewType == 0) {
                return new RiskViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
            }
            return new RiskViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position is the footer; with 3 questions size is 4, so position 3
            // returns 1 and positions 0 to 2 return 0.
            return (position == items.size() - 1) ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(RiskViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds one row's views and the data bound to it. The listeners registered here read
         * currentData, so they follow whichever item was bound last.
         */
        class RiskViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView, dividerView;
            private RadioGroup choicesGroup;
            private LinearLayout multipleChoiceLayout;

            /*条目数据*/
            private RiskCheckData currentData;
            /**
             * Uses the activity's inflater to create the option buttons in bind().
             */
            private LayoutInflater inflater = getLayoutInflater();

            /**
             * Only question rows look up the title, radio group and checkbox container; the submit
             * row finds only its button and the divider, so those fields stay null there.
             */
            public RiskViewHolder(View itemView, final int viewType) {
                super(itemView);
                dividerView = itemView.findViewById(R.id.tv_last_divide);
                if (viewType == 0) {
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    choicesGroup = itemView.findViewById(R.id.rg_check_datas);
                    multipleChoiceLayout = itemView.findViewById(R.id.line_multiple_choose);
                    // currentData is null until the first bind, and the null check skips changes
                    // made before then.
                    choicesGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (currentData != null) {
                                RadioButton rb = group.findViewById(checkedId);
                                // Stores the tag that bind() set to the 1-based option position,
                                // so choosing the second option stores "2".
                                currentData.answer = String.valueOf(rb.getTag());
                                DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + currentData.answer);
                            }
                        }
                    });
                } else {
                    //提交按钮
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Lists the orderNum of each unanswered question, e.g. with questions
                            // 2 and 5 open the toast reads "您还有第2,5题没有做完."
                            StringBuilder sb = new StringBuilder();
                            sb.append("您还有第");
                            boolean isDone = true;
                            // A single-choice question counts as open when its answer is empty,
                            // and a multi-choice question counts as open when its selection list
                            // is empty. The footer is excluded by its title.
                            for (RiskCheckData data : items) {
                                if (data.questType == 0) {
                                    if (TextUtils.isEmpty(data.answer)) {
                                        if (!"last_item".equals(data.title)) {
                                            sb.append(data.orderNum);
                                            sb.append(",");
                                            isDone = false;
                                        }
                                    }
                                } else if (data.questType == 1) {
                                    if (!"last_item".equals(data.title)) {
                                        if (data.chooses.size() <= 0) {
                                            sb.append(data.orderNum);
                                            sb.append(",");
                                            isDone = false;
                                        }
                                    }
                                }
                            }
                            if (!isDone) {
                                // Removes the trailing comma before the suffix is appended; this
                                // runs only when at least one number was added.
                                sb.deleteCharAt(sb.length() - 1);
                                sb.append("题没有做完.");
                                Toast.makeText(ZhongXinJianTouRiskCheckActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            try {
                                // Nothing is sent until the user confirms in this dialog; cancel
                                // leaves the answers as they are.
                                final DialogUtils dialogUtils = new DialogUtils(ZhongXinJianTouRiskCheckActivity.this, "提示", "您确认提交委托？", null, false);
                                dialogUtils.setonClick(new IClickCallBack() {
                                    @Override
                                    public void onClickOk() {
                                        // Reuses the same builder for the payload, so its contents
                                        // are wiped first.
                                        sb.replace(0, sb.length(), "");
                                        for (RiskCheckData data : items) {
                                            if (!"last_item".equals(data.title)) {
                                                sb.append(data.orderNum);
                                                sb.append(":");
                                                if (data.questType == 0) {
                                                    sb.append(data.answer);
                                                } else if (data.questType == 1) {
                                                    // Selections are written in the order they were
                                                    // clicked, joined by commas. For example, question 1
                                                    // answered 2 and question 2 with selections [1,3]
                                                    // produce "1:2;2:1,3;".
                                                    for (int i = 0; i < data.chooses.size(); i++) {
                                                        int num = data.chooses.get(i);
                                                        if (i == data.chooses.size() - 1) {
                                                            sb.append(num);
                                                        } else {
                                                            sb.append(num);
                                                            sb.append(",");
                                                        }
                                                    }
                                                }
                                                sb.append(";");
                                            }
                                        }
                                        DebugLog.logDebug(TAG, "onClick: " + sb.toString());
                                        // Sends the formatted string; the reply comes back to
                                        // onMessage under arg1 34.
                                        submitRiskLevel(sb.toString());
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
                    });
                }
            }

            /**
             * Rebuilds the row's check state from the data, because a holder shown again must
             * reflect the stored answers rather than the previous widget state. The footer row
             * skips all of this.
             */
            public void bind(final RiskCheckData data) {
                //注意数据重复使用问题
                currentData = data;
                if (!"last_item".equals(currentData.title)) {
                    dividerView.setVisibility(View.VISIBLE);
                    List<String> answers = data.chooseItem;
                    titleView.setText(data.title);
                    if (data.questType == 0) {
                        // Radio buttons are created only while the group is empty, so a holder
                        // that already has buttons keeps them.
                        if (choicesGroup.getChildCount() <= 0) {
                            for (int i = 0; i < answers.size(); i++) {
                                RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, choicesGroup, false);
                                radioButton.setTag(i + 1);/*知道点击了第几个选择*/
                                choicesGroup.addView(radioButton);
                                radioButton.setText(answers.get(i));
                            }
                        }
                    } else if (data.questType == 1) {
                        // Each checkbox is tagged with its 1-based option position, and its click
                        // listener adds or removes that position in this item's selections.
                        for (int i = 0; i < answers.size(); i++) {
                            final CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, choicesGroup, false);
                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clicks are ignored until the tag is set a few lines below.
                                    if (checkBox.getTag() == null) return;
                                    int index = Integer.valueOf(checkBox.getTag().toString());
                                    if (checkBox.isChecked()) {
                                        data.chooses.add(index);
                                    } else {
                                        try {
                                            // Passing an Integer object removes the element equal
                                            // to that value; remove(int) would instead remove the
                                            // element at that index.
                                            data.chooses.remove(Integer.valueOf(index));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            checkBox.setTag(i + 1);/*知道点击了第几个选择*/
                            multipleChoiceLayout.addView(checkBox);
                            checkBox.setText(answers.get(i));
                        }
                    }
                    // Checks the radio button whose position equals the stored answer, and
                    // unchecks all buttons when the answer is empty, as after resetAnswers.
                    if (data.questType == 0) {
                        for (int i = 0; i < answers.size(); i++) {
                            RadioButton radioButton = (RadioButton) choicesGroup.getChildAt(i);
                            if (!TextUtils.isEmpty(data.answer)) {
                                // The stored answer is the tag's text, so "2" parses to 2 and
                                // matches i = 1.
                                if (Integer.valueOf(data.answer) == (i + 1)) {
                                    radioButton.setChecked(true);
                                }
                            } else {
                                radioButton.setChecked(false);
                            }
                        }
                    } else if (data.questType == 1) {
                        // Selections are 1-based, so selection 3 maps to child index 2.
                        for (Integer num : data.chooses) {
                            CheckBox checkBox = (CheckBox) multipleChoiceLayout.getChildAt(num - 1);
                            checkBox.setChecked(true);
                        }
                        /*恢复初始状态*/
                        if (data.chooses.size() == 0) {
                            // Runs only when there are no selections, such as after resetAnswers.
                            int childCount = multipleChoiceLayout.getChildCount();
                            for (int i = 0; i < childCount - 1; i++) {
                                CheckBox checkBox = (CheckBox) multipleChoiceLayout.getChildAt(i);
                                checkBox.setChecked(false);
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Loads a risk-assessment questionnaire in three chained requests, shows it in a list and submits
 * the answers. initParams reads "from_where" and sends the question request; onMessage then
 * handles each reply. Flag 36 builds the question list and asks for options, flag 37 attaches
 * option texts and asks for paper info, and flag 39 sets the title and installs the adapter. Every
 * request and the submission first pick a connection and account by fromWhere and register this
 * activity's handler. The adapter's extra last row is a submit button that validates, confirms and
 * sends the answer string, and the flag 34 reply opens the result dialog.
 */
package com.sellalia.ui.zhongxin.sdx;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.List;

/**
 * 风险测评问卷页面
 */
public class ZhongXingRiskCheckActivity extends BaseActivity {
	/**
	 * The tag comes from RiskCheckActivity's simple name, so log lines from this activity carry
	 * that other class's name.
	 */
	private static final String TAG = RiskCheckActivity.class.getSimpleName();
    /**
     * The same protocol index is sent with every request and with the submitted answers.
     */
    private String protocolIndex = "1";

    /**
     * Filled on flag 36 and given option texts on flag 37. On flag 39 this same list object
     * becomes the adapter's itemList, so the sentinel row is appended to it.
     */
    private List<RiskCheckData> riskCheckDataList = new ArrayList<>();
    RecyclerView recyclerView;
    private RiskOptionAdapter adapter;
    private TextView titleView;
    /**
     * Read from the "from_where" extra. Only 1 selects mTradeqqNet and qqAccountInfo; any other
     * value, including the 0 that getInt returns when the key is missing, selects mTradegpNet and
     * gpAccountInfo.
     */
    private int fromWhere;

    /**
     * Clears every answer so the user can retake the test. If the adapter has not been created
     * yet, adapter.itemList throws a NullPointerException, which is caught and closes the
     * activity.
     */
    private void resetAnswers() {
        try {
            for (RiskCheckData data : adapter.itemList) {
                // An empty answer counts as unanswered in the submit check and makes bind uncheck
                // all radio buttons.
                data.answer = "";
                // Only multi-choice rows store picks in chooses; single-choice rows keep theirs in
                // answer alone.
                if (data.questType == 1)
                    data.chooses.clear();
            }
            // Rebinding runs bind's assignment pass, which unchecks the views to match the cleared
            // data.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            finish();
        }
    }

    private void closeWithCancel() {
        // Result code 101 tells the caller the questionnaire was left unfinished. The back arrow,
        // the back key and a String error reply all end here.
        setResult(101);
        finish();
    }

    /**
     * Shows the text from the submission reply. Confirm closes with RESULT_OK; retest clears the
     * answers and keeps the activity open.
     */
    private void showRiskTestDialog(String message) {
        RiskTestDialog dialog = RiskTestDialog.newInstance(message);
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
     * The answer string, e.g. "1:2;2:1,3;", goes into accRiskLevel together with the chosen
     * account's ZJZH and password. The reply comes back to onMessage with flag 34.
     */
    private void submitAnswers(String answer) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        sdxInfo.accRiskLevel = answer;
        if (fromWhere == 1) {// 请求风险等级提交
            // The handler is registered before sending so the reply is delivered to this
            // activity's onMessage.
            app.mTradeqqNet.setMainHandler(handler);
            final AccountInfo.BasicInfo accountInfo = app.qqAccountInfo
                    .mBasicInfo;
            sdxInfo.zjzh = accountInfo.ZJZH;
            sdxInfo.tradePwd = accountInfo.PassWord;
            RequestBuilder.sendSdxUpdate(app.mTradeqqNet, sdxInfo);

        } else {
            app.mTradegpNet.setMainHandler(handler);
            final AccountInfo.BasicInfo accountInfo = app.gpAccountInfo
                    .mBasicInfo;
            sdxInfo.zjzh = accountInfo.ZJZH;
            sdxInfo.tradePwd = accountInfo.PassWord;
            RequestBuilder.sendSdxUpdate(app.mTradegpNet, sdxInfo);
        }
    }

    @Override
    public void onBackPressed() {
        closeWithCancel();
    }

    /**
     * Binds one row per question plus a trailing submit row. It reads and writes the answer state
     * directly in the RiskCheckData objects.
     */
    private class RiskOptionAdapter extends RecyclerView.Adapter<RiskOptionAdapter.RiskItemHolder> {

        private List<RiskCheckData> itemList;

        public RiskOptionAdapter(Context context, List<RiskCheckData> itemList) {
            // The list is stored without copying, so the sentinel appended below also lands in the
            // caller's list.
            this.itemList = itemList;
            // Sentinel row marked only by its title "last_item". Both the submit scan and bind
            // skip it by that title.
            RiskCheckData data = new RiskCheckData();
            data.title = "last_item";
            this.itemList.add(data);
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        @Override
        public void onBindViewHolder(RiskItemHolder holder, int i) {
            holder.bind(itemList.get(i));
        }

        @Override
        public RiskItemHolder onCreateViewHolder(ViewGroup parent, int itemType) {
            if (itemType == 0) {
                return new RiskItemHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), itemType);
            } else {
                return new RiskItemHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), itemType);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Example: with 10 questions the list holds 11 items, so only position 10 gets type 1
            // and the button layout.
            return position == (itemList.size() - 1) ? 1:0;//如果是最后一个位置 则填充提交按钮
        }

        class RiskItemHolder extends RecyclerView.ViewHolder {

            /**
             * Row currently shown. It is null before the first bind, so check events fired before
             * that are ignored.
             */
            private RiskCheckData boundData;
            private LayoutInflater inflater;
            private TextView lastDivider;
            private TextView titleView;
            private RadioGroup choiceGroup; // 单选填充
            private LinearLayout MultiChoiceLayout; // 多选填充

            /**
             * Type 0 rows look up the question views and install the radio listener; the button
             * row wires only the submit click. The divider is looked up for both types.
             */
            RiskItemHolder(final View itemView, int viewType) {
                super(itemView);
                inflater = getLayoutInflater();

                lastDivider = itemView.findViewById(R.id.tv_last_divide);
                if (viewType == 0) {
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    choiceGroup = itemView.findViewById(R.id.rg_check_datas);
                    MultiChoiceLayout = itemView.findViewById(R.id.line_multiple_choose);
                    choiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (boundData != null) {
                                RadioButton radioButton = group.findViewById(checkedId);
                                // bind sets each radio button's tag to its 1-based position, so
                                // answer becomes "1", "2" and so on.
                                boundData.answer = String.valueOf(radioButton.getTag());
                                Log.d(TAG, "onCheckedChanged: answer = " + boundData.answer);
                            }
                        }
                    });
                } else {
                    // 提交按钮
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // One builder serves twice: first as the missing-questions message,
                            // then, cleared in onClickOk, as the answer string.
                            final StringBuilder result = new StringBuilder();
                            boolean isDone = true;
                            result.append("您还有第");
                            // The sentinel is skipped through its title in both branches. Single
                            // choice counts as answered when answer is non-empty, multi choice
                            // when chooses has at least one entry.
                            for (RiskCheckData data : itemList) {
                                if (data.questType == 0) { // 单选
                                    if (!TextUtils.isEmpty(data.answer) || "last_item".equals(data.title))
                                        continue;
                                    // Example: if questions 3 and 5 are unanswered, the builder
                                    // holds "您还有第3,5,". The trailing comma is then dropped, which
                                    // gives "您还有第3,5题没有做完."
                                    result.append(data.orderNum);
                                    result.append(",");
                                    isDone = false;
                                } else if (data.questType == 1) {
                                    if ("last_item".equals(data.title) || data.chooses.size() > 0)
                                        continue;
                                    result.append(data.orderNum);
                                    result.append(",");
                                    isDone = false;
                                }
                            }
                            if (!isDone) {
                                result.deleteCharAt(result.length() - 1);//去掉最后逗号
                                result.append("题没有做完.");
                                Toast.makeText(ZhongXingRiskCheckActivity.this, result.toString(), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            try {
                                DialogUtils dialogUtils = new DialogUtils(ZhongXingRiskCheckActivity.this, "提示",
                                        "您确认提交委托？", null, false);
                                dialogUtils.setonClick(new IClickCallBack() {
                                    @Override
                                    public void onClickOk() {// 点击了确认
                                        // Clears the validation text so the builder can be reused
                                        // for the answer string.
                                        result.replace(0, result.length(), "");
                                        for (RiskCheckData data : itemList) {
                                            if (!"last_item".equals(data.title)) {
                                                // Each question adds "orderNum:" plus its answer and
                                                // a ";". A single choice gives e.g. "2:3;", and a
                                                // multi choice joins the picked indexes in the order
                                                // they were added, e.g. "4:1,3;".
                                                result.append(data.orderNum).append(":");
                                                if (data.questType == 0) {// 单选
                                                    result.append(data.answer);
                                                } else if (data.questType == 1) {//多选
                                                    for (int i = 0; i < data.chooses.size(); i++) {
                                                        int choose = data.chooses.get(i);
                                                        if (i == (data.chooses.size() - 1))
                                                            result.append(choose);
                                                        else {
                                                            result.append(choose).append(",");
                                                        }
                                                    }
                                                }
                                                result.append(";");
                                            }
                                        }

                                        Log.d(TAG, "onClick: " + result.toString());
                                        submitAnswers(result.toString());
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
             * First creates the option views for the question, then sets their checked state from
             * the stored answer. The sentinel returns early because the button row has no question
             * views.
             */
            public void bind(final RiskCheckData data) {
                boundData = data;
                if ("last_item".equals(boundData.title))
                    return;
                lastDivider.setVisibility(View.VISIBLE);
                final List<String> chooseItem = data.chooseItem;
                titleView.setText(data.title);

                if (data.questType == 0) {// 单选
                    // Radio buttons are created only while the group is empty, so binding the same
                    // holder again does not duplicate them.
                    if (choiceGroup.getChildCount() <= 0) {
                        for (int i = 0; i < chooseItem.size(); i++) {
                            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, choiceGroup, false);
                            radioButton.setTag(i + 1); //从1开始
                            choiceGroup.addView(radioButton);
                            radioButton.setText(chooseItem.get(i));
                        }
                    }
                } else if (data.questType == 1) { // 多选
                    for (int i = 0; i < chooseItem.size(); i++) {
                        final CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, choiceGroup, false);
                        // Checking a box appends its 1-based index to chooses, and unchecking
                        // removes that value.
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (checkBox.getTag() == null)
                                    return;
                                int index = Integer.valueOf(checkBox.getTag().toString());
                                if (checkBox.isChecked()) {
                                    data.chooses.add(index); // 多选 加入
                                } else {
                                    try {
                                        // Integer.valueOf selects List.remove(Object), which
                                        // removes by value. With a plain int, remove(2) would drop
                                        // the third element instead of the value 2.
                                        data.chooses.remove(Integer.valueOf(index));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        // The listener reads the tag when clicked, so setting it after the
                        // listener is installed still works.
                        checkBox.setTag(i + 1); //从1开始
                        MultiChoiceLayout.addView(checkBox); // 添加多选框
                        checkBox.setText(chooseItem.get(i));
                    }
                }
                // 赋值
                if (data.questType == 0) { // 单选
                    // Example: with answer "2" only the child at index 1 is checked. An empty
                    // answer unchecks every button.
                    for (int i = 0; i < chooseItem.size(); i++) {
                        RadioButton radioButton = (RadioButton) choiceGroup.getChildAt(i);
                        if (!TextUtils.isEmpty(data.answer)) {
                            int answerIndex = Integer.valueOf(data.answer);
                            if (answerIndex == (i + 1)) {//数组角标从0开始   答案从1开始
                                radioButton.setChecked(true);
                            }
                        } else {
                            radioButton.setChecked(false);
                        }
                    }
                } else if (data.questType == 1) {
                    for (Integer item : data.chooses) {
                        // Stored choices are 1-based, so choice 3 maps to child index 2.
                        CheckBox checkBox = (CheckBox) MultiChoiceLayout.getChildAt(item - 1);
                        checkBox.setChecked(true);
                    }
                    if (data.chooses.size() == 0) { //  选择的个数为0  表示上次选择的已经取消
                        int count = MultiChoiceLayout.getChildCount() - 1; //最后一个子控件不处理
                        for (int i = 0; i < count; i++) {
                            CheckBox checkBox = (CheckBox) MultiChoiceLayout.getChildAt(i);
                            checkBox.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * First step of the load chain. Its reply is flag 36, which triggers the option request.
     */
    private void requestQuestionList(String protocolIndex) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        if (fromWhere == 1) {
            app.mTradeqqNet.setMainHandler(handler);
            final AccountInfo.BasicInfo accountInfo = app.qqAccountInfo
                    .mBasicInfo;
            sdxInfo.zjzh = accountInfo.ZJZH;
            sdxInfo.tradePwd = accountInfo.PassWord;
            app.mTradeqqNet.requestSdx36(sdxInfo); // 请求题目列表

        } else {
            app.mTradegpNet.setMainHandler(handler);
            final AccountInfo.BasicInfo accountInfo = app.gpAccountInfo
                    .mBasicInfo;
            sdxInfo.zjzh = accountInfo.ZJZH;
            sdxInfo.tradePwd = accountInfo.PassWord;
            app.mTradegpNet.querySdxE(sdxInfo); // 请求题目列表
        }
    }

    /**
     * Second step, sent only after the flag 36 reply has built the question list so the options
     * can be matched to it. Its reply is flag 37.
     */
    private void requestAnswerList(String protocolIndex) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        if (fromWhere == 1) {
            app.mTradeqqNet.setMainHandler(handler);
            final AccountInfo.BasicInfo accountInfo = app.qqAccountInfo
                    .mBasicInfo;
            sdxInfo.zjzh = accountInfo.ZJZH;
            sdxInfo.tradePwd = accountInfo.PassWord;
            app.mTradeqqNet.requestSdx37(sdxInfo); // 请求选项列表

        } else {
            app.mTradegpNet.setMainHandler(handler);
            final AccountInfo.BasicInfo accountInfo = app.gpAccountInfo
                    .mBasicInfo;
            sdxInfo.zjzh = accountInfo.ZJZH;
            sdxInfo.tradePwd = accountInfo.PassWord;
            app.mTradegpNet.querySdxD(sdxInfo); // 请求选项列表
        }
    }

    /**
     * Third step. Its reply, flag 39, supplies the title text and triggers the adapter setup.
     */
    private void requestPaperInfo(String protocolIndex) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex =protocolIndex;
        if (fromWhere == 1) {
            app.mTradeqqNet.setMainHandler(handler);
            final AccountInfo.BasicInfo accountInfo = app.qqAccountInfo
                    .mBasicInfo;
            sdxInfo.zjzh = accountInfo.ZJZH;
            sdxInfo.tradePwd = accountInfo.PassWord;
            app.mTradeqqNet.requestRiskPaper(sdxInfo); // 请求试卷信息

        } else {
            app.mTradegpNet.setMainHandler(handler);
            final AccountInfo.BasicInfo accountInfo = app.gpAccountInfo
                    .mBasicInfo;
            sdxInfo.zjzh = accountInfo.ZJZH;
            sdxInfo.tradePwd = accountInfo.PassWord;
            app.mTradegpNet.querySdxB(sdxInfo); // 请求试卷信息
        }
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithCancel();
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        // 题目条目不进入回收池
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        titleView = findViewById(R.id.tv_title);

        // Without extras no request is sent, and the list stays empty with no adapter.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                fromWhere = bundle.getInt("from_where"); //1 使用 mTradeqqNet，其他使用 mTradegpNet
                requestQuestionList(protocolIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initData(Bundle bundle) {
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initOther() {
    }

    @Override
    public void onMessage(Message msg) {
        // What 100 carries a reply whose kind is given in arg1; what 102 carries an error.
        switch (msg.what) {
            case 100:
                int flag = msg.arg1;
                if (flag == 34) {// 更新等级
                    // Column 559 of the submission reply is shown as the dialog message.
                    showRiskTestDialog(((RecordSet) msg.obj).getString(559));
                } else if (flag == 36) {// 取题目
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    riskCheckDataList.clear();
                    // orderNum is the 1-based row position, used in titles, the missing-questions
                    // message and the answer string. questNo is the server's number and is used to
                    // match options to questions.
                    for (int i = 0, count = recordSet.getRowCount(); i < count; i++) {
                        recordSet.moveToRow(i);
                        int i_questNo = recordSet.getInt(682);
                        String s_questDescribe = recordSet.getString(685);
                        int i_questType = recordSet.getInt(683);

                        RiskCheckData data = new RiskCheckData();
                        data.questNo = i_questNo;
                        data.orderNum = i + 1;
                        data.questType = i_questType;
                        // Example: orderNum 3 gives a title starting with "3、".
                        data.title = data.orderNum + "、" + s_questDescribe;
                        riskCheckDataList.add(data);
                    }
                    requestAnswerList(protocolIndex);
                } else if (flag == 37) {// 取答案信息
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                     int size = recordSet.getRowCount();
                      for (int i = 0; i < size; i++) {
                        recordSet.moveToRow(i);
                        int i_questNo = recordSet
                                .getInt(682);
                        String s_questDescribe = recordSet
                                .getString(687);

                        // Options are matched to questions by question number and appended in row
                        // order, so each one's position plus 1 equals its view tag. Rows whose
                        // number matches no question are dropped.
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(i_questNo, riskCheckDataList);
                        if (data != null)
                            data.chooseItem.add(s_questDescribe);
                    }
                     requestPaperInfo(protocolIndex);
                } else if (flag == 39) {// 取卷信息
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    String s_ruleContent = recordSet.getString(693);
                    titleView.setText(s_ruleContent);

                    // The adapter is created only when at least one question arrived; otherwise
                    // the list shows nothing.
                    if (riskCheckDataList != null && riskCheckDataList.size() > 0) {
                        adapter = new RiskOptionAdapter(this, riskCheckDataList);
                        recyclerView.setAdapter(adapter);
                    }
                }
                break;
            case 102:
                Object errorContent = msg.obj;
                // Only a String payload is shown, and it also closes the activity with 101. Any
                // other error payload leaves the activity open.
                if (errorContent instanceof String) {
                    Toast.makeText(this, errorContent.toString(), Toast.LENGTH_SHORT).show();
                    closeWithCancel();
                }
                break;
            default:
                break;
        }
    }
}

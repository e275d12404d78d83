/*
 * Runs a risk-assessment questionnaire: it loads questions, their options and a paper title from a
 * trading connection, lets the user answer them in a list, submits the answers and shows the
 * returned risk level for the user to confirm. Loading is a chain driven by onMessage: the reply
 * to requestPaperInfo (sub-message 36) builds the question list and triggers requestQuestions,
 * whose reply (37) fills in the options and triggers requestAnswers, whose reply (39) sets the
 * title and creates the adapter. fromWhere, read once in initParams, picks which connection and
 * account every request uses. The adapter's last row is a submit button; the reply to the
 * submission (34) opens RiskTestDialog, which either returns RESULT_OK or resets the answers for
 * another attempt.
 */
package com.sellalia.ui.minsheng.sdx;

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

public class MinShengRiskCheckActivity extends BaseActivity {

    private static final String TAG = RiskCheckActivity.class.getSimpleName();

    private int fromWhere; //用于区分从那个功能点进入，1：取期权风评信息，其他：取股票风评信息

    /**
     * Every request in this class sends this same fixed index.
     */
    private String protocolIndex = "1";//协议索引

    RecyclerView recyclerView;
    /**
     * Null until the first sub-message 39 reply arrives with at least one question.
     */
    private RiskCheckAdapter adapter;

    private TextView titleView;

    @Override
    public void onBackPressed() {
        // Same result code as the back button set up in initParams, distinct from the RESULT_OK
        // given on confirm, so the caller can tell the test was left without confirming a result.
        setResult(0x120);
        super.onBackPressed();
    }

    /**
     * Clears every answer so the user can retake the test, then rebinds all rows; bind unchecks
     * radio buttons when answer is empty and checkboxes when chooses is empty. Any exception here,
     * for example adapter still being null, closes the activity instead.
     */
    private void resetAnswers() {

        try {
            for (RiskCheckData data : adapter.items) {
                data.answer = ""; //清空选择结果
                if (data.questType == 1) {
                    data.chooses.clear(); //清空选择结果
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Filled by the sub-message 36 reply and completed by the 37 reply; once the adapter is built
     * it is the same list as adapter.items, including the appended submit-button item.
     */
    private List<RiskCheckData> riskCheckDataList = new ArrayList<>();

    /**
     * 展示风险等级，与用户确认
     */
    private void showResultDialog(String data) {
        // data is the risk-level text taken from the sub-message 34 reply.
        RiskTestDialog riskTestDialog = RiskTestDialog.newInstance(data);
        riskTestDialog.setDialogActionListener(new RiskTestDialog.DialogActionListener() {
            // setResult(RESULT_OK) comes before finish(), which hands the result code over when it
            // is called, so the caller receives RESULT_OK for the completed test.
            @Override
            public void onConfirm() {
                riskTestDialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onRetest() {
                // Retest keeps the activity open; the list is cleared and rebound, and the user
                // must submit again.
                resetAnswers();
                riskTestDialog.dismiss();
            }
        });
        riskTestDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Sends the encoded answer string (format built in the submit button's onClickOk, e.g.
     * "1:2;2:1,3;") as accRiskLevel on the connection chosen by fromWhere; the reply comes back to
     * onMessage as sub-message 34.
     */
    private void submitRiskLevel(String result) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        sdxInfo.accRiskLevel = result;
        if (fromWhere == 1) {
            // Registers handler before sending so the reply is routed to this activity; the same
            // is done before every request below.
            app.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(app.mTradeqqNet, sdxInfo);
        } else {
            app.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(app.mTradegpNet, sdxInfo);
        }
    }

    /**
     * First step of the loading chain; its reply is handled as sub-message 36, which builds the
     * question list.
     */
    private void requestPaperInfo(String protocolIndex) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            // With fromWhere 1 the option connection is used, otherwise the stock connection with
            // its own query call; both replies are handled the same way in onMessage.
            app.mTradeqqNet.queryRiskQuestions(sdxInfo);
        } else {
            app.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            app.mTradegpNet.querySdxE(sdxInfo);
        }
    }

    /**
     * Second step, sent only after the question list exists; its reply (sub-message 37) adds
     * option texts to the questions already in riskCheckDataList.
     */
    private void requestQuestions(String protocolIndex) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            app.mTradeqqNet.queryRiskAnswers(sdxInfo);
        } else {
            app.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            app.mTradegpNet.querySdxD(sdxInfo);
        }
    }

    /**
     * Last step of the loading chain; its reply (sub-message 39) supplies the paper title and
     * creates the adapter.
     */
    private void requestAnswers(String protocolIndex) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            app.mTradeqqNet.queryRiskPaper(sdxInfo);
        } else {
            app.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            app.mTradegpNet.queryRiskPaper(sdxInfo);
        }
    }

    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(0x120);
                finish();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        // Question rows use view type 0 and the submit row view type 1, as chosen by
        // getItemViewType.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A pool size of zero for type 0 means detached question rows are dropped rather than
        // pooled, so the pool never hands a row whose option views were built for one question to
        // a different question.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        titleView = findViewById(R.id.tv_title);
        // Without extras no request is sent and the screen stays empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                // getInt returns 0 when the key is absent, which selects the stock path in every
                // request method.
                fromWhere = bundle.getInt("from_where");
                requestPaperInfo(protocolIndex);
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
    protected void initData(Bundle savedInstanceState) {
        // initParams looks up views in this layout, so it has to run after this call.
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initOther() {

    }

    @Override
    public void onMessage(Message message) {
        // Case 100 carries a successful reply identified by arg1; case 102 carries an error text
        // that is shown before the activity closes.
        switch (message.what) {
            case 100:
                int subMessageID = message.arg1;
                if (subMessageID == 34) {
                    RecordSet result = (RecordSet) message.obj;
                    // Column 559 of the submission reply is passed as-is to the result dialog.
                    String showRiskLevel = result.getString(559);
                    showResultDialog(showRiskLevel);
                } else if (subMessageID == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet result = (RecordSet) message.obj;
                    // Cleared first so a repeated reply replaces the list instead of adding
                    // duplicate questions.
                    riskCheckDataList.clear();
                    int count = result.getRowCount();

                    for (int i = 0; i < count; i++) {
                        result.moveToRow(i);
                        // questNo is the number from the reply, used in the 37 reply to attach
                        // options; orderNum is the 1-based row position used for display and
                        // submission. For example, the third row becomes "3、" followed by its
                        // text, with orderNum 3.
                        int quesNumber = result.getInt(682);
                        String questInfo = result.getString(685);
                        // Column 683 becomes questType: 0 is shown as single choice with radio
                        // buttons, 1 as multiple choice with checkboxes.
                        int tag = result.getInt(683);
                        RiskCheckData riskCheckData = new RiskCheckData();
                        riskCheckData.questNo = quesNumber;
                        riskCheckData.orderNum = i + 1;
                        riskCheckData.questType = tag;
                        riskCheckData.title = riskCheckData.orderNum + "、" + questInfo;
                        riskCheckDataList.add(riskCheckData);
                    }
                    requestQuestions(protocolIndex);
                } else if (subMessageID == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet result = (RecordSet) message.obj;
                    int count = result.getRowCount();
                    for (int i = 0; i < count; i++) {
                        result.moveToRow(i);
                        String answerInfo = result.getString(687);
                        int quesNumber = result.getInt(682);
                        // Option rows whose question number matches no loaded question are
                        // skipped; for a match, options keep row order, which later becomes option
                        // numbers 1, 2, 3 and so on.
                        RiskCheckData dataFromQuestNo = RiskCheckData.getDataFromQuestNo(quesNumber, riskCheckDataList);
                        if (dataFromQuestNo != null) {
                            dataFromQuestNo.chooseItem.add(answerInfo);
                        }
                    }
                    requestAnswers(protocolIndex);
                } else if (subMessageID == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet result = (RecordSet) message.obj;
                    String paperInfo = result.getString(693);
                    titleView.setText(paperInfo);
                    // With no questions the adapter is never created, so only the title is shown.
                    if (riskCheckDataList != null && riskCheckDataList.size() > 0) {
                        adapter = new RiskCheckAdapter(this, riskCheckDataList);
                        recyclerView.setAdapter(adapter);
                    }
                }
                break;
            case 102:
                if (message.obj instanceof String) {
                    // Any failed request ends the questionnaire after showing the message, because
                    // only String payloads are acted on here.
                    Toast.makeText(MinShengRiskCheckActivity.this, message.obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    /**
     * Shows one row per question followed by a single submit row; questions read their own answer
     * state from the RiskCheckData they are bound to.
     */
    private class RiskCheckAdapter extends RecyclerView.Adapter<RiskCheckAdapter.RiskCheckViewHolder> {

        private List<RiskCheckData> items;

        public RiskCheckAdapter(Context context, List<RiskCheckData> items) {
            // The list is kept as given, not copied, so the item appended next is also added to
            // riskCheckDataList.
            this.items = items;
            // 末尾追加提交按钮项
            RiskCheckData lastItemData = new RiskCheckData();
            // The "last_item" title marks the submit row; bind, validation and encoding all skip
            // items with this title.
            lastItemData.title = "last_item";
            this.items.add(lastItemData);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RiskCheckViewHolder holder, int position) {
            RiskCheckData data = items.get(position);
            holder.bind(data);
        }


        @Override
        public RiskCheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
            } else {
                return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the final position, the appended submit item, gets view type 1.
            return (position == items.size() - 1) ? 1 : 0;
        }

        class RiskCheckViewHolder extends RecyclerView.ViewHolder {

            private LayoutInflater inflater = getLayoutInflater();
            private TextView titleView;
            private RadioGroup radioGroup;
            private LinearLayout checkboxContainer;
            /**
             * Set on every bind so the shared radio listener writes into whichever question this
             * row currently shows.
             */
            private RiskCheckData currentData;

            RiskCheckViewHolder(View view, int viewType) {
                super(view);
                if (viewType == 0) {
                    titleView = view.findViewById(R.id.txt_risk_check_item_title);
                    radioGroup = view.findViewById(R.id.rg_check_datas);
                    checkboxContainer = view.findViewById(R.id.line_multiple_choose);
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // Checks that arrive before the first bind have no question to record
                            // into and are ignored.
                            if (currentData != null) {
                                RadioButton checked = group.findViewById(checkedId);
                                // The tag is the 1-based option number set in bind, so choosing
                                // the second option stores "2".
                                currentData.answer = String.valueOf(checked.getTag());
                                DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + currentData.answer);
                            }
                        }
                    });
                } else {
                    view.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Scans every item, collecting the orderNum of each unanswered
                            // question; a single-choice question counts as unanswered when answer
                            // is empty, a multiple-choice one when chooses is empty.
                            final boolean[] finished = {true};
                            final StringBuilder sb = new StringBuilder();
                            sb.append("您还有第");
                            for (RiskCheckData data : items) {
                                if (data.questType == 0) {
                                    if (TextUtils.isEmpty(data.answer) && !"last_item".equals(data.title)) {
                                        sb.append(data.orderNum).append(",");
                                        finished[0] = false;
                                    }
                                } else if (data.questType == 1) {
                                    if (!"last_item".equals(data.title)
                                            && data.chooses.size() <= 0) {
                                        sb.append(data.orderNum).append(",");
                                        finished[0] = false;
                                    }
                                }
                            }
                            if (!finished[0]) {
                                // Removes the trailing comma, so questions 2 and 5 left unanswered
                                // produce "您还有第2,5题没有做完.".
                                sb.deleteCharAt(sb.length() - 1);
                                sb.append("题没有做完.");
                                Toast.makeText(MinShengRiskCheckActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            try {
                                DialogUtils dialogUtils = new DialogUtils(MinShengRiskCheckActivity.this, "提示", "您确认提交委托？",
                                        null, false);
                                dialogUtils.setonClick(new IClickCallBack() {
                                    @Override
                                    public void onClickOk() {
                                        // Reuses the builder, emptied first, to encode all answers
                                        // as "orderNum:answer;". Single choice writes the option
                                        // number, multiple choice writes its choices joined by
                                        // commas in the order they were ticked. For example,
                                        // option 2 on question 1 and options 1 and 3 on question 2
                                        // give "1:2;2:1,3;".
                                        sb.replace(0, sb.length(), "");
                                        for (RiskCheckData data : items) {
                                            if (!"last_item".equals(data.title)) {
                                                sb.append(data.orderNum).append(":");
                                                if (data.questType == 0) {
                                                    sb.append(data.answer);
                                                } else if (data.questType == 1) {
                                                    for (int j = 0; j < data.chooses.size(); j++) {
                                                        int choose = data.chooses.get(j);
                                                        if (j == data.chooses.size() - 1) {
                                                            sb.append(choose);
                                                        } else {
                                                            sb.append(choose).append(",");
                                                        }
                                                    }
                                                }
                                                sb.append(";");
                                            }
                                        }
                                        DebugLog.logDebug(TAG, "onClick: " + sb.toString());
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
             * Fills a question row with its title and options and restores the saved selection;
             * the submit row returns at once because it has no question views.
             */
            public void bind(final RiskCheckData data) {
                currentData = data;
                if ("last_item".equals(currentData.title)) {
                    return;
                }
                List<String> strings = data.chooseItem;
                titleView.setText(data.title);
                if (data.questType == 0) {
                    // Radio buttons are created only when the group is still empty, so a rebound
                    // row keeps its existing buttons and only their checked state is updated
                    // below.
                    if (radioGroup.getChildCount() <= 0) {
                        for (int i = 0; i < strings.size(); i++) {
                            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
                            // Tags run from 1, matching the option numbers stored in answer and
                            // sent on submission.
                            radioButton.setTag(i + 1);
                            radioGroup.addView(radioButton);
                            radioButton.setText(strings.get(i));
                        }
                    }
                } else if (data.questType == 1) {
                    // Checkboxes are added on each bind of a multiple-choice row, with tags from 1
                    // in option order.
                    for (int i = 0; i < strings.size(); i++) {
                        final CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, radioGroup, false);
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (checkBox.getTag() == null) {
                                    return;
                                }
                                // Ticking adds the option number to chooses and unticking removes
                                // it; remove is given an Integer object so it deletes that value
                                // rather than the element at that index.
                                int tag = Integer.valueOf(checkBox.getTag().toString());
                                if (checkBox.isChecked()) {
                                    data.chooses.add(tag);
                                } else {
                                    try {
                                        data.chooses.remove(Integer.valueOf(tag));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        checkBox.setTag(i + 1);
                        checkboxContainer.addView(checkBox);
                        checkBox.setText(strings.get(i));
                    }
                }

                if (data.questType == 0) {
                    for (int i = 0; i < strings.size(); i++) {
                        RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
                        if (!TextUtils.isEmpty(data.answer)) {
                            // answer holds the tag text written by the radio listener, so it
                            // parses back to the 1-based option number.
                            int user_answer = Integer.valueOf(data.answer);
                            if (user_answer == (i + 1)) {
                                radioButton.setChecked(true);
                            }
                        } else {
                            radioButton.setChecked(false);
                        }
                    }
                } else if (data.questType == 1) {
                    for (int tag : data.chooses) {
                        // Each stored choice n is restored by checking the checkbox at index n -
                        // 1, since tags start at 1.
                        CheckBox checkBox = (CheckBox) checkboxContainer.getChildAt(tag - 1);
                        checkBox.setChecked(true);
                    }
                    // An empty chooses list, as left by resetAnswers, means every checkbox should
                    // be shown unticked.
                    if (data.chooses.size() == 0) {
                        int childCount = checkboxContainer.getChildCount() - 1;
                        for (int i = 0; i < childCount; i++) {
                            CheckBox checkBox = (CheckBox) checkboxContainer.getChildAt(i);
                            checkBox.setChecked(false);
                        }
                    }
                }
            }
        }
    }
}

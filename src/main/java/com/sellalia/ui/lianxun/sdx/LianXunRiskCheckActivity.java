/*
 * Runs a risk-assessment questionnaire for one of two trade accounts: accountType 1 uses the qq
 * account and connection, and any other value uses the gp ones. Loading is a chain of replies
 * handled in onMessage. The questions reply (36) rebuilds the question list and requests the
 * answers. The answers reply (37) attaches options to each question and requests the paper. The
 * paper reply (39) sets the title and shows the list through QuestionAdapter, which appends a
 * submit row. Replies 34 and 6 fill the shared markInfo and lead through dialogs to sending the
 * mark; the screen then closes with result 273, or with 272 on any cancel.
 */
package com.sellalia.ui.lianxun.sdx;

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
import com.sellalia.common.bean.MarkBean;
import com.sellalia.common.bean.MarkInfo;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.view.PolicyDialog;
import com.sellalia.login.RiskCheckData;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 述：连讯风险测试
 */

public class LianXunRiskCheckActivity extends BaseActivity {
    /**
     * Log tag taken from RiskCheckActivity's simple name, so log lines from this screen carry that
     * class's name.
     */
    private static final String TAG = RiskCheckActivity.class.getSimpleName();

    private TextView titleView;
    RecyclerView recyclerView;
    /**
     * Read from the from_where extra; 1 selects the qq account and connection in every request,
     * and any other value selects gp, including 0 when the extra is absent.
     */
    private int accountType;

    /**
     * Sent as ProtocalIndex with the question, answer, paper and risk-level requests; it stays "1"
     * when the protical_index extra is missing.
     */
    private String protocolIndex = "1";
    /**
     * Filled by the 36 reply and given options by the 37 reply. QuestionAdapter keeps this same
     * list, not a copy, and appends its submit sentinel to it.
     */
    private List<RiskCheckData> questions = new ArrayList<>();
    /**
     * Holds the result texts that fillMarkInfo copies from replies 6 and 34, plus the answer
     * string built on submit; both dialogs read their texts from here.
     */
    private MarkInfo markInfo = new MarkInfo();
    private QuestionAdapter adapter;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rise_check);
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
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Question rows (view type 0) are never kept in the recycled pool. A pooled row would keep
        // its old option views when handed to another question, because bind adds radio buttons
        // only to an empty group.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        titleView = findViewById(R.id.tv_title);
        Bundle bundle = getIntent().getExtras();
        // Without extras no request is sent, and the list stays empty.
        if (bundle != null) {
            try {
                // Bundle.getInt returns 0 when the key is absent, which falls through to the gp
                // account.
                accountType = bundle.getInt("from_where");
                protocolIndex = bundle.getString("protical_index", "1");
                requestQuestions(protocolIndex);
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

    /**
     * Reports 273. It is reached only after the confirm dialog's OK has sent the mark.
     */
    public void closeWithConfirm() {
        setResult(273);
        finish();
    }

    /**
     * Not calling super means the back key always finishes through closeWithCancel, so the caller
     * gets 272 rather than the default result.
     */
    @Override
    public void onBackPressed() {
        closeWithCancel();
    }

    /**
     * Reports 272. It is shared by the back arrow, the back key and the cancel button of both
     * dialogs.
     */
    public void closeWithCancel() {
        setResult(272);
        finish();
    }

    /**
     * 投资者调查风险信息
     */
    @Override
    public void onMessage(Message msg) {
        // Only replies with what == 100 are handled. arg1 tells which request the reply answers,
        // and obj carries its RecordSet.
        int function = msg.arg1;
        int requestId = msg.what;
        if (requestId == 100) {
            // Fills markInfo from the reply and goes straight to the confirm dialog, skipping the
            // policy dialog.
            if (function == 6) {//风险等级查询
                dismissLoading();
                fillMarkInfo((RecordSet) msg.obj);
                showConfirmDialog(getString(R.string.lianxun_txt_confirm_title),
                        markInfo.tworetinfo, markInfo.riskmark, markInfo.tipInfo);
            } else if (function == 34) {//投资者调查问卷信息响应
                // Fills markInfo, records the electronic-sign flag, and shows the policy dialog;
                // the confirm dialog follows only if the user presses OK there.
                RecordSet resultSet = (RecordSet) msg.obj;
                String retinfo = resultSet.getText(559);
                String title = resultSet.getText(1925);
                fillMarkInfo(resultSet);
                app.qqAccountInfo.mBasicInfo.ElecSign = "0".equals(resultSet.getText(1930));
                markInfo.retinfo = retinfo;
                markInfo.retinfo_title = title;
                showPolicyDialog();
            } else if (function == 36) {//取试题信息
                DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                RecordSet resultSet = (RecordSet) msg.obj;
                // Clearing first means a repeated reply replaces the list rather than adding to
                // it.
                questions.clear();
                int count = resultSet.getCount();
                for (int i = 0; i < count; i++) {
                    // Called with each row index before that row's fields are read.
                    resultSet.getNumber(i);
                    int questionId = resultSet.getLength(682);
                    String questionInfo = resultSet.getText(685);
                    int questionType = resultSet.getLength(683);
                    RiskCheckData question = new RiskCheckData();
                    // questNo is the key the 37 reply uses to find this question. orderNum is
                    // 1-based and numbers both the title and the answer string; for example, the
                    // third row gets orderNum 3 and a title starting with 3、.
                    question.questNo = questionId;
                    question.orderNum = i + 1;
                    question.questType = questionType;
                    question.title = question.orderNum + "、" + questionInfo;
                    questions.add(question);
                }
                // Answers are requested only after the questions are stored, so the 37 reply
                // always has a list to attach options to.
                requestAnswers(protocolIndex);
            } else if (function == 37) {//取取答案信息
                DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                RecordSet resultSet = (RecordSet) msg.obj;
                int count = resultSet.getCount();
                for (int i = 0; i < count; i++) {
                    resultSet.getNumber(i);
                    String answer = resultSet.getText(687);
                    int questionId = resultSet.getLength(682);
                    // Options are appended in reply order, which decides the 1-based tags the
                    // adapter gives them. An option whose question id matches no question is
                    // dropped.
                    RiskCheckData question = RiskCheckData.getDataFromQuestNo(questionId, questions);
                    if (question != null) {
                        question.chooseItem.add(answer);
                    }
                }

                // The paper is requested last, so the adapter is built only after every question
                // has its options.
                requestResult(protocolIndex);
            } else if (function == 39) {
                DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                RecordSet resultSet = (RecordSet) msg.obj;
                String description = resultSet.getText(693);
                titleView.setText(description);

                // If there are no questions, no adapter is set, so the submit row does not appear
                // either.
                if (questions != null && questions.size() > 0) {
                    adapter = new QuestionAdapter(this, questions);
                    recyclerView.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * 风险测评结果信息
     *
     * @param resultSet
     */
    private void fillMarkInfo(RecordSet resultSet) {
        // Copies result texts from the given reply into markInfo. tworetinfo joins two fields with
        // no separator.
        markInfo.retinfo = resultSet.getText(559);
        markInfo.retinfo_title = resultSet.getText(1925);
        markInfo.tworetinfo = resultSet.getText(1926) + resultSet.getText(1927);
        String riskmark = resultSet.getText(1929);
        // Line breaks are stripped, so "A\r\nB" becomes "AB". An empty value leaves the earlier
        // riskmark in place.
        if (!TextUtils.isEmpty(riskmark)) {
            riskmark = riskmark.replace("\r", "");
            riskmark = riskmark.replace("\n", "");
            markInfo.riskmark = riskmark;
        }
        markInfo.tipInfo = resultSet.getText(1169);

        markInfo.dictentryname = resultSet.getText(696);
        markInfo.surveyscore = resultSet.getText(1165);//调差结果评分分数
    }

    /**
     * Sends the answer string built on submit, together with protocolIndex and the selected
     * account's credentials, through RequestBuilder on that account's connection.
     */
    private void submitRiskLevel(String answer) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        sdxInfo.accRiskLevel = answer;
        if (accountType == 1) {//qq
            app.mTradeqqNet.setHandler(handler);
            sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(app.mTradeqqNet, sdxInfo);
        } else {//gp
            app.mTradegpNet.setHandler(handler);
            sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(app.mTradegpNet, sdxInfo);
        }
    }

    /**
     * Sent after the mark, with mutualValue "5". The qq path calls requestSdx4 and the gp path
     * calls querySdxG.
     */
    private void queryRiskStatus() {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sendInfo = new SdxInfo();
        sendInfo.mutualValue = "5";
        if (accountType == 1) {//qq

            app.mTradeqqNet.setHandler(handler);
            sendInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            sendInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            app.mTradeqqNet.requestSdx4(sendInfo);
        } else {//gp
            app.mTradegpNet.setHandler(handler);

            sendInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            sendInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
            app.mTradegpNet.querySdxG(sendInfo);
        }
    }

    /**
     * Each request first points the chosen connection's handler at this activity so that its reply
     * reaches onMessage. For questions, the qq path calls queryRiskQuestions and the gp path calls
     * querySdxE.
     */
    private void requestQuestions(String protical_index) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protical_index;
        if (accountType == 1) {//qq
            app.mTradeqqNet.setHandler(handler);
            sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            app.mTradeqqNet.queryRiskQuestions(sdxInfo);
        } else {//gp
            app.mTradegpNet.setHandler(handler);
            sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
            app.mTradegpNet.querySdxE(sdxInfo);
        }
    }

    /**
     * Second step of the loading chain, called from the 36 reply; the gp path uses querySdxD.
     */
    private void requestAnswers(String id) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = id;
        if (accountType == 1) {//qq
            app.mTradeqqNet.setHandler(handler);
            sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            app.mTradeqqNet.queryRiskAnswers(sdxInfo);
        } else {//gp
            app.mTradegpNet.setHandler(handler);
            sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
            app.mTradegpNet.querySdxD(sdxInfo);
        }
    }


    /**
     * Last step of the loading chain, called from the 37 reply. Both paths call queryRiskPaper on
     * their own connection.
     */
    private void requestResult(String id) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = id;
        if (accountType == 1) {//qq
            app.mTradeqqNet.setHandler(handler);
            sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            app.mTradeqqNet.queryRiskPaper(sdxInfo);
        } else {//gp
            app.mTradegpNet.setHandler(handler);
            sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
            app.mTradegpNet.queryRiskPaper(sdxInfo);
        }
    }

    /**
     * The MarkBean already carries the account and password, so only the connection and the
     * handler depend on accountType.
     */
    private void submitMark(MarkBean markBean) {
        QlMobileApp app = QlMobileApp.getInstance();
        if (accountType == 1) {//qq
            app.mTradeqqNet.setHandler(handler);
            RequestBuilder.sendMarkRequest(app.mTradeqqNet, markBean);
        } else {//gp
            app.mTradegpNet.setHandler(handler);
            RequestBuilder.sendMarkRequest(app.mTradegpNet, markBean);
        }
    }

    /**
     * Shows the texts from the 34 reply. Cancel closes with 272, and OK opens the confirm dialog
     * with the texts that fillMarkInfo stored.
     */
    private void showPolicyDialog() {
        PolicyDialog.newInstance(markInfo.retinfo_title, markInfo.retinfo,
                getString(R.string.lianxun_txt_policy_one), new IClickCallBack() {
                    @Override
                    public void onClickCancel() {
                        closeWithCancel();
                    }

                    @Override
                    public void onClickOk() {
                        showConfirmDialog(getString(R.string.lianxun_txt_confirm_title),
                                markInfo.tworetinfo, markInfo.riskmark, markInfo.tipInfo);
                    }
                }).show(getSupportFragmentManager(), "");
    }

    /**
     * 风险测试调查评估结果
     *
     * @param title
     * @param msg
     * @param riskMark
     * @param tipInfo
     */
    private void showConfirmDialog(String title, String msg, final String riskMark, String tipInfo) {

        PolicyDialog.newInstance(title, msg, getString(R.string.lianxun_txt_policy_one), new IClickCallBack() {
            @Override
            public void onClickCancel() {
                closeWithCancel();
            }

            @Override
            public void onClickOk() {
                // mutualValue is fixed to "y", and riskMark is the cleaned value that fillMarkInfo
                // stored.
                MarkBean markBean = new MarkBean();
                markBean.mutualValue = "y";
                markBean.riskMark = riskMark;
                // The sign flag is the one stored from this screen's 34 reply, which PolicyDialog
                // also reads; the credentials come from the account selected by accountType. The
                // flag is sent as "0" when signing is true and "1" otherwise.
                markBean.elecSign = app.qqAccountInfo.mBasicInfo.ElecSign ? "0" : "1";
                markBean.account = accountType == 1 ? app.qqAccountInfo.mBasicInfo.ZJZH
                        : app.gpAccountInfo.mBasicInfo.ZJZH;
                markBean.password = accountType == 1 ? app.qqAccountInfo.mBasicInfo.PassWord
                        : app.gpAccountInfo.mBasicInfo.PassWord;
                // The mark and status requests are sent and the screen closes right away; their
                // replies are not awaited here.
                submitMark(markBean);
                queryRiskStatus();
                closeWithConfirm();
            }
        }).show(getSupportFragmentManager(), "");
    }

    /**
     * Shows one row per question and, as the last row, a submit button that checks the answers and
     * encodes them.
     */
    private class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {

        private List<RiskCheckData> items;//Question list

        public QuestionAdapter(Context context, List<RiskCheckData> questions) {
            this.items = questions;
            // The sentinel is recognised everywhere by its title "last_item"; it gives the list
            // its last position for the button row.
            RiskCheckData last = new RiskCheckData();
            last.title = "last_item";
            items.add(last);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(QuestionViewHolder indexViewHolder, int i) {
            indexViewHolder.bind(items.get(i));
        }

        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == 0) {
                return new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, viewGroup, false), viewType);
            } else {
                return new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, viewGroup, false), viewType);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // For example, with 10 questions there are 11 items: positions 0 to 9 get type 0 and
            // position 10 gets type 1.
            return position != items.size() - 1 ? 0 : 1;
        }

        class QuestionViewHolder extends RecyclerView.ViewHolder {

            private RiskCheckData question;

            private TextView titleView;
            private RadioGroup optionGroup;
            private LayoutInflater inflater;
            private LinearLayout checkboxContainer;

            /**
             * Question rows hook up the title, radio group and checkbox container. The button row
             * finds only the submit button, so its other view fields stay null.
             */
            QuestionViewHolder(View itemView, int viewType) {
                super(itemView);
                inflater = getLayoutInflater();
                if (viewType == 0) {//question option
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    optionGroup = itemView.findViewById(R.id.rg_check_datas);
                    checkboxContainer = itemView.findViewById(R.id.line_multiple_choose);
                    optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // question is null until bind has run for this holder.
                            if (question != null) {
                                RadioButton button = group.findViewById(checkedId);
                                // The tag is the 1-based option index, so choosing the second
                                // option stores "2".
                                question.answer = String.valueOf(button.getTag());
                                DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + question.answer);
                            }
                        }
                    });
                } else {//submit button
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Every question except the sentinel must have a radio answer (type 0)
                            // or at least one ticked box (type 1); the number of each unfinished
                            // question is collected.
                            boolean allDone = true;
                            StringBuilder toastSb = new StringBuilder();
                            toastSb.append("您还有第");
                            for (RiskCheckData data : items) {
                                if (data.questType == 0) {   //单选
                                    if (TextUtils.isEmpty(data.answer) && !"last_item".equals(data.title)) {
                                        allDone = false;
                                        toastSb.append(data.orderNum);
                                        toastSb.append(",");
                                    }
                                } else if (data.questType == 1) {   //多选
                                    if (!"last_item".equals(data.title) && data.chooses.size() <= 0) {
                                        allDone = false;
                                        toastSb.append(data.orderNum);
                                        toastSb.append(",");
                                    }
                                }
                            }
                            if (!allDone) {
                                // Removes the trailing comma. With questions 2 and 5 unfinished,
                                // "…2,5," becomes "…2,5" before the closing text is appended.
                                toastSb.deleteCharAt(toastSb.length() - 1);
                                toastSb.append("题没有做完.");
                                Toast.makeText(LianXunRiskCheckActivity.this, toastSb.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    // The builder is emptied and reused to encode the answers as
                                    // orderNum:choice; entries. For example, answer "2" on
                                    // question 1 and boxes 1 then 3 on question 2 give
                                    // "1:2;2:1,3;".
                                    toastSb.replace(0, toastSb.length(), "");

                                    for (RiskCheckData data : items) {
                                        if (!"last_item".equals(data.title)) {
                                            toastSb.append(data.orderNum);
                                            toastSb.append(":");
                                            if (data.questType == 0) {   //单选
                                                toastSb.append(data.answer);
                                            } else if (data.questType == 1) {
                                                // Ticked boxes are written in the order they were
                                                // clicked and joined by commas, with no comma after
                                                // the last one.
                                                for (int i = 0; i < data.chooses.size(); i++) {
                                                    int c = data.chooses.get(i);
                                                    if (i == data.chooses.size() - 1) {
                                                        toastSb.append(c);
                                                    } else {
                                                        toastSb.append(c);
                                                        toastSb.append(",");
                                                    }
                                                }
                                            }
                                            toastSb.append(";");
                                        }
                                    }
                                    DebugLog.logDebug(TAG, "onClick: " + toastSb.toString());
                                    markInfo.answer = toastSb.toString();
                                    submitRiskLevel(markInfo.answer);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }

            /**
             * Binding the sentinel sets nothing, since the button row has no title or options to
             * fill.
             */
            public void bind(RiskCheckData item) {
                question = item;
                if (!"last_item".equals(question.title)) {
                    List<String> choices = item.chooseItem;
                    titleView.setText(item.title);
                    if (item.questType == 0) { //单选
                        // Radio buttons are added only to an empty group, and each gets its
                        // 1-based index as its tag.
                        if (optionGroup.getChildCount() <= 0) {
                            for (int i = 0; i < choices.size(); i++) {
                                RadioButton button = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, optionGroup, false);
                                button.setTag(i + 1);
                                optionGroup.addView(button);
                                button.setText(choices.get(i));
                            }
                        }
                    } else if (item.questType == 1) { //多选
                        // Each checkbox is tagged with its 1-based index, and its click listener
                        // adds that index to item.chooses or removes it.
                        for (int i = 0; i < choices.size(); i++) {
                            final CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, optionGroup, false);
                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tag is set after the listener is attached; a box with no
                                    // tag is ignored.
                                    if (checkBox.getTag() == null) {
                                        return;
                                    }
                                    int res = Integer.valueOf(checkBox.getTag().toString());
                                    if (checkBox.isChecked()) {
                                        item.chooses.add(res);
                                    } else {
                                        try {
                                            // Integer.valueOf makes this call List.remove(Object),
                                            // which removes the value res, and not remove(int),
                                            // which would remove the entry at index res.
                                            item.chooses.remove(Integer.valueOf(res));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            checkBox.setTag(i + 1);
                            checkboxContainer.addView(checkBox);
                            checkBox.setText(choices.get(i));
                        }
                    }

                    // Restores the stored choice: the button at index i is checked when the answer
                    // equals i + 1, and with no answer every button is unchecked.
                    if (item.questType == 0) { //单选填充选中态
                        for (int i = 0; i < choices.size(); i++) {
                            RadioButton button = (RadioButton) optionGroup.getChildAt(i);
                            if (!TextUtils.isEmpty(item.answer)) {
                                int answer = Integer.valueOf(item.answer);
                                int index = i + 1;
                                if (answer == index) {
                                    button.setChecked(true);
                                }
                            } else {
                                button.setChecked(false);
                            }
                        }
                    } else if (item.questType == 1) { //多选
                        for (Integer integer : item.chooses) {
                            // Stored choices are 1-based, so choice 3 is the container's child at
                            // index 2.
                            CheckBox box = (CheckBox) checkboxContainer.getChildAt(integer - 1);
                            box.setChecked(true);
                        }
                        // With nothing chosen, the boxes are unchecked from index 0 up to, but not
                        // including, the last child.
                        if (item.chooses.size() == 0) {
                            int count = checkboxContainer.getChildCount() - 1;
                            for (int i = 0; i < count; i++) {
                                ((CheckBox) checkboxContainer.getChildAt(i)).setChecked(false);
                            }
                        }
                    }
                }
            }
        }
    }
}

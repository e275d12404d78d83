/*
 * Runs a risk-assessment questionnaire for an options account (from_where 1) or a stock account:
 * it loads a question paper, shows single-choice and multi-choice questions in a RecyclerView, and
 * submits the answers. Loading is a chain of requests. initParams starts requestExamInfo, and
 * onMessage then calls requestQuestions and requestAnswers as the arg1 36 and 37 replies arrive.
 * The arg1 39 reply sets the title and builds the adapter. The questions list is shared by
 * reference with QuestionAdapter, which appends a sentinel item that renders as the submit row.
 * Submitting leads to a prompt dialog (arg1 34), whose buttons can query the risk level, reset the
 * answers or show a risk table; the arg1 6 reply ends with a finish dialog and RESULT_OK.
 */
package com.sellalia.ui.guojin.sdx;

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
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.login.RiskCheckData;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class GuoJinRiskCheckActivity extends BaseActivity {
    private final static String TAG = GuoJinRiskCheckActivity.class.getSimpleName();

    RecyclerView mRecyclerView;
    private QuestionAdapter adapter;
    private TextView titleView;

    /**
     * Account kind read from the from_where extra. A value of 1 sends every request through
     * mTradeqqNet with qqAccountInfo. Any other value, including the 0 that Bundle.getInt returns
     * when the extra is missing, uses mTradegpNet with gpAccountInfo.
     */
    private int fromWhere;

    /**
     * Sent as ProtocalIndex in every request and never changed in this class.
     */
    private String protocolIndex = "1";
    /**
     * Filled by the arg1 36 reply and passed to QuestionAdapter as its items list, so the
     * adapter's sentinel is appended to this same list.
     */
    private List<RiskCheckData> questions = new ArrayList<>();
    /**
     * Prompt text, button definition and table address taken from the arg1 34 reply;
     * showPromptDialog and showRiskTableDialog read them later.
     */
    private String dialogContent;
    private String dialogButtonText;
    private String dataUrl;
    /**
     * Answer string from the last submit, kept so the prompt's key 5 button can send it again
     * through queryRiskLevel.
     */
    private String riskLevel;

    @Override
    protected void initParams() {
        // These lookups need the layout that initData sets, so that layout must already be in
        // place when this method runs.
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_back = findViewById(R.id.tv_back);
        tv_back.setText("");
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Keeps no spare rows of view type 0 in the shared pool, so a question row is not handed
        // to a different question. bind adds option views to a row, and reusing it would mix in
        // the previous question's options.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0,0);
        titleView = findViewById(R.id.tv_title);
        // Without extras nothing is requested and the list stays empty. With extras, fromWhere
        // must be set before requestExamInfo, because it picks the account and the network object.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                //判断身份,1:期权,其它为股票
                fromWhere = bundle.getInt("from_where");
                requestExamInfo(protocolIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initOther() {

    }

    /**
     * Shows the risk level table loaded from dataUrl. Its button, whatever key it reports, opens a
     * fresh prompt built from the stored dialog fields and closes this table.
     */
    private void showRiskTableDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", dataUrl);
        bundle.putString("dialog_button", "5,确认|");
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    showPromptDialog();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Builds the prompt from dialogContent and dialogButtonText, which the arg1 34 reply saves, so
     * it must not run before that reply. The listener branches on the pressed button's key; keys
     * other than 5, 4 and 99 only close the dialog.
     */
    private void showPromptDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "提示");
        bundle.putString("dialog_button", dialogButtonText);
        bundle.putString("dialog_content", dialogContent);
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    dialog.dismiss();
                    if (button.key.equals("5")) {
                        // Resends the answer string saved by submitAnswers. Its arg1 6 reply opens
                        // the finish dialog.
                        queryRiskLevel(riskLevel);
                    } else if (button.key.equals("4")) {
                        resetAnswers();
                    } else if (button.key.equals("99")) {
                        // Opens the table dialog; its button brings this prompt back, so the user
                        // can move between the two.
                        showRiskTableDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");

    }

    /**
     * Clears each question's answer and, for multi-choice items, its chosen indices, then rebinds
     * every row so bind redraws them from the cleared data. If anything throws, for example
     * adapter still being null because the paper never loaded, the screen is closed instead.
     */
    private void resetAnswers() {
        try {
            for (RiskCheckData d : adapter.items) {
                d.answer = "";
                if (d.questType == 1) {
                    d.chooses.clear();
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Last step after the arg1 6 reply: its button sets RESULT_OK before closing the activity.
     * Leaving through the back button finishes without setting a result.
     */
    private void showFinishDialog(String content) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "提示");
        bundle.putString("dialog_content", content);
        bundle.putString("dialog_button", "5,确认|");
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    setResult(RESULT_OK);
                    dialog.dismiss();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Adapter over the shared question list, whose last element is a sentinel titled last_item.
     * That position gets view type 1 (the submit button row) and every other position gets type 0
     * (a question row).
     */
    private class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {

        private List<RiskCheckData> items;

        /**
         * Appends the sentinel to the given list itself rather than a copy, so the caller's list
         * grows by one.
         */
        public QuestionAdapter(GuoJinRiskCheckActivity activity, List<RiskCheckData> items) {
            this.items = items;
            RiskCheckData last = new RiskCheckData();
            last.title = "last_item";
            this.items.add(last);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(QuestionViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                QuestionViewHolder holder = new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
                return holder;
            } else {
                QuestionViewHolder holder = new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
                return holder;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the final position is the button row. With three questions plus the sentinel,
            // size is 4 and position 3 gets type 1.
            return position == items.size() - 1 ? 1 : 0;
        }

        /**
         * One holder class serves both row types. The type passed to the constructor decides which
         * views are looked up and which listeners are attached.
         */
        class QuestionViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout checkBoxContainer;
            private TextView titleText;
            private RadioGroup radioGroup;
            /**
             * Item most recently bound to this row. The radio listener writes into it, so bind
             * sets it before changing any checked state.
             */
            private RiskCheckData currentData;
            private LayoutInflater inflater = getLayoutInflater();

            QuestionViewHolder(View view, int type) {
                super(view);
                if (type == 0) {
                    titleText = view.findViewById(R.id.txt_risk_check_item_title);
                    radioGroup = view.findViewById(R.id.rg_check_datas);
                    checkBoxContainer = view.findViewById(R.id.line_multiple_choose);
                    // Stores the checked button's tag as the answer; the second option gives "2".
                    // When no button matches checkedId, the previous answer is kept.
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (currentData != null) {
                                RadioButton radioButton = group.findViewById(checkedId);
                                if (radioButton != null) {
                                    currentData.answer = String.valueOf(radioButton.getTag());
                                }
                                DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + currentData.answer);
                            }
                        }
                    });
                } else {
                    view.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Validation pass: each real question needs a non-empty answer (type
                            // 0) or at least one choice (type 1). The sentinel is skipped by its
                            // title.
                            boolean canSubmit = true;
                            StringBuilder builder = new StringBuilder();
                            builder.append("您还有第");
                            for (RiskCheckData data : items) {
                                if (data.questType == 0) {
                                    if (TextUtils.isEmpty(data.answer)) {
                                        if (!"last_item".equals(data.title)) {
                                            canSubmit = false;
                                            builder.append(data.orderNum);
                                            builder.append(",");
                                        }
                                    }
                                } else if (data.questType == 1) {
                                    if (!"last_item".equals(data.title)) {
                                        if (data.chooses.size() <= 0) {
                                            canSubmit = false;
                                            builder.append(data.orderNum);
                                            builder.append(",");
                                        }
                                    }

                                }
                            }
                            // Removes the trailing comma, so missing questions 3 and 5 produce the
                            // toast 您还有第3,5题没有做完.
                            if (canSubmit == false) {
                                builder.deleteCharAt(builder.length() - 1);
                                builder.append("题没有做完.");
                                Toast.makeText(GuoJinRiskCheckActivity.this, builder.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    // Empties the builder and reuses it for the submitted string:
                                    // one orderNum:answer; segment per question, in list order. A
                                    // single choice 2 followed by multiple choices 1 and 3 gives
                                    // 1:2;2:1,3;.
                                    builder.replace(0, builder.length(), "");
                                    for (RiskCheckData data : items) {
                                        if (!"last_item".equals(data.title)) {
                                            builder.append(data.orderNum);
                                            builder.append(":");
                                            if (data.questType == 0) {
                                                builder.append(data.answer);
                                            } else if (data.questType == 1) {
                                                // Joins the chosen indices with commas and no
                                                // trailing comma. They appear in the order the boxes
                                                // were ticked, not sorted.
                                                for (int i = 0; i < data.chooses.size(); i++) {
                                                    int choice = data.chooses.get(i);
                                                    if (i == data.chooses.size() - 1) {
                                                        builder.append(choice);
                                                    } else {
                                                        builder.append(choice);
                                                        builder.append(",");
                                                    }
                                                }
                                            }
                                            builder.append(";");
                                        }
                                    }
                                    DebugLog.logDebug(TAG, "onClick: " + builder.toString());
                                    //点击提交
                                    submitAnswers(builder.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }

            /**
             * Rebuilds the row for data: sets the title, creates option views, then restores the
             * checked state from answer or chooses. The sentinel row has nothing to bind.
             */
            public void bind(RiskCheckData data) {
                currentData = data;
                if (!"last_item".equals(currentData.title)) {
                    List<String> chooseItems = data.chooseItem;
                    titleText.setText(data.title);
                    if (data.questType == 0) {
                        // Radio buttons are created only while the group is empty, so a rebound
                        // row keeps its first set of buttons. Each tag is the 1-based option
                        // number.
                        if (radioGroup.getChildCount() <= 0) {
                            for (int i = 0; i < chooseItems.size(); i++) {
                                RadioButton rb = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
                                rb.setTag(i + 1);
                                radioGroup.addView(rb);
                                rb.setText(chooseItems.get(i));
                            }
                        }
                    } else if (data.questType == 1) {
                        // Check boxes are added to the container on each bind, each tagged with
                        // its 1-based option number and inflated with radioGroup only as the
                        // layout parent.
                        for (int i = 0; i < chooseItems.size(); i++) {
                            final CheckBox cb = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, radioGroup, false);
                            // The listener captures data as it was at bind time, not currentData.
                            // It adds or removes the box's index in chooses as the box is ticked
                            // or unticked.
                            cb.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (cb.getTag() == null) {
                                        return;
                                    }
                                    int index = Integer.valueOf(cb.getTag().toString());
                                    if (cb.isChecked()) {
                                        data.chooses.add(index);
                                    } else {
                                        try {
                                            // Boxing the index selects remove(Object), which
                                            // deletes that value. remove(int) would delete by
                                            // position instead; removing choice 3 from [3] that
                                            // way would throw.
                                            data.chooses.remove(Integer.valueOf(index));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            cb.setTag(i + 1);
                            checkBoxContainer.addView(cb);
                            cb.setText(chooseItems.get(i));
                        }
                    }
                    // Restores radio state. The button whose 1-based position equals answer is
                    // checked, and the group then unchecks the others. An empty answer unchecks
                    // each button. A non-empty answer must parse as a number, or Integer.valueOf
                    // throws.
                    if (data.questType == 0) {
                        for (int j = 0; j < chooseItems.size(); j++) {
                            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(j);
                            if (!TextUtils.isEmpty(data.answer)) {
                                if (Integer.valueOf(data.answer) == j + 1) {
                                    radioButton.setChecked(true);
                                }
                            } else {
                                radioButton.setChecked(false);
                            }
                        }
                    } else if (data.questType == 1) {
                        // Re-checks each chosen box by its 1-based index, so choice 1 maps to
                        // child 0.
                        for (Integer index : data.chooses) {
                            ((CheckBox) checkBoxContainer.getChildAt(index - 1)).setChecked(true);
                        }
                        if (data.chooses.size() == 0) {
                            int childCount = checkBoxContainer.getChildCount() - 1;
                            for (int j= 0; j < childCount; j++) {
                                ((CheckBox) checkBoxContainer.getChildAt(j)).setChecked(false);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * First request of the load chain. It points the chosen network object at handler, fills the
     * account number and password from the matching account, and asks for the exam info. onMessage
     * calls requestQuestions when the arg1 36 reply arrives.
     */
    private void requestExamInfo(String protocolIndex) {
        QlMobileApp mApp = QlMobileApp.getInstance();
        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = protocolIndex;
        AccountInfo.BasicInfo account;
        if (fromWhere == 1) {
            mApp.mTradeqqNet.setHandler(handler);
            account = mApp.qqAccountInfo.mBasicInfo;
            info.zjzh = account.ZJZH;
            info.tradePwd = account.PassWord;
            mApp.mTradeqqNet.requestSdx36(info);
        } else {
            mApp.mTradegpNet.setHandler(handler);
            account = mApp.gpAccountInfo.mBasicInfo;
            info.zjzh = account.ZJZH;
            info.tradePwd = account.PassWord;
            mApp.mTradegpNet.querySdxE(info);
        }
    }

    /**
     * Second request. Its arg1 37 reply supplies option texts keyed by question number, so it must
     * follow the arg1 36 reply that filled questions.
     */
    private void requestQuestions(String protocolIndex) {
        QlMobileApp mApp = QlMobileApp.getInstance();
        AccountInfo.BasicInfo account;
        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = protocolIndex;
        if (fromWhere == 1) {
            mApp.mTradeqqNet.setHandler(handler);
            account = mApp.qqAccountInfo.mBasicInfo;
            info.zjzh = account.ZJZH;
            info.tradePwd = account.PassWord;
            mApp.mTradeqqNet.requestSdx37(info);
        } else {
            mApp.mTradegpNet.setHandler(handler);
            account = mApp.gpAccountInfo.mBasicInfo;
            info.zjzh = account.ZJZH;
            info.tradePwd = account.PassWord;
            mApp.mTradegpNet.querySdxD(info);
        }
    }

    /**
     * Third request. Its arg1 39 reply sets the title and creates the adapter from the filled
     * questions.
     */
    private void requestAnswers(String protocolIndex) {
        QlMobileApp mApp = QlMobileApp.getInstance();
        AccountInfo.BasicInfo account;
        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = protocolIndex;
        if (fromWhere == 1) {
            mApp.mTradeqqNet.setHandler(handler);
            account = mApp.qqAccountInfo.mBasicInfo;
            info.zjzh = account.ZJZH;
            info.tradePwd = account.PassWord;
            mApp.mTradeqqNet.requestSdx39(info);
        } else {
            mApp.mTradegpNet.setHandler(handler);
            account = mApp.gpAccountInfo.mBasicInfo;
            info.zjzh = account.ZJZH;
            info.tradePwd = account.PassWord;
            mApp.mTradegpNet.querySdxB(info);
        }
    }
    /**
     * 提交问题答案
     */
    private void submitAnswers(String answers) {
        // Saves answers in riskLevel as well as sending it, because the prompt shown after the
        // arg1 34 reply needs it again for queryRiskLevel.
        QlMobileApp mApp = QlMobileApp.getInstance();
        AccountInfo.BasicInfo account;
        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = protocolIndex;
        info.accRiskLevel = answers;
        riskLevel = answers;
        if (fromWhere == 1) {
            mApp.mTradeqqNet.setHandler(handler);
            account = mApp.qqAccountInfo.mBasicInfo;
            info.zjzh = account.ZJZH;
            info.tradePwd = account.PassWord;
            mApp.mTradeqqNet.requestSdx34(info);
        } else {
            mApp.mTradegpNet.setHandler(handler);
            account = mApp.gpAccountInfo.mBasicInfo;
            info.zjzh = account.ZJZH;
            info.tradePwd = account.PassWord;
            mApp.mTradegpNet.querySdxA(info);
        }
    }

    /**
     * Sends the saved answer string in a separate request. The arg1 6 reply carries the text shown
     * in the finish dialog.
     */
    private void queryRiskLevel(String answers) {
        QlMobileApp mApp = QlMobileApp.getInstance();
        AccountInfo.BasicInfo account;
        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = protocolIndex;
        info.accRiskLevel = answers;
        if (fromWhere == 1) {
            mApp.mTradeqqNet.setHandler(handler);
            account = mApp.qqAccountInfo.mBasicInfo;
            info.zjzh = account.ZJZH;
            info.tradePwd = account.PassWord;
            mApp.mTradeqqNet.requestSdx6(info);
        } else {
            mApp.mTradegpNet.setHandler(handler);
            account = mApp.gpAccountInfo.mBasicInfo;
            info.zjzh = account.ZJZH;
            info.tradePwd = account.PassWord;
            mApp.mTradegpNet.querySdxC(info);
        }
    }

    @Override
    public void onMessage(Message msg) {
        // Replies are routed by what and, for 100, by arg1, which selects the step of the load or
        // submit chain.
        switch (msg.what) {
            case 102:
                // Only String payloads are shown; other objects under 102 are ignored.
                if (msg.obj instanceof String) {
                    Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
                break;
            case 100:
                // These are separate ifs rather than else-ifs, but arg1 holds one value, so at
                // most one block runs per message.
                if (msg.arg1 == 6) {
                    dismissLoading();
                    showFinishDialog(((RecordSet)msg.obj).getText(559));
                }
                if (msg.arg1 == 34) {
                    RecordSet set = (RecordSet) msg.obj;
                    // These three values feed showPromptDialog and showRiskTableDialog. They must be
                    // set before showPromptDialog is called on the next line.
                    dialogContent = set.getText(559);
                    dialogButtonText = set.getText(1855);
                    dataUrl = set.getText(2054);
                    // Falls back to a fixed table address when the reply gives none.
                    if (TextUtils.isEmpty(dataUrl)) {
                        dataUrl = "http://download.broker.example/qnx/pcfxcpdzb.html";
                    }
                    showPromptDialog();
                }
                if (msg.arg1 == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet set = (RecordSet) msg.obj;
                    // Clearing first keeps a repeated reply from duplicating questions.
                    questions.clear();
                    int count = set.getCount();
                    for (int i = 0; i < count; i++) {
                        // Called for each index before the fields are read; its return value is
                        // not used.
                        set.getNumber(i);
                        int questionNo = set.getLength(682);  //题号
                        String questionTitle = set.getText(685); //试题名称
                        int questType = set.getLength(683); //试题类型
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questionNo;
                        // orderNum is the 1-based position in the reply and is what the submit
                        // string and the missing-question toast use. questNo, from field 682,
                        // matches options in the arg1 37 reply.
                        data.orderNum = i + 1;
                        data.questType = questType;
                        // The shown title gets the order number prefixed, such as 1、 followed by
                        // the question text.
                        data.title = data.orderNum + "、" + questionTitle;
                        questions.add(data);
                    }
                    requestQuestions(protocolIndex);
                }
                if (msg.arg1 == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet set = (RecordSet) msg.obj;
                    int count = set.getCount();
                    for (int i = 0; i < count; i++) {
                        set.getNumber(i);
                        String answerTitle = set.getText(687);
                        // Options whose question number matches no question are dropped. Options
                        // are appended in reply order, so option n later gets tag n in bind.
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(set.getLength(682), questions);
                        if (data != null) {
                            data.chooseItem.add(answerTitle);
                        }
                    }
                    requestAnswers(protocolIndex);
                }
                if (msg.arg1 == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    String testPaperTitle = ((RecordSet) msg.obj).getText(693);//问卷标题
                    titleView.setText(testPaperTitle);
                    //生成风险能力测试问题及答案列表
                    if (questions != null && questions.size() > 0) {
                        adapter = new QuestionAdapter(GuoJinRiskCheckActivity.this, questions);
                        mRecyclerView.setAdapter(adapter);
                    }
                }
                break;
            default:
                break;
        }
    }
}

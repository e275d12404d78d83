/*
 * Runs a risk-assessment questionnaire screen. On start it sends one trade request, and the
 * handler for each reply in onMessage sends the next: the msgId 36 reply builds the question list,
 * the msgId 37 reply attaches option texts, and the msgId 39 reply sets the title and creates the
 * adapter. The adapter shows one row per question plus a trailing "last_item" row that holds the
 * submit button. Submitting checks for unanswered questions, asks for confirmation, encodes the
 * answers into one string and sends it. A msgId 34 reply opens RiskTestDialog, which either
 * finishes with RESULT_OK or clears the answers for a retest.
 */
package com.sellalia.ui.wukuang.sdx;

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

import java.util.List;
import java.util.ArrayList;

public class WuKuangRiskCheckActivity extends BaseActivity {
    /**
     * Copied into ProtocalIndex on every request this screen sends, so all four calls use "1".
     */
    private String protocalIndex = "1";
    private static final String TAG = RiskCheckActivity.class.getSimpleName();

    RecyclerView recyclerView;
    /**
     * This list is shared with the adapter, whose constructor appends the "last_item" entry to
     * this same list, so after the adapter exists the list has one entry more than the server
     * returned.
     */
    private List<RiskCheckData> questions = new ArrayList<>();
    private RiskCheckAdapter adapter;
    /**
     * Read from the "from_where" extra. A value of 1 routes every request through mTradeqqNet and
     * qqAccountInfo; any other value goes through mTradegpNet and gpAccountInfo. Bundle.getInt
     * gives 0 when the extra is absent, so that case also takes the second route.
     */
    private int fromWhere;
    private TextView titleView;

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {

    }

    /**
     * 恢复原状
     */
    private void resetAnswers() {
        // If no adapter has been built yet, reading adapter.questions throws and the catch closes
        // the screen instead of resetting.
        try {
            for (RiskCheckData riskCheckData : adapter.questions) {
                riskCheckData.answer = "";
                // Only questType 1 (checkbox) questions keep their picks in chooses. Single-choice
                // questions are reset just by clearing answer.
                if (riskCheckData.questType == 1) {
                    riskCheckData.chooses.clear();
                }
            }
            // Rebinding makes each holder's bind apply the cleared state, so radio buttons and
            // checkboxes are unchecked again.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Result code 101 marks a cancel. Both the back key and the tv_back view end up here, while
     * RESULT_OK is set only from the rating dialog's confirm.
     */
    private void closeWithCancel() {
        setResult(101);
        finish();
    }

    @Override
    protected void initOther() {

    }

    @Override
    public void onBackPressed() {
        closeWithCancel();
    }

    /**
     * 初始化参数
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
        // A pool limit of 0 for view type 0 means question rows are never handed back out of the
        // recycled pool.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        titleView = findViewById(R.id.tv_title);

        Bundle bundle = getIntent().getExtras();
        // Without extras no request is sent, so the list stays empty and no adapter is ever
        // attached.
        if (bundle != null) {
            try {
                fromWhere = bundle.getInt("from_where");
                // Starts the request chain. The later steps are sent from onMessage as each reply
                // arrives.
                requestPaperInfo(protocalIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    public void onMessage(Message msg) {
        // arg1 tells the replies in a what 100 message apart (34, 36, 37, 39). The order 36 → 37 →
        // 39 comes from each branch sending the next request.
        int msgId = msg.arg1;
        switch (msg.what) {
            case 100:
                if (msgId == 34) {
                    RecordSet recordSet = (RecordSet) msg.obj;
                    // Text field 559 of the reply is passed unchanged as the dialog message.
                    showRiskDialog(recordSet.getText(559));
                } else if (msgId == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    // Clearing first means a repeated reply rebuilds the list rather than
                    // appending duplicate questions.
                    questions.clear();
                    for (int i = 0, cnt = recordSet.getCount(); i < cnt; i++) {
                        // The return value is discarded, so the call is made only for its effect
                        // on recordSet before the field reads of row i.
                        recordSet.getNumber(i);
                        int questNo = recordSet.getLength(682);
                        String questTile = recordSet.getText(685);
                        int questType = recordSet.getLength(683);

                        RiskCheckData riskCheckData = new RiskCheckData();
                        riskCheckData.questNo = questNo;
                        // orderNum is the 1-based display position and is independent of questNo.
                        // For example, the third row gets orderNum 3 and the title "3、" plus its
                        // text, while questNo keeps the server's field 682 value.
                        riskCheckData.orderNum = i + 1;
                        riskCheckData.questType = questType;
                        riskCheckData.title = riskCheckData.orderNum + "、" + questTile;
                        questions.add(riskCheckData);
                    }
                    requestQuestions(protocalIndex);
                } else if (msgId == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    for (int i = 0, cnt = recordSet.getCount(); i < cnt; i++) {
                        recordSet.getNumber(i);
                        String answerItem = recordSet.getText(687);
                        int questNo = recordSet.getLength(682);
                        // Each option row is matched to its question by questNo. Rows whose
                        // questNo matches no question are dropped, and options are appended in row
                        // order, which later fixes their 1-based tags.
                        RiskCheckData riskCheckData = RiskCheckData.getDataFromQuestNo(questNo, questions);
                        if (riskCheckData != null) {
                            riskCheckData.chooseItem.add(answerItem);
                        }
                    }
                    requestAnswers(protocalIndex);
                } else if (msgId == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    String text = recordSet.getText(693);
                    titleView.setText(text);
                    // The adapter is created only when at least one question arrived. Otherwise
                    // only the title changes and the list stays blank.
                    if (questions != null && questions.size() > 0) {
                        adapter = new RiskCheckAdapter(this, questions);
                        recyclerView.setAdapter(adapter);
                    }
                }
                break;
            case 102:
                Object obj = msg.obj;
                // Only String payloads are handled. The text is shown as a toast and the screen
                // closes with the cancel result.
                if (obj instanceof String) {
                    Toast.makeText(WuKuangRiskCheckActivity.this, obj.toString(), Toast.LENGTH_SHORT).show();
                    closeWithCancel();
                }
                break;

        }
    }

    /**
     * 提示风测评级界面
     */
    private void showRiskDialog(String msg) {
        RiskTestDialog riskTestDialog = RiskTestDialog.newInstance(msg);
        riskTestDialog.setDialogActionListener(new RiskTestDialog.DialogActionListener() {
            @Override
            public void onConfirm() {
                // Confirming accepts the rating and returns RESULT_OK to the caller.
                riskTestDialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onRetest() {
                // Retesting keeps the same questions and options and only clears the answers, so
                // nothing is fetched again.
                resetAnswers();
                riskTestDialog.dismiss();
            }
        });
        riskTestDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * 提交风险答案
     */
    private void submitRiskAnswers(String answers) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocalIndex;
        // The encoded answer string, such as "1:2;2:1,3;", is sent in the accRiskLevel field.
        sdxInfo.accRiskLevel = answers;
        if (fromWhere == 1) {
            // The activity's handler is registered on the chosen net object before sending. Each
            // request method repeats this for whichever route fromWhere selects.
            app.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo qqGuqqGuQid = app.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = qqGuqqGuQid.ZJZH;
            sdxInfo.tradePwd = qqGuqqGuQid.PassWord;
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
     * First request of the chain. Route 1 calls requestSdx36 and the other route calls querySdxE.
     */
    private void requestPaperInfo(String protocalIndex) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocalIndex;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo qqGuqqGuQid = app.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = qqGuqqGuQid.ZJZH;
            sdxInfo.tradePwd = qqGuqqGuQid.PassWord;
            app.mTradeqqNet.requestSdx36(sdxInfo);
        } else {
            app.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            app.mTradegpNet.querySdxE(sdxInfo);
        }
    }

    /**
     * Sent from the msgId 36 branch once the questions exist. Route 1 calls requestSdx37 and the
     * other route calls querySdxD.
     */
    private void requestQuestions(String protocalIndex) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocalIndex;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo qqGuqqGuQid = app.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = qqGuqqGuQid.ZJZH;
            sdxInfo.tradePwd = qqGuqqGuQid.PassWord;
            app.mTradeqqNet.requestSdx37(sdxInfo);
        } else {
            app.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            app.mTradegpNet.querySdxD(sdxInfo);
        }
    }

    /**
     * Sent from the msgId 37 branch after the options are attached. Route 1 calls requestSdx39 and
     * the other route calls querySdxB, and the msgId 39 branch then builds the adapter.
     */
    private void requestAnswers(String protocalIndex) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocalIndex;
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo qqGuqqGuQid = app.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = qqGuqqGuQid.ZJZH;
            sdxInfo.tradePwd = qqGuqqGuQid.PassWord;
            app.mTradeqqNet.requestSdx39(sdxInfo);
        } else {
            app.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            app.mTradegpNet.querySdxB(sdxInfo);
        }
    }

    /**
     * Renders the questions and, in the last position, a submit row. The views write picks
     * straight into the shared RiskCheckData objects, and the submit handler reads them from
     * there.
     */
    private class RiskCheckAdapter extends RecyclerView.Adapter<RiskCheckAdapter.ItemViewHolder> {

        private List<RiskCheckData> questions;

        public RiskCheckAdapter(Context context, List<RiskCheckData> questions) {
            this.questions = questions;
            // This entry is recognised everywhere by the title "last_item". Its questType keeps
            // RiskCheckData's default, and checks that skip "last_item" keep it out of validation
            // and encoding.
            RiskCheckData riskCheckData = new RiskCheckData();
            riskCheckData.title = "last_item";
            this.questions.add(riskCheckData);
        }

        @Override
        public int getItemCount() {
            return questions.size();
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            holder.bind(questions.get(position));
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new ItemViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
            }
            return new ItemViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
        }

        /**
         * One holder class serves both view types. Question rows use the title, RadioGroup and
         * checkbox layout, while the submit row only wires the button, so those fields stay null
         * there.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            private RiskCheckData currentData;
            private TextView titleText;
            private RadioGroup choiceGroup;
            private LinearLayout multipleChooseLayout;
            private LayoutInflater inflater = getLayoutInflater();
            private TextView lastDivideView;

            ItemViewHolder(View itemView, int viewType) {
                super(itemView);
                // Looked up for both view types, but bind changes its visibility only for question
                // rows.
                lastDivideView = itemView.findViewById(R.id.tv_last_divide);
                if (viewType == 0) {
                    titleText = itemView.findViewById(R.id.txt_risk_check_item_title);
                    choiceGroup = itemView.findViewById(R.id.rg_check_datas);
                    multipleChooseLayout = itemView.findViewById(R.id.line_multiple_choose);
                    // currentData is reassigned on every bind, so the listener always writes into
                    // whichever question the row currently shows.
                    choiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (currentData != null) {

                                RadioButton radioButton = group.findViewById(checkedId);
                                // The tag was set to i + 1 in bind, so picking the second option
                                // stores answer "2".
                                currentData.answer = String.valueOf(radioButton.getTag());
                                DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + currentData.answer);
                            }
                        }
                    });
                } else {
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean allFinished = true;
                            StringBuilder unfinished = new StringBuilder("您还有第");
                            // questType 0 needs a non-empty answer and questType 1 needs at least
                            // one entry in chooses. Entries of any other type are never reported
                            // as unfinished.
                            for (RiskCheckData data : questions) {
                                if (data.questType == 0) {
                                    if (TextUtils.isEmpty(data.answer) && !"last_item".equals(data.title)) {
                                        unfinished.append(data.orderNum).append(",");
                                        allFinished = false;
                                    }
                                } else if (data.questType == 1) {
                                    if (!"last_item".equals(data.title) && data.chooses.size() <= 0) {
                                        unfinished.append(data.orderNum).append(",");
                                        allFinished = false;
                                    }
                                }
                            }
                            if (!allFinished) {
                                // Removes the trailing comma. For example, with questions 2 and 5
                                // unanswered the toast reads "您还有第2,5题没有做完.". The delete is safe
                                // here because at least one number was appended.
                                unfinished.deleteCharAt(unfinished.length() - 1);
                                unfinished.append("题没有做完.");
                                Toast.makeText(WuKuangRiskCheckActivity.this, unfinished.toString(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            try {
                                final DialogUtils dialogUtil;
                                dialogUtil = new DialogUtils(WuKuangRiskCheckActivity.this, "提示", "您确认提交委托？", null, false);
                                dialogUtil.setonClick(new IClickCallBack() {
                                    @Override
                                    public void onClickOk() {
                                        StringBuilder answers = new StringBuilder();
                                        answers.replace(0, answers.length(), "");
                                        // Each question becomes "orderNum:answer;", and
                                        // multi-choice picks are joined by commas in the order
                                        // they were clicked. Example: a single-choice question 1
                                        // answered 2 and a question 2 with picks [1,3] give
                                        // "1:2;2:1,3;".
                                        for (RiskCheckData data : questions) {
                                            if (!"last_item".equals(data.title)) {
                                                answers.append(data.orderNum);
                                                answers.append(":");
                                                if (data.questType == 0) {
                                                    answers.append(data.answer);
                                                } else if (data.questType == 1) {
                                                    for (int i = 0; i < data.chooses.size(); i++) {
                                                        int choice = data.chooses.get(i);
                                                        if (i == data.chooses.size() - 1)
                                                            answers.append(choice);
                                                        else
                                                            answers.append(choice).append(",");
                                                    }
                                                }
                                                answers.append(";");
                                            }
                                        }
                                        DebugLog.logDebug(TAG, "onClick: " + answers.toString());
                                        submitRiskAnswers(answers.toString());
                                    }

                                    @Override
                                    public void onClickCancel() {
                                    }

                                });
                                dialogUtil.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }

            /**
             * Sets up the options on first use, then restores the saved pick onto the views. This
             * makes the adapter's data the source of state when rows are rebound, including after
             * resetAnswers.
             */
            public void bind(final RiskCheckData b) {
                currentData = b;
                if (!"last_item".equals(currentData.title)) {
                    lastDivideView.setVisibility(View.VISIBLE);
                    List<String> chooseItem = b.chooseItem;
                    titleText.setText(b.title);
                    if (b.questType == 0) {
                        // Radio buttons are added only while the group is empty, so rebinding the
                        // same holder doesn't duplicate options.
                        if (choiceGroup.getChildCount() <= 0) {
                            for (int i = 0; i < chooseItem.size(); i++) {
                                RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, choiceGroup, false);
                                radioButton.setTag(i + 1);
                                choiceGroup.addView(radioButton);
                                radioButton.setText(chooseItem.get(i));
                            }

                        }
                    } else if (b.questType == 1) {
                        // Checkboxes are inflated with choiceGroup as the layout parent but are
                        // added to multipleChooseLayout.
                        for (int i = 0; i < chooseItem.size(); i++) {
                            final CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, choiceGroup, false);
                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tag is set right after the listener is attached, so a
                                    // click always finds it. It holds the 1-based option number.
                                    if (checkBox.getTag() == null) return;
                                    int index = Integer.valueOf(checkBox.getTag().toString());
                                    if (checkBox.isChecked()) b.chooses.add(index);
                                    else {
                                        try {
                                            // Boxing with Integer.valueOf selects
                                            // List.remove(Object), so the option number is removed
                                            // by value rather than used as a list index.
                                            b.chooses.remove(Integer.valueOf(index));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            checkBox.setTag(i + 1);
                            multipleChooseLayout.addView(checkBox);
                            checkBox.setText(chooseItem.get(i));
                        }
                    }
                    if (b.questType == 0) {
                        for (int i = 0; i < chooseItem.size(); i++) {
                            RadioButton radioButton = (RadioButton) choiceGroup.getChildAt(i);
                            if (!TextUtils.isEmpty(b.answer)) {
                                // answer holds the 1-based tag as a string. For example, "3"
                                // checks the child at index 2. An empty answer unchecks each
                                // button.
                                if (Integer.valueOf(b.answer) == (i + 1)) { //答案从1开始
                                    radioButton.setChecked(true);
                                }
                            } else {
                                radioButton.setChecked(false);
                            }
                        }
                    } else if (b.questType == 1) {
                        // Each stored pick n checks the child at n - 1, which matches the i + 1
                        // tags set above.
                        for (Integer i : b.chooses) {
                            ((CheckBox) multipleChooseLayout.getChildAt(i - 1)).setChecked(true);
                        }
                        // The uncheck pass runs only when nothing is chosen, which is the state
                        // resetAnswers leaves behind.
                        if (b.chooses.size() == 0) {
                            int childCount = multipleChooseLayout.getChildCount();
                            for (int i = 0; i < childCount - 1; i++) {
                                ((CheckBox) multipleChooseLayout.getChildAt(i)).setChecked(false);
                            }
                        }
                    }

                }

            }
        }

        /**
         * Only the final position gets type 1 (the submit row). This relies on "last_item" having
         * been appended last in the constructor.
         */
        @Override
        public int getItemViewType(int position) {
            return position == questions.size() - 1 ? 1 : 0;
        }
    }
}

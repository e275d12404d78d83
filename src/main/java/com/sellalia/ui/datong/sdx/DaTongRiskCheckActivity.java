/*
 * Runs a risk-assessment questionnaire against one of two trade network objects and submits the
 * result. Loading is a chain driven by onMessage: the arg1 36 reply fills questList and calls
 * requestQuestions, the arg1 37 reply attaches option texts and calls requestAnswers, and the arg1
 * 39 reply sets the page title and builds the adapter. The adapter's submit row checks that every
 * question is answered, builds an answer string and passes it to confirmRiskLevel. The arg1 34
 * reply opens a prompt dialog whose buttons send the level, reset the answers or show a
 * comparison-table dialog. The arg1 6 reply shows a final message and closes the page with
 * RESULT_OK.
 */
package com.sellalia.ui.datong.sdx;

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
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.login.RiskCheckData;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 风险评测页面
 * 1、获取风险评测问题
 * 2、获取风险评测答案
 * 3、答案提交
 */
public class DaTongRiskCheckActivity extends BaseActivity {
    /**
     * Log tag passed to DebugLog in onMessage and in the adapter listeners.
     */
    private static final String TAG = DaTongRiskCheckActivity.class.getSimpleName();
    RecyclerView recyclerView;

    /**
     * Sent as ProtocalIndex with every request; no shown code reassigns it.
     */
    private String protocolIndex = "1";
    /**
     * Read from the "from_where" extra; 1 selects mTradeqqNet with qqAccountInfo, and any other
     * value, including the Bundle default of 0, selects mTradegpNet with gpAccountInfo.
     */
    private int fromWhere;
    /**
     * Button spec from the arg1 34 reply, given to the prompt dialog as "dialog_button".
     */
    private String buttonText;
    /**
     * Table address for showRiskTableDialog, set from the arg1 34 reply or from a fixed fallback
     * when that reply has it empty.
     */
    private String dataUrl;
    private TextView titleView;
    private RiskCheckAdapter adapter;
    /**
     * Answer string built by the submit button, kept by confirmRiskLevel so that prompt key "5"
     * can send it again through sendRiskLevel.
     */
    private String accRiskLevel;
    /**
     * Prompt body text from the arg1 34 reply.
     */
    private String content;

    /**
     * Filled by the arg1 36 reply and extended by the arg1 37 reply; the adapter keeps this same
     * list object and appends its "last_item" row to it.
     */
    private List<RiskCheckData> questList = new ArrayList<>();

    @Override
    protected void initParams() {
        // The back control closes the page without setting a result.
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView textView = findViewById(R.id.tv_back);
        textView.setText("");

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 题目条目不进入回收池，每次都重新创建
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0,0);

        titleView = findViewById(R.id.tv_title);

        Bundle bundle = getIntent().getExtras();
        // Without extras no request is sent and the list stays empty.
        if (bundle != null) {
            try {
                fromWhere = bundle.getInt("from_where");
                requestProtocol(protocolIndex);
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
    protected void initView() {

    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initOther() {
    }

    /**
     * 弹出风险等级对照表弹框，确认后回到提示弹框
     */
    private void showRiskTableDialog() {
        // Single-button dialog; any button reopens the prompt, so the table acts as a side trip
        // from the prompt dialog.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        bundle.putString("data_url", dataUrl);
        // Same kind of button spec that showPromptDialog receives from the server in buttonText.
        bundle.putString("dialog_button", "5,确认|");
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    // The prompt is shown before this dialog is dismissed; an exception in either
                    // step is only printed.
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
     * 准备提示弹框数据，弹出弹框
     */
    private void showPromptDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "提示");
        // Buttons come from the server, and the click handler below acts on them by key.
        bundle.putString("dialog_button", buttonText);
        bundle.putString("dialog_content", content);
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    dialog.dismiss();
                    // Key "5" sends accRiskLevel saved by confirmRiskLevel, "4" clears the
                    // answers, "99" opens the table dialog (which leads back here), and any other
                    // key only closes the dialog.
                    if (button.key.equals("5")) {
                        sendRiskLevel(accRiskLevel);
                    } else if (button.key.equals("4")) {
                        resetAnswers();
                    } else if (button.key.equals("99")) {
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
     * 答案重做
     */
    private void resetAnswers() {
        try {
            // adapter.questList includes the appended "last_item" row; any exception here, such as
            // adapter still being null, closes the page.
            List<RiskCheckData> questLists = adapter.questList;
            for(RiskCheckData questData :questLists){
                // An empty answer makes bind uncheck every radio button of a single-choice
                // question.
                questData.answer = "";
                if(questData.questType == 1){
                    // Type 1 (multiple choice) keeps its picks in chooses, so that list is emptied
                    // as well.
                    questData.chooses.clear();
                }
            }
            // Rebinds every row so the views reflect the cleared answers.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * 展示弹框后关闭页面
     */
    private void showMessageAndFinish(String content) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "提示");
        bundle.putString("dialog_content", content);
        bundle.putString("dialog_button", "5,确认|");
        final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
        dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    // The result is set before finish so the caller receives RESULT_OK once the
                    // user confirms.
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
     * 发送获取试题信息的请求
     */
    private void requestProtocol(String protocalIndex) {
        // First request in the loading chain; the arg1 36 branch of onMessage reads question rows
        // and then calls requestQuestions.
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocalIndex;
        // Each request first points the chosen network object at handler so that the reply comes
        // back to this activity, then fills account and password from the matching account info.
        if (fromWhere == 1) {
            qlMobileApp.mTradeqqNet.setHandler(handler);
            sdxInfo.zjzh = qlMobileApp.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlMobileApp.qqAccountInfo.mBasicInfo.PassWord;
            qlMobileApp.mTradeqqNet.queryRiskQuestions(sdxInfo);
        } else {
            qlMobileApp.mTradegpNet.setHandler(handler);
            sdxInfo.zjzh = qlMobileApp.gpAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlMobileApp.gpAccountInfo.mBasicInfo.PassWord;
            qlMobileApp.mTradegpNet.querySdxE(sdxInfo);
        }
    }

    /**
     * 发送获取试题答案选项的请求
     */
    private void requestQuestions(String protocalIndex) {
        // Called from the arg1 36 branch; the arg1 37 branch then adds option texts to questions
        // by question number.
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocalIndex;
        if (fromWhere == 1) {
            qlMobileApp.mTradeqqNet.setHandler(handler);
            sdxInfo.zjzh = qlMobileApp.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlMobileApp.qqAccountInfo.mBasicInfo.PassWord;
            qlMobileApp.mTradeqqNet.requestSdx37(sdxInfo);
        } else {
            qlMobileApp.mTradegpNet.setHandler(handler);
            sdxInfo.zjzh = qlMobileApp.gpAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlMobileApp.gpAccountInfo.mBasicInfo.PassWord;
            qlMobileApp.mTradegpNet.querySdxD(sdxInfo);
        }
    }

    /**
     * 发送获取试卷信息的请求
     */
    private void requestAnswers(String protocalIndex) {
        // Called from the arg1 37 branch; both paths call queryRiskPaper, and the arg1 39 branch
        // shows the title and the list.
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocalIndex;
        if (fromWhere == 1) {
            qlMobileApp.mTradeqqNet.setHandler(handler);
            sdxInfo.zjzh = qlMobileApp.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlMobileApp.qqAccountInfo.mBasicInfo.PassWord;
            qlMobileApp.mTradeqqNet.queryRiskPaper(sdxInfo);
        } else {
            qlMobileApp.mTradegpNet.setHandler(handler);
            sdxInfo.zjzh = qlMobileApp.gpAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlMobileApp.gpAccountInfo.mBasicInfo.PassWord;
            qlMobileApp.mTradegpNet.queryRiskPaper(sdxInfo);
        }
    }

    /**
     * 发送确认风险等级问题答案的请求
     */
    private void confirmRiskLevel(String accRiskLevel) {
        // Called by the submit button with the built answer string; the string is kept in the
        // field so the prompt's key "5" can send it later.
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        sdxInfo.accRiskLevel = accRiskLevel;
        this.accRiskLevel = accRiskLevel;
        if (fromWhere == 1) {
            qlMobileApp.mTradeqqNet.setHandler(handler);
            sdxInfo.zjzh = qlMobileApp.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlMobileApp.qqAccountInfo.mBasicInfo.PassWord;
            qlMobileApp.mTradeqqNet.requestSdx34(sdxInfo);
        } else {
            qlMobileApp.mTradegpNet.setHandler(handler);
            sdxInfo.zjzh = qlMobileApp.gpAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlMobileApp.gpAccountInfo.mBasicInfo.PassWord;
            qlMobileApp.mTradegpNet.querySdxA(sdxInfo);
        }
    }

    /**
     * 发送风险等级结果给服务器
     */
    private void sendRiskLevel(String accLevel) {
        // Uses its argument rather than the field; the prompt passes the saved accRiskLevel.
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        sdxInfo.accRiskLevel = accLevel;
        if (fromWhere == 1) {
            qlMobileApp.mTradeqqNet.setHandler(handler);
            sdxInfo.zjzh = qlMobileApp.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlMobileApp.qqAccountInfo.mBasicInfo.PassWord;
            qlMobileApp.mTradeqqNet.requestSdx6(sdxInfo);
        } else {
            qlMobileApp.mTradegpNet.setHandler(handler);
            sdxInfo.zjzh = qlMobileApp.gpAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlMobileApp.gpAccountInfo.mBasicInfo.PassWord;
            qlMobileApp.mTradegpNet.querySdxC(sdxInfo);
        }
    }

    /**
     * 针对不同的通信标志进行对应的处理
     */
    @Override
    public void onMessage(Message msg) {
        // What 100 carries is chosen by arg1; what 102 carries is a message shown as a toast when
        // obj is a String.
        switch (msg.what) {
            case 100:
                // Reply to the final level submission: its text from field 559 is shown, and
                // confirming closes the page with RESULT_OK.
                if (msg.arg1 == 6) {
                    dismissLoading();
                    RecordSet set = (RecordSet) msg.obj;
                    String s = set.getText(559);
                    showMessageAndFinish(s);
                }
                // A separate if rather than else-if, so arg1 6 is also checked against the
                // branches below, none of which match it.
                if (msg.arg1 == 34) {
                    RecordSet set = (RecordSet) msg.obj;
                    content = set.getText(559);
                    buttonText = set.getText(1855);
                    dataUrl = set.getText(2054);
                    // An empty or null address is replaced by a fixed fallback so the table dialog
                    // always gets one.
                    if (TextUtils.isEmpty(dataUrl)) {
                        dataUrl = "http://download.broker.example/qnx/pcfxcpdzb.html";
                    }
                    showPromptDialog();
                }
                //取问题的结果
                else if (msg.arg1 == 36) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet set = (RecordSet) msg.obj;
                    // Cleared first so that a repeated reply does not duplicate questions.
                    questList.clear();
                    // For each row, questNo and questType are read with getLength and the title
                    // with getText.
                    for (int index = 0, count = set.getCount(); index < count; index++) {
                        set.getNumber(index);
                        int questNo = set.getLength(682);
                        String title = set.getText(685);
                        int questType = set.getLength(683);
                        RiskCheckData riskCheckData = new RiskCheckData();
                        riskCheckData.questNo = questNo;
                        // orderNum is the 1-based position and prefixes the title: row index 2
                        // gives "3、" plus the title text. Validation messages and the answer
                        // string also use it.
                        riskCheckData.orderNum = index + 1;
                        riskCheckData.questType = questType;
                        riskCheckData.title = riskCheckData.orderNum + "、" + title;
                        questList.add(riskCheckData);
                    }
                    // Options are only requested after the questions are stored, because the next
                    // branch looks questions up in questList.
                    requestQuestions(protocolIndex);
                }
                //取取答案信息的结果
                else if (msg.arg1 == 37) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet set = (RecordSet) msg.obj;
                    for (int index = 0, count = set.getCount(); index < count; index++) {
                        set.getNumber(index);
                        String item = set.getText(687);
                        int questNo = set.getLength(682);
                        // Each option row is matched to its question by questNo; rows with no
                        // matching question are dropped. Options keep row order, and the i-th one
                        // later gets tag i+1.
                        RiskCheckData riskCheckData = RiskCheckData.getDataFromQuestNo(questNo, questList);
                        if (riskCheckData != null) {
                            riskCheckData.chooseItem.add(item);
                        }
                    }
                    requestAnswers(protocolIndex);
                }
                //取试卷信息的结果
                else if (msg.arg1 == 39) {
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet set = (RecordSet) msg.obj;
                    String name = set.getText(693);
                    titleView.setText(name);

                    // The adapter is only created when questions exist; it appends the submit row
                    // to this list.
                    if(questList != null && questList.size() > 0)
                    {
                        adapter = new RiskCheckAdapter(this,questList);
                        recyclerView.setAdapter(adapter);
                    }
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * 问题内容适配器
     */
    private class RiskCheckAdapter extends RecyclerView.Adapter<RiskCheckAdapter.RiskCheckViewHolder>{

        /**
         * Same list object as the activity's questList, so the submit row also appears there.
         */
        private List<RiskCheckData> questList;

        public RiskCheckAdapter(DaTongRiskCheckActivity context,List<RiskCheckData> questLists){
            questList = questLists;
            // Placeholder row whose title "last_item" marks the submit button; validation,
            // resetAnswers' aftermath and bind skip it by that title.
            RiskCheckData riskCheckData = new RiskCheckData();
            riskCheckData.title = "last_item";
            questList.add(riskCheckData);
        }

        @Override
        public int getItemCount() {
            return questList.size();
        }

        @Override
        public void onBindViewHolder(RiskCheckViewHolder holder, int position) {
            holder.bind(questList.get(position));
        }

        @Override
        public RiskCheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 inflates a question row; type 1 inflates the submit button row.
            if(viewType == 0){
                return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item,parent,false),viewType);
            }else {
                return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item,parent,false),viewType);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position (the "last_item" row) is type 1; for example, with 5
            // questions plus the placeholder, positions 0–4 give 0 and position 5 gives 1.
            if (position!= questList.size() - 1){
                return 0;
            }
            return 1;
        }

        class RiskCheckViewHolder extends RecyclerView.ViewHolder {
            private LayoutInflater inflater;
            private TextView titleView;
            private RadioGroup radioGroup;
            private LinearLayout checkBoxContainer;
            private RiskCheckData currentData;

            RiskCheckViewHolder(View view,int viewType) {
                super(view);
                inflater = getLayoutInflater();
                // Question rows wire the radio group once here; currentData changes on every bind,
                // so the listener always writes into the question currently shown.
                if (viewType == 0){
                    titleView = view.findViewById(R.id.txt_risk_check_item_title);
                    radioGroup = view.findViewById(R.id.rg_check_datas);
                    checkBoxContainer = view.findViewById(R.id.line_multiple_choose);
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (currentData != null) {
                                RadioButton rb = group.findViewById(checkedId);
                                if (rb != null) {
                                    // Radio tags are i+1, so picking the second option stores "2"
                                    // as the answer.
                                    currentData.answer = String.valueOf(rb.getTag());
                                }
                                DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + currentData.answer);
                            }
                        }
                    });
                }else {
                    view.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() { @Override
                        public void onClick(View view) {
                            // Collects the order numbers of unanswered questions: single choice
                            // needs a non-empty answer, multiple choice needs at least one entry
                            // in chooses.
                            boolean flag = true;
                            StringBuilder quests = new StringBuilder();
                            quests.append("您还有第");
                            for (RiskCheckData data : questList) {
                                if (data.questType == 0) {
                                    if (TextUtils.isEmpty(data.answer)) {
                                        if (!"last_item".equals(data.title)) {
                                            quests.append(data.orderNum);
                                            quests.append(",");
                                            flag = false;
                                        }
                                    }
                                } else if (data.questType == 1) {
                                    if (!"last_item".equals(data.title) && data.chooses.size() <= 0) {
                                        quests.append(data.orderNum);
                                        quests.append(",");
                                        flag = false;
                                    }
                                }
                            }
                            if (!flag) {
                                // Drops the trailing comma: unanswered questions 2 and 5 give
                                // "您还有第2,5题没有做完.".
                                quests.deleteCharAt(quests.length() - 1);
                                quests.append("题没有做完.");
                                Toast.makeText(DaTongRiskCheckActivity.this, quests.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                // The builder is emptied and reused for the answer string, one
                                // "orderNum:answer;" per question, with multiple-choice picks
                                // joined by commas in click order. Example: question 1 picks
                                // option 2 and question 2 picks 3 then 1, giving "1:2;2:3,1;".
                                try {quests.replace(0, quests.length(), "");
                                for (RiskCheckData checkData : questList) {
                                    if (!"last_item".equals(checkData.title)) {
                                        quests.append(checkData.orderNum);
                                        quests.append(":");
                                        if (checkData.questType == 0) {
                                            quests.append(checkData.answer);
                                        } else if (checkData.questType == 1) {
                                            for (int i = 0; i < checkData.chooses.size(); i++) {
                                                int integer = checkData.chooses.get(i);
                                                if (i == checkData.chooses.size() - 1) {
                                                    quests.append(integer);
                                                } else {
                                                    quests.append(integer);
                                                    quests.append(",");
                                                }
                                            }
                                        }
                                        quests.append(";");
                                    }
                                }
                                DebugLog.logDebug(TAG, "onClick: " + quests.toString());
                                // The string goes out as accRiskLevel; its reply arrives as arg1
                                // 34.
                                confirmRiskLevel(quests.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            }
                        }
                    });
                }
            }

            /**
             * Fills a question row from data and restores its selection; the "last_item" row has
             * no question views, so nothing is bound for it.
             */
            public void bind(final RiskCheckData data) {
                currentData = data;
                if (!"last_item".equals(currentData.title)) {
                    List<String> items = data.chooseItem;
                    titleView.setText(data.title);
                    if (data.questType == 0) {
                        // Radio buttons are built only while the group is empty, each tagged with
                        // its 1-based option number.
                        if (radioGroup.getChildCount() <= 0) {
                            RadioButton tempRadioButton;
                            for (int i = 0; i < items.size(); i++) {
                                tempRadioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
                                tempRadioButton.setTag(i + 1);
                                radioGroup.addView(tempRadioButton);
                                tempRadioButton.setText(items.get(i));
                            }
                        }
                    } else if (data.questType == 1) {
                        // Check boxes are inflated and appended to checkBoxContainer on each bind
                        // of a multiple-choice row.
                        for (int i = 0; i < items.size(); i++) {
                            final CheckBox tempCheckBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, radioGroup, false);
                            tempCheckBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tag is set after the listener is attached; a click with
                                    // no tag is ignored.
                                    if (tempCheckBox.getTag() == null) {
                                        return;
                                    }
                                    int tag = Integer.valueOf(tempCheckBox.getTag().toString());
                                    if (tempCheckBox.isChecked()) {
                                        data.chooses.add(tag);
                                    } else {
                                        // Integer.valueOf makes remove match by value rather than
                                        // by list index, so unchecking option 3 removes the entry
                                        // 3 and not the fourth element.
                                        try {data.chooses.remove(Integer.valueOf(tag));
                                        } catch (Exception e) { e.printStackTrace();}
                                    }
                                }
                            });
                            tempCheckBox.setTag(i + 1);
                            checkBoxContainer.addView(tempCheckBox);
                            tempCheckBox.setText(items.get(i));
                        }
                    }

                    if (data.questType == 0) {
                        for (int j = 0; j < items.size(); j++) {
                            RadioButton childAt = (RadioButton) radioGroup.getChildAt(j);
                            if (!TextUtils.isEmpty(data.answer)) {
                                // The stored 1-based answer is compared with j+1; with answer "2",
                                // only child 1 is checked.
                                int index = Integer.valueOf(data.answer);
                                if (index == j + 1) {
                                    childAt.setChecked(true);
                                }
                            } else {
                                // With no answer, as after resetAnswers, each radio button is
                                // unchecked.
                                childAt.setChecked(false);
                            }
                        }
                    } else if (data.questType == 1) {
                        for (Integer index : data.chooses) {
                            // Entries in chooses are 1-based tags, so tag 3 maps to child index 2.
                            CheckBox cbTemp = (CheckBox) checkBoxContainer.getChildAt(index - 1);
                            cbTemp.setChecked(true);
                        }
                        // With chooses emptied, as after resetAnswers, boxes are unchecked so no
                        // earlier pick stays visible.
                        if (data.chooses.size() == 0) {
                            int childCount = checkBoxContainer.getChildCount() - 1;
                            for (int j = 0; j < childCount; j++) {
                                CheckBox cbTemp = (CheckBox) checkBoxContainer.getChildAt(j);
                                cbTemp.setChecked(false);
                            }
                        }
                    }
                }
            }

        }

    }
}

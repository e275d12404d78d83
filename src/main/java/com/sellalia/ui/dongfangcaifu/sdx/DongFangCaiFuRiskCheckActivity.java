/*
 * Runs a risk-assessment questionnaire against one of two trade connections, picked by the
 * "from_where" extra, and submits the user's choices. initParams starts a chain of requests:
 * questions (arg1 36), then option texts (arg1 37), then the paper title (arg1 39). Each reply is
 * handled in onMessage, which fires the next request and finally builds the RecyclerView adapter.
 * The adapter shares questionList with the activity, adds a submit row, and writes selections back
 * into the RiskCheckData items. Submitting sends an encoded answer string and shows a prompt
 * dialog whose buttons confirm, reset or open the risk table; a confirmed result ends the activity
 * with RESULT_OK.
 */
package com.sellalia.ui.dongfangcaifu.sdx;

import android.app.Activity;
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

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.login.RiskCheckData;

import java.util.ArrayList;
import java.util.List;

/**
 * 风险测评
 */
public class DongFangCaiFuRiskCheckActivity extends BaseActivity {

    private static final String TAG = DongFangCaiFuRiskCheckActivity.class.getSimpleName();

    /**
     * Selects the connection and account used by every request: 1 uses mTradeqqNet with
     * qqAccountInfo, any other value uses mTradegpNet with gpAccountInfo. A missing extra reads as
     * 0 and so takes the second path.
     */
    private int fromWhere;

    /**
     * Sent as ProtocalIndex in all five request methods; it is never changed.
     */
    private String protocolIndex = "1";

    /**
     * The same list object becomes the adapter's items, so the adapter's sentinel row is appended
     * to it, and resetAnswers and the submit check both walk it.
     */
    private List<RiskCheckData> questionList = new ArrayList<>();
    private RiskCheckAdapter adapter;

    RecyclerView recyclerView;
    /**
     * Holds the encoded answer string from checkRiskLevel rather than a level, so confirmRiskLevel
     * can resend exactly what was submitted once the user presses button 5.
     */
    private String accRiskLevel;
    private String promptContent;
    private String promptButtons;
    /**
     * Filled from the arg1 34 reply and read only by showRiskTableDialog.
     */
    private String riskTableUrl;
    private TextView titleView;

    @Override
    protected void initView() {

    }

    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                finish();
            }
        });

        // Looks up the back control again to blank its text; the title shown comes from tv_title
        // when the arg1 39 reply arrives.
        TextView titleTextView = findViewById(R.id.tv_back);
        titleTextView.setText("");

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A pool size of 0 for view type 0 means question holders leaving the screen are dropped,
        // not rebound to another question. bindData only adds radio buttons to an empty group and
        // adds checkboxes on each bind, so a reused holder would keep another question's choices.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        titleView = findViewById(R.id.tv_title);

        // Without extras nothing is requested, and the list stays empty apart from the back button
        // and blank title.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        try {
            fromWhere = extras.getInt("from_where");
            // Starts the load chain; the next two requests are made from onMessage only after the
            // previous reply has been parsed.
            requestRiskLevel(protocolIndex);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Every findViewById in initParams depends on this layout already being set.
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initOther() {

    }

    @Override
    public void onMessage(Message message) {
        // what 100 carries a RecordSet whose kind is chosen by arg1; what 102 carries a String
        // that is only shown as a toast.
        switch (message.what) {
            case 100:
                // Reply to confirmRiskLevel (requestSdx6). The success text shown to the user
                // comes from field 559 of the reply.
                if (message.arg1 == 6) {
                    dismissLoading();
                    RecordSet recordSet = (RecordSet) message.obj;
                    showSubmitSuccessDialog(recordSet.getText(559));
                }

                // This is a separate if, not an else-if, so an arg1 of 6 passes through this chain
                // without matching any case.
                if (message.arg1 == 34) {
                    RecordSet recordSet = (RecordSet) message.obj;
                    // The 559 text and the 1855 button spec feed the prompt dialog opened by
                    // showPromptDialog. The button keys 5, 4 and 99 are handled there.
                    promptContent = recordSet.getText(559);
                    promptButtons = recordSet.getText(1855);
                    riskTableUrl = recordSet.getText(2054);
                    // An empty field 2054 is replaced by a fixed page, so showRiskTableDialog
                    // never gets an empty data_url.
                    riskTableUrl = TextUtils.isEmpty(riskTableUrl)
                            ? "http://download.broker.example/qnx/pcfxcpdzb.html"
                            : riskTableUrl;
                    showPromptDialog();
                } else if (message.arg1 == 36) {
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet recordSet = (RecordSet) message.obj;

                    // Clearing first means a repeated arg1 36 reply replaces the questions instead
                    // of adding duplicates.
                    questionList.clear();
                    int iCount = recordSet.getCount();//返回试题数量
                    for (int i = 0; i < iCount; i++) {
                        // Its result is discarded; the field reads that follow it are taken once
                        // for each row index i.
                        recordSet.getNumber(i);
                        int questNo = recordSet.getLength(682);//试题号
                        String title = recordSet.getText(685);//问题
                        int questType = recordSet.getLength(683);// 0单选 1多选
                        RiskCheckData qData = new RiskCheckData();
                        qData.questNo = questNo;
                        // orderNum is the 1-based display position, not the server question
                        // number. For example, the third row gets orderNum 3 and the title "3、…",
                        // and the submit string and missing-question toast both use this number.
                        qData.orderNum = i + 1;
                        qData.questType = questType;
                        qData.title = qData.orderNum + "、" + title;
                        questionList.add(qData);
                    }
                    // 取回答案
                    requestQuestions(protocolIndex);
                } else if (message.arg1 == 37) {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet = (RecordSet) message.obj;

                    // Each row is one option text tagged with the question number it belongs to.
                    int iCount = recordSet.getCount();
                    for (int i = 0; i < iCount; i++) {
                        recordSet.getNumber(i);
                        String answer = recordSet.getText(687);//答案
                        int questNo = recordSet.getLength(682);//试题号

                        // Rows whose question number matches no loaded question are skipped. For
                        // the rest, options are appended in arrival order, and that 1-based order
                        // becomes each button's tag and so the value submitted.
                        RiskCheckData currentItem = RiskCheckData.getDataFromQuestNo(questNo, questionList);
                        if (currentItem != null) {
                            currentItem.chooseItem.add(answer);
                        }
                    }

                    // With the options attached, the last request fetches the paper title; the
                    // list is shown only after that reply.
                    requestAnswers(protocolIndex);
                } else if (message.arg1 == 39) {// 取试卷信息
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");

                    RecordSet recordSet = (RecordSet) message.obj;

                    // Field 693 is the paper title and replaces the blank tv_title.
                    String title = recordSet.getText(693);
                    titleView.setText(title);

                    // 显示试题列表
                    if (questionList != null) {
                        // The adapter is only built when at least one question arrived, so an
                        // empty paper shows no submit row either.
                        if (questionList.size() > 0) {
                            adapter = new RiskCheckAdapter(this, questionList);
                            recyclerView.setAdapter(adapter);
                        }
                    }

                }
                break;
            // Shown as a short toast only when obj is a String; other payloads are ignored.
            case 102:
                if (message.obj instanceof String) {
                    String info = (String) message.obj;
                    Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    /**
     * Shows one row per question plus a final submit row. Question rows edit the shared
     * RiskCheckData objects directly, so the submit check and resetAnswers see the current
     * selections without any copying.
     */
    private class RiskCheckAdapter extends RecyclerView.Adapter<RiskCheckAdapter.QuestionViewHolder> {

        private List<RiskCheckData> items;

        /**
         * Appends a sentinel item titled "last_item" to the passed list; that title is how
         * bindData, the submit check and the view type tell the button row apart.
         */
        public RiskCheckAdapter(DongFangCaiFuRiskCheckActivity activity, List<RiskCheckData> items) {
            this.items = items;
            RiskCheckData tmpData = new RiskCheckData();
            tmpData.title = "last_item";
            this.items.add(tmpData);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(QuestionViewHolder holder, int position) {
            holder.bindData(items.get(position));
        }

        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View inflate = getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false);
                return new QuestionViewHolder(inflate, viewType);
            } else {
                View inflate = getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false);
                return new QuestionViewHolder(inflate, viewType);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position, which the constructor fills with the sentinel, uses the
            // button layout. For example, 10 questions give 11 items, and position 10 has view
            // type 1.
            return position == items.size() - 1 ? 1 : 0;
        }

        /**
         * Type 0 holders hold the question views and the single-choice listener; type 1 holders
         * hold only the submit button and its click handler.
         */
        class QuestionViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private RadioGroup choiceGroup;
            private RiskCheckData currentItem;
            private LayoutInflater inflater;
            private LinearLayout checkBoxContainer;

            QuestionViewHolder(View itemView, int viewType) {
                super(itemView);
                inflater = getLayoutInflater();
                if (viewType == 0) {
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    choiceGroup = itemView.findViewById(R.id.rg_check_datas);
                    checkBoxContainer = itemView.findViewById(R.id.line_multiple_choose);
                    choiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        // currentItem is null until the first bindData, so a check event before
                        // binding is ignored.
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // 选中单选按钮时回调
                            if (currentItem == null) {
                                return;
                            }

                            RadioButton selView = group.findViewById(checkedId);
                            if (selView != null) {
                                // The tag set in bindData is the 1-based option index, so the
                                // second radio button stores answer "2".
                                currentItem.answer = String.valueOf(selView.getTag());
                            }
                            Log.d(TAG, "onCheckedChanged: answer = " + currentItem.answer);
                        }
                    });
                } else {
                    View submitBtn = itemView.findViewById(R.id.button_submit);
                    submitBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Collects the order numbers of unanswered questions: single-choice
                            // ones need a non-empty answer and multi-choice ones need at least one
                            // entry in chooses. The sentinel is skipped by its title.
                            boolean canSubmit = true;
                            StringBuilder result = new StringBuilder("您还有第");

                            for (RiskCheckData data : items) {
                                if (data.questType == 0) {
                                    if (TextUtils.isEmpty(data.answer)
                                            && !"last_item".equals(data.title)) {
                                        result.append(data.orderNum).append(",");
                                        canSubmit = false;
                                    }
                                } else if (data.questType == 1) {
                                    if (!"last_item".equals(data.title)
                                            && data.chooses.size() <= 0) {
                                        result.append(data.orderNum).append(",");
                                        canSubmit = false;
                                    }
                                }

                            }

                            if (!canSubmit) {
                                // canSubmit is false only after a number and comma were appended,
                                // so there is always a trailing comma to drop. Missing questions 2
                                // and 5 give "您还有第2,5题没有做完.".
                                result.deleteCharAt(result.length() - 1);
                                result.append("题没有做完.");

                                Toast.makeText(DongFangCaiFuRiskCheckActivity.this, result.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                try {

                                    // Builds "orderNum:value;" for each question, with
                                    // multi-choice values joined by commas in click order. For
                                    // example, Q1 single choice 2 and Q2 multi choices 1 then 3
                                    // give "1:2;2:1,3;".
                                    result.replace(0, result.length(), "");

                                    for (RiskCheckData data : items) {
                                        if (!"last_item".equals(data.title)) {
                                            result.append(data.orderNum);
                                            result.append(":");

                                            if (data.questType == 0) {
                                                result.append(data.answer);
                                            } else if (data.questType == 1) {
                                                for (int i = 0; i < data.chooses.size(); i++) {
                                                    int answer = data.chooses.get(i);
                                                    if (i == data.chooses.size() - 1) {
                                                        result.append(answer);
                                                    } else {
                                                        result.append(answer);
                                                        result.append(",");
                                                    }

                                                }
                                            }
                                            result.append(";");
                                        }
                                    }

                                    Log.d(TAG, "onClick: " + result.toString());
                                    //检查风险等级
                                    checkRiskLevel(result.toString());

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
                }
            }

            /**
             * Stores the item first so the radio listener writes into the right question. It then
             * builds option views from chooseItem and restores the saved selection, returning
             * early for the sentinel because its holder has no question views.
             */
            public void bindData(RiskCheckData data) {
                currentItem = data;
                if ("last_item".equals(currentItem.title)) {
                    return;
                }

                List<String> viewData = data.chooseItem;

                titleView.setText(data.title);

                if (data.questType == 0) {
                    // Radio buttons are created only for an empty group, so rebinding the same
                    // holder does not duplicate them.
                    if (choiceGroup.getChildCount() <= 0) {
                        for (int i = 0; i < viewData.size(); i++) {
                            RadioButton button = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, choiceGroup, false);
                            button.setTag(i + 1);
                            choiceGroup.addView(button);
                            button.setText(viewData.get(i));
                        }
                    }
                } else if (data.questType == 1) {
                    for (int i = 0; i < viewData.size(); i++) {
                        // choiceGroup is passed only as the parent for layout parameters; each box
                        // is attached to checkBoxContainer.
                        CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, choiceGroup, false);
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (checkBox.getTag() == null) {
                                    return;
                                }

                                // The tag holds the 1-based option index, and it is added to or
                                // removed from chooses as the box is ticked or unticked.
                                int label = Integer.valueOf(checkBox.getTag().toString());
                                if (checkBox.isChecked()) {
                                    data.chooses.add(label);
                                } else {
                                    try {
                                        // Passing an Integer object removes by value; an int would
                                        // remove by list position instead.
                                        data.chooses.remove(Integer.valueOf(label));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                        checkBox.setTag(i + 1);
                        checkBoxContainer.addView(checkBox);
                        checkBox.setText(viewData.get(i));
                    }

                }
                // Restores the radio state from answer. Calling setChecked fires the group
                // listener, which writes the same value back to answer.
                if (data.questType == 0) {
                    for (int i = 0; i < viewData.size(); i++) {
                        RadioButton button = (RadioButton) choiceGroup.getChildAt(i);
                        if (!TextUtils.isEmpty(data.answer)) {
                            // answer holds a decimal tag such as "3", parsed and compared with the
                            // 1-based position i + 1.
                            if (Integer.valueOf(data.answer) == i + 1) {
                                button.setChecked(true);
                            }
                        } else {
                            button.setChecked(false);
                        }

                    }
                } else if (data.questType == 1) {
                    // Each stored label is a 1-based option index, so label 2 ticks the child at
                    // index 1. setChecked does not run the click listener, so chooses is not
                    // changed here.
                    for (int ans : data.chooses) {
                        CheckBox childAt = (CheckBox) checkBoxContainer.getChildAt(ans - 1);
                        childAt.setChecked(true);
                    }
                    if (data.chooses.size() == 0) {
                        for (int i = 0, size = checkBoxContainer.getChildCount() - 1; i < size; i++) {
                            CheckBox childAt = (CheckBox) checkBoxContainer.getChildAt(i);
                            childAt.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * 取试题信息
     */
    private void requestRiskLevel(String ProtocalIndex) {
        // Fetches the question list; its reply is parsed in the arg1 36 case of onMessage. The
        // chosen net gets this activity's handler before each request, and the account number and
        // password come from the account matching fromWhere.
        QlMobileApp qqMobileApp = QlMobileApp.getInstance();
        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = ProtocalIndex;

        if (fromWhere == 1) {
            qqMobileApp.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = qqMobileApp.qqAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            qqMobileApp.mTradeqqNet.requestSdx36(info);
        } else {
            qqMobileApp.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = qqMobileApp.gpAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            qqMobileApp.mTradegpNet.querySdxE(info);
        }
    }

    /**
     * 取答案信息
     */
    private void requestQuestions(String ProtocalIndex) {
        // Fetches the option texts; its reply is handled in the arg1 37 case, which attaches them
        // to questions already in questionList, so it must follow the question reply.
        QlMobileApp qqMobileApp = QlMobileApp.getInstance();
        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = ProtocalIndex;

        if (fromWhere == 1) {
            qqMobileApp.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = qqMobileApp.qqAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            qqMobileApp.mTradeqqNet.requestSdx37(info);
        } else {
            qqMobileApp.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = qqMobileApp.gpAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            qqMobileApp.mTradegpNet.querySdxD(info);
        }
    }

    /**
     * 取试卷信息
     */
    private void requestAnswers(String ProtocalIndex) {
        // Fetches the paper title; its reply in the arg1 39 case is what finally builds the
        // adapter.
        QlMobileApp qqMobileApp = QlMobileApp.getInstance();
        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = ProtocalIndex;

        if (fromWhere == 1) {
            qqMobileApp.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = qqMobileApp.qqAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            qqMobileApp.mTradeqqNet.requestSdx39(info);
        } else {
            qqMobileApp.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = qqMobileApp.gpAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            qqMobileApp.mTradegpNet.querySdxB(info);
        }
    }

    /**
     * 提交试题
     */
    private void checkRiskLevel(String answer) {
        // Sends the encoded answer string and keeps a copy in accRiskLevel. The reply is handled
        // in the arg1 34 case, which opens the prompt dialog.
        QlMobileApp qqMobileApp = QlMobileApp.getInstance();
        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = protocolIndex;
        info.accRiskLevel = answer;
        accRiskLevel = answer;
        if (fromWhere == 1) {
            qqMobileApp.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = qqMobileApp.qqAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            qqMobileApp.mTradeqqNet.requestSdx34(info);
        } else {
            qqMobileApp.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = qqMobileApp.gpAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            qqMobileApp.mTradegpNet.querySdxA(info);
        }
    }

    /**
     * 确认风险等级
     */
    private void confirmRiskLevel(String accRiskLevel) {
        // Resends the submitted answer string; the reply in the arg1 6 case shows the success
        // dialog.
        QlMobileApp qqMobileApp = QlMobileApp.getInstance();
        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = protocolIndex;
        info.accRiskLevel = accRiskLevel;
        if (fromWhere == 1) {
            qqMobileApp.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = qqMobileApp.qqAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            qqMobileApp.mTradeqqNet.requestSdx6(info);
        } else {
            qqMobileApp.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = qqMobileApp.gpAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            qqMobileApp.mTradegpNet.querySdxC(info);
        }
    }

    /**
     * 显示风险等级信息弹窗
     */
    private void showPromptDialog() {
        // The button list comes from the server's 1855 field, so which of keys 5, 4 and 99 appear
        // is set by the reply. Any other key only closes the dialog.
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "提示");
        bundle.putString("dialog_button", promptButtons);
        bundle.putString("dialog_content", promptContent);
        final SdxDialogFragment sdxDialogFragment = SdxDialogFragment.newInstance(bundle);
        sdxDialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    sdxDialogFragment.dismiss();
                    // The dialog is dismissed before acting, so choosing the risk table leaves no
                    // prompt behind; the table dialog reopens it.
                    if (button.key.equals("5")) {
                        // 确认风险等级
                        confirmRiskLevel(accRiskLevel);
                    } else if (button.key.equals("4")) {
                        // 重新填写
                        resetAnswers();
                    } else if (button.key.equals("99")) {
                        // 风险匹配说明页面
                        showRiskTableDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Also called again from showRiskTableDialog, which shows a fresh prompt with the stored
        // content and buttons.
        sdxDialogFragment.show(getSupportFragmentManager(), "");

    }

    /**
     * 重新填写
     */
    private void resetAnswers() {
        try {
            // Clears answer, and chooses for multi-choice items, on every item including the
            // sentinel, then rebinds so the cleared state is shown.
            for (RiskCheckData data : adapter.items) {
                data.answer = "";
                if (data.questType == 1) {
                    data.chooses.clear();
                }
            }
            // Any exception during the clear or refresh, including a missing adapter, closes the
            // screen.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // 刷新异常时直接退出
            finish();
        }

    }

    /**
     * 显示问题提交结果
     */
    private void showSubmitSuccessDialog(String message) {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "提示");
        bundle.putString("dialog_content", message);
        // Uses the same key,label| button format as the server's prompt buttons, with a single
        // key-5 button.
        bundle.putString("dialog_button", "5,确认|");
        final SdxDialogFragment sdxDialogFragment = SdxDialogFragment.newInstance(bundle);
        sdxDialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    // Any button press reports RESULT_OK to the caller before closing, because
                    // this dialog only appears after the confirm reply.
                    setResult(Activity.RESULT_OK);
                    sdxDialogFragment.dismiss();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sdxDialogFragment.show(getSupportFragmentManager(), "");

    }

    /**
     * 风险等级对照表
     */
    private void showRiskTableDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("dialog_title", "风险等级对照表");
        // Receives the address from field 2054, or the fixed page when that field was empty.
        bundle.putString("data_url", riskTableUrl);
        bundle.putString("dialog_button", "5,确认|");
        final SdxDialogFragment sdxDialogFragment = SdxDialogFragment.newInstance(bundle);
        sdxDialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(SdxDialogFragment.DialogButton button) {
                try {
                    // 关闭对照表 -> 重新打开风险等级信息弹窗
                    showPromptDialog();
                    // The prompt is shown again before this dialog closes, so the user always
                    // returns to the prompt instead of the bare question list.
                    sdxDialogFragment.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sdxDialogFragment.show(getSupportFragmentManager(), "");

    }

}

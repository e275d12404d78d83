/*
 * Runs a risk-assessment questionnaire for a trading account. It fetches the paper from the server
 * in a chain of three requests, shows the questions in a RecyclerView, checks that every question
 * is answered, and submits the answers as one encoded string. Each request registers this
 * activity's handler, and onMessage drives the chain: reply 36 fills riskQuestions and calls
 * requestQuestions, reply 37 attaches option texts and calls requestAnswers, and reply 39 sets the
 * title and builds the adapter. The adapter and its view holders write answers straight into the
 * shared RiskCheckData items, which the submit and reset steps then read or clear.
 */
package com.sellalia.ui.huarong.sdx;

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

public class HuaRongRiskCheckActivity extends BaseActivity {

    private static final String TAG = RiskCheckActivity.class.getSimpleName();

    /**
     * Sent as ProtocalIndex in every request and in the submission. It is never reassigned here,
     * so all calls use paper 1.
     */
    private String protocolIndex = "1"; // 协议编号

    RecyclerView recyclerView;
    private TextView titleView;
    /**
     * Read from the from_where extra. A value of 1 sends every request through mTradeqqNet with
     * qqAccountInfo. Any other value, including the default 0 when the extra is absent, sends it
     * through mTradegpNet with gpAccountInfo.
     */
    private int fromWhere;

    @Override
    public void onBackPressed() {
        // Result code 288 is returned whenever the user leaves without confirming a result;
        // RESULT_OK is set only from the result dialog.
        setResult(288);
        super.onBackPressed();
    }

    /**
     * Filled by reply 36 and completed by reply 37. The adapter receives this same list and
     * appends its submit-row sentinel to it, so after reply 39 the last element is not a question.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();

    /**
     * Stays null until reply 39 arrives with at least one question.
     */
    private RiskCheckAdapter adapter;

    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same result code as onBackPressed, so the caller sees 288 whichever way
                // the user backs out.
                setResult(288);
                finish();
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Keeps no spare question-row holders in the pool, so a holder whose option buttons were
        // built for one question is not handed to another question through the pool.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

        titleView = findViewById(R.id.tv_title);

        Bundle bundle = getIntent().getExtras();
        // Without extras no request is sent and the screen stays empty. The chain starts only
        // here; the next two requests are sent from onMessage as each reply arrives.
        if (null != bundle) {
            try {
                fromWhere = bundle.getInt("from_where");
                requestExamPaper(protocolIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // initParams looks up views of this layout, so this must have run before initParams.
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
     * 重新考试
     */
    private void resetAnswers() {
        // Clears the answer of every row, including the sentinel, and the chosen indexes of
        // multi-choice rows. It then rebinds all rows so bind unchecks the buttons. If the adapter
        // was never built, adapter.items throws a NullPointerException and the activity finishes
        // instead.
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
     * Shows the server's result text. Confirming returns RESULT_OK to the caller and closes the
     * screen, while retest keeps the activity open with every answer cleared for another attempt.
     */
    private void showRiskTestDialog(String returnStr) {
        RiskTestDialog dialog = RiskTestDialog.newInstance(returnStr);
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

    @Override
    public void onMessage(Message msg) {
        // what 100 carries a successful reply, with arg1 naming which one and a RecordSet in obj.
        // what 102 carries an error and is handled only when obj is a String.
        switch (msg.what) {
            case 100: {
                switch (msg.arg1) {
                    case 34:
                        // Reply to the answer submission: field 559 holds the text shown in the
                        // result dialog.
                        showRiskTestDialog(((RecordSet) msg.obj).getText(559));
                        break;
                    case 36:
                        // 取试题信息
                        DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                        RecordSet recordSet = (RecordSet) msg.obj;
                        // Cleared first so a repeated reply 36 does not duplicate questions.
                        riskQuestions.clear();
                        int nRows = recordSet.getCount();
                        for (int i = 0; i < nRows; i++) {
                            // The field reads below take no row index, so they depend on this call
                            // for row i.
                            recordSet.getNumber(i);
                            int questNo = recordSet.getLength(682); //题号
                            String title = recordSet.getText(685);  // 题目
                            int questType = recordSet.getLength(683); // 题型 0:单选 1:多选

                            RiskCheckData data = new RiskCheckData();
                            data.questNo = questNo;
                            // orderNum is the 1-based display position used in titles, validation
                            // messages and the submitted string. questNo is the server id, used
                            // only to match options in reply 37. For example, the third row gets
                            // the title "3、" plus its text, whatever its questNo.
                            data.orderNum = i + 1;

                            data.questType = questType;
                            data.title = data.orderNum + "、" + title;
                            riskQuestions.add(data);
                        }

                        // The option request is sent only once the questions exist, because reply
                        // 37 needs them to attach its options.
                        requestQuestions(protocolIndex);
                        break;

                    case 37:
                        // 取答案信息
                        DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                        recordSet = (RecordSet) msg.obj;
                        nRows = recordSet.getCount();

                        for (int i = 0; i < nRows; i++) {
                            recordSet.getNumber(i);
                            String option = recordSet.getText(687);
                            int questNo = recordSet.getLength(682);

                            // Options are appended in row order, so the first option for a
                            // question gets position 1, which later becomes its button tag and
                            // submitted value. Rows whose questNo matches no question are dropped.
                            RiskCheckData data = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                            if (null != data) {
                                data.chooseItem.add(option);
                            }
                        }

                        requestAnswers(protocolIndex);
                        break;
                    case 39:
                        // 取试卷信息
                        DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                        recordSet = (RecordSet) msg.obj;
                        String title = recordSet.getText(693); // 试卷抬头
                        titleView.setText(title);

                        // With no questions no adapter is made, so the list stays blank and a
                        // later resetAnswers would finish the activity.
                        if (null != riskQuestions && riskQuestions.size() > 0) {
                            adapter = new RiskCheckAdapter(this, riskQuestions);
                            recyclerView.setAdapter(adapter);
                        }
                        break;
                }
                break;
            }
            case 102: {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    // Shows the error text and closes the activity without calling setResult.
                    Toast.makeText(this, obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Submits the encoded answer string as accRiskLevel, together with the account number and
     * password of the account that fromWhere selects. The handler is set on the chosen network
     * object before sending, so the reply reaches onMessage.
     */
    private void submitAnswers(String accRkLvl) {
        QlMobileApp qlApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        sdxInfo.accRiskLevel = accRkLvl;
        if (fromWhere == 1) {
            qlApp.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo bi = qlApp.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = bi.ZJZH;
            sdxInfo.tradePwd = bi.PassWord;
            RequestBuilder.sendSdxUpdate(qlApp.mTradeqqNet, sdxInfo);
        } else {
            qlApp.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo bi = qlApp.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = bi.ZJZH;
            sdxInfo.tradePwd = bi.PassWord;
            RequestBuilder.sendSdxUpdate(qlApp.mTradegpNet, sdxInfo);
        }
    }

    /**
     * First request of the chain. The two branches call different methods on the two network
     * objects but fill SdxInfo the same way.
     */
    private void requestExamPaper(String index) {
        QlMobileApp qlApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = index;
        if (fromWhere == 1) {
            qlApp.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo bi = qlApp.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = bi.ZJZH;
            sdxInfo.tradePwd = bi.PassWord;
            qlApp.mTradeqqNet.requestSdx36(sdxInfo);
        } else {
            qlApp.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo bi = qlApp.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = bi.ZJZH;
            sdxInfo.tradePwd = bi.PassWord;
            qlApp.mTradegpNet.querySdxE(sdxInfo);
        }
    }

    /**
     * Sent from the reply-36 branch of onMessage once the question list is built.
     */
    private void requestQuestions(String index) {
        QlMobileApp qlApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = index;
        if (fromWhere == 1) {
            qlApp.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo bi = qlApp.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = bi.ZJZH;
            sdxInfo.tradePwd = bi.PassWord;
            qlApp.mTradeqqNet.requestSdx37(sdxInfo);
        } else {
            qlApp.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo bi = qlApp.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = bi.ZJZH;
            sdxInfo.tradePwd = bi.PassWord;
            qlApp.mTradegpNet.querySdxD(sdxInfo);
        }
    }

    /**
     * Sent from the reply-37 branch of onMessage once the options are attached.
     */
    private void requestAnswers(String index) {
        QlMobileApp qlApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = index;
        if (fromWhere == 1) {
            qlApp.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo bi = qlApp.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = bi.ZJZH;
            sdxInfo.tradePwd = bi.PassWord;
            qlApp.mTradeqqNet.requestSdx39(sdxInfo);
        } else {
            qlApp.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo bi = qlApp.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = bi.ZJZH;
            sdxInfo.tradePwd = bi.PassWord;
            qlApp.mTradegpNet.querySdxB(sdxInfo);
        }
    }

    /**
     * Shows one row per question followed by one submit row. The sentinel item titled last_item
     * marks that submit row.
     */
    private class RiskCheckAdapter extends RecyclerView.Adapter<RiskCheckAdapter.RiskCheckViewHolder> {
        private List<RiskCheckData> items;

        /**
         * The list is not copied, so the sentinel is appended to riskQuestions itself.
         */
        public RiskCheckAdapter(Context context, List<RiskCheckData> datas) {
            this.items = datas;
            // 末尾追加提交按钮项
            final RiskCheckData data = new RiskCheckData();
            data.title = "last_item";
            this.items.add(data);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RiskCheckViewHolder riskCheckViewHolder, int i) {
            riskCheckViewHolder.bind(items.get(i));
        }

        @Override
        public RiskCheckViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // i is the view type, not the position: 0 inflates a question row and 1 the submit
            // row. The same value is passed to the holder so it knows which views to wire.
            if (i == 0) {
                return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, viewGroup, false), i);
            } else {
                return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, viewGroup, false), i);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position, which holds the sentinel, is type 1.
            if (position == items.size() - 1) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * The question-row fields stay null in a submit holder. bind returns for the sentinel
         * before it uses them.
         */
        class RiskCheckViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private RadioGroup radioGroup;
            private LinearLayout multiChooseLayout;
            private LayoutInflater inflater = getLayoutInflater();
            private RiskCheckData currentData;

            RiskCheckViewHolder(View itemView, int type) {
                super(itemView);
                if (type == 0) {
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    radioGroup = itemView.findViewById(R.id.rg_check_datas);
                    multiChooseLayout = itemView.findViewById(R.id.line_multiple_choose);
                    // Radio tags are the 1-based option positions set in bind. Checking the second
                    // option therefore stores answer "2" in whichever data is currently bound.
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (null != currentData) {
                                RadioButton rb = group.findViewById(checkedId);
                                currentData.answer = String.valueOf(rb.getTag());
                                DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + currentData.answer);
                            }
                        }
                    });
                } else {
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Collects the orderNum of every unanswered question. A single-choice
                            // row counts as answered when answer is non-empty, and a multi-choice
                            // row when chooses has at least one entry. For example, rows 1 and 3
                            // unanswered produce "您还有第1,3题没有做完." once the trailing comma is
                            // removed.
                            StringBuilder builder = new StringBuilder();
                            builder.append("您还有第");
                            boolean isFinished = true;
                            for (RiskCheckData data : items) {
                                if (data.questType == 0) {
                                    if (TextUtils.isEmpty(data.answer)) {
                                        if (!"last_item".equals(data.title)) {
                                            builder.append(data.orderNum).append(",");
                                            isFinished = false;
                                        }
                                    }
                                } else if (data.questType == 1) {
                                    if (!"last_item".equals(data.title)) {
                                        if (data.chooses.size() <= 0) {
                                            builder.append(data.orderNum).append(",");
                                            isFinished = false;
                                        }
                                    }
                                }
                            }
                            if (!isFinished) {
                                // This line is reached only after at least one number and comma
                                // were appended, so the removed character is always that trailing
                                // comma.
                                builder.deleteCharAt(builder.length() - 1);
                                builder.append("题没有做完.");
                                Toast.makeText(HuaRongRiskCheckActivity.this, builder.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    DialogUtils dialogUtils = new DialogUtils(HuaRongRiskCheckActivity.this, "提示", "您确认提交委托？", null, false);
                                    dialogUtils.setonClick(new IClickCallBack() {
                                        @Override
                                        public void onClickOk() {
                                            // The same builder is reused after confirmation, so
                                            // the validation prefix is cleared first.
                                            builder.replace(0, builder.length(), "");
                                            for (RiskCheckData data : items) {
                                                if ("last_item".equals(data.title)) {
                                                    continue;
                                                }
                                                // Encodes each question as orderNum:choices. For
                                                // example, row 1 with option 2 and row 2 with
                                                // options 3 then 1 ticked gives "1:2;2:3,1;".
                                                // Multi-choice values keep the order in which the
                                                // boxes were ticked.
                                                builder.append(data.orderNum).append(":");
                                                if (data.questType == 0) {
                                                    builder.append(data.answer);
                                                } else if (data.questType == 1) {
                                                    for (int i = 0; i < data.chooses.size(); i++) {
                                                        int choose = data.chooses.get(i);
                                                        if (i == data.chooses.size() - 1) {
                                                            builder.append(choose);
                                                        } else {
                                                            builder.append(choose).append(",");
                                                        }
                                                    }
                                                }
                                                builder.append(";");
                                            }
                                            DebugLog.logDebug(TAG, "onClick: " + builder.toString());
                                            submitAnswers(builder.toString());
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

            /**
             * Records the row's data for the listeners, builds the option buttons, then restores
             * their checked state from the saved answer or chooses.
             */
            public void bind(final RiskCheckData data) {
                currentData = data;
                if ("last_item".equals(currentData.title)) {
                    return;
                }
                List<String> options = data.chooseItem;

                titleView.setText(data.title);
                if (data.questType == 0) {
                    // Radio buttons are built only while the group is empty, so a rebind of the
                    // same holder reuses them. Each button gets its 1-based position as its tag.
                    if (radioGroup.getChildCount() <= 0) {
                        // 单选
                        for (int i = 0; i < options.size(); i++) {
                            RadioButton rb = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
                            rb.setTag(i + 1);

                            radioGroup.addView(rb);
                            rb.setText(options.get(i));
                        }
                    }
                } else if (data.questType == 1) {
                    // 多选
                    for (int i = 0; i < options.size(); i++) {
                        // One CheckBox is inflated and appended per option on each bind call. Its
                        // click adds or removes its 1-based tag in the data captured by this bind.
                        final CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, radioGroup, false);
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Ignores a click that arrives before a tag exists; the tag is
                                // assigned right after the listener is attached.
                                if (null == checkBox.getTag()) {
                                    return;
                                }
                                int i = Integer.valueOf(checkBox.getTag().toString());
                                if (checkBox.isChecked()) {
                                    data.chooses.add(Integer.valueOf(i));
                                } else {
                                    try {
                                        // Integer.valueOf makes this List.remove(Object), which
                                        // removes the value rather than the element at that index.
                                        // For example, with chooses [3,1], unticking option 1
                                        // leaves [3].
                                        data.chooses.remove(Integer.valueOf(i));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        checkBox.setTag(i + 1);
                        multiChooseLayout.addView(checkBox);
                        checkBox.setText(options.get(i));
                    }
                }

                // A saved answer checks only its matching button, and the group unchecks the
                // others. With no answer every button is unchecked, which a reset relies on.
                if (data.questType == 0) {
                    for (int i = 0; i < options.size(); i++) {
                        RadioButton child = (RadioButton) radioGroup.getChildAt(i);
                        if (!TextUtils.isEmpty(data.answer)) {
                            if (Integer.valueOf(data.answer) == i + 1) {
                                // 选中保存的值
                                child.setChecked(true);
                                continue;
                            }
                        } else {
                            child.setChecked(false);
                        }
                    }
                } else if (data.questType == 1) {
                    for (Integer integer : data.chooses) {
                        // chooses holds 1-based positions, so a value k checks child k-1.
                        View internalChild = multiChooseLayout.getChildAt(integer - 1);
                        CheckBox rb = (CheckBox) internalChild;
                        rb.setChecked(true);
                    }
                    if (data.chooses.size() == 0) {
                        // The loop bound is one less than the child count, so every box except the
                        // last is unchecked.
                        int childCount = multiChooseLayout.getChildCount() - 1;
                        for (int i = 0; i < childCount; i++) {
                            CheckBox rb = (CheckBox) multiChooseLayout.getChildAt(i);
                            rb.setChecked(false);
                        }
                    }
                }
            }
        }
    }
}

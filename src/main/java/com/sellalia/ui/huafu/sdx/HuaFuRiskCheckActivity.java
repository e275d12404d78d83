/*
 * Loads a risk questionnaire from the server through a chain of three requests, then collects
 * single-choice (questType 0) and multi-choice (questType 1) answers. Each reply lands in
 * onMessage: result 36 builds the question list and requests the options, 37 attaches the options
 * and requests the paper info, and 39 sets the title and creates the adapter. The submit row
 * validates the answers and opens a confirmation dialog; on confirm, HuaFuSubmitCallback builds
 * the answer string and calls submitRiskCheck. A result-34 reply opens a RiskTestDialog, which
 * either finishes with RESULT_OK or clears every answer for a retest. Back presses and error
 * messages finish with result 101.
 */
package com.sellalia.ui.huafu.sdx;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;

import com.datong.fz.R;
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

public class HuaFuRiskCheckActivity extends BaseActivity {

    /**
     * Package-visible so HuaFuSubmitCallback can log under it. The value is RiskCheckActivity's
     * simple name.
     */
    static final String TAG = RiskCheckActivity.class.getSimpleName();
    /**
     * Fixed at "1" and passed to every request and to the submission.
     */
    private String protocalIndex = "1";
    /**
     * 1 routes all four requests through the qq network and account. Any other value, including
     * the default 0, routes them through gp.
     */
    private int fromWhere;

    RecyclerView recyclerView;
    private TextView titleView;
    /**
     * Filled by the result-36 reply and extended with options by the result-37 reply. The adapter
     * adds its sentinel row to this same list.
     */
    private List<RiskCheckData> questions = new ArrayList<>();
    /**
     * Null until the result-39 reply creates it. resetAnswers relies on it.
     */
    private HuaFuRiskCheckAdapter adapter;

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
    protected void initParams() {
        // The back control leaves with result 101, the same as the system back press.
        findViewById(R.id.tv_back).setOnClickListener(v -> backToMain());
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView.RecycledViewPool recycledViewPool = recyclerView.getRecycledViewPool();
        // Question rows are kept out of the shared pool because bindData adds radio buttons only
        // to an empty group. This keeps one question's buttons from showing under another
        // question.
        recycledViewPool.setMaxRecycledViews(0, 0);

        titleView = findViewById(R.id.tv_title);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                fromWhere = extras.getInt("from_where");
                // Starts the request chain. Without extras nothing is requested and the list stays
                // empty.
                requestQuestions(protocalIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initOther() {

    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling so the caller always receives result 101.
        backToMain();
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100:
                int result = msg.arg1;
                // Result 34 is the submission reply. Its field 559 text is shown in the
                // RiskTestDialog.
                if (result == 34) {
                    RecordSet recordSet = (RecordSet) msg.obj;
                    String tips = recordSet.getText(559);
                    showRiskTestDialog(tips);
                } else if (result == 36) {
                    Log.e(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    questions.clear();
                    int queryCount = recordSet.getCount();
                    for (int i = 0; i < queryCount; i++) {
                        recordSet.moveToRow(i);
                        int questID = recordSet.getInt(682);
                        String questName = recordSet.getText(685);
                        int questType = recordSet.getInt(683);
                        RiskCheckData riskCheckData = new RiskCheckData();
                        riskCheckData.questNo = questID;
                        riskCheckData.orderNum = i + 1;
                        riskCheckData.questType = questType;
                        riskCheckData.title = riskCheckData.orderNum + "、" + questName;
                        questions.add(riskCheckData);
                    }
                    // The options request is sent only after the questions exist, because its rows
                    // are matched to them by question number.
                    requestAnswers(protocalIndex);
                } else if (result == 37) {
                    Log.e(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    int queryCount = recordSet.getCount();
                    for (int i = 0; i < queryCount; i++) {
                        recordSet.moveToRow(i);
                        String answerName = recordSet.getText(687);
                        int quesNo = recordSet.getInt(682);
                        RiskCheckData checkData = RiskCheckData.getDataFromQuestNo(quesNo, questions);
                        if (checkData != null) {
                            checkData.chooseItem.add(answerName);
                        }
                    }
                    requestPaperInfo(protocalIndex);
                } else if (result == 39) {
                    Log.e(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    String titleText = recordSet.getText(693);
                    titleView.setText(titleText);
                    if (questions != null && questions.size() > 0) {
                        adapter = new HuaFuRiskCheckAdapter(this, questions);
                        recyclerView.setAdapter(adapter);
                    }
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    Toast.makeText(HuaFuRiskCheckActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // A String error payload is toasted, then the screen closes with result 101.
                    backToMain();
                }
                break;
        }
    }

    /**
     * Result 101 is what both back paths and the error path report to the caller.
     */
    private void backToMain() {
        setResult(101);
        finish();
    }

    /**
     * Clears the single answers and the multi-choice lists, then rebinds every row. If the adapter
     * was never created, the exception is caught and the screen simply finishes.
     */
    private void resetAnswers() {
        try {
            for (RiskCheckData item : adapter.items) {
                item.answer = "";
                if (item.questType == 1) {
                    item.chooses.clear();
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Confirm closes with RESULT_OK. Retest keeps the screen open with every answer cleared.
     */
    private void showRiskTestDialog(String message) {
        RiskTestDialog riskTestDialog = RiskTestDialog.newInstance(message);
        riskTestDialog.setDialogActionListener(new RiskTestDialog.DialogActionListener() {
            @Override
            public void onConfirm() {
                riskTestDialog.dismiss();
                // RESULT_OK signals a completed test to the caller.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onRetest() {
                resetAnswers();
                riskTestDialog.dismiss();
            }
        });
        riskTestDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Like the HuaBao adapter, it appends a "last_item" sentinel to the given list, and the
     * sentinel renders as the submit row.
     */
    class HuaFuRiskCheckAdapter extends RecyclerView.Adapter<HuaFuRiskCheckAdapter.HuaFuRiskCheckViewHolder> {

        /**
         * Package-visible so resetAnswers and HuaFuSubmitCallback can walk the same items,
         * sentinel included.
         */
        List<RiskCheckData> items;
        /**
         * Gives HuaFuSubmitCallback a path to submitRiskCheck.
         */
        final HuaFuRiskCheckActivity activity = HuaFuRiskCheckActivity.this;

        public HuaFuRiskCheckAdapter(Context mContext, List<RiskCheckData> items) {
            this.items = items;
            RiskCheckData checkData = new RiskCheckData();
            checkData.title = "last_item";
            this.items.add(checkData);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull HuaFuRiskCheckViewHolder holder, int position) {
            holder.bindData(items.get(position));
        }

        @NonNull
        @Override
        public HuaFuRiskCheckViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
            // The int is the view type from getItemViewType: 0 is a question row and 1 is the
            // submit row.
            if (position == 0) {
                View itemView = getLayoutInflater().inflate(R.layout.activity_rise_check_item, viewGroup, false);
                return new HuaFuRiskCheckViewHolder(itemView, position);
            } else {
                View itemView = getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, viewGroup, false);
                return new HuaFuRiskCheckViewHolder(itemView, position);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the final item, the sentinel, gets type 1.
            return position != (items.size() - 1) ? 0 : 1;
        }

        class HuaFuRiskCheckViewHolder extends RecyclerView.ViewHolder {

            private LayoutInflater inflater = getLayoutInflater();
            private TextView lastDividerView;
            private TextView titleView;
            private RadioGroup radioGroup;
            private LinearLayout multipleChooseLayout;
            private RiskCheckData item;
            /**
             * Exposed so HuaFuSubmitCallback can reach the items and the activity.
             */
            final HuaFuRiskCheckAdapter adapter = HuaFuRiskCheckAdapter.this;

            HuaFuRiskCheckViewHolder(@NonNull View itemView, int position) {
                super(itemView);
                // Looked up in both row layouts. bindData makes it visible only on question rows.
                lastDividerView = itemView.findViewById(R.id.tv_last_divide);
                if (position == 0) {
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    radioGroup = itemView.findViewById(R.id.rg_check_datas);
                    multipleChooseLayout = itemView.findViewById(R.id.line_multiple_choose);
                    // Records the 1-based tag of the checked radio button as the single-choice
                    // answer. Nothing is stored before the first bind sets item.
                    radioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
                        if (item != null) {
                            RadioButton radioButton = radioGroup.findViewById(i);
                            item.answer = String.valueOf(radioButton.getTag());
                            Log.d(TAG, "onCheckedChanged: answer = " + item.answer);
                        }
                    });
                } else {
                    itemView.findViewById(R.id.button_submit).setOnClickListener((view) -> {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("您还有第");
                        boolean isFinish = true;
                        for (RiskCheckData checkData : items) {
                            RiskCheckData cc = checkData;
                            // A type 0 question counts as unanswered when its answer is empty, and
                            // a type 1 question when its chooses list is empty. Either way its
                            // order number joins the warning, e.g. "您还有第2,5题没有做完.".
                            if (cc.questType == 0) {
                                if (TextUtils.isEmpty(cc.answer) && !"last_item".equals(cc.title)) {
                                    stringBuilder.append(cc.orderNum);
                                    stringBuilder.append(",");
                                    isFinish = false;
                                }
                            } else if (cc.questType == 1) {
                                if (!"last_item".equals(cc.title) && cc.chooses.size() <= 0) {
                                    stringBuilder.append(cc.orderNum);
                                    stringBuilder.append(",");
                                    isFinish = false;
                                }
                            }
                        }
                        if (!isFinish) {
                            // Removes the trailing comma. At least one number was appended on this
                            // branch.
                            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                            stringBuilder.append("题没有做完.");
                            Toast.makeText(HuaFuRiskCheckActivity.this, stringBuilder.toString(), Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                // A confirmation dialog stands between validation and sending. The
                                // builder still holds the warning prefix, which the callback
                                // clears before reusing it.
                                DialogUtils dialog = new DialogUtils(HuaFuRiskCheckActivity.this, "提示", "您确认提交委托？", null, false);
                                dialog.setonClick(new HuaFuSubmitCallback(this, stringBuilder));
                                dialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            /**
             * Binds a question row. The sentinel item only reaches the submit row, which skips all
             * of this.
             */
            public void bindData(RiskCheckData item) {
                this.item = item;
                if (!"last_item".equals(this.item.title)) {
                    lastDividerView.setVisibility(View.VISIBLE);
                    List<String> chooseItem = item.chooseItem;
                    titleView.setText(item.title);
                    if (item.questType == 0) {
                        // Single-choice buttons are built only while the group is empty, with tags
                        // 1 to n matching option positions.
                        int radioGroupChildCount = radioGroup.getChildCount();
                        if (radioGroupChildCount <= 0) {
                            for (int i = 0; i < chooseItem.size(); i++) {
                                RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
                                radioButton.setTag(i + 1);
                                radioGroup.addView(radioButton);
                                radioButton.setText(chooseItem.get(i));
                            }
                        }
                    } else if (item.questType == 1) {
                        // For multi-choice rows, one CheckBox per option is added to
                        // multipleChooseLayout, tagged with its 1-based position.
                        for (int i = 0; i < chooseItem.size(); i++) {
                            CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, radioGroup, false);
                            // A click adds the tag to chooses when the box is checked and removes
                            // it when unchecked, so chooses keeps click order.
                            checkBox.setOnClickListener(v -> {
                                if (checkBox.getTag() == null) {
                                    return;
                                }
                                int tagValue = Integer.valueOf(checkBox.getTag().toString());
                                if (checkBox.isChecked()) {
                                    item.chooses.add(tagValue);
                                } else {
                                    try {
                                        // Boxing to Integer selects List.remove(Object), which
                                        // removes the value. Untagging box 2 removes the element
                                        // 2, not the element at index 2.
                                        item.chooses.remove(Integer.valueOf(tagValue));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            checkBox.setTag(i + 1);
                            multipleChooseLayout.addView(checkBox);
                            checkBox.setText(chooseItem.get(i));
                        }
                    }
                    // Checks the button that matches the stored answer. With no stored answer, as
                    // after resetAnswers, every button is unchecked.
                    if (item.questType == 0) {
                        for (int i = 0; i < chooseItem.size(); i++) {
                            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
                            if (!TextUtils.isEmpty(item.answer)) {
                                if (Integer.parseInt(item.answer) == (i + 1)) {
                                    radioButton.setChecked(true);
                                }
                            } else {
                                radioButton.setChecked(false);
                            }
                        }
                    } else if (item.questType == 1) {
                        // Stored choices are 1-based, so chooses [1, 3] checks children 0 and 2.
                        for (Integer index : item.chooses) {
                            int index1 = index - 1;
                            CheckBox checkBox = (CheckBox) multipleChooseLayout.getChildAt(index1);
                            checkBox.setChecked(true);
                        }
                        // After a reset, when chooses is empty, this loop unchecks the children
                        // before the last one.
                        if (item.chooses.size() == 0) {
                            int childCount = multipleChooseLayout.getChildCount();
                            for (int i = 0; i < childCount - 1; i++) {
                                CheckBox checkBox = (CheckBox) multipleChooseLayout.getChildAt(i);
                                checkBox.setChecked(false);
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Package-visible so HuaFuSubmitCallback can call it through the adapter. It routes the reply
     * to this activity's handler, where result 34 opens the RiskTestDialog.
     */
    final void submitRiskCheck(String accRiskLevel) {
        QlMobileApp mainApp = QlMobileApp.getInstance();
        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = protocalIndex;
        info.accRiskLevel = accRiskLevel;
        if (fromWhere == 1) {
            mainApp.mTradeqqNet.setMainHandler(handler);
            AccountInfo.BasicInfo basicInfo = mainApp.qqAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(mainApp.mTradeqqNet, info);
        } else {
            mainApp.mTradegpNet.setMainHandler(handler);
            AccountInfo.BasicInfo basicInfo = mainApp.gpAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(mainApp.mTradegpNet, info);
        }
    }

    /**
     * 取试题信息
     */
    private void requestQuestions(String protocalIndex) {
        QlMobileApp mainApp = QlMobileApp.getInstance();
        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = protocalIndex;
        // Each request first points its network's handler at this activity, so the reply is parsed
        // in onMessage's result-36 branch. That branch then chains to requestAnswers.
        if (fromWhere == 1) {
            mainApp.mTradeqqNet.setMainHandler(handler);
            AccountInfo.BasicInfo basicInfo = mainApp.qqAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            mainApp.mTradeqqNet.requestSdx36(info);
        } else {
            mainApp.mTradegpNet.setMainHandler(handler);
            AccountInfo.BasicInfo basicInfo = mainApp.gpAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            mainApp.mTradegpNet.querySdxE(info);
        }
    }

    /**
     * 取答案信息
     */
    private void requestAnswers(String protocalIndex) {
        QlMobileApp mainApp = QlMobileApp.getInstance();
        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = protocalIndex;
        // Sent from the result-36 branch once the questions exist. Its rows feed the result-37
        // branch.
        if (fromWhere == 1) {
            mainApp.mTradeqqNet.setMainHandler(handler);
            AccountInfo.BasicInfo basicInfo = mainApp.qqAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            mainApp.mTradeqqNet.requestSdx37(info);
        } else {
            mainApp.mTradegpNet.setMainHandler(handler);
            AccountInfo.BasicInfo basicInfo = mainApp.gpAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            mainApp.mTradegpNet.querySdxD(info);
        }
    }

    /**
     * 取试卷信息
     */
    private void requestPaperInfo(String protocalIndex) {
        QlMobileApp mainApp = QlMobileApp.getInstance();
        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = protocalIndex;
        // The last step of the chain. Its reply builds the adapter in the result-39 branch.
        if (fromWhere == 1) {
            mainApp.mTradeqqNet.setMainHandler(handler);
            AccountInfo.BasicInfo basicInfo = mainApp.qqAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            mainApp.mTradeqqNet.requestSdx39(info);
        } else {
            mainApp.mTradegpNet.setMainHandler(handler);
            AccountInfo.BasicInfo basicInfo = mainApp.gpAccountInfo.mBasicInfo;
            info.zjzh = basicInfo.ZJZH;
            info.tradePwd = basicInfo.PassWord;
            mainApp.mTradegpNet.querySdxB(info);
        }
    }
}

/*
 * Shows a questionnaire that arrives in the intent extras as a vertical list, with one
 * single-choice question per row and a submit row at the end. Each radio selection is written
 * straight into the RiskCheckData of that row. Submit checks that every question has an answer and
 * joins the answers into an "order:answer;" string. It then sends that string, with the account id
 * and trade password of the connection that fromWhere selects, through
 * RequestBuilder.sendSdxUpdate. The reply comes back through onMessage, which shows a toast and
 * closes the screen.
 */
package com.sellalia.ui.huabao.sdx;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.sellalia.login.RiskCheckData;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DebugLog;

import java.util.List;

/**
 * 适当性问卷/风险等级调查表
 */
public class HuaBaoRiskCheckActivity extends BaseActivity {

    /**
     * Logging tag, taken from RiskCheckActivity's simple name, not from this class.
     */
    private static final String TAG = RiskCheckActivity.class.getSimpleName();
    /**
     * Read from the "protical_index" extra and sent as ProtocalIndex with the submission.
     */
    private String protocalIndex;
    /**
     * 1 selects the qq network and account in submitRiskCheck; any other value, including the
     * default 0 when the extra is absent, selects the gp pair.
     */
    private int fromWhere;

    /**
     * The RecyclerView that shows the question rows and the submit row.
     */
    RecyclerView recyclerView;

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
        // The back control is hidden and blanked, so this screen has no back button of its own.
        findViewById(R.id.tv_back).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_back)).setText("");
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView.RecycledViewPool recycledViewPool = recyclerView.getRecycledViewPool();
        // Question rows (view type 0) are kept out of the shared recycled pool. bindData adds
        // radio buttons only to an empty group, so a pooled row that already holds one question's
        // buttons would otherwise show them for another question.
        recycledViewPool.setMaxRecycledViews(0, 0);

        TextView tvTitle = findViewById(R.id.tv_title);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                // The extra keys must match the sender's spelling exactly, "protical_index"
                // included.
                protocalIndex = extras.getString("protical_index");
                fromWhere = extras.getInt("from_where");
                tvTitle.setText(extras.getString("paper_title"));
                // Unchecked cast. The adapter keeps this same list and appends its sentinel row to
                // it.
                List<RiskCheckData> items = (List<RiskCheckData>) extras.getSerializable("paper_item");
                // With a null or empty list no adapter is set and the screen stays empty.
                if (items != null && items.size() > 0) {
                    HuaBaoRiskCheckAdapter adapter = new HuaBaoRiskCheckAdapter(this, items);
                    recyclerView.setAdapter(adapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initOther() {

    }

    @Override
    public void onMessage(Message msg) {
        // Only what 100 with arg1 34 and what 102 with a String payload are acted on. Both show a
        // toast and finish. Other values are ignored.
        switch (msg.what) {
            case 100:
                int result = msg.arg1;
                if (result == 34) {
                    RecordSet recordSet = (RecordSet) msg.obj;
                    // Field 559 of the returned RecordSet is shown to the user as the result text.
                    String tips = recordSet.getText(559);
                    Toast.makeText(HuaBaoRiskCheckActivity.this, tips, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    Toast.makeText(HuaBaoRiskCheckActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    /**
     * Adapter over the questions plus one trailing "last_item" row, which becomes the submit
     * button.
     */
    private class HuaBaoRiskCheckAdapter extends RecyclerView.Adapter<HuaBaoRiskCheckAdapter.HuaBaoRiskCheckViewHolder> {

        private List<RiskCheckData> items;

        public HuaBaoRiskCheckAdapter(Context mContext, List<RiskCheckData> items) {
            // The caller's list is used directly, not copied. Appending the sentinel makes it one
            // longer, e.g. 3 questions become 4 items, and the submit loops below must skip that
            // extra item.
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
        public void onBindViewHolder(@NonNull HuaBaoRiskCheckAdapter.HuaBaoRiskCheckViewHolder holder, int position) {
            holder.bindData(items.get(position));
        }

        @NonNull
        @Override
        public HuaBaoRiskCheckAdapter.HuaBaoRiskCheckViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
            // The int passed here is the view type from getItemViewType despite its name: 0
            // inflates a question row and 1 inflates the submit row.
            if (position == 0) {
                View itemView = getLayoutInflater().inflate(R.layout.activity_rise_check_item, viewGroup, false);
                return new HuaBaoRiskCheckAdapter.HuaBaoRiskCheckViewHolder(itemView, position);
            } else {
                View itemView = getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, viewGroup, false);
                return new HuaBaoRiskCheckAdapter.HuaBaoRiskCheckViewHolder(itemView, position);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position gets type 1. With 4 items, positions 0 to 2 are questions and
            // position 3 is the submit row.
            return position != (items.size() - 1) ? 0 : 1;
        }

        class HuaBaoRiskCheckViewHolder extends RecyclerView.ViewHolder {

            /**
             * Inflater used by bindData to create the radio buttons.
             */
            private LayoutInflater inflater = getLayoutInflater();
            private TextView titleView;
            private RadioGroup radioGroup;
            private RiskCheckData item;

            /**
             * Only the view-type 0 branch sets titleView and radioGroup, so bindData must not
             * reach them for the submit row; its title check keeps it away.
             */
            HuaBaoRiskCheckViewHolder(@NonNull View itemView, int position) {
                super(itemView);
                if (position == 0) {
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    radioGroup = itemView.findViewById(R.id.rg_check_datas);
                    // item stays null until the first bind, so a check change before that is
                    // ignored.
                    radioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
                        if (item != null) {
                            RadioButton radioButton = radioGroup.findViewById(i);
                            // The tag is the 1-based option index set in bindData, so choosing the
                            // second option stores "2".
                            item.answer = String.valueOf(radioButton.getTag());
                            DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + item.answer);
                        }
                    });
                } else {
                    itemView.findViewById(R.id.button_submit).setOnClickListener(v -> {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("您还有第");
                        boolean isFinish = true;
                        for (RiskCheckData checkData : items) {
                            // Unanswered questions are collected by order number. With questions 2
                            // and 5 empty, the message becomes "您还有第2,5,", and the next step trims
                            // it.
                            if (TextUtils.isEmpty(checkData.answer) && !"last_item".equals(checkData.title)) {
                                stringBuilder.append(checkData.orderNum);
                                stringBuilder.append(",");
                                isFinish = false;
                            }
                        }
                        if (!isFinish) {
                            // Drops the trailing comma before the suffix is added. This is reached
                            // only when at least one number was appended, so the builder is never
                            // empty here.
                            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                            stringBuilder.append("题没有做完.");
                            Toast.makeText(HuaBaoRiskCheckActivity.this, stringBuilder.toString(), Toast.LENGTH_SHORT).show();
                        } else {
                            // Clears the warning prefix so the same builder can hold the answer
                            // string.
                            stringBuilder.replace(0, stringBuilder.length(), "");
                            for (RiskCheckData checkData : items) {
                                if (!"last_item".equals(checkData.title)) {
                                    // Builds one "order:answer;" entry per question. Answers 2, 1
                                    // and 4 give "1:2;2:1;3:4;".
                                    stringBuilder.append(checkData.orderNum);
                                    stringBuilder.append(":");
                                    stringBuilder.append(checkData.answer);
                                    stringBuilder.append(";");
                                }
                            }
                            DebugLog.logDebug(TAG, "onClick: " + stringBuilder.toString());
                            submitRiskCheck(stringBuilder.toString());
                        }
                    });
                }
            }

            /**
             * Binds a question row. The sentinel item leaves the submit row untouched.
             */
            public void bindData(RiskCheckData item) {
                this.item = item;
                if (!"last_item".equals(this.item.title)) {
                    List<String> chooseItem = item.chooseItem;
                    titleView.setText(item.title);
                    int radioGroupChildCount = radioGroup.getChildCount();
                    // Radio buttons are built only on the first bind of this holder. Each button's
                    // tag is its 1-based position, which later becomes the stored answer.
                    if (radioGroupChildCount <= 0) {
                        for (int i = 0; i < chooseItem.size(); i++) {
                            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
                            radioButton.setTag(i + 1);
                            radioGroup.addView(radioButton);
                            radioButton.setText(chooseItem.get(i));
                        }
                    }

                    // Restores a saved answer by checking the button at index answer-1. Checking
                    // it fires the group listener, which writes the same value back into
                    // item.answer.
                    for (int i = 0; i < chooseItem.size(); i++) {
                        RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
                        if (!TextUtils.isEmpty(item.answer)) {
                            if (Integer.valueOf(item.answer) == (i + 1)) {
                                radioButton.setChecked(true);
                                break;
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Points the chosen network's main handler at this activity, so its reply reaches onMessage,
     * then sends the answer string together with the account id and trade password.
     */
    private void submitRiskCheck(String accRiskLevel) {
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

}

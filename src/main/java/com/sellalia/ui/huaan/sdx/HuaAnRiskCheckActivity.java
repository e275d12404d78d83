/*
 * Shows a risk questionnaire passed in through the intent extras, collects its single- and
 * multiple-choice answers, and submits them. initParams reads the questions and builds
 * RiskCheckAdapter, which appends a placeholder item titled "last_item" that renders as the submit
 * button. Each question row writes the user's picks back into its RiskCheckData: answer for single
 * choice, the chooses list for multiple choice. Submit checks that every question is answered,
 * encodes the answers into one string and sends it with the protocol index over the qq or gp trade
 * connection, as chosen by from_where. A what-100 reply with arg1 34, or a what-102 string error,
 * shows a toast and closes the screen.
 */
package com.sellalia.ui.huaan.sdx;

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
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.login.RiskCheckData;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DebugLog;

import java.util.Iterator;
import java.util.List;

public class HuaAnRiskCheckActivity extends BaseActivity {

    /**
     * The tag comes from RiskCheckActivity, so debug lines from this screen are logged under that
     * class's name.
     */
    private static final String logTag = RiskCheckActivity.class.getSimpleName();

    /**
     * Taken from the "protical_index" extra and sent unchanged as ProtocalIndex.
     */
    private String protocolIndex;

    /**
     * 1 selects the qq connection and account. Any other value, including 0 when the extra is
     * missing, selects the gp ones.
     */
    private int fromWhere;

    RecyclerView questionList;

    /**
     * 提交风险评测问题答案
     */
    private void submitRiskAnswers(String answersKey) {

        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        // answersKey is the string built by the submit button, e.g. "1:2;2:1:3;".
        sdxInfo.accRiskLevel = answersKey;
        // Both branches fill the same fields and only pick which account and connection to use.
        // The handler is set on that same connection, so its reply reaches onMessage.
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;

            RequestBuilder.sendSdxUpdate(app.mTradeqqNet, sdxInfo);
        }else {
            app.mTradegpNet.setHandler(handler);
            sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;

            RequestBuilder.sendSdxUpdate(app.mTradegpNet, sdxInfo);
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 100: {
                // arg1 34 is treated as the reply to the update. Its field 559 is shown as text
                // before closing.
                if (msg.arg1 == 34) {
                    RecordSet resultSet = (RecordSet) msg.obj;
                    Toast.makeText(this, resultSet.getText(559), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            case 102: {
                // Only String errors are shown and close the screen. Any other obj under 102
                // leaves it open.
                if (msg.obj instanceof String) {
                    String errMsg = (String) msg.obj;
                    Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        questionList = findViewById(R.id.recyclerView);
        questionList.setLayoutManager(new LinearLayoutManager(this));
        // View type 0 (question rows) gets a shared pool size of zero, so no question holder is
        // handed to a different position from the pool. bind adds radio buttons only into an empty
        // group and adds checkboxes on every call, so a reused holder would mix option views.
        questionList.getRecycledViewPool().setMaxRecycledViews(0, 0);

        TextView tv_title = findViewById(R.id.tv_title);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Any exception while reading extras or building the adapter is printed, and the list
            // is then left without an adapter.
            try {
                protocolIndex = bundle.getString("protical_index");
                fromWhere = bundle.getInt("from_where");
                tv_title.setText(bundle.getString("paper_title"));
                final List<RiskCheckData> checkItems = (List<RiskCheckData>) bundle.getSerializable("paper_item");
                // A missing or empty question list means no adapter is set, so the submit button
                // is not shown either.
                if (checkItems != null && checkItems.size() > 0) {
                    RiskCheckAdapter adapter = new RiskCheckAdapter(this, checkItems);
                    questionList.setAdapter(adapter);
                }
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
    protected void initOther() {
    }

    private class RiskCheckAdapter extends RecyclerView.Adapter<RiskCheckAdapter.RiskCheckViewHolder> {

        private List<RiskCheckData> questions;

        public RiskCheckAdapter(Context context, List<RiskCheckData> riskCheckItems) {
            // Keeps the caller's list itself and appends to it, so the extra's list grows by one
            // item.
            this.questions = riskCheckItems;
            //因为最后的是一个按钮，所以手动加了一个
            RiskCheckData data = new RiskCheckData();
            // This title marks the placeholder, and every loop and bind below skips items by it.
            // With 5 questions the list becomes 6 long, and position 5 is the button.
            data.title = "last_item";
            this.questions.add(data);
        }

        @Override
        public int getItemCount() {
            return questions.size();
        }

        @Override
        public void onBindViewHolder(RiskCheckViewHolder holder, int position) {
            RiskCheckData data = questions.get(position);
            holder.bind(data);
        }

        @Override
        public RiskCheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View itemView = getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false);
                return new RiskCheckViewHolder(itemView, viewType);
            } else {
                View itemView = getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false);
                return new RiskCheckViewHolder(itemView, viewType);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the final position gets type 1. For 6 items, positions 0 to 4 are questions and
            // 5 is the button.
            if (position != questions.size() - 1) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * 题目的ViewHolder
         */
        class RiskCheckViewHolder extends RecyclerView.ViewHolder {

            private TextView titleView;
            private RadioGroup radioGroup;
            /**
             * Set in bind. The radio listener writes into it, and the null check covers a check
             * change before the first bind.
             */
            private RiskCheckData currentQuestion;
            private LinearLayout checkBoxContainer;

            private LayoutInflater inflater = getLayoutInflater();

            RiskCheckViewHolder(final View itemView, int viewType) {
                super(itemView);
                if (viewType == 0) {
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    radioGroup = itemView.findViewById(R.id.rg_check_datas);
                    checkBoxContainer = itemView.findViewById(R.id.line_multiple_choose);
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (currentQuestion != null) {
                                RadioButton checkedButton = group.findViewById(checkedId);
                                // The tag is the 1-based option number, so picking the third
                                // option stores "3".
                                currentQuestion.answer = String.valueOf(checkedButton.getTag());
                                DebugLog.logDebug(logTag, "onCheckedChanged: answer = " + currentQuestion.answer);
                            }
                        }
                    });

                } else {
                    View submit = itemView.findViewById(R.id.button_submit);
                    submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 判断所有题目是否做完
                            boolean isSubmitAll = true;
                            StringBuilder sb = new StringBuilder();
                            sb.append("您还有第");
                            for (RiskCheckData data : questions) {
                                if (data.questType == 0) {
                                    if (TextUtils.isEmpty(data.answer)) {
                                        if (!"last_item".equals(data.title)) {
                                            sb.append(data.orderNum);
                                            sb.append(",");
                                            isSubmitAll = false;
                                        }
                                    }
                                } else if (data.questType == 1) {
                                    if (!"last_item".equals(data.title)) {
                                        if (!(data.chooses.size() > 0)) {
                                            sb.append(data.orderNum);
                                            sb.append(",");
                                            isSubmitAll = false;
                                        }
                                    }
                                }
                            }
                            if (!isSubmitAll) {
                                // Drops the trailing comma. With questions 2 and 5 unanswered the
                                // message reads "您还有第2,5题没有做完."
                                sb.deleteCharAt(sb.length() - 1);
                                sb.append("题没有做完.");
                                Toast.makeText(HuaAnRiskCheckActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // 将题目答案转成拟定格式
                            sb.replace(0, sb.length(), "");
                            for (RiskCheckData data : questions) {
                                if (!"last_item".equals(data.title)) {
                                    // Each question becomes orderNum:answer; for single choice, or
                                    // orderNum:c1:c2; for multiple choice in the order the boxes
                                    // were ticked. For example, Q1 with option 2 and Q2 with
                                    // options 1 then 3 gives "1:2;2:1:3;". Other types yield just
                                    // "n:;".
                                    sb.append(data.orderNum);
                                    sb.append(":");
                                    if (data.questType == 0) {
                                        sb.append(data.answer);
                                    } else if (data.questType == 1) {
                                        for (int i = 0; i < data.chooses.size(); i++) {
                                            Integer integer = data.chooses.get(i);
                                            if (i == data.chooses.size() - 1) {
                                                sb.append(integer);
                                            } else {
                                                sb.append(integer).append(":");
                                            }
                                        }
                                    }
                                    sb.append(";");
                                }
                            }
                            DebugLog.logDebug(logTag, "onClick: " + sb.toString());

                            // 提交答案
                            submitRiskAnswers(sb.toString());
                        }
                    });
                }
            }

            public void bind(final RiskCheckData data) {
                currentQuestion = data;

                // The placeholder holder was built from the button layout and has no title or
                // option views, so nothing is bound for it.
                if (!"last_item".equals(currentQuestion.title)) {

                    List<String> chooses = data.chooseItem;

                    titleView.setText(data.title);


                    if (data.questType == 0) {    // 单选
                        // The group is filled only when it is empty, so binding the same holder
                        // again does not duplicate the radio buttons.
                        if (radioGroup.getChildCount() <= 0) {
                            for (int i = 0; i < chooses.size(); i++) {
                                RadioButton button = (RadioButton) inflater
                                        .inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
                                // 1-based tags match the answer format and the restore check
                                // below, where answer k selects the child at index k-1.
                                button.setTag(i + 1);
                                radioGroup.addView(button);
                                button.setText(chooses.get(i));
                            }
                        }
                    } else if (data.questType == 1) {  // 多选
                        for (int i = 0; i < chooses.size(); i++) {
                            final CheckBox checkBox = (CheckBox) inflater
                                    .inflate(R.layout.activity_risk_check_checkbox, radioGroup, false);
                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The tag is read back as the 1-based option. Ticking appends
                                    // it to chooses, and unticking removes every copy of it.
                                    int i = Integer.valueOf(checkBox.getTag().toString());
                                    if (checkBox.isChecked()) {
                                        data.chooses.add(i);
                                    } else {
                                        checkBox.setChecked(false);
                                        Iterator<Integer> iterator = data.chooses.iterator();
                                        while (iterator.hasNext()) {
                                            Integer integer = iterator.next();
                                            // Comparing Integer with an int unboxes, so this
                                            // compares by value rather than by reference.
                                            if (integer == i) {
                                                iterator.remove();
                                            }
                                        }
                                    }
                                }
                            });
                            checkBox.setTag(i + 1);
                            checkBoxContainer.addView(checkBox);
                            checkBox.setText(chooses.get(i));
                        }
                    }

                    // Restores a saved single answer, which must be a numeric string for
                    // Integer.valueOf. Answer "3" checks the child at index 2. The group's
                    // listener then fires and stores the same value back into answer.
                    if (data.questType == 0) { // 设置题目原答案
                        for (int j = 0; j < chooses.size(); j++) {
                            int checkedId = j;
                            RadioButton child = (RadioButton) radioGroup.getChildAt(checkedId);
                            if (!TextUtils.isEmpty(data.answer)) {
                                String answer = data.answer;
                                int k = Integer.valueOf(answer);
                                if (k == j + 1) {
                                    child.setChecked(true);
                                    break;
                                }
                            }
                        }
                    } else if (data.questType == 1) {
                        List<Integer> chooses1 = data.chooses;
                        for (Integer k : chooses1) {
                            // chooses holds 1-based numbers, hence k-1. setChecked does not fire
                            // the box's OnClickListener, so chooses is not added to again.
                            CheckBox child = (CheckBox) checkBoxContainer.getChildAt(k - 1);
                            child.setChecked(true);
                        }
                    }
                }
            }
        }

    }


}

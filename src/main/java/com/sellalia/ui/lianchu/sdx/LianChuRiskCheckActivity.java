/*
 * Shows a risk-assessment questionnaire taken from the intent extras and submits the chosen
 * answers. initParams hands the question list to RiskCheckAdapter, which appends a sentinel item
 * titled "last_item" so that the final row renders as the submit button rather than as a question.
 * Each question row's radio group writes the 1-based position of the picked option into that
 * item's answer. The submit handler checks that every non-sentinel item has an answer, joins them
 * as "orderNum:answer;" and sends the result through submitRiskCheck; onMessage shows the reply in
 * a toast and closes the screen.
 */
package com.sellalia.ui.lianchu.sdx;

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

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.login.RiskCheckData;
import com.sellalia.utils.DebugLog;

import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;

import java.util.List;

public class LianChuRiskCheckActivity extends BaseActivity {
    private static final String TAG = LianChuRiskCheckActivity.class.getSimpleName();
    RecyclerView recyclerView;
    /**
     * Protocol index read from the "protical_index" extra and copied into every submit request.
     */
    private String protocolIndex;
    /**
     * Value of the "from_where" extra; 1 selects the qq account and connection in submitRiskCheck,
     * and any other value, including 0 when the extra is missing, selects the gp one.
     */
    private int fromWhere;

    @Override
    protected void initView() {

    }

    @Override
    protected void initParams() {
        // The back control is hidden and its text cleared, so this screen offers no on-screen way
        // back.
        findViewById(R.id.tv_back).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_back)).setText("");
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A pool size of 0 for view type 0 drops scrapped question rows instead of reusing them,
        // so a row whose radio buttons were built for one question is never handed to another
        // question.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        TextView tvTitle = findViewById(R.id.tv_title);
        Bundle bundle = getIntent().getExtras();
        // With no extras nothing is read and the list gets no adapter.
        if (bundle != null) {
            try {
                protocolIndex = bundle.getString("protical_index");
                fromWhere = bundle.getInt("from_where");
                tvTitle.setText(bundle.getString("paper_title"));
                // The cast to the question list is unchecked; a failure here or anywhere in this
                // block is only printed, and the list is left without an adapter.
                List<RiskCheckData> scoreDataList = (List<RiskCheckData>) bundle.getSerializable("paper_item");
                // An empty or missing list sets no adapter, so neither questions nor the submit
                // row appear.
                if (scoreDataList != null && scoreDataList.size() > 0) {
                    // The adapter appends its sentinel to this same list object.
                    RiskCheckAdapter mAdapter = new RiskCheckAdapter(this, scoreDataList);
                    recyclerView.setAdapter(mAdapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    public void onMessage(Message message) {
        // what 100 with arg1 34 is handled as the reply to the update request, and what 102 as a
        // message carried as a String; both close the screen after the toast, and other messages
        // are ignored.
        switch (message.what) {
            case 100:
                if (message.arg1 == 34) {
                    RecordSet recordSet = (RecordSet) message.obj;
                    // Text of field 559 of the reply is shown as it is.
                    String errorId = recordSet.getText(559);
                    Toast.makeText(LianChuRiskCheckActivity.this, errorId, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case 102:
                Object obj = message.obj;
                if (obj instanceof String) {
                    Toast.makeText(LianChuRiskCheckActivity.this, obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    /**
     * 提交风测
     *
     * @param answer
     */
    private void submitRiskCheck(String answer) {
        // Setting this activity's handler on the chosen connection before sending routes the reply
        // to onMessage.
        QlMobileApp application = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        // answer is the joined string built by the submit button, for example "1:2;2:1;3:4;".
        sdxInfo.accRiskLevel = answer;
        if (fromWhere == 1) {
            application.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo qqBasicInfo = application.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = qqBasicInfo.ZJZH;
            sdxInfo.tradePwd = qqBasicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(application.mTradeqqNet, sdxInfo);
        } else {
            application.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo gpBasicInfo = application.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = gpBasicInfo.ZJZH;
            sdxInfo.tradePwd = gpBasicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(application.mTradegpNet, sdxInfo);
        }
    }

    @Override
    protected void initOther() {

    }

    /**
     * Binds the question list plus one trailing sentinel; view type 1 is used only for the last
     * position, which holds the sentinel.
     */
    private class RiskCheckAdapter extends RecyclerView.Adapter<RiskCheckAdapter.RiskCheckViewHolder> {

        private List<RiskCheckData> items;

        /**
         * context is not stored; both layouts are inflated through the activity's own inflater.
         */
        public RiskCheckAdapter(Context context, List<RiskCheckData> items) {
            this.items = items;
            RiskCheckData riskData = new RiskCheckData();
            riskData.title = "last_item";
            // Example: 3 questions become 4 items, and position 3 gets view type 1 and the submit
            // layout.
            this.items.add(riskData);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RiskCheckViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @NonNull
        @Override
        public RiskCheckViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
            } else {
                return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last index becomes the button row, which relies on the sentinel being
            // appended last with nothing added after it.
            if (position != items.size() - 1) {
                return 0;
            } else {
                return 1;
            }
        }

        class RiskCheckViewHolder extends RecyclerView.ViewHolder {

            private TextView titleView;
            private RadioGroup choiceGroup;

            /**
             * Item currently bound to this holder; the radio listener writes into it, so bind must
             * set it before checking any button.
             */
            private RiskCheckData item;
            private LayoutInflater inflater = getLayoutInflater();

            /**
             * @param itemView
             * @param viewType 0，风控题具体的条目；1，提交按钮
             */
            RiskCheckViewHolder(View itemView, int viewType) {
                // Listeners are installed once, here, and not in bind, so they act on whichever
                // item bind stored last.
                super(itemView);
                if (viewType == 0) {
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    choiceGroup = itemView.findViewById(R.id.rg_check_datas);
                    choiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        /**
                         * <p>Called when the checked radio button has changed. When the
                         * selection is cleared, checkedId is {@link View#NO_ID}.</p>
                         *
                         * @param group     the group in which the checked radio button has changed
                         * @param checkedId the unique identifier of the newly checked radio button
                         */
                        @Override
                        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                            // The tag set in bind is the option's 1-based position, so picking the
                            // second option stores "2"; nothing is written before the row has been
                            // bound.
                            if (item != null) {
                                RadioButton button = group.findViewById(checkedId);
                                item.answer = String.valueOf(button.getTag());
                                DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + item.answer);
                            }

                        }
                    });
                } else {
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // finished drops to 0 as soon as one question lacks an answer; the
                            // sentinel has no answer and is skipped by its title.
                            int finished = 1;
                            StringBuilder builder = new StringBuilder();
                            builder.append("您还有第");
                            for (RiskCheckData item : items) {
                                // Example: questions 2 and 5 unanswered build "您还有第2,5," before
                                // the trailing comma is removed.
                                if (TextUtils.isEmpty(item.answer) && !"last_item".equals(item.title)) {
                                    builder.append(item.orderNum).append(",");
                                    finished = 0;
                                }
                            }
                            if (finished == 0) {
                                // Removes the trailing comma, giving "您还有第2,5题没有做完." once the
                                // suffix is appended.
                                builder.deleteCharAt(builder.length() - 1);
                                Toast.makeText(LianChuRiskCheckActivity.this, builder.append("题没有做完.").toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                // Clears the prompt prefix so that the same builder can hold the
                                // answer string.
                                builder.replace(0, builder.length(), "");
                                for (RiskCheckData riskCheckData : items) {
                                    if (!"last_item".equals(riskCheckData.title)) {
                                        // Answers are appended in list order, for example
                                        // "1:2;2:1;" for two questions.
                                        builder.append(riskCheckData.orderNum).append(":").append(riskCheckData.answer).append(";");
                                    }
                                }
                                DebugLog.logDebug(TAG, "onClick: " + builder.toString());
                                submitRiskCheck(builder.toString());
                            }
                        }
                    });
                }
            }

            public void bind(RiskCheckData riskCheckData) {
                // Stored first because setChecked below fires the listener, which writes into
                // item.
                item = riskCheckData;
                // The sentinel row has no title or choices to fill.
                if ("last_item".equals(item.title)) {
                } else {
                    List<String> chooseItem = riskCheckData.chooseItem;
                    titleView.setText(riskCheckData.title);
                    int count = choiceGroup.getChildCount();
                    // Buttons are created only while the group is empty, so a holder keeps the
                    // options from its first bind; the tag i+1 is the value that is later saved as
                    // the answer.
                    if (count <= 0) {
                        for (int i = 0; i < chooseItem.size(); i++) {
                            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, choiceGroup, false);
                            radioButton.setTag(i + 1);
                            choiceGroup.addView(radioButton);
                            radioButton.setText(chooseItem.get(i));
                        }
                    }
                    // Restores a saved answer by parsing it back to the 1-based index and checking
                    // only that button; an empty answer checks nothing.
                    for (int i = 0; i < chooseItem.size(); i++) {
                        RadioButton button = (RadioButton) choiceGroup.getChildAt(i);
                        if (!TextUtils.isEmpty(riskCheckData.answer)) {
                            Integer answer = Integer.valueOf(riskCheckData.answer);
                            if (answer == i + 1) {
                                button.setChecked(true);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}

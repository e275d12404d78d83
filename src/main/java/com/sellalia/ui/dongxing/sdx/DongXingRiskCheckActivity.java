/*
 * Presents a single-choice risk questionnaire taken from the intent extras and submits the chosen
 * answers over one of two trade connections. The questions in the shared list are rendered by
 * RiskCheckAdapter, which adds a trailing placeholder entry whose row carries the submit button.
 * Question rows store the checked option's tag in their RiskCheckData, and the submit handler
 * walks the same list to report unanswered questions or to build the answer string for
 * submitRiskCheck. onMessage handles the connection's reply by showing a toast and finishing the
 * activity.
 */
package com.sellalia.ui.dongxing.sdx;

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

import java.util.List;

public class DongXingRiskCheckActivity extends BaseActivity {
    private static final String TAG = RiskCheckActivity.class.getSimpleName();

    RecyclerView recyclerView;


    /**
     * Selects the source account in submitRiskCheck. The value 1 means the qq connection and
     * account; anything else means gp, including the default 0 when from_where is missing.
     */
    private int fromWhere;
    /**
     * Passed through as ProtocalIndex of the SdxInfo sent on submit.
     */
    private String protocolIndex;

    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_back)).setText("");
        recyclerView =  findViewById(R.id.recyclerView);
        //布局管理
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Keeps type-0 rows out of the recycled pool. bind adds radio buttons only to an empty
        // group, so a holder reused for another question would keep the old options.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        TextView textTitle=findViewById(R.id.tv_title);
        Bundle bundle = getIntent().getExtras();
        // If the intent has no extras, no adapter is set and only the header shows.
        if (bundle != null) {
            try {
                protocolIndex = bundle.getString("protical_index");
                fromWhere = bundle.getInt("from_where");
                textTitle.setText(bundle.getString("paper_title"));
                List<RiskCheckData> riskCheckDatas = (List<RiskCheckData>) bundle.getSerializable("paper_item");
                // If the list is null or empty, no adapter is created, so the submit row is
                // missing too.
                if(riskCheckDatas != null && riskCheckDatas.size() > 0) {
                    RiskCheckAdapter welcomeAdapter = new RiskCheckAdapter(this, riskCheckDatas);
                    recyclerView.setAdapter(welcomeAdapter);
                }
            } catch (Exception e) {
                // The error is only printed. Values read before the failure remain, and the list
                // may be left empty.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initData(Bundle bundle) {
        // The layout is set here because initParams finds its views in it and must run after this.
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

    @Override
    public void onMessage(Message msg) {
        // what 102 with a String obj shows that text and finishes. what 100 with arg1 34 shows the
        // RecordSet's text for field 559 and finishes. Other messages are ignored.
        switch (msg.what) {
            case 102:
                Object errorObj = msg.obj;
                if (errorObj instanceof String) {
                    Toast.makeText(this, errorObj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case 100:
                if (msg.arg1 == 34) {
                    RecordSet rsData = (RecordSet) msg.obj;
                    Toast.makeText(this, rsData.getText(559), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * riskItems always ends with the placeholder from the constructor, so the item count is one
     * more than the number of questions.
     */
    private class RiskCheckAdapter extends RecyclerView.Adapter<RiskCheckAdapter.RiskCheckViewHolder> {
        private List<RiskCheckData> riskItems;

        public RiskCheckAdapter(Context context, List<RiskCheckData> itemData) {
            // Adds the placeholder to the list that was passed in, not to a copy, so the caller's
            // list changes too.
            riskItems = itemData;
            // trailing placeholder row that holds the submit button
            final RiskCheckData itemData2 = new RiskCheckData();
            itemData2.title = "last_item";
            riskItems.add(itemData2);
        }

        @Override
        public int getItemCount() {
            return riskItems.size();
        }

        @Override
        public void onBindViewHolder(RiskCheckViewHolder holder, int index) {
            holder.bind(riskItems.get(index));
        }

        @Override
        public RiskCheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0)
                return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
            return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
        }


        @Override
        public int getItemViewType(int position) {
            // Only the last position is type 1, the button row. For two questions, positions 0 and
            // 1 are type 0 and position 2 is type 1.
            if(position != riskItems.size() - 1) return 0;
            return 1;
        }

        class RiskCheckViewHolder extends RecyclerView.ViewHolder {
            private final LayoutInflater inflater = getLayoutInflater();

            private TextView titleView;
            private RadioGroup radioGroup;

            /**
             * Set on each bind and read by the radio-group listener to know which question a check
             * belongs to.
             */
            private RiskCheckData currentItem;

            public void bind(final RiskCheckData rowData) {
                currentItem = rowData;
                // The placeholder row has no question views, so only currentItem is set for it.
                if (!"last_item".equals(currentItem.title)) {
                    List<String> listData = rowData.chooseItem;
                    titleView.setText(rowData.title);
                    // Builds the options only when the group is empty. Tags are 1-based, so
                    // checking the first option yields answer "1".
                    if (radioGroup.getChildCount() <= 0) {
                        for (int i = 0; i < listData.size(); i++) {
                            RadioButton radioItem = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
                            radioItem.setTag(i + 1);
                            radioGroup.addView(radioItem);
                            radioItem.setText(listData.get(i));
                        }
                    }
                    // Checks the button whose 1-based position matches a saved answer and returns
                    // after the first match; with no answer, nothing is checked. This setChecked
                    // call runs the listener, which stores the same value again.
                    for (int j = 0; j < listData.size(); j++) {
                        RadioButton childAt = (RadioButton) radioGroup.getChildAt(j);
                        if (!TextUtils.isEmpty(rowData.answer)) {
                            if (Integer.valueOf(rowData.answer) == j + 1) {//默认选中
                                childAt.setChecked(true);
                                return;
                            }
                        }
                    }
                }
            }
            RiskCheckViewHolder(View view, int viewType) {
                super(view);
                if (viewType == 0) {
                    titleView = view.findViewById(R.id.txt_risk_check_item_title);
                    radioGroup=  view.findViewById(R.id.rg_check_datas);
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // No write happens before the first bind. After that, the checked
                            // button's tag becomes this question's answer string.
                            if (currentItem != null) {
                                RadioButton radioButton = group.findViewById(checkedId);
                                currentItem.answer = String.valueOf(radioButton.getTag());
                                DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + currentItem.answer);
                            }
                        }
                    });
                } else {
                    view.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("您还有第");
                            // Set to 0 as soon as any non-placeholder question has an empty
                            // answer.
                            int isOK = 1;
                            for(RiskCheckData itemData : riskItems) {
                                if(TextUtils.isEmpty(itemData.answer)) {
                                    if(!"last_item".equals(itemData.title)) {
                                        sb.append(itemData.orderNum);
                                        sb.append(",");
                                        isOK = 0;
                                    }
                                }
                            }

                            if(isOK == 0) {
                                // Removes the last comma, so missing questions 1 and 4 produce
                                // 您还有第1,4题没有做完.
                                sb.deleteCharAt(sb.length() - 1);
                                sb.append("题没有做完.");
                                Toast.makeText(DongXingRiskCheckActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                // Clears the prompt, then writes orderNum:answer; for each real
                                // question. For example, answers 2 and 4 to questions 1 and 2 give
                                // 1:2;2:4;
                                sb.replace(0, sb.length(), "");
                                for(RiskCheckData itemData : riskItems) {
                                    if(!"last_item".equals(itemData.title)) {
                                        sb.append(itemData.orderNum);
                                        sb.append(":");
                                        sb.append(itemData.answer);
                                        sb.append(";");
                                    }
                                }

                                DebugLog.logDebug(TAG, "onClick: " + sb.toString());

                                submitRiskCheck(sb.toString());
                            }
                        }
                    });
                }
            }

        }
    }

    private void submitRiskCheck(String answer) {
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        sdxInfo.accRiskLevel = answer;

        // Attaches this activity's handler to the selected connection before sending so the reply
        // comes back here. The account number and password are taken from that same account's
        // basic info.
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(this.handler);
            sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(app.mTradeqqNet, sdxInfo);
        } else {
            app.mTradegpNet.setHandler(this.handler);
            sdxInfo.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(app.mTradegpNet, sdxInfo);
        }
    }
}

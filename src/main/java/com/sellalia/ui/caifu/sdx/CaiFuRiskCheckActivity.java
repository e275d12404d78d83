/*
 * Shows a questionnaire from the intent extras as a list: one row per question with radio choices,
 * then a final row with a submit button. Ticking a choice stores its 1-based position as that
 * question's answer. On submit, the button row lists any questions still unanswered; if every
 * question is answered, it builds "questNo:answer;" pairs and calls submitRiskCheck. That method
 * sends the request on the qq or gp trade connection, chosen by fromWhere, and onMessage shows the
 * reply as a toast and finishes.
 */
package com.sellalia.ui.caifu.sdx;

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
import com.sellalia.utils.DebugLog;

import java.util.List;

public class CaiFuRiskCheckActivity extends BaseActivity {
    private static final String TAG = CaiFuRiskCheckActivity.class.getSimpleName();
    /**
     * Taken from the "protical_index" extra and sent as ProtocalIndex; it is null without extras.
     */
    private String protocolIndex;
    /**
     * A value of 1 selects the qq account and connection; any other value, including 0 when the
     * extra is absent, selects gp.
     */
    private int fromWhere;
    RecyclerView recyclerView;

    @Override
    protected void initView() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // initParams finds its views in this layout, so the layout has to be in place before
        // initParams runs.
        setContentView(R.layout.activity_rise_check);

    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.tv_back)).setText("");
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Type-0 question rows get no pooled views; bindData only adds buttons to an empty group,
        // so a pooled row would carry the previous question's buttons.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0,0);
        TextView tvTitle = findViewById(R.id.tv_title);
        Bundle extras = getIntent().getExtras();

        if(extras!=null) {
            // Errors while reading extras, such as a failed cast of "paper_item", are printed, and
            // the list is left without an adapter.
            try {
                protocolIndex = extras.getString("protical_index");
                fromWhere = extras.getInt("from_where");
                tvTitle.setText(extras.getString("paper_title"));
                List<RiskCheckData> items = (List<RiskCheckData>) extras.getSerializable("paper_item");
                // With no questions, no adapter is set, so no submit row is shown.
                if(items != null && items.size()>0) {
                    RiskCheckAdapter adapter = new RiskCheckAdapter(this, items);
                    recyclerView.setAdapter(adapter);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initOther() {
    }

    @Override
    public void onMessage(Message msg) {
        // Only what 100 with arg1 34, and what 102 with a String payload, are acted on; both show
        // a toast and close the screen.
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 34:
                        // The toast shows field 559 of the returned record set.
                        RecordSet recordSet = (RecordSet)msg.obj;
                        Toast.makeText(CaiFuRiskCheckActivity.this,recordSet.getText(559),Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
                break;
            case 102:
                if(msg.obj instanceof String) {
                    Toast.makeText(CaiFuRiskCheckActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    /**
     * options looks like "1:3;2:1;", meaning question 1 took choice 3 and question 2 took choice
     * 1.
     */
    private void submitRiskCheck(String options){
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        sdxInfo.accRiskLevel = options;
        if(fromWhere==1){
            // The handler is set before the request so that the reply comes back to this activity.
            app.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(app.mTradeqqNet, sdxInfo);
        }else {
            app.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo1 = app.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo1.ZJZH;
            sdxInfo.tradePwd = basicInfo1.PassWord;
            RequestBuilder.sendSdxUpdate(app.mTradegpNet, sdxInfo);
        }
    }
    /**
     * A "last_item" sentinel is appended in the constructor, and the last position is reported as
     * type 1, which gets the button layout. With 4 questions there are 5 rows: 0 to 3 are
     * questions and 4 is the button row.
     */
    private class RiskCheckAdapter extends RecyclerView.Adapter<RiskCheckAdapter.RiskCheckViewHolder> {
        private List<RiskCheckData> items;

        /**
         * The list from the bundle is used as is and gains the sentinel, so code that walks items
         * must skip the "last_item" title.
         */
        public RiskCheckAdapter(CaiFuRiskCheckActivity mContext, List<RiskCheckData> items) {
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
        public int getItemViewType(int position) {
            return position== items.size()-1?1:0;
        }

        @Override
        public RiskCheckViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            if (viewType == 0) {
                return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);

            }else {
                return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);

            }
        }

        @Override
        public void onBindViewHolder(@NonNull final RiskCheckViewHolder holder, int position) {
            final RiskCheckData riskCheckData = items.get(position);
            holder.bindData(riskCheckData);
        }
        class RiskCheckViewHolder extends RecyclerView.ViewHolder {
            private LayoutInflater inflater = getLayoutInflater();
            private TextView titleView;
            private RadioGroup radioGroup;
            /**
             * The question bound to this row; the radio listener stores the chosen answer into it.
             */
            private RiskCheckData item;


            RiskCheckViewHolder(View itemView, int viewType) {
                super(itemView);
                if (viewType ==0) {
                    // item
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    radioGroup = itemView.findViewById(R.id.rg_check_datas);
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // Before the first bindData, item is null and check changes are
                            // dropped.
                            if(item!=null) {
                                RadioButton radioButton = group.findViewById(checkedId);
                                // The tag is the 1-based choice position, so choice 3 is stored as
                                // "3".
                                item.answer = String.valueOf(radioButton.getTag());
                                DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + item.answer);
                            }

                        }
                    });
                } else {
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unanswered questions, skipping the sentinel, add their questNo and a
                            // comma to the prefix. For example, questions 1 and 4 open give the
                            // prefix followed by "1,4,".
                            StringBuilder content = new StringBuilder();
                            content.append("您还有第");
                            boolean isAllChecked = true;
                            for (RiskCheckData i : items) {
                                if (TextUtils.isEmpty(i.answer)&&!"last_item".equals(i.title)) {
                                    isAllChecked = false;
                                    content.append(i.questNo)
                                            .append(",");
                                }
                            }
                            if(!isAllChecked){
                                // At least one number and comma precede this point, so the trimmed
                                // character is always the trailing comma.
                                content.deleteCharAt(content.length() - 1);
                                content.append("题没有做完.");
                                Toast.makeText(CaiFuRiskCheckActivity.this, content.toString(),Toast.LENGTH_SHORT).show();
                            }else{
                                // The builder is emptied and then reused to collect the answer
                                // pairs.
                                content.replace(0,content.length(),"");
                                for (RiskCheckData i : items) {
                                    if(!"last_item".equals(i.title)) {
                                        content.append(i.questNo)
                                                .append(":")
                                                .append(i.answer)
                                                .append(";");
                                    }

                                }
                                submitRiskCheck(content.toString());
                            }

                        }
                    });
                }
            }

            /**
             * Binds a question row. It adds radio buttons only when the group is still empty, then
             * checks the stored answer; the sentinel row is left as it is.
             */
            public void bindData(RiskCheckData riskCheckData) {
                item = riskCheckData;
                if (!"last_item".equals(item.title)) {
                    List<String> datas = riskCheckData.chooseItem;
                    titleView.setText(riskCheckData.title);
                    // add radio button
                    int count = radioGroup.getChildCount();
                    // Buttons are built once per holder; later binds keep them and only reset the
                    // title and checked state.
                    if (count <= 0) {
                        for (int i = 0; i < datas.size(); i++) {
                            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
                            // Tags start at 1 so they line up with the answers parsed below.
                            radioButton.setTag(i+1);
                            radioGroup.addView(radioButton);
                            radioButton.setText(datas.get(i));
                        }
                    }
                    for (int index = 0; index < datas.size(); index++) {
                        RadioButton radioButton = (RadioButton)radioGroup.getChildAt(index);
                        // answer is a tag value written by the listener, so it parses as an
                        // integer. Tags are unique, so at most one button matches and gets
                        // checked.
                        if (!TextUtils.isEmpty(riskCheckData.answer)&&Integer.valueOf(riskCheckData.answer)==(index+1)) {
                            radioButton.setChecked(true);

                        }
                    }
                }
            }

        }
    }
}

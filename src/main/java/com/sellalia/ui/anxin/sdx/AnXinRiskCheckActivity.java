/*
 * Shows a questionnaire taken from the intent extras as a vertical list, one row per question with
 * radio-button choices, followed by a single row that holds a submit button. Each ticked choice is
 * written straight into that question's RiskCheckData. On submit, the button row checks that every
 * question has an answer, then joins the answers as "orderNum:answer;" pairs and passes them to
 * submitRiskCheck. submitRiskCheck chooses the qq or gp trade connection by fromWhere, points that
 * connection's handler at this activity and sends the request. The reply, handled in onMessage, is
 * shown as a toast and the screen closes.
 */
package com.sellalia.ui.anxin.sdx;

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
import com.sellalia.utils.DebugLog;

import java.util.List;

public class AnXinRiskCheckActivity extends BaseActivity {
    private static final String TAG = AnXinRiskCheckActivity.class.getSimpleName();
    /**
     * Read from the "protical_index" extra and sent as ProtocalIndex; it stays null when the
     * intent has no extras.
     */
    private String protocolIndex;
    /**
     * A value of 1 selects the qq account and connection in submitRiskCheck; any other value,
     * including 0 when the extra is absent, selects gp.
     */
    private int fromWhere;
    RecyclerView recyclerView;

    @Override
    protected void initView() {
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // initParams looks up its views in this layout, so the layout must be set before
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
        // With zero pooled views of type 0, question rows are not taken from the pool for another
        // question; bindData only builds buttons into an empty group, so a pooled row would keep
        // the old question's buttons.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0,0);
        TextView tvTitle = findViewById(R.id.tv_title);
        Bundle extras = getIntent().getExtras();

        if(extras!=null) {
            // Any failure while reading extras, such as a bad cast of "paper_item", is caught and
            // printed; the list is then left without an adapter.
            try {
                protocolIndex = extras.getString("protical_index");
                fromWhere = extras.getInt("from_where");
                tvTitle.setText(extras.getString("paper_title"));
                List<RiskCheckData> items = (List<RiskCheckData>) extras.getSerializable("paper_item");
                // A missing or empty question list sets no adapter, so the submit row never
                // appears either.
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
        // Only what 100 with arg1 34, and what 102 carrying a String, are handled; each shows a
        // toast and finishes, and every other message is ignored.
        switch (msg.what) {
            case 100:
                switch (msg.arg1) {
                    case 34:
                        // The toast text is field 559 of the returned record set.
                        RecordSet recordSet = (RecordSet)msg.obj;
                        Toast.makeText(AnXinRiskCheckActivity.this,recordSet.getText(559),Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
                break;
            case 102:
                if(msg.obj instanceof String) {
                    Toast.makeText(AnXinRiskCheckActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    /**
     * options is the string built by the submit row, e.g. "1:2;2:4;" when question 1 got choice 2
     * and question 2 got choice 4.
     */
    private void submitRiskCheck(String options){
        QlMobileApp app = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        sdxInfo.accRiskLevel = options;
        if(fromWhere==1){
            // The handler is set before sending so that the reply is delivered to this activity's
            // onMessage.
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
     * The constructor appends a sentinel titled "last_item", so n questions give n+1 rows.
     * getItemViewType returns 1 only for the last position, which gets the button layout. For
     * example, with 3 questions, positions 0 to 2 are type 0 and position 3 is type 1.
     */
    private class RiskCheckAdapter extends RecyclerView.Adapter< RiskCheckAdapter.RiskCheckViewHolder> {
        private List<RiskCheckData> items;

        /**
         * The list from the bundle is kept as given and gains the sentinel entry, so the submit
         * loops must skip the "last_item" title.
         */
        public RiskCheckAdapter(Context context, List<RiskCheckData> items) {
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
            return position == items.size() - 1 ? 1 : 0;
        }

        @Override
        public RiskCheckViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            if (viewType == 0) {
                return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);

            }
            return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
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
             * The question currently bound to this row; the radio listener writes the answer into
             * it.
             */
            private RiskCheckData item;


            RiskCheckViewHolder(View itemView, int viewType) {
                super(itemView);
                if (viewType == 0) {
                    // item
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    radioGroup = itemView.findViewById(R.id.rg_check_datas);
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // item is null until bindData first runs, so a check change before
                            // binding is ignored.
                            if (item != null) {
                                RadioButton radioButton = group.findViewById(checkedId);
                                // The tag is the 1-based choice position set in bindData, so
                                // ticking the second choice stores "2".
                                item.answer = String.valueOf(radioButton.getTag());
                                DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + item.answer);
                            }

                        }
                    });
                } else {
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unanswered questions are found by an empty answer, skipping the
                            // sentinel, and each one's orderNum is appended with a comma. For
                            // example, if questions 2 and 5 are open, this builds the prefix
                            // followed by "2,5,".
                            StringBuilder content = new StringBuilder();
                            content.append("您还有第");
                            boolean isAllChecked = true;
                            for (RiskCheckData i : items) {
                                if (TextUtils.isEmpty(i.answer) && !"last_item".equals(i.title)) {
                                    isAllChecked = false;
                                    content.append(i.orderNum)
                                           .append(",");
                                }
                            }
                            if(!isAllChecked){
                                // This branch runs only after at least one number and comma were
                                // appended, so the last character is always the comma being
                                // removed.
                                content.deleteCharAt(content.length() - 1);
                                content.append("题没有做完.");
                                Toast.makeText(AnXinRiskCheckActivity.this, content.toString(),Toast.LENGTH_SHORT).show();
                            }else{
                                // The prefix is cleared so the same builder can hold only the
                                // answer pairs.
                                content.replace(0,content.length(),"");
                                for (RiskCheckData i : items) {
                                    if(!"last_item".equals(i.title)) {
                                        content.append(i.orderNum)
                                                .append(":")
                                                .append(i.answer)
                                                .append(";");
                                    }

                                }
                                DebugLog.logDebug(TAG, "onClick: " + content.toString());
                                submitRiskCheck(content.toString());
                            }

                        }
                    });
                }
            }

            /**
             * Fills a question row: it adds radio buttons on the first bind only, then re-checks
             * the stored answer if there is one. For the sentinel row it does nothing.
             */
            public void bindData(RiskCheckData riskCheckData) {
                item = riskCheckData;
                if (!"last_item".equals(item.title)) {
                    List<String> datas = riskCheckData.chooseItem;
                    titleView.setText(riskCheckData.title);
                    // add radio button
                    int count = radioGroup.getChildCount();
                    // A holder's group is filled once; later binds reuse its buttons and only
                    // update the title and checked state.
                    if (count <= 0) {
                        for (int i = 0; i < datas.size(); i++) {
                            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
                            // Tags run from 1, which matches the answer format read back below.
                            radioButton.setTag(i + 1);
                            radioGroup.addView(radioButton);
                            radioButton.setText(datas.get(i));
                        }
                    }
                    for (int index = 0; index < datas.size(); index++) {
                        RadioButton radioButton = (RadioButton) radioGroup.getChildAt(index);
                        // answer holds a tag value written by the listener, so it parses as an
                        // integer. The loop stops at the first button whose 1-based position
                        // matches.
                        if (!TextUtils.isEmpty(riskCheckData.answer) && Integer.valueOf(riskCheckData.answer) == (index + 1)) {
                            radioButton.setChecked(true);
                            return;
                        }
                    }
                }
            }

        }
    }
}

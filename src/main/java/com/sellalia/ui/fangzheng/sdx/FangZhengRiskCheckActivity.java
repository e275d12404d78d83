/*
 * Shows a risk questionnaire that arrives through the intent extras as a scrolling list of
 * single-choice questions with a submit row at the bottom, and sends the answers to the trade
 * server. initParams reads the question list, title, protocol index and account selector from the
 * extras and attaches QuestionAdapter, which appends a sentinel item titled "last_item" that
 * becomes the submit row. Each radio selection is written straight into its RiskCheckData.answer.
 * The submit click checks that every question is answered, serialises the answers and calls
 * submitRiskLevel, and onMessage shows the server's reply and closes the screen.
 */
package com.sellalia.ui.fangzheng.sdx;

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
import com.sellalia.utils.DebugLog;

import java.util.List;

public class FangZhengRiskCheckActivity extends BaseActivity {
    private static final String TAG = FangZhengRiskCheckActivity.class.getSimpleName();
    RecyclerView recyclerView;
    /**
     * Picks the trade connection and account: 1 selects the qq connection and qqAccountInfo, and
     * any other value, including 0 when the "from_where" extra is absent, selects the gp ones.
     */
    private int fromWhere;
    /**
     * Taken from the "protical_index" extra and copied into the submission request; it stays null
     * if the extra is missing.
     */
    private String protocolIndex;

    /**
     * Sends the serialised answers, for example "1:2;2:1;", in the accRiskLevel field, together
     * with the account number and trade password of the account that fromWhere selects. The
     * handler is set on the chosen connection before sending so that the reply is delivered to
     * onMessage here.
     */
    private void submitRiskLevel(String accRiskLevel) {
        QlMobileApp qlApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        sdxInfo.accRiskLevel = accRiskLevel;
        if(fromWhere ==1){
            qlApp.mTradeqqNet.setHandler(handler);
            sdxInfo.zjzh = qlApp.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlApp.qqAccountInfo.mBasicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(qlApp.mTradeqqNet,sdxInfo);
        }else{
            qlApp.mTradegpNet.setHandler(handler);
            sdxInfo.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(qlApp.mTradegpNet,sdxInfo);
        }
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initParams() {
        // The back control is hidden and its text blanked, so this screen shows no back button of
        // its own.
        findViewById(R.id.tv_back).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.tv_back)).setText("");
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Keeping no recycled question rows means a holder whose radio buttons were inflated for
        // one question is never taken from the pool for another question with a different option
        // count.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        TextView titleView = findViewById(R.id.tv_title);
        // Without extras nothing is read, no adapter is set, and the screen stays empty.
        Bundle bd = getIntent().getExtras();
        if (bd != null) {
            try {
                protocolIndex = bd.getString("protical_index");
                fromWhere = bd.getInt("from_where");
                titleView.setText(bd.getString("paper_title"));
              // If "paper_item" holds another type, the cast throws and the catch leaves the list
              // without an adapter.
              List<RiskCheckData> list = (List<RiskCheckData>) bd.getSerializable("paper_item");
              // With a null or empty list no adapter is set, so neither questions nor the submit
              // row appear.
              if (list != null && list.size() > 0) {
                  QuestionAdapter adapter = new QuestionAdapter(this, list);
                  recyclerView.setAdapter(adapter);
              }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        // The layout is set here, and the findViewById calls in initParams depend on it being in
        // place first.
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initOther() {

    }

    @Override
    public void onMessage(Message msg) {
        // Only two cases act: what 100 with arg1 34 carries the submission reply, and what 102
        // carries a failure text; both show a toast and then close the screen.
        switch (msg.what) {
            case 100:// 交易 接口向上的一级回调
                int i = msg.arg1;
                if (i == 34) { //风险评测结果
                    RecordSet pRecord = (RecordSet)msg.obj;
                   // Field 559 of the reply record is shown unchanged as the toast text.
                   String ret = pRecord.getText(559);
                    Toast.makeText(this, ret, Toast.LENGTH_SHORT).show();
                    finish();
                }

                break;
            case 102:// 请求失败
                if (msg.obj instanceof String) {
                    Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lists the questions followed by one submit row. The constructor appends a RiskCheckData
     * titled "last_item" to the list it is given, which is the list taken from the extras, so
     * getItemCount is the question count plus one.
     */
    private class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {

        private List<RiskCheckData> questions;

        public QuestionAdapter(Context context, List<RiskCheckData> allData) {
            this.questions = allData;
            RiskCheckData data = new RiskCheckData();
            data.title = "last_item";
            questions.add(data);
        }

        @Override
        public int getItemCount() {
            return questions.size();
        }

        @Override
        public void onBindViewHolder(QuestionViewHolder holder, int position) {
            RiskCheckData item = questions.get(position);
            holder.bind(item);
        }

        @Override
        public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                    return new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
                default:
                    return new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The last position always holds the sentinel appended in the constructor, so it gets
            // view type 1 and the submit-button layout; every other position is a question.
            if (position == questions.size() - 1) {
                return 1;
            } else {
                return 0;
            }
        }

        class QuestionViewHolder extends RecyclerView.ViewHolder {

            private LayoutInflater inflater = getLayoutInflater();
            /**
             * The item bound most recently; the radio listener writes into it, so an answer always
             * lands on the question this holder currently shows.
             */
            private RiskCheckData data;
            private RadioGroup optionGroup;
            private TextView titleView;

            QuestionViewHolder(View itemView, int type) {
                super(itemView);
                if (type == 0) {
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    optionGroup = itemView.findViewById(R.id.rg_check_datas);
                    // Radio tags are 1-based option numbers set in bind, so choosing the third
                    // option stores the answer "3".
                    optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            //选中事件
                            if (data != null) {
                                RadioButton radioButton = group.findViewById(checkedId);
                                Object tag = radioButton.getTag();
                                data.answer = String.valueOf(tag);
                                DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + data.answer);
                            }
                        }
                    });
                } else {
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With questions 2 and 5 unanswered the text grows to "您还有第2,5,", and
                            // the trailing comma is deleted below before the suffix is added.
                            StringBuilder sb = new StringBuilder();
                            sb.append("您还有第");
                            boolean allAnswer = true;
                            for (RiskCheckData data : questions) {
                                if (TextUtils.isEmpty(data.answer)) {
                                    if (!"last_item".equals(data.title)) {
                                        sb.append(data.orderNum);
                                        sb.append(",");
                                        allAnswer = false;
                                    }
                                }
                            }
                            if (allAnswer == false) {
                                sb.deleteCharAt(sb.length() - 1);
                                sb.append("题没有做完.");
                                Toast.makeText(FangZhengRiskCheckActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                // The builder is cleared and reused to serialise each answer as
                                // orderNum:answer; so three questions give, for example,
                                // "1:2;2:4;3:1;".
                                sb.replace(0, sb.length(), "");
                                for (RiskCheckData d : questions) {
                                    if (!"last_item".equals(d.title)) {
                                        sb.append(d.orderNum);
                                        sb.append(":");
                                        sb.append(d.answer);
                                        sb.append(";");
                                    }
                                }
                                DebugLog.logDebug(TAG, "onClick: " + sb.toString());
                                submitRiskLevel(sb.toString());

                            }
                        }
                    });
                }
            }

            public void bind(RiskCheckData item) {

                data = item;
                // The sentinel row was inflated without a title view or radio group, so binding it
                // must skip all of this.
                if (!"last_item".equals(data.title)) {
                    List<String> choosItem = item.chooseItem;
                    titleView.setText(item.title);
                    //如果已添加了radioBtn，就不再二次添加
                    if (optionGroup.getChildCount() <= 0) {
                        // Each option becomes a RadioButton tagged i + 1 inside the group; that
                        // 1-based tag is what the listener stores as the answer.
                        for (int i = 0; i < choosItem.size(); i++) {
                            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, optionGroup, false);
                            radioButton.setTag(i + 1);
                            optionGroup.addView(radioButton);
                            radioButton.setText(choosItem.get(i));
                        }
                    }
                    // Restores a saved answer by checking the button whose 1-based position equals
                    // it; with answer "2" the loop checks the child at index 1 and stops.
                    for (int i = 0; i < choosItem.size(); i++) {
                        RadioButton childAt = (RadioButton) optionGroup.getChildAt(i);
                        if (!TextUtils.isEmpty(item.answer)) {
                            if (Integer.valueOf(item.answer) == (i + 1)) {
                                childAt.setChecked(true);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

}

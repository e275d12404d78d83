/*
 * Shows a risk questionnaire passed in through the launching intent, with one radio-button row per
 * question and a final submit row, and sends the collected answers as an SDX update request.
 * initParams reads the extras and builds RiskAdapter, whose constructor appends a sentinel item
 * titled "last_item" that becomes the submit row. Each question holder writes the 1-based tag of
 * the chosen option into its item's answer. The submit handler checks every item except the
 * sentinel, joins the answers and passes them to sendRiskCheck. Replies arrive through onMessage,
 * which shows a message and closes the screen.
 */
package com.sellalia.ui.xibuetf.sdx;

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
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.login.RiskCheckData;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DebugLog;

import java.util.List;

public class XiBuEtfRiskCheckActivity extends BaseActivity {
    /**
     * Tag for debug logs; it takes the simple name of RiskCheckActivity, not of this class.
     */
    private static final String logTag = RiskCheckActivity.class.getSimpleName();

    //视图
    RecyclerView recyclerView;

    /**
     * Chooses the trading channel in sendRiskCheck: 1 selects the qq network and account, and any
     * other value selects the gp ones. It is read from the "from_where" extra and is 0 when that
     * key is absent.
     */
    private int fromWhere;
    /**
     * Copied into the request's ProtocalIndex; read from the "protical_index" extra.
     */
    private String protocolIndex;

    @Override
    protected void initView() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Inflates the layout whose views initParams looks up.
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initParams() {
        // The back control is hidden and blanked, so this screen has no back button of its own.
        findViewById(R.id.tv_back).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.tv_back)).setText("");
        recyclerView = findViewById(R.id.recyclerView);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);

        final RecyclerView.RecycledViewPool recycledViewPool = recyclerView.getRecycledViewPool();
        // Type-0 question holders are never kept in the pool. bind relies on this: it builds
        // option buttons only into an empty group and never unchecks one, so a reused holder would
        // keep another question's buttons and checks.
        recycledViewPool.setMaxRecycledViews(0,0);

        final TextView titleView = findViewById(R.id.tv_title);

        Bundle mExtras = getIntent().getExtras();
        if (mExtras != null) {
            // Any exception while reading the extras, such as a wrong type under "paper_item", is
            // printed and leaves the list without an adapter.
            try {
                protocolIndex = mExtras.getString("protical_index");
                fromWhere = mExtras.getInt("from_where");
                String title = mExtras.getString("paper_title");
                titleView.setText(title);
                List<RiskCheckData> list =(List<RiskCheckData>) mExtras.getSerializable("paper_item");
                // An empty or missing question list leaves the RecyclerView with no adapter, so
                // not even the submit row appears.
                if (list != null && list.size() > 0) {
                    RiskAdapter adapter = new RiskAdapter(this, list);
                    recyclerView.setAdapter(adapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds questions to type-0 rows and the trailing sentinel to the type-1 submit row. The
     * submit handler reads answers straight from items, so answers survive scrolling.
     */
    private class RiskAdapter extends RecyclerView.Adapter<RiskAdapter.RiskItemViewHolder> {
        private List<RiskCheckData> items;

        public RiskAdapter(Context context, List<RiskCheckData> items) {
            // The list is kept by reference and changed: the sentinel is appended to the caller's
            // list, so the last position is the submit row.
            this.items = items;
            RiskCheckData data = new RiskCheckData();
            data.title = "last_item";
            this.items.add(data);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RiskItemViewHolder holder, int position) {
            RiskCheckData data = items.get(position);
            holder.bind(data);
        }

        @Override
        public RiskItemViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
            if (viewType == 0) {
                View view = getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false);
                return new RiskItemViewHolder(view, viewType);
            } else {
                View view = getLayoutInflater().inflate(
                        R.layout.activity_rise_check_button_item, parent, false);
                return new RiskItemViewHolder(view,viewType);
            }

        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position gets type 1. For three questions plus the sentinel, positions
            // 0 to 2 are type 0 and position 3 is type 1.
            return position == items.size() - 1 ? 1 : 0;
        }

        class RiskItemViewHolder extends RecyclerView.ViewHolder {

            /**
             * Used by bind to inflate one radio button per option.
             */
            private LayoutInflater inflater = getLayoutInflater();
            private TextView titleView;
            private RadioGroup optionGroup;
            /**
             * Set by bind. The null check in onCheckedChanged covers the time before the first
             * bind.
             */
            private RiskCheckData currentItem;// 当前数据

            /**
             * Type 0 wires the title and the option group. Type 1 wires only the submit button, so
             * titleView and optionGroup stay null in that holder.
             */
            RiskItemViewHolder(View itemView, int i) {
                super(itemView);
                if (i == 0) {
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    optionGroup = (RadioGroup) itemView
                            .findViewById(R.id.rg_check_datas);
                    optionGroup
                            .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    // This also fires when bind calls setChecked to restore an
                                    // answer; that call only rewrites the same value.
                                    if (null != currentItem) {
                                        RadioButton rb = group.findViewById(checkedId);
                                        // The tag is the Integer i+1 set in bind, so choosing the
                                        // second option stores "2".
                                        currentItem.answer = String.valueOf(rb.getTag());
                                        DebugLog.logDebug(logTag, "onCheckedChanged: answer = " + currentItem.answer);
                                    }
                                }
                            });
                } else {
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean isAllDone = true;
                            StringBuilder res = new StringBuilder();
                            res.append("您还有第");
                            // The sentinel has no answer and is skipped. The orderNum of each
                            // unanswered question is collected.
                            for (RiskCheckData data : items) {
                                if (TextUtils.isEmpty(data.answer) && !"last_item".equals(data.title)) {
                                    isAllDone = false;
                                    res.append(data.orderNum);
                                    res.append(",");
                                }
                            }
                            if (!isAllDone) {
                                // Drops the trailing comma. With questions 2 and 3 unanswered, the
                                // toast reads "您还有第2,3题没有做完.".
                                res.deleteCharAt(res.length() - 1);
                                res.append("题没有做完.");
                                Toast.makeText(XiBuEtfRiskCheckActivity.this, res.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                // The builder is cleared and reused. The payload is
                                // orderNum:answer; for each question in list order, for example
                                // "1:2;2:1;3:4;" with a trailing semicolon.
                                res.replace(0, res.length(), "");
                                for (RiskCheckData data : items) {
                                    if (!"last_item".equals(data.title)) {
                                        res.append(data.orderNum);
                                        res.append(":");
                                        res.append(data.answer);
                                        res.append(";");
                                    }
                                }
                                DebugLog.logDebug(logTag, "onClick: " + res.toString());
                                sendRiskCheck(res.toString());
                            }
                        }
                    });
                }
            }

            public void bind(RiskCheckData item) {
                this.currentItem = item;

                // The submit row has no title or option views, so bind must stop here before they
                // are touched.
                if ("last_item".equals(currentItem.title)) {
                    return;
                }

                List<String> data = item.chooseItem;
                titleView.setText(item.title);
                // Buttons are built only into an empty group, once per holder, and their tags are
                // 1-based option indexes.
                if (optionGroup.getChildCount() <= 0) {
                    for (int i = 0; i < data.size(); i++) {
                        RadioButton rb = (RadioButton) inflater.inflate(
                                R.layout.activity_risk_check_radiobutton, optionGroup, false);
                        rb.setTag(i + 1);
                        optionGroup.addView(rb);
                        rb.setText(data.get(i));
                    }
                }

                // Restores a saved answer by checking the button at index answer-1. Nothing is
                // unchecked, and an unanswered item leaves the group as it is.
                for (int i = 0; i < data.size(); i++) {
                    RadioButton rb = (RadioButton) optionGroup.getChildAt(i);
                    if (!TextUtils.isEmpty(item.answer)
                            && Integer.valueOf(item.answer) == (i + 1)) {
                        rb.setChecked(true);
                        break;
                    }
                }
            }

        }
    }

    /**
     * Sends the joined answers in accRiskLevel, along with the protocol index and the chosen
     * account's fund account and trade password. This activity's handler is installed on the
     * network object first, so the reply reaches it.
     */
    private void sendRiskCheck(String contend){
        QlMobileApp qlMobileApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        sdxInfo.accRiskLevel = contend;
        if (fromWhere == 1){
            qlMobileApp.mTradeqqNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = qlMobileApp.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(qlMobileApp.mTradeqqNet,sdxInfo);
        }else {
            qlMobileApp.mTradegpNet.setHandler(handler);
            AccountInfo.BasicInfo basicInfo = qlMobileApp.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = basicInfo.ZJZH;
            sdxInfo.tradePwd = basicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(qlMobileApp.mTradegpNet,sdxInfo);
        }
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initOther() {

    }

    @Override
    public void onMessage(Message msg) {
        // what 100 with arg1 34 carries a RecordSet, and the text of its field 559 is shown. what
        // 102 carries a plain string. Both cases close the screen; other values are ignored.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 34) {
                    RecordSet record = (RecordSet) msg.obj;
                    Toast.makeText(this, record.getText(559), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case 102:// 信息提示
                if (msg.obj instanceof String) {
                    Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }

    }

}

/*
 * Runs a risk questionnaire screen. On start it fetches the questions, then their answer options,
 * then the paper title, and each request is sent from onMessage when the previous reply arrives.
 * The list is built only after that third reply, and only if it holds questions. Each question row
 * shows radio buttons (type 0) or checkboxes (type 1) and writes the user's choice straight into
 * the shared RiskCheckData objects. A trailing extra row holds the submit button, which checks for
 * gaps, encodes the answers into one string and sends it. fromWhere decides which account and
 * network object every request uses.
 */
package com.sellalia.ui.xinan.sdx;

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
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.view.RiskTestDialog;
import com.sellalia.login.RiskCheckData;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class XinNanRiskCheckActivity extends BaseActivity{

    private static final String TAG = RiskCheckActivity.class.getSimpleName();

    RecyclerView recyclerView;

    private RiskCheckAdapter adapter;
    /**
     * Sent as ProtocalIndex with every query and with the submission; nothing in this class
     * changes it.
     */
    private String protocolIndex="1";

    /**
     * Read from the "from_where" extra. A value of 1 routes requests through mTradeqqNet and
     * qqAccountInfo, and any other value through mTradegpNet and gpAccountInfo.
     */
    private int fromWhere;

    /**
     * Filled by the arg1 36 reply and given options by the arg1 37 reply. It is then handed to the
     * adapter by reference, so the adapter's extra row is appended to this same list.
     */
    private List<RiskCheckData> questions = new ArrayList<>();
    private TextView titleView;

    /**
     * Shows one row per question plus a final button row. Rows edit the RiskCheckData objects
     * directly, so the list itself holds the user's answers.
     */
    private class RiskCheckAdapter extends RecyclerView.Adapter<RiskCheckAdapter.RiskCheckViewHolder>{

        private List<RiskCheckData> items;

        public RiskCheckAdapter(Context context, List<RiskCheckData> list) {
            items = list;
            // The extra row is recognised everywhere only by the title "last_item". Validation,
            // encoding and bind all skip it by that title.
            RiskCheckData data = new RiskCheckData();
            data.title = "last_item";
            items.add(data);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RiskCheckViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public RiskCheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
            } else {
                return new RiskCheckViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);

            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position gets view type 1, the button layout. For example, with 5
            // questions the list size is 6, so position 5 is the button row and positions 0 to 4
            // are questions.
            return position == items.size()-1 ? 1 : 0;
        }

        class RiskCheckViewHolder extends RecyclerView.ViewHolder {

            private RadioGroup radioGroup;
            private LinearLayout checkboxContainer;
            private TextView txtTitle;
            private TextView txtLastDivide;
            /**
             * The item this holder currently shows. The radio listener writes through this field,
             * so its answer follows whichever item was bound last.
             */
            private RiskCheckData question;
            private LayoutInflater inflater = getLayoutInflater();


            RiskCheckViewHolder(View itemView, int viewType) {
                super(itemView);

                txtLastDivide = itemView.findViewById(R.id.tv_last_divide);
                if (viewType == 0) {
                    txtTitle = itemView.findViewById(R.id.txt_risk_check_item_title);
                    radioGroup = itemView.findViewById(R.id.rg_check_datas);
                    checkboxContainer = itemView.findViewById(R.id.line_multiple_choose);
                    // Stores the checked button's tag, its 1-based option number, as a string
                    // answer. For example, picking the second button stores "2". The null check
                    // covers events fired before the first bind.
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (null != question) {
                                RadioButton button = group.findViewById(checkedId);
                                question.answer = String.valueOf(button.getTag());
                                DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + question.answer);
                            }
                        }
                    });
                } else {
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Collects the orderNum of each unanswered question: type 0 with an
                            // empty answer, or type 1 with no chooses. For example, if questions 2
                            // and 5 are open, the toast reads "您还有第2,5题没有做完.". Items of any other
                            // type never block submission.
                            boolean isDone = true;
                            StringBuilder undoneBuilder = new StringBuilder();
                            undoneBuilder.append("您还有第");
                            for (RiskCheckData data : items){
                                if (data.questType == 0) {
                                    if (!TextUtils.isEmpty(data.answer) || "last_item".equals(data.title)) {
                                        continue;
                                    }
                                    undoneBuilder.append(data.orderNum).append(",");
                                } else {
                                    if (data.questType != 1 || "last_item".equals(data.title) || data.chooses.size() > 0) {
                                        continue;
                                    }
                                    undoneBuilder.append(data.orderNum).append(",");
                                }
                                isDone = false;
                            }

                            if (!isDone) {
                                // At least one number followed by a comma was appended whenever
                                // isDone is false, so this only removes that trailing comma.
                                undoneBuilder.deleteCharAt(undoneBuilder.length()-1);
                                undoneBuilder.append("题没有做完.");
                                Toast.makeText(XinNanRiskCheckActivity.this, undoneBuilder.toString(), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            try{
                                // Builds orderNum, a colon, the answer and a semicolon for each
                                // question. For example, question 1 with option 2 and question 2
                                // with chooses [1,3] gives "1:2;2:1,3;". Multi-choice values
                                // appear in the order they were clicked, and a question of any
                                // other type adds just "n:;".
                                StringBuilder protocolBuilder = new StringBuilder();
                                for (RiskCheckData data : items){
                                    if ("last_item".equals(data.title)) {
                                        continue;
                                    }
                                    protocolBuilder.append(data.orderNum).append(":");
                                    if (data.questType == 0) {
                                        protocolBuilder.append(data.answer);
                                    } else if (data.questType == 1){
                                        for (int i = 0; i < data.chooses.size(); i++) {
                                            int value = data.chooses.get(i);
                                            if (i == data.chooses.size() - 1){
                                                protocolBuilder.append(value);
                                            }else{
                                                protocolBuilder.append(value).append(",");
                                            }
                                        }
                                    }
                                    protocolBuilder.append(";");
                                }

                                DebugLog.logDebug(TAG, "onClick: " + protocolBuilder.toString());
                                // The server's response comes back through the handler set in
                                // sendRiskLevel and is processed in onMessage.
                                showLoading("正在加载...");
                                sendRiskLevel(protocolBuilder.toString());
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            /**
             * The button row returns early, so only question rows are filled. Radio options are
             * inflated only into an empty group, and their tags are the 1-based numbers the
             * listener stores.
             */
            public void bind(final RiskCheckData data) {
                question = data;

                if ("last_item".equals(question.title)) {
                    return;
                }
                txtLastDivide.setVisibility(View.VISIBLE);

                List<String> items = data.chooseItem;

                txtTitle.setText(data.title);



                if (question.questType == 0) {
                    if(radioGroup.getChildCount()<=0) {
                        //为RadioGroup加入选项rdbtn
                        for (int i = 0; i < items.size(); i++) {
                            RadioButton rdbtn = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, radioGroup, false);
                            rdbtn.setTag(i + 1);
                            radioGroup.addView(rdbtn);
                            rdbtn.setText(items.get(i));
                        }
                    }
                } else if (question.questType == 1) {
                    for (int i = 0; i < items.size(); i++) {
                        //为多选容器加入选项checkBox
                        final CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, radioGroup, false);
                        // Captures the bound data rather than the question field. The click adds
                        // or removes this checkbox's 1-based number in data.chooses.
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(checkBox.getTag() == null)
                                    return;
                                int orderNo = Integer.valueOf(checkBox.getTag().toString());
                                if (checkBox.isChecked()) {
                                    data.chooses.add(orderNo);
                                } else {
                                    try {
                                        // Integer.valueOf makes this remove by value, not by
                                        // index. For example, unchecking option 3 removes the
                                        // element 3 wherever it sits in chooses.
                                        data.chooses.remove(Integer.valueOf(orderNo));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        checkBox.setTag(i + 1);
                        checkboxContainer.addView(checkBox);
                        checkBox.setText(items.get(i));
                    }
                }

                // Restores the saved state. For example, a stored answer of "3" checks the child
                // at index 2, and an empty answer unchecks every button.
                if (question.questType == 0) {
                    for (int i = 0; i < items.size(); i++) {
                        RadioButton childAt = (RadioButton) radioGroup.getChildAt(i);
                        if(!TextUtils.isEmpty(question.answer)){
                            int answer = Integer.valueOf(question.answer);
                            if (answer == i+1) {
                                childAt.setChecked(true);
                                continue;
                            }
                        }else {
                            childAt.setChecked(false);
                        }
                    }
                } else if (question.questType == 1) {
                    RiskCheckData question = data;
                    // Each saved number n checks the child at index n-1, matching the 1-based tags
                    // set above.
                    for (Integer order : question.chooses) {
                        CheckBox childAt = (CheckBox) checkboxContainer.getChildAt(order - 1);
                        childAt.setChecked(true);
                    }

                    // With no saved choices, unchecks the children from index 0 up to, but not
                    // including, the last child in the container.
                    if (question.chooses.size() == 0) {
                        int childCount = checkboxContainer.getChildCount()-1;
                        for (int i = 0; i < childCount; i++) {
                            CheckBox childAt = (CheckBox) checkboxContainer.getChildAt(i);
                            childAt.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void initData(Bundle bundle) {
        // initParams looks up its views in this layout.
        setContentView(R.layout.activity_rise_check);
    }

    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithCancel();
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(XinNanRiskCheckActivity.this));
        // Question rows (view type 0) are never kept in the recycled pool. A holder whose
        // containers already hold option views is therefore not reused for a different question.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0,0);

        titleView= findViewById(R.id.tv_title);

        // Without extras, no request is sent and the list stays empty. Any exception here is
        // printed and swallowed.
        Bundle extras = getIntent().getExtras();
        if ( null != extras) {
            try {
                fromWhere = extras.getInt("from_where");
                requestQuestions(protocolIndex);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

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
    public void onBackPressed() {
        closeWithCancel();
    }

    private void closeWithCancel() {
        // Every path through this method reports result code 101 to the caller: the back key, the
        // back view and a 102 message.
        setResult(101);
        this.finish();
    }

    private void sendMutualValue(String mutualValue) {
        // Only acts when fromWhere is 1; for any other value the call does nothing.
        if (fromWhere == 1) {
            app.mTradeqqNet.setHandler(handler);
            SdxInfo info = new SdxInfo();
            info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
            info.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
            info.mutualValue = mutualValue;
            app.mTradeqqNet.sendMutualValue(info);
        }

    }

    /**
     *
     * @param accRiskLevel 客户答案字串
     * 格式为： “1:2;2:1,3;”
     * 第一个为题号，冒号后面为问题的答案，题与题之间使用分号隔开， 多选题答案选项使用逗号隔开
     */
    private void sendRiskLevel(String accRiskLevel) {


        // Sets the handler before sending, so the reply is delivered to onMessage. It picks the
        // account and network object the same way as the query methods.
        QlMobileApp instance = QlMobileApp.getInstance();

        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = protocolIndex;
        info.accRiskLevel = accRiskLevel;

        if (fromWhere == 1) {
            instance.mTradeqqNet.setHandler(handler);
            info.zjzh = instance.qqAccountInfo.mBasicInfo.ZJZH;
            info.tradePwd = instance.qqAccountInfo.mBasicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(instance.mTradeqqNet, info);
        } else {
            instance.mTradegpNet.setHandler(handler);
            info.zjzh = instance.gpAccountInfo.mBasicInfo.ZJZH;
            info.tradePwd = instance.gpAccountInfo.mBasicInfo.PassWord;
            RequestBuilder.sendSdxUpdate(instance.mTradegpNet,info);
        }
    }

    /**
     * 发送请求 取试题信息
     * @param requestProtocol 上送风险等级协议序号
     */
    private void requestQuestions(String requestProtocol) {
        // First step of the load chain: onMessage handles arg1 36 by rebuilding questions and
        // calling requestAnswers.
        QlMobileApp instance = QlMobileApp.getInstance();
        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = requestProtocol;

        if (fromWhere == 1) {
            instance.mTradeqqNet.setHandler(handler);
            info.zjzh = instance.qqAccountInfo.mBasicInfo.ZJZH;
            info.tradePwd = instance.qqAccountInfo.mBasicInfo.PassWord;
            instance.mTradeqqNet.queryRiskQuestions(info);
        } else {
            instance.mTradegpNet.setHandler(handler);
            info.zjzh = instance.gpAccountInfo.mBasicInfo.ZJZH;
            info.tradePwd = instance.gpAccountInfo.mBasicInfo.PassWord;
            instance.mTradegpNet.querySdxE(info);
        }

    }

    private void requestAnswers(String requestProtocol) {
        // Second step: onMessage handles arg1 37 by attaching options and calling requestPaper.
        QlMobileApp instance = QlMobileApp.getInstance();
        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = requestProtocol;
        if (fromWhere == 1) {
            instance.mTradeqqNet.setHandler(handler);
            info.zjzh = instance.qqAccountInfo.mBasicInfo.ZJZH;
            info.tradePwd = instance.qqAccountInfo.mBasicInfo.PassWord;
            instance.mTradeqqNet.queryRiskAnswers(info);
        } else {
            instance.mTradegpNet.setHandler(handler);
            info.zjzh = instance.gpAccountInfo.mBasicInfo.ZJZH;
            info.tradePwd = instance.gpAccountInfo.mBasicInfo.PassWord;
            instance.mTradegpNet.querySdxD(info);
        }
    }

    private void requestPaper(String requestProtocol) {
        // Third step: onMessage handles arg1 39 by setting the title and attaching the adapter.
        QlMobileApp instance = QlMobileApp.getInstance();

        SdxInfo info = new SdxInfo();
        info.ProtocalIndex = requestProtocol;
        if (fromWhere == 1) {
            instance.mTradeqqNet.setHandler(handler);
            info.zjzh = instance.qqAccountInfo.mBasicInfo.ZJZH;
            info.tradePwd = instance.qqAccountInfo.mBasicInfo.PassWord;
            instance.mTradeqqNet.queryRiskPaper(info);
        } else {
            instance.mTradegpNet.setHandler(handler);
            info.zjzh = instance.gpAccountInfo.mBasicInfo.ZJZH;
            info.tradePwd = instance.gpAccountInfo.mBasicInfo.PassWord;
            instance.mTradegpNet.queryRiskPaper(info);
        }
    }




    @Override
    public void onMessage(Message msg) {
        // A what of 100 carries a RecordSet whose kind is chosen by arg1. A what of 102 carrying a
        // String shows it as a toast and closes the screen with result 101.
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 34) { // 弹出风险揭示提示
                    RecordSet set = (RecordSet) msg.obj;
                    showSignDialog(set);
                } else if (msg.arg1 == 36) { // 刷新问题列表
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet obj = (RecordSet) msg.obj;
                    // Clearing first means a repeated reply replaces the questions rather than
                    // appending to them. orderNum is the 1-based row position, used for display
                    // and submission, while questNo is what options are matched on. For example,
                    // row 2 gets orderNum 3 and a title starting "3、".
                    questions.clear();
                    int nRow = obj.getCount();
                    for (int i = 0; i < nRow; i++) {
                        // Called once for each row before that row's fields are read; its return
                        // value is discarded.
                        obj.getNumber(i);
                        int questNo = obj.getLength(682); // 问题编号
                        String content = obj.getText(685); // 问题内容
                        int questionType = obj.getLength(683);// 试题类型 0:单选 1 ： 多选
                        RiskCheckData question = new RiskCheckData();
                        question.questNo = questNo;
                        question.orderNum = i + 1;
                        question.questType = questionType;
                        question.title = question.orderNum + "、" + content;
                        questions.add(question);
                    }
                    requestAnswers(protocolIndex);
                } else if (msg.arg1 == 37) { // 刷新答案列表
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet obj = (RecordSet) msg.obj;
                    int nRow = obj.getCount();
                    for (int i = 0; i < nRow; i++) {
                        obj.getNumber(i);
                        String answer = obj.getText(687);
                        int questNo = obj.getLength(682); // 问题编号
                        // Each row appends one option to the question with the same questNo, so
                        // row order fixes the 1-based option numbers. Rows with no matching
                        // question are dropped.
                        RiskCheckData dataFromQuestNo = RiskCheckData.getDataFromQuestNo(questNo, questions);
                        if (null != dataFromQuestNo) {
                            dataFromQuestNo.chooseItem.add(answer);
                        }
                    }
                    requestPaper(protocolIndex);
                }else if (msg.arg1 == 39) { // 刷新试卷列表
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet obj = (RecordSet) msg.obj;
                    String title = obj.getText(693);
                    titleView.setText(title);
                    // With no questions, the adapter is never set and only the title is shown.
                    if (null != questions && questions.size() > 0) {
                        adapter = new RiskCheckAdapter(XinNanRiskCheckActivity.this, questions);
                        recyclerView.setAdapter(adapter);
                    }

                }
                break;
            case 102:
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String toastString = obj.toString();
                    Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show();
                    closeWithCancel();
                }
                break;
        }
    }

    private void showSignDialog(RecordSet set){
        String content = set.getText(559);

        // The button text comes from the second comma-separated piece of field 1855, via
        // extractToken with index 1 and '|'. When splitText returns null, the label falls back to
        // "确认".
        String [] split = StringUtils.splitText(set.getText(1855),",");
        String buttonString;
        if (split != null){
            buttonString = StringUtils.extractToken(split[1], 1, '|');
        }else {
            buttonString = "确认";
        }
        String url = set.getText(1857);
        RiskTestDialog dialog = RiskTestDialog.newInstance(content,buttonString);
        dialog.setDialogActionListener(new RiskTestDialog.DialogActionListener() {
            @Override
            public void onConfirm() {
                // An empty field 1857 finishes the screen without calling setResult, unlike
                // closeWithCancel. Otherwise the text is shown in a second dialog.
                if(TextUtils.isEmpty(url)){
                    finish();
                }else {
                    showRiskDialog(url, "稍后签署,立即签署");
                }
                dialog.dismiss();
            }

            @Override
            public void onRetest() {
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(),"");
    }

    private void showRiskDialog(String content, String buttonString) {

        RiskTestDialog dialog = RiskTestDialog.newInstance(content, buttonString);
        dialog.setDialogActionListener(new RiskTestDialog.DialogActionListener() {
            @Override
            public void onConfirm() {

                // "6" is only sent when fromWhere is 1. The screen finishes either way, without a
                // result code.
                sendMutualValue("6");
                dialog.dismiss();
                finish();
            }

            @Override
            public void onRetest() {
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(),"");
    }

}

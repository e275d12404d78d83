/*
 * Loads a risk questionnaire from the trade server, shows its single- and multiple-choice
 * questions, submits the answers, and ends with RESULT_OK or 101. initParams calls queryPaper.
 * onMessage then chains the next steps: the arg1 36 reply fills questionList and calls
 * queryQuestions, the 37 reply attaches options and calls queryAnswers, and the 39 reply sets the
 * title and builds QuestionAdapter. Answers live in each RiskCheckData, as answer for single
 * choice and chooses for multiple choice. The submit row checks them, asks for confirmation and
 * calls submitAnswers. The reply opens a dialog that either closes the screen or clears the
 * answers for a retest.
 */
package com.sellalia.ui.guangzhou.sdx;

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
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.view.RiskTestDialog;
import com.sellalia.login.RiskCheckData;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class GuangZhouRiskCheckActivity extends BaseActivity {
    private static final String TAG = RiskCheckActivity.class.getSimpleName();
    /**
     * Fixed at "1" and passed as ProtocalIndex to each of the three queries and to the submission.
     */
    private String protocolIndex="1";
    RecyclerView recyclerView;
    /**
     * Stays null until the arg1 39 reply arrives with a non-empty questionList; resetAnswers
     * depends on it.
     */
    private QuestionAdapter adapter;
    private TextView titleView;
    /**
     * 1 selects the qq connection and qqAccountInfo for every request; any other value, including
     * 0 when the extra is absent, selects the gp ones.
     */
    private int fromWhere;
    /**
     * Rebuilt on the arg1 36 reply and given options on the 37 reply. The adapter later appends
     * its sentinel to this same list.
     */
    private List<RiskCheckData> questionList = new ArrayList<>();

    /**
     * 答案无效,清空重新做
     */
    private void resetAnswers() {
        // Used by the result dialog's retest action. It clears each single-choice answer and, for
        // multiple-choice items, the chooses list, then rebinds every row so bind unchecks the
        // radio buttons. If adapter is still null the resulting exception is caught and the screen
        // finishes.
        try {
            for (RiskCheckData d : adapter.questions) {
                d.answer = "";
                if (d.questType == 1) {  //0 单选, 1 多选
                    d.chooses.clear();
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            finish();
        }
    }

    private void closeWithCancel() {
        // Result code 101 reports that the test was left without a confirmed result, as opposed to
        // RESULT_OK from the result dialog.
        setResult(101);
        finish();
    }

    /**
     * System back ends the screen with code 101 as well, in place of the default back handling.
     */
    @Override
    public void onBackPressed() {
        this.closeWithCancel();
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
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Keeping no recycled question rows means a holder whose buttons were built for one
        // question is never taken from the pool for another.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
        titleView = findViewById(R.id.tv_title);
        Bundle bd = getIntent().getExtras();
        if (bd != null) {
            try {
                // from_where must be read before queryPaper because it decides which connection
                // and account the request uses; without extras no request is sent and the list
                // stays empty.
                fromWhere = bd.getInt("from_where");
                queryPaper(protocolIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        // The layout is set here, and the findViewById calls in initParams need it to be in place
        // first.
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
        // For what 100 the reply kind is in arg1: 34 is the submission result, and 36, 37 and 39
        // are the three steps of loading the questionnaire, each of which starts the next request.
        switch (msg.what) {
            case 100:// 交易 接口向上的一级回调
                int i = msg.arg1;
                if (i == 34) { //风险评测结果
                    RecordSet pRecord = (RecordSet) msg.obj;
                    String retMsg = pRecord.getText(559);
                    showResultDialog(retMsg);
                } else if (i == 36) { // 收到的数据是试卷问题
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    // Clearing first means a repeated 36 reply replaces the questions instead of
                    // appending to them.
                    questionList.clear();
                    // Each row j becomes a question with orderNum j + 1 and a title prefixed by
                    // that number, such as "1、" in front of the name. questNo keeps the server's
                    // number so that options can be matched later. getNumber(j) is called before
                    // the row's fields are read, and its result is discarded.
                    for (int j = 0, count = recordSet.getCount(); j < count; j++) {
                        recordSet.getNumber(j);
                        int quest_no = recordSet.getLength(682);
                        String quest_name = recordSet.getText(685);
                        int quest_type = recordSet.getLength(683);
                        RiskCheckData data = new RiskCheckData();
                        data.questNo = quest_no;
                        data.orderNum = j + 1;
                        data.questType = quest_type;
                        data.title = data.orderNum + "、" + quest_name;
                        questionList.add(data);
                    }
                    // The option request is sent only after questionList is built, because the 37
                    // branch matches options against it.
                    queryQuestions(protocolIndex);
                } else if (i == 37) { //获取问题选项内容
                    DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                    RecordSet recordSet = (RecordSet) msg.obj;
                    for (int j = 0, count = recordSet.getCount(); j < count; j++) {
                        /**
                         * 687问题选项内容
                         * 682问题号
                         * */
                        recordSet.getNumber(j);
                        String quest_answer = recordSet.getText(687);
                        int quest_no = recordSet.getLength(682);
                        // Options are matched to questions by questNo, and an option whose number
                        // matches no question is dropped. Options are appended in arrival order,
                        // so the first option of a question later gets tag 1.
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(quest_no, questionList);
                        if (data != null) {
                            data.chooseItem.add(quest_answer);
                        }
                    }
                    // The request whose reply completes the load is sent only after every option
                    // has been attached.
                    queryAnswers(protocolIndex);
                } else if (i == 39) { // 查询试卷回来的数据
                    DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                    RecordSet pRecord = (RecordSet) msg.obj;
							/*试卷名字*/
                    String name = pRecord.getText(693);
                    // Field 693 of the reply becomes the screen title.
                    titleView.setText(name);
                    // An empty question list leaves adapter null, so no rows appear and
                    // resetAnswers would finish the screen.
                    if (questionList != null && questionList.size() > 0) {
                        adapter = new QuestionAdapter(this, questionList);
                        recyclerView.setAdapter(adapter);
                    }
                }


                break;
            case 102:// 请求失败
                // A failure text is shown and the screen ends with 101; a failure object that is
                // not a String is ignored.
                if (msg.obj instanceof String) {
                    Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    closeWithCancel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the reply text in a RiskTestDialog. Confirm ends the screen with RESULT_OK. Retest
     * clears every answer through resetAnswers and keeps the screen open for another submission.
     */
    private void showResultDialog(String ret) {
        final RiskTestDialog dialog = RiskTestDialog.newInstance(ret);
        dialog.setDialogActionListener(new RiskTestDialog.DialogActionListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onRetest() {
                resetAnswers();
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * 提交答案
     */
    private void submitAnswers(String str) {
        // Sends the serialised answers, for example "1:2;2:1,3;", as accRiskLevel together with
        // the selected account's number and trade password. The handler is set before sending so
        // that the 34 reply reaches onMessage.
        QlMobileApp qlApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = protocolIndex;
        sdxInfo.accRiskLevel = str;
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

    /**
     * Starts the load chain: with fromWhere 1 it calls requestSdx36 on the qq connection,
     * otherwise querySdxE on the gp connection. The handler is set first so the reply reaches
     * onMessage.
     */
    private void queryPaper(String arg) {
        QlMobileApp qlApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = arg;
        if(fromWhere ==1){
            qlApp.mTradeqqNet.setHandler(handler);
            sdxInfo.zjzh = qlApp.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlApp.qqAccountInfo.mBasicInfo.PassWord;
            qlApp.mTradeqqNet.requestSdx36(sdxInfo);
        }else{
            qlApp.mTradegpNet.setHandler(handler);
            sdxInfo.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
            qlApp.mTradegpNet.querySdxE(sdxInfo);
        }
    }

    /**
     * Called from the arg1 36 branch. It calls requestSdx37 on the qq connection or querySdxD on
     * the gp connection.
     */
    private void queryQuestions(String arg) {
        QlMobileApp qlApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = arg;
        if(fromWhere ==1){
            qlApp.mTradeqqNet.setHandler(handler);
            sdxInfo.zjzh = qlApp.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlApp.qqAccountInfo.mBasicInfo.PassWord;
            qlApp.mTradeqqNet.requestSdx37(sdxInfo);
        }else{
            qlApp.mTradegpNet.setHandler(handler);
            sdxInfo.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
            qlApp.mTradegpNet.querySdxD(sdxInfo);
        }
    }

    /**
     * Called from the arg1 37 branch. It calls requestSdx39 on the qq connection or querySdxB on
     * the gp connection, and the 39 reply then builds the list.
     */
    private void queryAnswers(String arg) {
        QlMobileApp qlApp = QlMobileApp.getInstance();
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.ProtocalIndex = arg;
        if(fromWhere ==1){
            qlApp.mTradeqqNet.setHandler(handler);
            sdxInfo.zjzh = qlApp.qqAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlApp.qqAccountInfo.mBasicInfo.PassWord;
            qlApp.mTradeqqNet.requestSdx39(sdxInfo);
        }else{
           qlApp.mTradegpNet.setHandler(handler);
            sdxInfo.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
            sdxInfo.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;
            qlApp.mTradegpNet.querySdxB(sdxInfo);
        }
    }


    /**
     * Lists the questions followed by one submit row. Each question row handles both question
     * types and chooses radio buttons or check boxes in bind.
     */
    private class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {

        private List<RiskCheckData> questions;

        /**
         * The sentinel is appended to questionList itself, so that list then holds one item more
         * than the questions received.
         */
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
                case 0: //数据item
                    return new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_item, parent, false), viewType);
                default: //最下面的按钮item
                    return new QuestionViewHolder(getLayoutInflater().inflate(R.layout.activity_rise_check_button_item, parent, false), viewType);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == questions.size() - 1) {
                return 1; // 最后一项: 提交按钮item
            } else {
                return 0; // bind 时会把 RiskCheckData 的questType区分开, 0 表示单选, 1表示多选
            }
        }

        class QuestionViewHolder extends RecyclerView.ViewHolder {

            private LayoutInflater inflater = getLayoutInflater();
            /**
             * The item bound most recently; the radio listener writes into it, so a choice always
             * lands on the question this holder shows.
             */
            private RiskCheckData data;
            private RadioGroup optionGroup;
            private TextView titleView;
            private TextView lastDivideView; //下面的分割线
            /**
             * Holds the multiple-choice check boxes, separately from optionGroup, which holds
             * radio buttons; only question rows look these views up.
             */
            private LinearLayout checkboxLayout;

            QuestionViewHolder(View itemView, int type) {
                super(itemView);
							/*分割线*/
                lastDivideView = itemView.findViewById(R.id.tv_last_divide);
                if (type == 0) {
                    titleView = itemView.findViewById(R.id.txt_risk_check_item_title);
                    optionGroup = itemView.findViewById(R.id.rg_check_datas);
							/*多选框布局*/
                    checkboxLayout = itemView.findViewById(R.id.line_multiple_choose);
                    optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            //选中事件
                            if (data != null) {
                                RadioButton radioButton = group.findViewById(checkedId);
                                Object tag = radioButton.getTag();
                                // Radio tags are 1-based option numbers, so choosing the second
                                // option stores "2".
                                data.answer = String.valueOf(tag);
                                DebugLog.logDebug(TAG, "onCheckedChanged: answer = " + data.answer);
                            }
                        }
                    });
                } else {
                    itemView.findViewById(R.id.button_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Final so that the confirm callback below can reuse the same builder
                            // for the answer string.
                            final StringBuilder sb = new StringBuilder();
                            sb.append("您还有第");
                            boolean allAnswer = true;
                            for (RiskCheckData data : questions) {
                                // A single-choice question counts as answered when answer is
                                // non-empty, and a multiple-choice one when chooses has at least
                                // one entry; both branches exclude the sentinel by its title.
                                if (data.questType == 0) {
                                    if (TextUtils.isEmpty(data.answer)) {
                                        if (!"last_item".equals(data.title)) {
                                            sb.append(data.orderNum);
                                            sb.append(",");
                                            allAnswer = false;
                                        }
                                    }
                                } else if (data.questType == 1) {
                                    if (!"last_item".equals(data.title)) {
                                        if (data.chooses.size() <= 0) { //还没有答案
                                            allAnswer = false;
                                            sb.append(data.orderNum);
                                            sb.append(",");
                                        }
                                    }
                                }
                            }
                            if (allAnswer == false) {
                                // With questions 2 and 5 unanswered the text is "您还有第2,5," before
                                // this step, and "您还有第2,5题没有做完." after it.
                                sb.deleteCharAt(sb.length() - 1);//删掉最后一个逗号,
                                sb.append("题没有做完.");
                                Toast.makeText(GuangZhouRiskCheckActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                try {

                                    // Submission waits for the user to confirm in this dialog;
                                    // cancelling does nothing and keeps every answer.
                                    DialogUtils dialogUtils = new DialogUtils(GuangZhouRiskCheckActivity.this, "提示", "您确认提交委托？", null, false);
                                    dialogUtils.setonClick(new IClickCallBack() {
                                        @Override
                                        public void onClickOk() {
                                            // The builder still holds the prompt prefix, so it is
                                            // cleared first. A single-choice question 1 with
                                            // answer "2" and a multiple-choice question 2 with
                                            // chooses [1, 3] give "1:2;2:1,3;". Multiple-choice
                                            // numbers keep the order in which the boxes were
                                            // clicked.
                                            sb.replace(0, sb.length(), "");
                                            for (RiskCheckData d : questions) {
                                                if (!"last_item".equals(d.title)) {
                                                    sb.append(d.orderNum);
                                                    sb.append(":");
                                                    if (d.questType == 0) {
                                                        sb.append(d.answer);
                                                    } else if (d.questType == 1) {
                                                        // Commas go only between option numbers, never after
                                                        // the last one.
                                                        for (int i = 0; i < d.chooses.size(); i++) {
                                                            int anInt = d.chooses.get(i).intValue();
                                                            if (i == d.chooses.size() - 1) {
                                                                sb.append(anInt);
                                                            } else {
                                                                sb.append(anInt);
                                                                sb.append(",");
                                                            }
                                                        }
                                                    }
                                                    sb.append(";");
                                                }
                                            }
                                            DebugLog.logDebug(TAG, "onClick: " + sb.toString());
                                            //提交答案:
                                            submitAnswers(sb.toString());

                                        }

                                        @Override
                                        public void onClickCancel() {

                                        }
                                    });

                                    dialogUtils.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }

            // data 是即将显示的item
            public void bind(RiskCheckData item) {

                data = item;
                // The sentinel row was inflated without title, group or check-box views, so
                // binding it must skip all of this.
                if (!"last_item".equals(data.title)) {
                    lastDivideView.setVisibility(View.VISIBLE);
                    final List<String> choosItem = item.chooseItem; // 多少个item
                    titleView.setText(item.title); // 题目
                    if (item.questType == 0) { //0 单选
										/*单选按钮 */
                        if (optionGroup.getChildCount() <= 0) {
                            for (int i = 0; i < choosItem.size(); i++) {
                                RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.activity_risk_check_radiobutton, optionGroup, false);
                                radioButton.setTag(i + 1);
                                optionGroup.addView(radioButton);
                                radioButton.setText(choosItem.get(i));
                            }
                        }
                    } else if (item.questType == 1) { //1 多选
                        // Each check box is inflated with optionGroup as its layout parent but is
                        // added to checkboxLayout, and is tagged with its 1-based option number.
                        for (int i = 0; i < choosItem.size(); i++) {
                            CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.activity_risk_check_checkbox, optionGroup, false);
                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The listener is attached before setTag, so it returns early
                                    // if a click comes while no tag is set.
                                    if (checkBox.getTag() == null){ //tag还没有赋值的时候,直接返回
                                        return;
                                    }
                                    int tagNum = Integer.valueOf(checkBox.getTag().toString());
                                    // isChecked already reflects the state after the click, so
                                    // checking adds the option number to chooses and unchecking
                                    // removes it.
                                    if (checkBox.isChecked()) { //点击后的状态, 需要增加选项
                                        item.chooses.add(tagNum);
                                    } else {
                                        try {
                                            // Integer.valueOf makes this remove(Object) rather
                                            // than remove(int index), so unchecking option 3
                                            // removes the value 3 wherever it sits in chooses.
                                            item.chooses.remove(Integer.valueOf(tagNum));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            checkBox.setTag(i + 1);
                            checkboxLayout.addView(checkBox);
                            checkBox.setText(choosItem.get(i));
                        }
                    }

                    if (item.questType == 0) {//0 单选, 1 多选
                        // Restores a single-choice answer: with answer "2" the child at index 1 is
                        // checked and the loop stops. With an empty answer, such as after
                        // resetAnswers, each button is unchecked.
                        for (int i = 0; i < choosItem.size(); i++) { // itemView 中有几个单选按钮, 每个元素内逻辑一致
                            RadioButton childAt = (RadioButton) optionGroup.getChildAt(i);
                            if (!TextUtils.isEmpty(item.answer)) {
                                if (Integer.valueOf(item.answer) == (i + 1)) {
                                    childAt.setChecked(true);
                                    break;
                                }
                            } else { //没有答案时, 重置其选中状态
                                childAt.setChecked(false);
                            }
                        }
                    } else if (item.questType == 1) {
                        //已选中的复选框刷新选中状态
                        for (Integer answerTag : item.chooses) {
                            // Tags start at 1, so option number n is the child at index n - 1;
                            // chooses [1, 3] checks children 0 and 2.
                            CheckBox checkBox = (CheckBox) checkboxLayout.getChildAt(answerTag.intValue() - 1);
                             checkBox.setChecked(true);
                        }

                        //没有选中任何复选框的情况
                        if (item.chooses.size() == 0) {
                            int childCount = checkboxLayout.getChildCount();
                            for (int i = 0; i < childCount-1; i++) {
                                CheckBox checkBox = (CheckBox) checkboxLayout.getChildAt(i);
                                checkBox.setChecked(false);
                            }
                        }
                    }
                }

            }
        }
    }


}

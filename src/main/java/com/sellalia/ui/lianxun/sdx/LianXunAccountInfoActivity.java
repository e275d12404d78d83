/*
 * Displays and edits a trading account's basic profile, which the server returns as a record of
 * numbered fields. initParams gathers the labels and edit boxes of the content layout in layout
 * order and reads the field list from the trade config, so the i-th configured field key fills the
 * i-th edit box. requestAccountInfo asks for the record on the connection chosen by from_where,
 * and onMessage passes the reply to fillForm. fillForm fills the boxes and builds the education,
 * occupation and honesty-type spinners from '|'-separated option strings. Spinner picks update the
 * shared key/label pairs, which submitAccountUpdate sends together with fixed edit boxes; a
 * successful update triggers a new query.
 */
package com.sellalia.ui.lianxun.sdx;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.UpdateAccountInfo;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class LianXunAccountInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Application instance taken once at construction and used for the config, the account data
     * and the connections.
     */
    private QlMobileApp qlApp = QlMobileApp.getInstance();

    /**
     * Trade config, fetched the first time loadFieldConfig runs.
     */
    private IniFile tradeConfig = null;
    /**
     * Record field ids shown in edit boxes, in config order and without 164, 165 and 1991;
     * position i pairs with editTexts position i in fillForm.
     */
    private List<Integer> fieldKeys = new ArrayList<>();
    /**
     * One label per configured field, spinner fields included, set onto textViews in order;
     * loadFieldConfig appends to it without clearing it.
     */
    private List<String> fieldValues = new ArrayList<>();
    /**
     * 标签列表
     */
    private List<TextView> textViews = new ArrayList<>();
    /**
     * 编辑控件列表
     */
    private List<EditText> editTexts = new ArrayList<>();

    /**
     * Options parsed from field 165: key/label pairs used for lookup and the labels shown in the
     * spinner, in the same order; education holds the current key and its label.
     */
    private List<KeyValue> educationItems = new ArrayList<>();
    private List<String> educationLabels = new ArrayList<>();
    private KeyValue education = new KeyValue();
    /**
     * Same arrangement for the occupation options from field 164.
     */
    private List<KeyValue> occupationItems = new ArrayList<>();
    private List<String> occupationLabels = new ArrayList<>();
    private KeyValue occupation = new KeyValue();
    /**
     * Same arrangement for the honesty-type options from field 1991.
     */
    private List<KeyValue> honestItems = new ArrayList<>();
    private List<String> honestLabels = new ArrayList<>();
    private KeyValue honestType = new KeyValue();

    /**
     * Snapshot of the form taken by readFormInputs at the end of each fill.
     */
    private AccountInfoForm accountForm = new AccountInfoForm();

    /**
     * 学历
     */
    private Spinner educationSpinner;

    /**
     * 职业
     */
    private Spinner occupationSpinner;

    /**
     * 个人诚信
     */
    private Spinner honestTypeSpinner;
    /**
     * Order matters: fillForm uses positions 0, 1 and 2 to pick the education, occupation and
     * honesty lists.
     */
    private List<Spinner> spinners = new ArrayList<>();
    /**
     * True until the honesty spinner's first selection callback, which is skipped; it is never set
     * back to true.
     */
    private boolean skipFirstHonestSelect = true;
    /**
     * 滑动条
     */
    private ScrollView scrollView;

    private Button updateButton;


    @Override
    protected void initView() {

    }

    /**
     * 初始化参数
     */
    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("账户基础信息");

        // Cleared before collecting so that indexes count from the first view of this layout.
        textViews.clear();
        editTexts.clear();

        findViewById(R.id.btn_query_data).setOnClickListener(this);
        updateButton = findViewById(R.id.btn_update_data);
        updateButton.setOnClickListener(this);
        updateButton.setTag(0);
        scrollView = findViewById(R.id.scrollView);
        educationSpinner = findViewById(R.id.spinner_education);
        educationSpinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(R.id.spinner_education));
        occupationSpinner = findViewById(R.id.spinner_occupation);
        occupationSpinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(R.id.spinner_occupation));
        honestTypeSpinner = findViewById(R.id.spinner_honest_type);
        honestTypeSpinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(R.id.spinner_honest_type));
        spinners.clear();
        spinners.add(educationSpinner);
        spinners.add(occupationSpinner);
        spinners.add(honestTypeSpinner);
        LinearLayout linearSDXInfo = findViewById(R.id.line_account_content);
        // Must run before the label loop below, which reads textViews by index.
        collectEditFields(linearSDXInfo);
        loadFieldConfig();
        // The layout needs at least as many label views as configured entries, otherwise get
        // throws.
        int index = 0;
        for (String value : fieldValues) {
            TextView labelView = textViews.get(index++);
            labelView.setText(value);
        }
    }

    /**
     * Walks the tree depth-first, so views are collected in layout order; any ViewGroup, spinners
     * included, is only descended into and never collected. Matching on the simple class name also
     * takes subclasses such as AppCompatTextView and AppCompatEditText, while buttons match
     * neither test.
     */
    private void collectEditFields(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = viewGroup.getChildAt(i);
            if (v instanceof ViewGroup) {
                collectEditFields((ViewGroup) v);
            } else {
                String className = v.getClass().getSimpleName();
                if (className.contains("TextView")) {
                    textViews.add((TextView) v);
                } else if (className.contains("EditText")) {
                    editTexts.add((EditText) v);
                }
            }
        }
    }

    /**
     * 初始化查询选项
     */
    private void loadFieldConfig() {
        if (tradeConfig == null) {
            tradeConfig = qlApp.getTradeCfg();
        }
        // cn is the number of entries c1 to cn in the section, and 0 when it is absent.
        int ncount = tradeConfig.getInt("opt_期权客户基础信息", "cn", 0);
        String key = null;
        fieldKeys.clear();
        for (int i = 0; i < ncount; i++) {
            key = "c" + (i + 1);
            String value = tradeConfig.getValue("opt_期权客户基础信息", key, "");
            // Each entry is comma-separated: the token at index 1 is the label, and the token at
            // index 3 holds the field id, read as the number at index 1 after splitting on ':'.
            String labelValue = StringUtils.extractToken(value, 1, ',');
            String filed = StringUtils.extractToken(value, 3, ',');
            int filedKey = StringUtils.parseIntAtIndex(filed, 1, ':');
            fieldValues.add(labelValue);
            DebugLog.logInfo("AccountInfoActivity", "filedKey:" + filedKey);
            // Fields 165, 164 and 1991 are filled through the spinners, so they get a label but no
            // edit-box slot.
            switch (filedKey) {
                case 164:
                case 165:
                case 1991:
                    break;
                default:
                    fieldKeys.add(filedKey);
                    break;
            }
        }
    }

    /**
     * Only from_where 1 or 2 sends a query; any other value sends nothing, so no reply arrives.
     * The intent is expected to carry extras.
     */
    private void requestAccountInfo() {
        QlMobileApp application = qlApp;
        SdxInfo sdxInfo = new SdxInfo();
        Bundle bundle = getIntent().getExtras();
        int fromWhere = bundle.getInt("from_where");
        if (fromWhere == 1) {
            AccountInfo.BasicInfo qqBasicInfo = application.qqAccountInfo.mBasicInfo;
            sdxInfo.zjzh = qqBasicInfo.ZJZH;
            sdxInfo.tradePwd = qqBasicInfo.PassWord;
            // Setting the handler first routes the reply, what 100 with arg1 32, to onMessage.
            application.mTradeqqNet.setHandler(handler);
            RequestBuilder.sendSdxQuery(application.mTradeqqNet, sdxInfo);
        } else if (fromWhere == 2) {
            AccountInfo.BasicInfo gpBasicInfo = application.gpAccountInfo.mBasicInfo;
            sdxInfo.zjzh = gpBasicInfo.ZJZH;
            sdxInfo.tradePwd = gpBasicInfo.PassWord;
            application.mTradegpNet.setHandler(handler);
            RequestBuilder.sendSdxQuery(application.mTradegpNet, sdxInfo);
        }
    }

    /**
     * Reads edit boxes at fixed positions (4 to 10, 16 and 17) counted in layout order and
     * independent of fieldKeys, so the layout and these indexes must change together.
     */
    private void submitAccountUpdate() {
        UpdateAccountInfo updateAccountInfo = new UpdateAccountInfo();
        updateAccountInfo.mobile = editTexts.get(4).getText().toString();
        updateAccountInfo.email = editTexts.get(5).getText().toString();
        updateAccountInfo.address = editTexts.get(6).getText().toString();
        updateAccountInfo.zip = editTexts.get(7).getText().toString();
        // Spinner fields send the keys held in the shared pairs, not the labels.
        updateAccountInfo.edu = education.key;
        updateAccountInfo.vocation = occupation.key;
        updateAccountInfo.duty = editTexts.get(8).getText().toString();
        updateAccountInfo.investor = editTexts.get(9).getText().toString();
        updateAccountInfo.beneficiary = editTexts.get(10).getText().toString();
        updateAccountInfo.honestyType = honestType.key;
        updateAccountInfo.honestyScore = editTexts.get(16).getText().toString();
        updateAccountInfo.commonCode = editTexts.get(17).getText().toString();
        int from = getIntent().getExtras().getInt("from_where");
        if (from == 1) {
            QlMobileApp application = qlApp;
            AccountInfo.BasicInfo qqBasicInfo = application.qqAccountInfo.mBasicInfo;
            updateAccountInfo.faccount = qqBasicInfo.ZJZH;
            updateAccountInfo.tradePwd = qqBasicInfo.PassWord;
            application.mTradeqqNet.setHandler(handler);
            if (qlApp != null) {
                if (qlApp.mTradeqqNet != null) {
                    RequestBuilder.sendUpdateAccount(qlApp.mTradeqqNet, updateAccountInfo);
                }
            }
        } else if (from == 2) {
            QlMobileApp application = qlApp;
            AccountInfo.BasicInfo gpBasicInfo = application.gpAccountInfo.mBasicInfo;
            updateAccountInfo.faccount = gpBasicInfo.ZJZH;
            updateAccountInfo.tradePwd = gpBasicInfo.PassWord;
            application.mTradegpNet.setHandler(handler);
            if (qlApp != null) {
                if (qlApp.mTradegpNet != null) {
                    RequestBuilder.sendUpdateAccount(qlApp.mTradegpNet, updateAccountInfo);
                }
            }
        }
    }

    /**
     * Matches zero or more digits, so the empty string also counts as numeric; "12" passes and
     * "1a" does not.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * New KeyValue copies are made so that later spinner picks do not change the stored snapshot.
     */
    private void readFormInputs() {
        accountForm.mobile = editTexts.get(4).getText().toString();
        accountForm.email = editTexts.get(5).getText().toString();
        accountForm.address = editTexts.get(6).getText().toString();
        accountForm.zipCode = editTexts.get(7).getText().toString();
        accountForm.duty = editTexts.get(8).getText().toString();
        KeyValue educationItem = new KeyValue();
        educationItem.key = education.key;
        educationItem.value = education.value;
        accountForm.educationItem = educationItem;
        KeyValue occupationItem = new KeyValue();
        occupationItem.key = occupation.key;
        occupationItem.value = occupation.value;
        accountForm.occupationItem = occupationItem;
        accountForm.investor = editTexts.get(9).getText().toString();
        accountForm.beneficiary = editTexts.get(10).getText().toString();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_query_data) {
            showLoading("请稍等,正在加载中...");
            // Reloading the config before querying rebuilds fieldKeys so that it lines up with the
            // boxes fillForm will fill.
            fieldKeys.clear();
            loadFieldConfig();
            requestAccountInfo();
            scrollView.fullScroll(View.FOCUS_DOWN);
        } else if (id == R.id.btn_update_data) {
            showLoading("请稍等...");
            // The reply, arg1 33, shows a toast and starts a new query.
            submitAccountUpdate();
            scrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * One instance per spinner; spinnerId chooses which option list and which shared pair a pick
     * updates.
     */
    protected class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

        private int spinnerId;

        public SpinnerItemSelectedListener(int id) {
            spinnerId = id;
        }

        /**
         * <p>Callback method to be invoked when an item in this view has been
         * selected. This callback is invoked only when the newly selected
         * position is different from the previously selected position or if
         * there was no selected item.</p>
         * <p>
         * Implementers can call getItemAtPosition(position) if they need to access the
         * data associated with the selected item.
         *
         * @param parent   The AdapterView where the selection happened
         * @param view     The view within the AdapterView that was clicked
         * @param position The position of the view in the adapter
         * @param id       The row id of the item that is selected
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The label is mapped back to its key through the pairs built by parseOptions.
            String label = parent.getItemAtPosition(position).toString();
            String value = findValueForLabel(spinnerId, label);
            if (spinnerId == R.id.spinner_education) {
                // A label with no matching key leaves the pair unchanged.
                if (!TextUtils.isEmpty(value)) {
                    education.value = label;
                    education.key = findValueForLabel(spinnerId, label);
                }
            } else if (spinnerId == R.id.spinner_occupation) {
                if (!TextUtils.isEmpty(value)) {
                    occupation.value = label;
                    occupation.key = findValueForLabel(spinnerId, label);
                }
            } else if (spinnerId == R.id.spinner_honest_type) {
                // The first callback only hides the selected row view and stores nothing; every
                // later one shows the view again.
                if (skipFirstHonestSelect) {
                    view.setVisibility(View.INVISIBLE);
                    skipFirstHonestSelect = false;
                } else {
                    view.setVisibility(View.VISIBLE);
                    // "-1" comes from an empty label and leaves honestType unchanged.
                    if ("-1".equals(value)) {
                        return;
                    }
                    honestType.value = label;
                    honestType.key = findValueForLabel(spinnerId, label);
                }
            }
        }

        /**
         * Callback method to be invoked when the selection disappears from this
         * view. The selection can disappear for instance when touch is activated
         * or when the adapter becomes empty.
         *
         * @param parent The AdapterView that now contains no selected item.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    @Override
    protected void initData(Bundle bundle) {
        setContentView(R.layout.lianxun_activity_account_info);
    }

    @Override
    protected void initOther() {
    }

    @Override
    protected void initListener() {
        // The first query is sent as soon as listener setup runs.
        requestAccountInfo();
    }

    @Override
    public void onMessage(Message message) {
        // Every message clears the loading indicator, including messages that are not handled
        // below.
        dismissLoading();
        int what = message.what;
        if (what == 100) {
            int arg1 = message.arg1;
            if (arg1 == 32) {
                RecordSet ranking = (RecordSet) message.obj;
                fillForm(ranking);
            } else if (arg1 == 33) {
                Toast.makeText(LianXunAccountInfoActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                requestAccountInfo();
            }
        }
    }

    private void fillForm(RecordSet recordSet) {

        //先填充普通输入控件
        for (int i = 0; i < fieldKeys.size(); i++) {
            int key = fieldKeys.get(i);
            String value = recordSet.getText(key);
            // 161 and 156 are filled in the same way as the default case below.
            if (key == 161) {
                editTexts.get(i).setText(value);
                continue;
            } else if (key == 156) {
                editTexts.get(i).setText(value);
                continue;
            }
            // 1987 and 1988 are editable only while blank; a non-blank value is shown read-only. A
            // blank value leaves whatever text the box already held.
            if (key == 1987 || key == 1988) {
                if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                    editTexts.get(i).setEnabled(true);
                    editTexts.get(i).setBackgroundResource(R.drawable.bg_text_can_enabled);
                } else {
                    editTexts.get(i).setEnabled(false);
                    editTexts.get(i).setBackgroundResource(R.drawable.bg_text_enabled);
                    editTexts.get(i).setText(value);
                }
            } else {
                editTexts.get(i).setText(value);
            }


        }
        String value = null;
        //学历
        value = recordSet.getText(165);
        educationItems.clear();
        educationLabels.clear();
        parseOptions(value, education, educationItems, educationLabels);
        //成业
        value = recordSet.getText(164);
        occupationItems.clear();
        occupationLabels.clear();
        parseOptions(value, occupation, occupationItems, occupationLabels);
        value = recordSet.getText(1991);
        honestItems.clear();
        honestLabels.clear();
        parseOptions(value, honestType, honestItems, honestLabels);
        ArrayAdapter<String> arrayAdapter = null;
        int itemIndex = 0;
        for (Spinner spinner : spinners) {
            // The spinner position picks the label list, matching the order of the spinners list.
            if (itemIndex == 0) {
                arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, educationLabels);
            } else if (itemIndex == 1) {
                arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, occupationLabels);
            } else {
                arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, honestLabels);
            }
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            spinner.setAdapter(arrayAdapter);
            if (itemIndex == 0) {
                spinner.setSelection(findSelectedIndex(education, educationLabels));
            } else if (itemIndex == 1) {
                spinner.setSelection(findSelectedIndex(occupation, occupationLabels));
            } else {
                // With no current honesty key, the spinner and boxes 16 and 17, which supply the
                // score and code sent on update, are locked.
                if (TextUtils.isEmpty(honestType.key)) {
                    spinner.setEnabled(false);
                    editTexts.get(16).setEnabled(false);
                    editTexts.get(17).setEnabled(false);
                    editTexts.get(16).setBackgroundResource(R.drawable.bg_text_enabled);
                    editTexts.get(17).setBackgroundResource(R.drawable.bg_text_enabled);
                } else {
                    spinner.setEnabled(true);
                    editTexts.get(16).setEnabled(true);
                    editTexts.get(17).setEnabled(true);
                    editTexts.get(16).setBackgroundResource(R.drawable.bg_text_can_enabled);
                    editTexts.get(17).setBackgroundResource(R.drawable.bg_text_can_enabled);
                    spinner.setSelection(findSelectedIndex(honestType, honestLabels));
                }
            }
            itemIndex++;
        }
        // Snapshot taken after the adapters and selections have been set.
        readFormInputs();
    }

    /**
     * 查找当前选项在在列表中的索引
     *
     * @param keyValue
     * @param labels
     * @return
     */
    private int findSelectedIndex(KeyValue keyValue, List<String> labels) {

        // Returns the position of the label equal to keyValue.value, or 0 when the value is empty
        // or absent; for example, value "B" in [A, B] gives 1.
        int index = 0;
        if (TextUtils.isEmpty(keyValue.value)) {
            return index;
        }
        for (String labelValue : labels) {
            if (keyValue.value.equals(labelValue)) {
                return index;
            }
            index++;
        }
        return 0;
    }

    /**
     * 根据当前标签返回KEY
     *
     * @param labelValue
     * @return
     */
    private String findValueForLabel(int spinnerId, String labelValue) {
        // Returns "" when no option matches; for the honesty spinner an empty label gives "-1",
        // which the listener ignores.
        String ret = "";
        if (spinnerId == R.id.spinner_education) {
            for (KeyValue keyValue : educationItems) {
                if (labelValue.equals(keyValue.value)) {
                    ret = keyValue.key;
                    break;
                }
            }
        } else if (spinnerId == R.id.spinner_occupation) {
            for (KeyValue keyValue : occupationItems) {
                if (labelValue.equals(keyValue.value)) {
                    ret = keyValue.key;
                    break;
                }
            }
        } else if (spinnerId == R.id.spinner_honest_type) {
            if (TextUtils.isEmpty(labelValue)) {
                ret = "-1";
            } else {
                for (KeyValue keyValue : honestItems) {
                    if (labelValue.equals(keyValue.value)) {
                        ret = keyValue.key;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /***
     * 解析选项
     * @param value
     */
    private void parseOptions(String value, KeyValue keyValue, List<KeyValue> kvs, List<String> labels) {
        // Empty input adds nothing and leaves keyValue as it was.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // The first segment is the current key and each later segment is "label,key". Example:
        // "2|A,1|B,2" sets key "2", labels [A, B], pairs (1,A) and (2,B), and value "B".
        String splitRet[] = value.split("\\|");
        int ncount = splitRet.length;
        for (int i = 0; i < ncount; i++) {
            KeyValue kv = new KeyValue();
            if (i == 0) {
                // The first segment becomes the current key only if it is all digits or empty, and
                // it is never added to the pairs.
                if (isNumeric(splitRet[i])) {
                    keyValue.key = splitRet[i];
                }
                continue;
            } else {
                // Each option segment needs a comma, otherwise options[1] throws.
                String options[] = splitRet[i].split(",");
                kv.key = options[1];
                kv.value = options[0];
                labels.add(kv.value);
                // The label of the option whose key equals the current key becomes the current
                // label, which findSelectedIndex later uses.
                if (!StringUtils.isEmpty((CharSequence) keyValue.key) && keyValue.key.equals(kv.key)) {
                    keyValue.value = kv.value;
                }
            }

            kvs.add(kv);

        }
    }

    /**
     * 账号更新信息表单
     */
    public class AccountInfoForm {
        //手机号码
        public String mobile;
        //电子邮箱地址
        public String email;
        //通讯地址
        public String address;
        //邮政编码
        public String zipCode;
        //最高学历
        public KeyValue educationItem;
        //主要成业
        public KeyValue occupationItem;
        //本人职务
        public String duty;
        //实际投资者
        public String investor;
        //受益人
        public String beneficiary;
    }

    /**
     * key is the code sent to the server and value the label shown in the spinner.
     */
    public static class KeyValue {

        public String key;
        public String value;

        @Override
        public String toString() {
            return "KeyValue{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}

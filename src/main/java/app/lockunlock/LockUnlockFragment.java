/*
 * Shows a screen for locking or unlocking quantities of held securities: a list of holdings with
 * lockable and locked amounts, a detail area for the selected row, and a quantity input with
 * ±10000 step buttons. Two pieces of shared state drive everything: isLockMode, set by the radio
 * tabs, and selectedLock, set by row taps or by the first list item. A CoveredLockPresenter is
 * created in initBase and called for queries and submissions. It reports back through
 * showCoveredLocks, showCoveredCode, showCoveredResult and showCoveredMessage. The presenter's
 * event bus is registered in the visibility callbacks and unregistered in onPause and onHidden.
 */
package app.lockunlock;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.trade.presenter.CoveredLockPresenter;
import app.trade.view.CoveredLockView;

import com.datong.fz.R;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.bean.CoveredEnableLock;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class LockUnlockFragment extends BaseFragment implements CoveredLockView,RadioGroup.OnCheckedChangeListener,View.OnClickListener{

    private RadioGroup tabGroup;

    private TextView titleView;

    private Button subDeleteButton;
    private Button subAddButton;

    private ImageView refreshIcon;
    private ListView listView;

    private GenericListAdapter<CoveredEnableLock> lockAdapter;
    private TextView codeView;
    private TextView nameView;
    private TextView countView;

    private TextView availableLabel;
    private TextView lockedLabel;

    private EditText numberInput;
    private Button performButton;
    /**
     * True while the lock tab is checked. It chooses whether canlockNum or lockedNum is shown and
     * used as the add-button cap, and it is passed to every presenter refresh and submission.
     */
    private boolean isLockMode = true;

    /**
     * Null until a list arrives or a row is tapped. The presenter can read it through
     * getCoveredLock, and showCoveredCode writes the refreshed quantity back into it.
     */
    private CoveredEnableLock selectedLock = null;

    private static final String TAG = LockUnlockFragment.class.getSimpleName();

    private CoveredLockPresenter presenter = null;
    /**
     * Builds the confirmation lines from the selected item and the current mode. The quantity text
     * is forwarded to the presenter exactly as entered after trimming, not as the parsed int.
     */
    private void showOrderConfirm(String num) {
        ArrayList<String> orderContentList = new ArrayList<>();

        Bundle args = new Bundle();
        String title = "";
        String optionType = "";
        if(isLockMode) {
            title = "锁定";
            optionType = "操作类别:锁定";
        }else {
            title = "解锁";
            optionType = "操作类别:解锁";
        }
        // With no selection nothing is shown or submitted, even though the title and operation
        // text were already chosen above.
        if (selectedLock == null){
            return;
        }

        String gdzh = selectedLock.gdzh;
        // When the item carries no shareholder account, one is looked up from the account info by
        // the item's market.
        if(TextUtils.isEmpty(selectedLock.gdzh)){
            gdzh = app.qqAccountInfo.getAccount(selectedLock.market);
        }
        args.putString("order_name", title);
        orderContentList.add("资金账号：" + app.qqAccountInfo.mBasicInfo.ZJZH);
        orderContentList.add("股东账号：" + gdzh);
        orderContentList.add("证券代码：" + selectedLock.zqdm + " (" + selectedLock.zqmc + ")");
        orderContentList.add(optionType);
        orderContentList.add("委托数量：" + num);

        args.putStringArrayList("order_content", orderContentList);
        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(args);

        dialog.setConfirmListener(new OrderConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                presenter.refreshCoveredLockCode(num, isLockMode);
            }
        });


        // The "is_order_confirm" preference defaults to true. When it is false, the order is
        // submitted at once with the same call the dialog's confirm button would make.
        if (app.spUtils.getBoolean("is_order_confirm", true)) {
            dialog.show(getChildFragmentManager(), "orderConfirmDialog");
        } else {
            presenter.refreshCoveredLockCode(num, isLockMode);
        }
    }

    /**
     * Tapping a row makes it the selection and refills the detail area, which also resets the
     * quantity input to "0".
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            selectedLock = lockAdapter.getItem(i);
            loadSelectedInfo();
        }
    };


    private void setupListView(){
        // Empty text fields are shown as blank strings. Market 1 is labelled Shanghai and any
        // other value Shenzhen.
        lockAdapter = new GenericListAdapter<CoveredEnableLock>(getActivity(),R.layout.ql_item_listview_lockunlock) {
            @Override
            protected void convert(ViewHolder viewHolder, CoveredEnableLock item) {
                viewHolder.setText(R.id.tv_name, TextUtils.isEmpty(item.zqmc) ? "" : item.zqmc);
                viewHolder.setText(R.id.tv_zqdm, TextUtils.isEmpty(item.zqdm) ? "" : item.zqdm);
                viewHolder.setText(R.id.tv_locked, TextUtils.isEmpty(item.lockedNum) ? "" : item.lockedNum);
                viewHolder.setText(R.id.tv_lock, TextUtils.isEmpty(item.canlockNum) ? "" : item.canlockNum);
                viewHolder.setText(R.id.tv_market, item.market == 1 ? "上海" : "深圳");
            }
        };
        listView.setAdapter(lockAdapter);
        listView.setOnItemClickListener(itemClickListener);
    }


    private void loadSelectedInfo(){
        DebugLog.logInfo(TAG, "loadContent");
        if(selectedLock == null){
            return;
        }
        DebugLog.logInfo(TAG, "loadContent11111111111");
        codeView.setText(selectedLock.zqdm);
        nameView.setText(selectedLock.zqmc);
        // The count shows canlockNum in lock mode and lockedNum in unlock mode, so it changes
        // meaning with the tab.
        countView.setText("" + (isLockMode? selectedLock.canlockNum : selectedLock.lockedNum));

        // Resets the quantity to "0" and moves the cursor to its end, position 1, so typing
        // appends after it.
        numberInput.setText("0");
        numberInput.setSelection(numberInput.getText().toString().trim().length());
    }

    @Override
    public void showCoveredLocks(List<CoveredEnableLock> list) {
        // A null or empty result leaves the adapter contents and the current selection untouched.
        if(list == null || list.size() == 0){
            return;
        }
        lockAdapter.setData(list);
        // The first item is selected automatically, so the detail area is filled without a tap.
        selectedLock = list.get(0);
        loadSelectedInfo();
    }

    @Override
    public CoveredEnableLock getCoveredLock() {
        return selectedLock;
    }

    /**
     *  锁定解锁切换
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked id other than rbtn_1 is treated as unlock mode.
        if(checkedId == R.id.rbtn_1){
            isLockMode = true;
        }else{
            isLockMode = false;
        }

        availableLabel.setText(isLockMode ? "可锁数量" : "可解数量");
        lockedLabel.setText(isLockMode ? "锁定数量" : "解锁数量");
        performButton.setText(isLockMode ? "锁定" : "解锁");

        // The available quantity is requested again for the newly chosen mode; the answer arrives
        // in showCoveredCode.
        presenter.refreshCoveredLock(isLockMode);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_perform) {
            // Checks run in order: empty, leading zero, parse, zero value. "0" and "007" both fail
            // the leading-zero check, "abc" fails parsing, and "-0" parses to 0 and reaches the
            // zero-quantity message.
            String number = numberInput.getText().toString().trim();
            if (TextUtils.isEmpty(number)) {
                showToast(isLockMode ? "请输入锁定量" : "请输入解锁量");
                return;
            }
            if (number.startsWith("0")){
                showToast("请输入正确的数字");
                return;
            }
            // parseInt throws on input beyond the int range or on non-digit text, so such input is
            // rejected here with the same message.
            int parsedNumber;
            try {
                parsedNumber = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                showToast("请输入正确的数字");
                return;
            }
            if (parsedNumber == 0) {
                showToast(isLockMode ? "锁定数量不能为0" :"解锁数量不能为0");
            } else {
                // Only a nonzero parsed value reaches the confirmation step.
                showOrderConfirm(number);
            }
        } else if (id == R.id.tv_back) {
            getActivity().finish();
        } else if (id == R.id.iv_refresh) {
            // Refresh does nothing unless the trade login flag is set, so the icon does not spin
            // without a session.
            if(!app.isTradeLogin){
                return;
            }
            // The icon keeps spinning until showCoveredCode clears its animation.
            Animation animationLoad = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh);
            LinearInterpolator lir = new LinearInterpolator();
            animationLoad.setInterpolator(lir);
            if (animationLoad != null) {
                refreshIcon.startAnimation(animationLoad);
            }
            presenter.refreshCoveredLock(isLockMode);
        } else if (id == R.id.btn_sub_delete) {
            // Stepping only acts when the input is non-empty and a row is selected.
            if ((!TextUtils.isEmpty(numberInput.getText().toString().trim()) && numberInput.getText().toString().trim().length() > 0)
                    && selectedLock != null ) {
                int subDelete;
                try {
                    subDelete = Integer.parseInt(numberInput.getText().toString().trim());
                } catch (NumberFormatException e) {
                    showToast("请输入正确的数字");
                    return;
                }
                // Subtracts 10000 and floors at zero. For example, 25000 becomes 15000 and 3000
                // becomes 0.
                subDelete -= 10000;
                subDelete = subDelete <= 0 ? 0 : subDelete;
                numberInput.setText("" + subDelete);
                numberInput.setSelection(numberInput.getText().toString().trim().length());
            }
        } else if (id == R.id.btn_sub_add) {
            if ((!TextUtils.isEmpty(numberInput.getText().toString().trim()) && numberInput.getText().toString().trim().length() > 0 )
                    && selectedLock != null) {
                int add;
                try {
                    add = Integer.parseInt(numberInput.getText().toString().trim());
                } catch (NumberFormatException e) {
                    showToast("请输入正确的数字");
                    return;
                }
                // Adds 10000 and caps the result at the mode's quantity. With canlockNum "12000",
                // 5000 becomes 12000; with "30000", 5000 becomes 15000.
                add += 10000;
                add = add >= Integer.parseInt(isLockMode? selectedLock.canlockNum : selectedLock.lockedNum) ?
                        Integer.parseInt(isLockMode? selectedLock.canlockNum : selectedLock.lockedNum) :
                        add;
                numberInput.setText(add + "");
                numberInput.setSelection(numberInput.getText().toString().trim().length());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Event bus registration is undone here and redone in onFirstUserVisible or onUserVisible.
        presenter.unregisterEventBus();
    }

    @Override
    public void initViews() {
        // All views are looked up before initBase and bindListeners run, because both use these
        // fields.
        tabGroup = rootView.findViewById(R.id.rg_tab);

        titleView = rootView.findViewById(R.id.tv_title);
        TextView nameLabel = rootView.findViewById(R.id.tv_name);
        TextView typeView = rootView.findViewById(R.id.tv_type);
        EditText numView = rootView.findViewById(R.id.et_num);
        performButton = rootView.findViewById(R.id.btn_perform);
        listView = rootView.findViewById(R.id.listview);
        refreshIcon = rootView.findViewById(R.id.iv_refresh);
        subDeleteButton = rootView.findViewById(R.id.btn_sub_delete);
        subAddButton = rootView.findViewById(R.id.btn_sub_add);

        codeView = rootView.findViewById(R.id.et_zqdm);
        nameView = rootView.findViewById(R.id.et_zqmc);
        countView = rootView.findViewById(R.id.et_kssl);
        numberInput = rootView.findViewById(R.id.et_sdsl);

        availableLabel = rootView.findViewById(R.id.tv_kssl);
        lockedLabel = rootView.findViewById(R.id.tv_sdsl);


        // initBase runs before bindListeners, so checking the first tab during setup happens while
        // no check listener is attached and triggers no refresh.
        initBase();

        bindListeners();
    }


    @Override
    public int getLayoutId() {
        return R.layout.ql_activity_lockunlock;
    }

    @Override
    public void onFirstUserVisible() {
        DebugLog.logInfo(TAG,"---onFirstUserVisible---");
        // Registers for presenter events before querying, so the query result can be delivered;
        // the query only runs when logged in to trading.
        presenter.registerEventBus();
        if (app.isTradeLogin) {
            presenter.queryLocks();
        }
    }

    @Override
    public void onHidden() {
        super.onHidden();
        presenter.unregisterEventBus();
    }

    @Override
    public void onUserVisible() {
        DebugLog.logInfo(TAG,"---onUserVisible---");
        presenter.registerEventBus();
        if (app.isTradeLogin) {
            presenter.queryLocks();
        }
    }

    protected void initBase() {
        // Every presenter call in this class depends on the instance created here.
        presenter = new CoveredLockPresenter(this);
        titleView.setText("锁定解锁");
        refreshIcon.setVisibility(View.VISIBLE);

        // Checks the first tab, matching the default isLockMode of true.
        View view = tabGroup.getChildAt(0);
        if(view instanceof RadioButton) {
            ((RadioButton) view).setChecked(true);
        }

        setupListView();

        List<CoveredEnableLock> locks = new ArrayList<>();
    }

    protected void bindListeners() {
        tabGroup.setOnCheckedChangeListener(this);
        performButton.setOnClickListener(this);
        rootView.findViewById(R.id.tv_back).setOnClickListener(this);
        refreshIcon.setOnClickListener(this);

        subDeleteButton.setOnClickListener(this);
        subAddButton.setOnClickListener(this);
    }

    @Override
    public void showCoveredMessage(String msg) {
        // Presenter messages are passed straight to the base class's message display.
        showMessage(msg);
    }

    @Override
    public void showCoveredResult(String orderNumber) {
        // After a successful order, the order number is shown, the list is queried again, and the
        // available quantity is refreshed for the current mode.
        showToast("委托成功！委托编号：" + orderNumber);
        presenter.queryLocks();
        presenter.refreshCoveredLock(isLockMode);
    }

    @Override
    public void showCoveredCode(String canUnlockNum) {
        // Stores the returned quantity in the selected item's field for the current mode, so later
        // add-button caps and the count view use the new value.
        if (isLockMode){
            selectedLock.canlockNum = canUnlockNum;
        }else {
            selectedLock.lockedNum = canUnlockNum;
        }
        countView.setText(canUnlockNum);
        refreshIcon.clearAnimation();
    }
}

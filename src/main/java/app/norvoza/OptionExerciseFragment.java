/*
 * Runs an option-exercise screen: a row of radio-button tabs swaps child fragments in one
 * container, and a form above them takes a quantity for the contract passed to setOrderInfo.
 * setOrderInfo sends a quote request and a maximum-quantity request, and handleResultMessage takes
 * the replies: it stores the quoted price and code, and it updates the quantity hint. The confirm
 * button parses the quantity and shows a warning dialog if getExerciseWarning finds one, then a
 * confirmation dialog whose callback sends the order. A success reply starts a delayed reload of
 * the visible tab. orderQueryInfo, price and selectedCode hold the shared state, so the warning
 * check depends on the quote reply having arrived.
 */
package app.norvoza;

import android.content.res.ColorStateList;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.QuMaxAmount;
import com.sellalia.common.bean.SearchKeWeiTuoNum;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;
import com.sellalia.utils.DialogUtils;

import trade.protocol.RecordSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class OptionExerciseFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = OptionExerciseFragment.class.getSimpleName();
    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_exercise;
    }

    //两个Tab对应的布局
    private List<BaseFragment> fragments;
    /**
     * Left margin in pixels that centres the cursor image under the first tab.
     */
    private int cursorOffset = 0;
    /**
     * Cursor width in dp; it is converted with dp2px wherever pixel values are needed.
     */
    private int cursorWidth = 60;
    /**
     * -1 means no tab has been shown yet, so TabChangeListener skips hiding a previous fragment.
     */
    private int currentTab = -1;
    private RadioGroup tabGroup;
    private ImageView cursor;
    private String[] tabTitles;
    private int accountType;
    private TextView nameView;
    private EditText numberInput;
    private Button confirmButton;
    private int tabWidth = 0;

    private TMenu menu;
    /**
     * Last quoted price from reply field 27, or 0 when that field is empty.
     */
    private double price;
    private OrderQueryInfo orderQueryInfo;

    /**
     * Must run after tabTitles is set. Example: screenWidth 1080 with two titles gives tabWidth
     * 540, and if 60dp is 180px the offset is (540-180)/2 = 180.
     */
    private void initCursor() {
        cursor = rootView.findViewById(R.id.cursor);
        tabWidth = screenWidth / tabTitles.length;
        cursorOffset = (int) ((tabWidth - DensityUtils.dp2px(context, cursorWidth)) / 2.0f);
        Matrix cursorMatrix = new Matrix();
        cursorMatrix.postTranslate(cursorOffset, 0);
        cursor.setImageMatrix(cursorMatrix);
    }

    /**
     * Returns an empty string unless the exercise date equals today. It then finds the yesterday
     * value for selectedCode in the menu list, or 0 if no entry matches, and compares it with
     * price. For "C" it uses calcRate(yesterday, price), otherwise calcRate(price, yesterday), and
     * a negative result gives the warning text. Example: "C", yesterday 2.5, price 3.0 gives
     * (2.5-3.0)/3.0*100 = -16.7, so the warning is returned. A zero divisor makes calcRate return
     * 0, so there is no warning.
     */
    private String getExerciseWarning() {
        String content = "";
        if (TextUtils.equals(orderQueryInfo.xqdate, DateUtils.getTodayString())) {
            List<TypeTmenu> TypeMenu = menu.menuList;
            double yesterday = 0;
            for (TypeTmenu item : TypeMenu) {
                if (TextUtils.equals(item.code, selectedCode)) {
                    yesterday = item.yesterday;
                    break;
                }
            }
            if (TextUtils.equals(orderQueryInfo.hyType, "C")) {//判断是认购还是认沽  认购：C
                DebugLog.logInfo("认购虚实度==" + calcRate(yesterday, price));
                if (calcRate(yesterday, price) < 0) {
                    content = "您行权的是虚值期权,请确认是否要行权!";
                }
            } else {
                DebugLog.logInfo("认沽虚实度==" + calcRate(price, yesterday));
                if (calcRate(price, yesterday) < 0) {
                    content = "您行权的是虚值期权,请确认是否要行权!";
                }
            }
        }
        return content;
    }

    /**
     * The order here fixes the tab order: index 0 is holdings and index 1 is the second tab. With
     * a single title, index 1 is created but no button selects it.
     */
    private void initFragments() {
        fragments = new ArrayList<>();
        HoldingFragment hold = HoldingFragment.newInstance(this);
        OrderQueryFragment3 tab = new OrderQueryFragment3();
        fragments.add(hold);
        fragments.add(tab);
    }

    /**
     * Does nothing until setOrderInfo has stored a contract. setHandler is called before the send
     * so the reply goes to this fragment's handler.
     */
    private void queryMaxAmount() {
        if (orderQueryInfo == null) {
            return;
        }
        QuMaxAmount maxAmount = new QuMaxAmount();
        maxAmount.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        maxAmount.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        maxAmount.gdzh = orderQueryInfo.gdzh;
        maxAmount.hydm = orderQueryInfo.hydm;
        maxAmount.market = orderQueryInfo.market;
        // Uses the same mmlb value as sendExercise.
        maxAmount.mmlb = 39;
        maxAmount.xqType = orderQueryInfo.hyType;
        maxAmount.kpcFlag = 0;
        if (accountType == 78) {
            maxAmount.kpcFlag = 0;
        }
        maxAmount.bdFlag = 0;
        // handlePriceResult overwrites this price once the quote reply arrives. Until then, the
        // price supplied with the selected contract is sent.
        maxAmount.wtPrice = orderQueryInfo.wtPrice;
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendMaxAmount(16, 2, maxAmount);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                String num = numberInput.getText().toString().trim();
                // Blank input stops here with a toast and nothing is sent.
                if (TextUtils.isEmpty(num)) {
                    Toast.makeText(context, "请输入行权数量", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A parse failure, such as "1.5" or a number beyond int range, falls into the
                // catch. Any exception thrown inside submitExercise does too, and both show the
                // same toast.
                try {
                    submitExercise(Integer.parseInt(num));
                } catch (Exception e) {
                    Toast.makeText(context, "请输入正确的行权数量", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void initAdapter() {
        // Account type codes 85 and 35 get only the holdings tab; every other code, including the
        // default 0, gets two tabs.
        accountType = app.getMIniFile().readInt("login", "qsdm", 0);
        ColorStateList colorStateList = ThemeManager.getInstance().getColorStateList(R.color.text_main_red_selector);
        if (accountType != 85 && accountType != 35) {
            tabTitles = new String[]{"持仓", "被指派"};
        } else {
            tabTitles = new String[]{"持仓"};
        }
        // Each button's id equals its index; the listener relies on this to map checkedId to
        // fragments and to the cursor position.
        for (int qsdm = 0; qsdm < tabTitles.length; qsdm++) {
            RadioButton rb = new RadioButton(context);
            rb.setId(qsdm);
            rb.setButtonDrawable(android.R.color.transparent);
            rb.setGravity(Gravity.CENTER);
            rb.setText(tabTitles[qsdm]);
            rb.setTextColor(colorStateList);
            rb.setTextSize(18);
            tabGroup.addView(rb, screenWidth / tabTitles.length, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Order matters: TabChangeListener computes its step from cursorOffset when it is built,
        // so initCursor must run before the listener is created.
        initFragments();
        initCursor();
        tabGroup.setOnCheckedChangeListener(new TabChangeListener());
        // Checking the first button fires the listener, which adds and shows tab 0.
        View fristView = tabGroup.getChildAt(0);
        if (fristView instanceof RadioButton) {
            ((RadioButton) fristView).setChecked(true);
        }
    }

    @Override
    public void findViews() {
        nameView = rootView.findViewById(R.id.tv_name);
        numberInput = rootView.findViewById(R.id.et_num);
        confirmButton = rootView.findViewById(R.id.btn_ok);
        confirmButton.setOnClickListener(this);
        tabGroup = rootView.findViewById(R.id.rl_tab);
        // If the app-wide menu is empty, the menu JSON saved under "txbj_menu" is used instead.
        if (app.mTMenu.menuList.size() <= 0) {
            menu = new Gson().fromJson(app.spUtils.getString("txbj_menu"), TMenu.class);
        } else {
            menu = app.mTMenu;
        }
    }

    /**
     * The dialog receives its lines in the bundle under "order_content", and the callback keeps
     * num for the send.
     */
    private void showConfirmDialog(final int num) {
        ArrayList<String> infoList = new ArrayList<>();
        Bundle bundle = new Bundle();
        infoList.add("资金账号：" + app.qqAccountInfo.mBasicInfo.ZJZH);
        infoList.add("股东账号：" + orderQueryInfo.gdzh);
        infoList.add("合约代码：" + orderQueryInfo.hydm + "(" + orderQueryInfo.hyName + ")");
        infoList.add("行权类型：" + orderQueryInfo.hyTypeName);
        infoList.add("行权价格：" + orderQueryInfo.wtPrice);
        infoList.add("行权数量：" + num);
        bundle.putStringArrayList("order_content", infoList);
        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(bundle);
        dialog.setConfirmListener(new ExerciseConfirmCallback(num));
        dialog.show(getFragmentManager(), "orderConfirmDialog");
    }

    /**
     * Field 27 of the record is shown as the exercisable count.
     */
    private void showMaxNum(RecordSet mResult) {
        String max = mResult.getValue(27);
        numberInput.setHint("可行权" + max + "张");
    }

    @Override
    public void handleResultMessage(Message rMsg) {
        DebugLog.logInfo(TAG, "what:" + rMsg.what + " arg1:" + rMsg.arg1);
        // Only what 100 is handled; arg1 picks the reply type and its expected object class.
        if (rMsg.what == 100) {
            switch (rMsg.arg1) {
                case 212:
                    if (rMsg.obj instanceof RecordSet) {
                        showMaxNum((RecordSet) rMsg.obj);
                    }
                    break;
                case 2:
                    if (rMsg.obj instanceof SearchKeWeiTuoNum) {
                        showStockAmount((SearchKeWeiTuoNum) rMsg.obj);
                    }
                    break;
                case 252:
                    if (rMsg.obj instanceof RecordSet) {
                        handlePriceResult((RecordSet) rMsg.obj);
                    }
                    break;
                // Shows the number from field 193. Then a background thread waits 2 s and reloads
                // whichever tab is current at that moment.
                case 3:
                    if (rMsg.obj instanceof RecordSet) {
                        String wth = ((RecordSet) rMsg.obj).getText(193);
                        Toast.makeText(context, "委托成功！委托编号：" + wth, Toast.LENGTH_LONG).show();
                    }
                    new Thread() {//刷新列表
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Thread.sleep(2000);
                                BaseFragment fragment = fragments.get(currentTab);
                                if (fragment instanceof HoldingFragment) {
                                    ((HoldingFragment) fragment).initBase();
                                } else if (fragment instanceof OrderQueryFragment3) {
                                    ((OrderQueryFragment3) fragment).initBase();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                    break;
                // Same as case 3, except the number arrives as a plain String.
                case 213:
                    if (rMsg.obj instanceof String) {
                        String wth = (String) rMsg.obj;
                        Toast.makeText(context, "委托成功！委托编号：" + wth, Toast.LENGTH_LONG).show();
                    }
                    new Thread() {//刷新列表
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Thread.sleep(2000);
                                BaseFragment fragment = fragments.get(currentTab);
                                if (fragment instanceof HoldingFragment) {
                                    ((HoldingFragment) fragment).initBase();
                                } else if (fragment instanceof OrderQueryFragment3) {
                                    ((OrderQueryFragment3) fragment).initBase();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                    break;
            }
        }
    }

    /**
     * With no warning it goes straight to the confirmation dialog. Otherwise OK in the reminder
     * dialog leads to the same confirmation dialog, and cancel only dismisses it.
     */
    private void submitExercise(final int num) {
        String error = getExerciseWarning();
        if (TextUtils.isEmpty(error)) {
            // 请确认行权
            showConfirmDialog(num);
        } else {
            final DialogUtils dialog = new DialogUtils(context, "提醒", error, null, false);
            dialog.show();
            dialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickOk() {
                    // 请确认行权
                    showConfirmDialog(num);
                }

                @Override
                public void onClickCancel() {
                    dialog.dismiss();
                }
            });
        }
    }

    private void showStockAmount(SearchKeWeiTuoNum num) {
        numberInput.setHint("可行权" + num.stockAmount + "张");
    }

    /**
     * Clears the input and resets the hint to 0 before sending the requests; the max-quantity
     * reply replaces the hint later.
     */
    public void setOrderInfo(OrderQueryInfo info) {
        numberInput.setText("");
        orderQueryInfo = info;
        nameView.setText(info.hyName);
        queryOrderStock(info.market, info.hydm);
        numberInput.setHint("可行权0张");
        queryMaxAmount();
    }

    private void queryOrderStock(int market, String hydm) {
        DebugLog.logInfo(TAG, market + " hydm:" + hydm);
        String accountNo = app.qqAccountInfo.mBasicInfo.ZJZH;
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendQuote(accountNo, market, hydm, null);
    }

    /**
     * The record is moved to its first row before reading. Field 27 gives the price and field 28
     * the code that getExerciseWarning looks up.
     */
    private void handlePriceResult(RecordSet mResult) {
        mResult.moveToFirst();
        if (TextUtils.isEmpty(mResult.getValue(27))) {
            price = 0;
        } else {
            price = Double.parseDouble(mResult.getValue(27));
        }

        // Stored as a string, so later requests send the quoted price.
        orderQueryInfo.wtPrice = price + "";
        selectedCode = mResult.getValue(28);
        DebugLog.logInfo(TAG, mResult.getValue(27));
    }


    /**
     * Sends the same contract fields as the max-quantity request, plus the quantity. It does
     * nothing when no contract is selected.
     */
    private void sendExercise(int amount) {
        if (orderQueryInfo == null) {
            return;
        }

        app.mTradeqqNet.setHandler(handler);

        OrderBean orderBean = new OrderBean();
        orderBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        orderBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        orderBean.gdzh = orderQueryInfo.gdzh;
        orderBean.hydm = orderQueryInfo.hydm;
        orderBean.market = orderQueryInfo.market;
        orderBean.xqType = orderQueryInfo.hyType;
        orderBean.mmlb = 39;
        orderBean.wtPrice = orderQueryInfo.wtPrice;
        orderBean.wtNum = amount;

        app.mTradeqqNet.sendOrder(16, 3, orderBean);
    }

    /**
     * 计算涨跌幅
     *
     * @param a 新
     * @param b 昨
     */
    public double calcRate(double a, double b) {
        if (b == 0)
            return 0;
        if (a == b) {
            return 0;
        }
        BigDecimal bigDecimal = new BigDecimal((a - b) / b * 100);
        DebugLog.logInfo("a=" + a + ",---b=" + b);
        return bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private class TabChangeListener implements RadioGroup.OnCheckedChangeListener {
        /**
         * Distance between tab positions: twice the margin plus the cursor width, which is roughly
         * tabWidth (180*2+180 = 540 in the example above).
         */
        private int one = cursorOffset * 2 + DensityUtils.dp2px(context, cursorWidth);

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The cursor slides from the old tab to the new one. On the first selection currentTab
            // is -1, so it starts one step left of tab 0.
            Animation animation = new TranslateAnimation(one * currentTab, one * checkedId, 0, 0);
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursor.startAnimation(animation);

            // Re-selecting the current tab only replays the animation, without a fragment
            // transaction.
            if (currentTab != checkedId) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                if (currentTab != -1) {
                    ft.hide(fragments.get(currentTab));
                }
                // A fragment is added only the first time; after that it is hidden and shown, so
                // its views and state stay alive.
                if (!fragments.get(checkedId).isAdded()) {
                    ft.add(R.id.fl_query, fragments.get(checkedId));
                }
                ft.show(fragments.get(checkedId));
                ft.commit();
                currentTab = checkedId;
            }
        }
    }

    /**
     * Keeps the quantity fixed when the dialog was built, so later edits to the input do not
     * change what is sent.
     */
    private class ExerciseConfirmCallback implements OrderConfirmDialog.ConfirmListener {
        private int num;

        private ExerciseConfirmCallback(int num) {
            this.num = num;
        }

        @Override
        public void onConfirm() {
            sendExercise(num);
        }
    }

    /**
     * Set from quote field 28 and null until the first quote reply arrives.
     */
    private String selectedCode;

}

/*
 * Drives a combined exercise of two contracts: the user picks a first contract, then a matching
 * second one, enters a quantity and confirms. initAdapter builds two radio tabs over a
 * holding-list page and a pair-strategy page, which are hosted as child fragments and switched by
 * TabChangeListener. setFirstOrder and setSecondOrder store the two legs and send quote and
 * maximum-count requests. The replies come back through handleResultMessage, which fills in price,
 * code and maximum count. The confirm button parses the quantity, shows an OrderConfirmDialog and,
 * on confirm, submits the combo request; some success replies refresh the current page two seconds
 * later.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sellalia.utils.StringUtils;
import cn.feng.skin.manager.ThemeManager;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.base.BaseFragment;
import com.sellalia.common.base.MessageParams;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.QuMaxAmount;
import com.sellalia.common.bean.SearchKeWeiTuoNum;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.ZuheXingQuanBean;
import com.sellalia.common.view.OrderConfirmDialog;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DensityUtils;

import trade.protocol.RecordSet;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HebinExerciseFragment extends BaseFragment implements View.OnClickListener {

    private String[] tabTitles;
    private EditText quantityEdit;
    private ImageView cursorView;
    /**
     * Left margin in pixels that centres the cursor image under a tab; initCursor computes it from
     * the tab width.
     */
    private int cursorOffset = 0;
    /**
     * Width in dp that the cursor image is assumed to have; it is used both to centre the cursor
     * and to size each cursor step between tabs.
     */
    private int cursorWidthDp = 60;

    private RadioGroup tabGroup;

    /**
     * Index of the page being shown, which is also the checked radio button id. It stays -1 until
     * the first tab is checked, so the first switch has nothing to hide.
     */
    private int currentTab = -1;
    private int tabWidth = 0;

    /**
     * Child pages indexed by tab position. The radio button ids are set to the same indices, which
     * is why checkedId can index this list directly.
     */
    private List<BaseFragment> pages;
    /**
     * First leg, stored by setFirstOrder; while it is null the pair tab is refused, and
     * confirmOrder and submitCombo return early.
     */
    private OrderQueryInfo mainOrder;
    /**
     * Second leg, stored by setSecondOrder and reset to null whenever a new first leg is chosen.
     */
    private OrderQueryInfo secondOrder;
    private EditText putNameEdit;
    private EditText callNameEdit;
    private Button confirmButton;
    private static final String TAG = HebinExerciseFragment.class.getSimpleName();

    @Override
    public int getLayoutId() {
        return R.layout.ql_fragment_hebinexercise;

    }

    private class TabChangeListener implements RadioGroup.OnCheckedChangeListener {
        /**
         * Distance between two cursor positions: a margin on each side plus the cursor width, so
         * it equals tabWidth. It is computed when the listener is built, so initCursor must run
         * first. Example: 1080px screen, two tabs, so tabWidth is 540; a 60dp cursor at 3x density
         * is 180px, cursorOffset is 180, and tabOffset is 180*2+180 = 540.
         */
        private int tabOffset = cursorOffset * 2 + DensityUtils.dp2px(context, cursorWidthDp);

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (pages == null || pages.size() == 0) {
                return;
            }
            //如果是组合行权
            if (pages.get(checkedId) instanceof PairStrategyFragment && mainOrder == null) {
                View viewOld = group.getChildAt(currentTab);
                if (viewOld instanceof RadioButton) {
                    ((RadioButton) viewOld).setChecked(true);
                }
                View viewCur = group.getChildAt(checkedId);
                if (viewCur instanceof RadioButton) {
                    ((RadioButton) viewCur).setChecked(false);
                }
                Toast.makeText(context, "请先选择需要进行组合行权的合约", Toast.LENGTH_SHORT).show();
                return;
            }

            // Slides from the old tab's position to the new one, and setFillAfter keeps the cursor
            // at the end point. While currentTab is -1 the start x is -tabOffset, so the first run
            // slides in from the left.
            Animation animation = new TranslateAnimation(tabOffset * currentTab, tabOffset * checkedId, 0, 0);
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursorView.startAnimation(animation);
            // Hides the old page, adds the new one only the first time it is shown, then shows it,
            // so each page keeps its state between switches.
            if (currentTab != checkedId) { //减少不必要的事务
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                if (currentTab != -1) {
                    transaction.hide(pages.get(currentTab));
                }
                if (!pages.get(checkedId).isAdded()) {
                    transaction.add(R.id.fl_query, pages.get(checkedId));
                }
                transaction.show(pages.get(checkedId));
                transaction.commit();
                currentTab = checkedId;
            }
        }
    }

    private void initCursor() {

        cursorView = rootView.findViewById(R.id.cursor);

        // Splits the screen evenly between tabs, matching the width that initAdapter gives each
        // radio button.
        tabWidth = screenWidth / tabTitles.length;
        cursorOffset = (int) ((tabWidth - DensityUtils.dp2px(context, cursorWidthDp)) / 2.0f);
        Matrix matrix = new Matrix();
        // Only the initial position is set through the matrix; later moves come from
        // TabChangeListener's animations, measured from this spot.
        matrix.postTranslate(cursorOffset, 0);
        cursorView.setImageMatrix(matrix);
    }

    private void initPages() {
        // List order fixes the tab indices: 0 is the holding list and 1 is the pair strategy,
        // matching the order of tabTitles.
        pages = new ArrayList<>();
        HoldingListFragment holdingListFragment = HoldingListFragment.newInstance(this);
        PairStrategyFragment pairStrategyFragment = PairStrategyFragment.newInstance(this);
        pages.add(holdingListFragment);
        pages.add(pairStrategyFragment);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                String quStr = quantityEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(quStr)) {
                    // Text that is not a number or is out of int range throws
                    // NumberFormatException and gets the toast. The same catch also covers
                    // anything thrown by confirmOrder.
                    try {
                        int quantity = Integer.parseInt(quStr);
                        confirmOrder(quantity);
                    } catch (Exception e) {
                        Toast.makeText(context, "请输入正确的行权数量", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "请输入行权数量", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(MessageParams params) {
        params.getArg1();
        // Bus fields are remapped: arg1 becomes what, arg3 becomes msg.arg1 and arg2 stays
        // msg.arg2. Only the maximum-count reply (arg2 16, arg3 2) is forwarded, and it reaches
        // its branch in handleResultMessage only when arg1 is 100.
        int msgWhat = params.getArg1();
        int arg1 = params.getArg3();
        int arg2 = params.getArg2();
        if (arg2 == 16 && arg1 == 2) {
            Message msg = new Message();
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = params.getObj();
            msg.what = msgWhat;
            handleResultMessage(msg);
        }
    }


    //统一处理结果Message
    @Override
    public void handleResultMessage(Message msg) {
        DebugLog.logInfo(TAG, "what:" + msg.what + " arg1:" + msg.arg1);
        // Only what 100 is handled. arg1 3 and 213 carry an order number (as RecordSet field 193
        // or as a String) and trigger a refresh; arg1 252 is a quote; the pairs (16, 2) and (17,
        // 2) are the maximum count and the combo order. The single-value tests come first, but the
        // pairs need arg1 2, so no two branches overlap.
        if (msg.what == 100) {
            if (msg.arg1 == 3) {
                if (msg.obj instanceof RecordSet) {
                    RecordSet recordSet = (RecordSet) msg.obj;
                    String weiTuoNo = recordSet.getText(193);
                    Toast.makeText(context, "委托成功！委托编号：" + weiTuoNo, Toast.LENGTH_LONG).show();
                }
                // Waits two seconds, then calls initBase on the page that is current when the
                // thread wakes, so the shown page reloads its data.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(2000);
                            BaseFragment baseFragment = pages.get(currentTab);
                            if (baseFragment instanceof HoldingListFragment) {
                                HoldingListFragment holdingListFragment = (HoldingListFragment) baseFragment;
                                holdingListFragment.initBase();
                            } else if (baseFragment instanceof PairStrategyFragment) {
                                PairStrategyFragment pairStrategyFragment = (PairStrategyFragment) baseFragment;
                                pairStrategyFragment.initBase();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

            } else if (msg.arg1 == 213) {
                if (msg.obj instanceof String) {
                    String weiTuoNo = (String) msg.obj;
                    Toast.makeText(context, "委托成功！委托编号：" + weiTuoNo, Toast.LENGTH_LONG).show();
                }
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(2000);
                            BaseFragment baseFragment = pages.get(currentTab);
                            if (baseFragment instanceof HoldingListFragment) {
                                HoldingListFragment holdingListFragment = (HoldingListFragment) baseFragment;
                                holdingListFragment.initBase();
                            } else if (baseFragment instanceof PairStrategyFragment) {
                                PairStrategyFragment pairStrategyFragment = (PairStrategyFragment) baseFragment;
                                pairStrategyFragment.initBase();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else if (msg.arg1 == 252) {// 查询合约价格
                // A quote reply updates whichever stored leg has the same contract code.
                if (msg.obj instanceof RecordSet) {
                    RecordSet queryResult = (RecordSet) msg.obj;
                    updateOrderPrice(queryResult);
                }
            } else if (msg.arg2 == 16 && msg.arg1 == 2) {// 查行权的最大可委托数

                if (msg.obj instanceof SearchKeWeiTuoNum) {
                    SearchKeWeiTuoNum searchKeWeiTuoNum = (SearchKeWeiTuoNum) msg.obj;
                    // pageId 1 is the first leg and 2 is the second, as tagged by setSecondOrder's
                    // queryMaxAmount calls; other ids are ignored.
                    int pageId = searchKeWeiTuoNum.pageId;
                    if (pageId == 1 || pageId == 2) {
                        updateMaxCount(searchKeWeiTuoNum);
                    }
                }
            } else if (msg.arg2 == 17 && msg.arg1 == 2) { //组合行权下单
                // A combo order reply only shows the order number; unlike arg1 3 and 213, it does
                // not refresh the page.
                if (msg.obj instanceof RecordSet) {
                    RecordSet recordSet = (RecordSet) msg.obj;
                    String weiTuoNo = recordSet.getText(193);
                    Toast.makeText(context, "委托成功！委托编号：" + weiTuoNo, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Needs a non-null mainOrder from setFirstOrder, since mainOrder is written to without a
     * check. Fills the call or put name box by hyType and requests the second leg's quote. It then
     * asks for the maximum count of both legs, each carrying the other's code in contractCode2,
     * and passes the second leg to every page.
     */
    public void setSecondOrder(OrderQueryInfo info) {
        if (info == null) return;
        secondOrder = info;
        if (!StringUtils.isEmpty(secondOrder.hyType) && TextUtils.equals(info.hyType, "C")) {
            callNameEdit.setText(secondOrder.hyName);
        } else if (!StringUtils.isEmpty(secondOrder.hyType) && TextUtils.equals(info.hyType, "P")) {
            putNameEdit.setText(secondOrder.hyName);
        }
        requestOrderByCode(secondOrder.market, secondOrder.hydm);

        mainOrder.contractCode2 = secondOrder.hydm;
        // Tags 1 and 2 let updateMaxCount tell which leg's kwtsl each reply sets.
        queryMaxAmount(mainOrder, 1);
        secondOrder.contractCode2 = mainOrder.hydm;
        queryMaxAmount(secondOrder, 2);
        if (pages == null || pages.size() <= 0) return;
        for (Fragment page : pages) {
            if (page instanceof HoldingListFragment) {
                ((HoldingListFragment) page).onOrderSelected(secondOrder);
            } else if (page instanceof PairStrategyFragment) {
                ((PairStrategyFragment) page).setHoldingInfo(secondOrder);
            }
        }
    }

    /**
     * Nothing is sent here. It builds the text lines for OrderConfirmDialog, and
     * OrderConfirmAction keeps the quantity for submitCombo. It returns silently unless both legs
     * are set.
     */
    private void confirmOrder(int quantity) {
        if (mainOrder == null || secondOrder == null) return;
        ArrayList<String> order = new ArrayList<>();
        Bundle args = new Bundle();
        order.add("资金账号：" + app.qqAccountInfo.mBasicInfo.ZJZH);

        if (app.mConfigInfo.getQsId() == 11) {
            int market = mainOrder.market;
            // Broker 11 picks the contract account by market: 1 and 2 map to themselves, 19
            // maps to 2, and anything else maps to 1.
            order.add("合约账号：" + app.qqAccountInfo.getQqHyAccount(market == 1 || market == 2 ? market :
                    market == 19 ? 2 : 1));
        } else {
            // Brokers other than 11 show the first leg's shareholder account.
            order.add("股东账号：" + mainOrder.gdzh);
        }

        order.add("合约代码：" + mainOrder.hydm + "(" + mainOrder.hyName + ")");
        order.add("合约代码：" + secondOrder.hydm + "(" + secondOrder.hyName + ")");

        order.add("行权数量：" + quantity);
        args.putStringArrayList("order_content", order);
        OrderConfirmDialog dialog = OrderConfirmDialog.newInstance(args);
        dialog.setConfirmListener(new OrderConfirmAction(quantity));
        dialog.show(getFragmentManager(), "orderConfirmDialog");
    }

    /**
     * Each reply sets kwtsl on its own leg. The hint shows the smaller of the two, for example 10
     * and 7 give "可行权7张". Until both legs exist, the hint keeps "可行权0张" from setFirstOrder.
     */
    private void updateMaxCount(SearchKeWeiTuoNum searchKeWeiTuoNum) {
        int pageId = searchKeWeiTuoNum.pageId;
        if (pageId == 1) {
            if (mainOrder != null)
                mainOrder.kwtsl = searchKeWeiTuoNum.stockAmount;
        } else if (pageId == 2) {
            if (secondOrder != null)
                secondOrder.kwtsl = searchKeWeiTuoNum.stockAmount;
        }
        if (mainOrder != null && secondOrder != null) {
            quantityEdit.setHint("可行权" + Math.min(mainOrder.kwtsl, secondOrder.kwtsl) + "张");
        }
    }

    /**
     * Holds the quantity parsed at click time, so the request sends that value even if the text
     * changes while the dialog is open.
     */
    private class OrderConfirmAction implements OrderConfirmDialog.ConfirmListener {
        private int quantity;

        private OrderConfirmAction(int quantity) {
            this.quantity = quantity;
        }

        @Override
        public void onConfirm() {
            submitCombo(quantity);
        }
    }

    @Override
    public void initAdapter() {
        app.getMIniFile().getInt("login", "qsdm", 0);

        // Tab text colours come from the theme's selector, so the checked tab is drawn
        // differently.
        ColorStateList colorStateList = ThemeManager.getInstance().getColorStateList(R.color.text_main_red_selector);
        tabTitles = new String[]{"持仓", "可匹配行权持仓"};

        int tabCount = tabTitles.length;
        // Button ids 0..n-1 equal the page indices that TabChangeListener looks up, and each
        // button is screenWidth/n wide.
        for (int i = 0; i < tabCount; i++) {
            RadioButton button = new RadioButton(context);
            button.setId(i);
            button.setButtonDrawable(android.R.color.transparent);
            button.setGravity(Gravity.CENTER);
            button.setText(tabTitles[i]);
            button.setTextColor(colorStateList);
            button.setTextSize(18);
            tabGroup.addView(button, screenWidth / tabCount, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Order matters: the pages and cursor must exist before the listener computes tabOffset.
        // Tab 0 is checked only after the listener is attached, so that check shows the holding
        // page.
        initPages();
        initCursor();
        tabGroup.setOnCheckedChangeListener(new TabChangeListener());
        View view = tabGroup.getChildAt(0);
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(true);
        }

    }

    /**
     * Does nothing for a null leg. wtPrice is whatever the leg holds when this is called;
     * updateOrderPrice fills it in from quote replies.
     */
    private void queryMaxAmount(OrderQueryInfo orderInfo, int pageId) {
        if (orderInfo == null) return;
        QuMaxAmount quMaxAmount = new QuMaxAmount();
        quMaxAmount.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        quMaxAmount.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        quMaxAmount.gdzh = orderInfo.gdzh;
        quMaxAmount.hydm = orderInfo.hydm;
        quMaxAmount.market = orderInfo.market;
        quMaxAmount.mmlb = 36;
        quMaxAmount.xqType = orderInfo.hyType;
        quMaxAmount.kpcFlag = 0;
        quMaxAmount.bdFlag = 0;
        quMaxAmount.wtPrice = orderInfo.wtPrice;
        quMaxAmount.contractCode2 = orderInfo.contractCode2;

        // The handler is set before each send so the reply is delivered to this fragment. Codes 16
        // and 2 route it to the maximum-count branch of handleResultMessage.
        app.mTradeqqNet.setHandler(handler);
        app.mTradeqqNet.sendMaxAmountOpt(16, 2, quMaxAmount, pageId);
    }

    @Override
    public void findViews() {
        callNameEdit = rootView.findViewById(R.id.et_rengouhyname);
        putNameEdit = rootView.findViewById(R.id.et_renguhyname);
        quantityEdit = rootView.findViewById(R.id.et_kxqnum);
        confirmButton = rootView.findViewById(R.id.btn_ok);
        confirmButton.setOnClickListener(this);

        tabGroup = rootView.findViewById(R.id.rl_tab);
        TMenu tMenu = app.mTMenu;
        if (tMenu.menuList.size() <= 0) {
            tMenu = new Gson().fromJson(app.spUtils.getString2("txbj_menu"), TMenu.class);
        }
    }

    /**
     * Resets the hint and drops any earlier second leg, fills one name box and clears the other,
     * and requests a quote. It then checks the pair tab, which TabChangeListener allows now that
     * mainOrder is set, and passes the first leg plus a null second leg to every page.
     */
    public void setFirstOrder(OrderQueryInfo info) {
        quantityEdit.setHint("可行权0张");
        if (info == null) return;
        mainOrder = info;
        secondOrder = null;
        if (!StringUtils.isEmpty(mainOrder.hyType) && TextUtils.equals(info.hyType, "C")) {
            callNameEdit.setText(mainOrder.hyName);
            putNameEdit.setText("");
        } else if (!StringUtils.isEmpty(mainOrder.hyType) && TextUtils.equals(info.hyType, "P")) {
            callNameEdit.setText("");
            putNameEdit.setText(mainOrder.hyName);
        }
        requestOrderByCode(mainOrder.market, mainOrder.hydm);

        // pages or tabGroup is null if this runs before findViews and initAdapter, so only the
        // stored leg and the text boxes are updated.
        if (pages == null || tabGroup == null) return;
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i) instanceof PairStrategyFragment) {
                View view = tabGroup.getChildAt(i);
                if (view instanceof RadioButton) {
                    ((RadioButton) view).setChecked(true);
                }
            }
        }
        if (pages == null || pages.size() <= 0) return;
        for (Fragment page : pages) {
            if (page instanceof HoldingListFragment) {
                HoldingListFragment holdingListFragment = (HoldingListFragment) page;
                holdingListFragment.setSelectedInfo(mainOrder);
                holdingListFragment.onOrderSelected(secondOrder);
            } else if (page instanceof PairStrategyFragment) {
                PairStrategyFragment pairStrategyFragment = (PairStrategyFragment) page;
                pairStrategyFragment.setSelectedInfo(mainOrder);
                pairStrategyFragment.setHoldingInfo(secondOrder);
            }
        }
    }

    private void requestOrderByCode(int market, String hydm) {
        DebugLog.logInfo(TAG, market + " hydm:" + hydm);
        String zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        app.mTradeqqNet.setHandler(handler);
        // Quote request for one contract; the arg1 252 branch of handleResultMessage matches the
        // reply back to a leg by contract code.
        app.mTradeqqNet.sendQuote(zjzh, market, hydm, null);
    }

    /**
     * 更新合约信息中的合约价格
     */
    private void updateOrderPrice(RecordSet queryResult) {

        // Rewinds so the reads start at the first record. Field 20 is read as the contract code,
        // and fields 27 and 28 as price and zqdm.
        queryResult.rewind();
        String hydm = queryResult.getText(20);
        if (StringUtils.isEmpty(hydm)) return;

        // The first leg is checked first, so if both legs had the same code, only mainOrder would
        // be updated.
        if (mainOrder != null && !StringUtils.isEmpty(mainOrder.hydm) && TextUtils.equals(hydm, mainOrder.hydm)) {
            mainOrder.wtPrice = queryResult.getText(27);
            mainOrder.zqdm = queryResult.getText(28);
        } else if (secondOrder != null && !StringUtils.isEmpty(secondOrder.hydm) && TextUtils.equals(hydm, secondOrder.hydm)) {
            secondOrder.wtPrice = queryResult.getText(27);
            secondOrder.zqdm = queryResult.getText(28);
        }
    }

    /**
     * Sent with codes 17 and 2, so the reply reaches the combo branch of handleResultMessage; an
     * empty contract code is sent as "".
     */
    private void submitCombo(int quantity) {
        if (mainOrder == null || secondOrder == null) return;
        app.mTradeqqNet.setHandler(handler);
        ZuheXingQuanBean newXingQuanBean = new ZuheXingQuanBean();
        newXingQuanBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        newXingQuanBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        newXingQuanBean.gdzh = mainOrder.gdzh;
        newXingQuanBean.market = mainOrder.market;
        newXingQuanBean.wtNum = quantity;
        newXingQuanBean.ContractCode1 = StringUtils.isEmpty(mainOrder.hydm) ? "" : mainOrder.hydm;
        newXingQuanBean.ContractCode2 = StringUtils.isEmpty(secondOrder.hydm) ? "" : secondOrder.hydm;
        app.mTradeqqNet.sendComboRight(17, 2, newXingQuanBean);
    }
}

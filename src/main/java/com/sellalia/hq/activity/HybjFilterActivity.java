/*
 * Filter screen where the user picks a market, a stock from that market, and one button in each of
 * four groups (type, date, xsd, hyd). OK returns the picks to the caller as extras. An optional
 * save switch writes them to preferences on destroy, and initListener reads them back on the next
 * open. filterMenuList builds the ordered stock list from app.mTMenu.menuList for the market
 * picker, the stock picker and startup. Each group keeps a current index and a last index: the
 * Select handlers move the button highlight between them, and initListener sets the two equal
 * before highlighting.
 */
package com.sellalia.hq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.view.MarketPickerPopup;
import com.sellalia.common.view.MarketPickerPopup2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HybjFilterActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout rootLayout;
    private TextView titleView;
    private boolean confirmed;
    private TextView stockText, marketText;
    private ImageView saveImage;
    private Button okButton;
    private TypeTmenu selectedStock;
    private List<TypeTmenu> stockList = new ArrayList<>();
    private boolean saveEnabled = false;

    private Button[]  typeButtons, dateButtons, xsdButtons, hydButtons;
    /**
     * Each last*Index marks the button currently highlighted, so a handler can clear it when the
     * choice changes. hyd starts at the second button (index 1), the other groups at the first.
     */
    private int lastTypeIndex = 0, typeIndex = 0;
    private int lastDateIndex = 0, dateIndex = 0;
    private int lastXsdIndex = 0, xsdIndex = 0;
    private int lastHydIndex = 1, hydIndex = 1;

    /**
     * Writes each group twice. The *_pos keys hold the raw button index that initListener
     * restores. The plain keys hold index minus 1, the same values the OK button sends, so
     * typeIndex 0 is stored as -1 and the default hydIndex 1 as 0.
     */
    private void initApp() {
        app.spUtils.putString("hybj_title", new Gson().toJson(selectedStock));
        app.spUtils.putInt("hybj_type_pos", typeIndex);
        app.spUtils.putInt("hybj_date_pos", dateIndex);
        app.spUtils.putInt("hybj_xsd_pos", xsdIndex);
        app.spUtils.putInt("hybj_hyd_pos", hydIndex);
        app.spUtils.putInt("hybj_type", typeIndex - 1);
        app.spUtils.putInt("hybj_date", dateIndex - 1);
        app.spUtils.putInt("hybj_xsd", xsdIndex - 1);
        app.spUtils.putInt("hybj_hyd", hydIndex - 1);
    }

    public void SelectHyDate(View v) {
        int id = v.getId();
        if (id == R.id.date_1) {
            dateIndex = 0;
        } else if (id == R.id.date_2) {
            dateIndex = 1;
        } else if (id == R.id.date_3) {
            dateIndex = 2;
        } else if (id == R.id.date_4) {
            dateIndex = 3;
        } else if (id == R.id.date_5) {
            dateIndex = 4;
        }
        // An id outside this group leaves dateIndex unchanged, still equal to lastDateIndex, so
        // the click is ignored. Re-clicking the highlighted button is ignored the same way.
        if (dateIndex == lastDateIndex) {
            return;
        }
        dateButtons[dateIndex].setSelected(true);
        dateButtons[lastDateIndex].setSelected(false);
        lastDateIndex = dateIndex;
    }

    public void SelectHyHyd(View v) {
        int id = v.getId();
        if (id == R.id.hyd_1) {
            hydIndex = 0;
        } else if (id == R.id.hyd_2) {
            hydIndex = 1;
        } else if (id == R.id.hyd_3) {
            hydIndex = 2;
        } else if (id == R.id.hyd_4) {
            hydIndex = 3;
        }
        // Same mapping and early return as the date group, over four buttons.
        if (hydIndex == lastHydIndex) {
            return;
        }
        hydButtons[hydIndex].setSelected(true);
        hydButtons[lastHydIndex].setSelected(false);
        lastHydIndex = hydIndex;
    }

    public void SelectHyType(View v) {
        int id = v.getId();
        if (id == R.id.type_1) {
            typeIndex = 0;
        } else if (id == R.id.type_2) {
            typeIndex = 1;
        } else if (id == R.id.type_3) {
            typeIndex = 2;
        }
        // Same pattern over the three type buttons.
        if (typeIndex == lastTypeIndex) {
            return;
        }
        typeButtons[typeIndex].setSelected(true);
        typeButtons[lastTypeIndex].setSelected(false);
        lastTypeIndex = typeIndex;
    }

    public void SelectHyXsd(View v) {
        int id = v.getId();
        if (id == R.id.xsd_1) {
            xsdIndex = 0;
        } else if (id == R.id.xsd_2) {
            xsdIndex = 1;
        } else if (id == R.id.xsd_3) {
            xsdIndex = 2;
        } else if (id == R.id.xsd_4) {
            xsdIndex = 3;
        } else if (id == R.id.xsd_5) {
            xsdIndex = 4;
        } else if (id == R.id.xsd_6) {
            xsdIndex = 5;
        } else if (id == R.id.xsd_7) {
            xsdIndex = 6;
        }
        // Same pattern over the seven xsd buttons.
        if (xsdIndex == lastXsdIndex) {
            return;
        }
        xsdButtons[xsdIndex].setSelected(true);
        xsdButtons[lastXsdIndex].setSelected(false);
        lastXsdIndex = xsdIndex;
    }

    public void SelectMarket(View v) {
        // The popup is fetched by getInstance after reset. Only market 1 preselects 上海; every
        // other market value preselects 深圳.
        MarketPickerPopup2.reset();
        MarketPickerPopup2 popup = MarketPickerPopup2.getInstance(HybjFilterActivity.this, "请选择市场");
        popup.selectItem(selectedStock.market == 1 ? "上海" : "深圳");
        popup.setListener(new MarketPickerPopup2.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String s) {
                stockList.clear();
                int type;
                // 全部 maps to filter 0 (all markets), 深圳 to 2, and any other string to 1.
                if (TextUtils.equals(s, "全部")) {
                    type = 0;
                    stockList.addAll(filterMenuList(app.mTMenu.menuList, type));
                } else {
                    type = TextUtils.equals(s, "深圳") ? 2 : 1;
                    if (type == 1) {
                        stockList.addAll(filterMenuList(app.mTMenu.menuList, 1));
                    } else {
                        stockList.addAll(filterMenuList(app.mTMenu.menuList, 2));
                    }
                    // When the chosen market has no stocks, stockList is refilled with the full
                    // list and the method returns early. marketText and selectedStock then keep
                    // their previous values.
                    if (stockList.size() == 0 && type == 2) {  //深圳无合约
                        showToastMessage("当前深圳市场无标的");
                        stockList.addAll(filterMenuList(app.mTMenu.menuList, 0));
                        return;
                    } else if (stockList.size() == 0) {
                        showToastMessage("当前上海市场无标的");
                        stockList.addAll(filterMenuList(app.mTMenu.menuList, 0));
                        return;
                    }
                }
                marketText.setText(TextUtils.isEmpty(s) ? "" : s);
                // A successful market change always resets the stock to the first entry of the new
                // list.
                selectedStock = stockList.get(0);
                stockText.setText(selectedStock.name);
                MarketPickerPopup.setCanReset(true);
            }

        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                HybjFilterActivity.this.setWindowDimmed(false);
            }
        });
        setWindowDimmed(true);
        popup.show(rootLayout);
    }

    public void SelectStock(View v) {
        // 无法获取合约列表时
        if (stockList.size() == 0) {
            return;
        }
        MarketPickerPopup.reset();
        MarketPickerPopup popup = MarketPickerPopup.getInstance(HybjFilterActivity.this, stockList, "请选择标的");
        // Preselection passes the stock name, not its code.
        popup.selectItemByCode(selectedStock.name);
        popup.setOnSelectListener(new MarketPickerPopup.MarketSelectListener() {
            @Override
            public void onSelect(TypeTmenu option) {
                selectedStock = option;
                // A null option clears the label but is still stored as selectedStock.
                stockText.setText(option == null ? "" : option.name);
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                HybjFilterActivity.this.setWindowDimmed(false);
            }
        });
        setWindowDimmed(true);
        popup.show(rootLayout);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_back) {
            finish();
        } else if (id == R.id.iv_save) {
            // The switch state is written to is_save_hysx at once. The choices themselves are
            // written only later, in onDestroy.
            if (saveEnabled) {
                saveImage.setImageResource(R.mipmap.rbtn_off);
                saveEnabled = false;
                app.spUtils.putBoolean("is_save_hysx", false);
            } else {
                saveImage.setImageResource(R.mipmap.rbtn_on);
                saveEnabled = true;
                app.spUtils.putBoolean("is_save_hysx", true);
            }
        } else if (id == R.id.btn_ok) {
            // Setting confirmed keeps onDestroy from overwriting this RESULT_OK. Each index is
            // sent minus 1, matching the plain keys in initApp.
            confirmed = true;
            Intent intent = new Intent();
            intent.putExtra("hybj_title", selectedStock);
            intent.putExtra("hybj_type", typeIndex - 1);
            intent.putExtra("hybj_date", dateIndex - 1);
            intent.putExtra("hybj_xsd", xsdIndex - 1);
            intent.putExtra("hybj_hyd", hydIndex - 1);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exit other than the OK button reports RESULT_CANCELED.
        if (!confirmed) {
            setResult(RESULT_CANCELED);
        }
        // Saves the choices whether or not OK was pressed, as long as the switch is on.
        if (saveEnabled) {
            initApp();
        }
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        // Allows both picker popups to reset their state before they are first opened from this
        // screen.
        MarketPickerPopup2.setResetAllowed(true);
        MarketPickerPopup.setCanReset(true);
        titleView.setText(R.string.ql_title_sxtj);
        // An empty in-memory menu is rebuilt from the JSON cached under txbj_menu, and the first
        // entry becomes the default stock.
        if (app.mTMenu.menuList.size() == 0) {
            app.mTMenu = new Gson().fromJson(app.spUtils.getString("txbj_menu"), TMenu.class);
        }
        selectedStock = app.mTMenu.menuList.get(0);

        //筛选条件保存开关
        if (app.spUtils.getBoolean("is_save_hysx")) {
            saveImage.setImageResource(R.mipmap.rbtn_on);
            saveEnabled = true;
            String title = app.spUtils.getString("hybj_title");
            // Restoring replaces the default first item with the saved one. If hybj_title was
            // never stored, the result may be null, and the default first item is kept.
            TypeTmenu savedStock = new Gson().fromJson(title, TypeTmenu.class);
            if (savedStock != null) {
                selectedStock = savedStock;
            }
            // The current and last index are both set from the saved button position, so the first
            // handler click clears the right highlight.
            typeIndex = app.spUtils.getInt("hybj_type_pos");
            lastTypeIndex = typeIndex;
            dateIndex = app.spUtils.getInt("hybj_date_pos");
            lastDateIndex = dateIndex;
            xsdIndex = app.spUtils.getInt("hybj_xsd_pos");
            lastXsdIndex = xsdIndex;
            hydIndex = app.spUtils.getInt("hybj_hyd_pos");
            lastHydIndex = hydIndex;
        }

        if (selectedStock != null) {
            marketText.setText(selectedStock.market == 1 ? "上海" : "深圳");
            stockText.setText(selectedStock.name);
        }
        stockList.clear();
        // Codes 1 and 18 load the Shanghai list, 2 and 19 the Shenzhen list, and any other code
        // the full list.
        if (selectedStock.market == 1 || selectedStock.market == 18) { //上交所
            stockList.addAll(filterMenuList(app.mTMenu.menuList, 1));
        } else if (selectedStock.market == 2 || selectedStock.market == 19) { //深交所
            stockList.addAll(filterMenuList(app.mTMenu.menuList, 2));
        } else { //全部
            stockList.addAll(filterMenuList(app.mTMenu.menuList, 0));
        }
        // These run after any restore, so the highlighted buttons match the saved or default
        // indices.
        typeButtons[typeIndex].setSelected(true);
        dateButtons[dateIndex].setSelected(true);
        xsdButtons[xsdIndex].setSelected(true);
        hydButtons[hydIndex].setSelected(true);
    }

    @Override
    protected void initParams() {
        rootLayout = findViewById(R.id.ll_root);
        titleView = findViewById(R.id.tv_title);
        marketText = findViewById(R.id.tv_market);
        stockText = findViewById(R.id.tv_stock);
        saveImage = findViewById(R.id.iv_save);
        okButton = findViewById(R.id.btn_ok);
        // The array sizes 3, 5, 7 and 4 match the index ranges the Select handlers assign.
        typeButtons = new Button[3];
        typeButtons[0] = findViewById(R.id.type_1);
        typeButtons[1] = findViewById(R.id.type_2);
        typeButtons[2] = findViewById(R.id.type_3);

        dateButtons = new Button[5];
        dateButtons[0] = findViewById(R.id.date_1);
        dateButtons[1] = findViewById(R.id.date_2);
        dateButtons[2] = findViewById(R.id.date_3);
        dateButtons[3] = findViewById(R.id.date_4);
        dateButtons[4] = findViewById(R.id.date_5);

        xsdButtons = new Button[7];
        xsdButtons[0] = findViewById(R.id.xsd_1);
        xsdButtons[1] = findViewById(R.id.xsd_2);
        xsdButtons[2] = findViewById(R.id.xsd_3);
        xsdButtons[3] = findViewById(R.id.xsd_4);
        xsdButtons[4] = findViewById(R.id.xsd_5);
        xsdButtons[5] = findViewById(R.id.xsd_6);
        xsdButtons[6] = findViewById(R.id.xsd_7);

        hydButtons = new Button[4];
        hydButtons[0] = findViewById(R.id.hyd_1);
        hydButtons[1] = findViewById(R.id.hyd_2);
        hydButtons[2] = findViewById(R.id.hyd_3);
        hydButtons[3] = findViewById(R.id.hyd_4);
    }

    @Override
    protected void initOther() {
        findViewById(R.id.tv_back).setOnClickListener(this);
        saveImage.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_hybj_filter);
    }

    @Override
    public void onMessage(Message msg) {

    }

    ////////////////////////// private ////////////////////////////
    private void setWindowDimmed(boolean isDimmed) {
        // Dims the whole screen to 70% opacity while a picker is shown. Both popups' dismiss
        // listeners restore it to full opacity.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (isDimmed) {
            lp.alpha = 0.7f;
        } else {
            lp.alpha = 1f;
        }
        getWindow().setAttributes(lp);
    }


    /**
     * Returns a new list and leaves mWholeMenu unchanged. A null or empty input, or a typeMarket
     * other than 0, 1 or 2, yields an empty list. Entries that are null or have an empty name are
     * skipped. zqlb 5 counts as ETF, and market 1 as Shanghai against everything else. Each bucket
     * is sorted by the natural order of TypeTmenu.
     */
    private List<TypeTmenu> filterMenuList(List<TypeTmenu> mWholeMenu, int typeMarket) {
        List<TypeTmenu> mResultMenu = new ArrayList<>();
        List<TypeTmenu> mETFMenu1 = new ArrayList<>();
        List<TypeTmenu> mNETFMenu1 = new ArrayList<>();
        List<TypeTmenu> mETFMenu2 = new ArrayList<>();
        List<TypeTmenu> mOtherMenu = new ArrayList<>();

        if (typeMarket == 0) { //全部合约
            TypeTmenu szzsItem = null;
            TypeTmenu szEtfItem = null;  //深圳 159919
            if (mWholeMenu != null && mWholeMenu.size() > 0) {

                // Buckets for the full list: mETFMenu1 holds Shanghai ETFs, mNETFMenu1 other ETFs,
                // mETFMenu2 Shanghai non-ETFs, and mOtherMenu the rest. The Shanghai ETF with code
                // 510300 is remembered, and the non-Shanghai ETF with code 159919 is held out of
                // every bucket.
                for (TypeTmenu tmpTagcode: mWholeMenu)
                {
                    if(tmpTagcode == null || StringUtils.isEmpty(tmpTagcode.name))
                        continue;

                    if(tmpTagcode.zqlb == 5)    //ETF
                    {
                        if(tmpTagcode.market == 1)    //上海
                        {
                            mETFMenu1.add(tmpTagcode);
                            if (tmpTagcode.code.equals("510300")) {
                                szzsItem = tmpTagcode;
                            }
                        }
                        else    //深圳
                        {
                            if (tmpTagcode.code.equals("159919")) {
                                szEtfItem = tmpTagcode;
                            } else {
                                mNETFMenu1.add(tmpTagcode);
                            }
                        }
                    }
                    else
                    {
                        if(tmpTagcode.market == 1)    //上海
                            mETFMenu2.add(tmpTagcode);
                        else    //深圳
                            mOtherMenu.add(tmpTagcode);
                    }
                }
            }

            // Sorting before the insert keeps 159919 next to 510300 in the final order.
            Collections.sort(mETFMenu1);

            // 159919 排在 510300 之后；没有 510300 时归入深圳 ETF
            if (szEtfItem != null) {
                if (szzsItem != null) {
                    int szzsIndex = -1;
                    // Finds 510300's position after the sort. It is always found when szzsItem is
                    // set, because szzsItem was added to this list.
                    for (int i = 0; i < mETFMenu1.size(); i++) {
                        TypeTmenu tmpTagcode = mETFMenu1.get(i);
                        if (tmpTagcode == null || StringUtils.isEmpty(tmpTagcode.code))
                            continue;
                        if (TextUtils.equals("510300", tmpTagcode.code)) {
                            szzsIndex = i;
                        }
                    }

                    if (szzsIndex != -1) {
                        // Puts 159919 directly after 510300. For example, sorted [A, 510300, B]
                        // becomes [A, 510300, 159919, B].
                        if (szzsIndex == mETFMenu1.size() - 1) {
                            mETFMenu1.add(szEtfItem);
                        } else {
                            mETFMenu1.add(szzsIndex + 1, szEtfItem);
                        }
                    }
                } else {
                    // With no 510300 present, 159919 joins the other ETFs and is sorted with them
                    // below.
                    mNETFMenu1.add(szEtfItem);
                }
            }
            Collections.sort(mETFMenu2);
            Collections.sort(mNETFMenu1);
            Collections.sort(mOtherMenu);
            // Final order for the full list: Shanghai ETFs (including 159919 when placed there),
            // other ETFs, Shanghai non-ETFs, then the rest.
            if (mETFMenu1.size() > 0) {
                mResultMenu.addAll(mETFMenu1);
            }
            if (mNETFMenu1.size() > 0) {
                mResultMenu.addAll(mNETFMenu1);
            }
            if (mETFMenu2.size() > 0) {
                mResultMenu.addAll(mETFMenu2);
            }
            if (mOtherMenu.size() > 0) {
                mResultMenu.addAll(mOtherMenu);
            }
        } else if (typeMarket == 1 || typeMarket == 2) {   //上交所  //深交所
            if (mWholeMenu != null && mWholeMenu.size() > 0) {
                // Same buckets as the full-list branch, but with no special handling for 159919 or
                // 510300.
                for (TypeTmenu tmpTagcode : mWholeMenu) {
                    if (tmpTagcode == null || StringUtils.isEmpty(tmpTagcode.name))
                        continue;

                    if (tmpTagcode.zqlb == 5)   //ETF
                    {
                        if (tmpTagcode.market == 1)  // 上海
                            mETFMenu1.add(tmpTagcode);
                        else   //深圳
                            mNETFMenu1.add(tmpTagcode);
                    } else {
                        if (tmpTagcode.market == 1)  //上海
                            mETFMenu2.add(tmpTagcode);
                        else   //深圳
                            mOtherMenu.add(tmpTagcode);
                    }
                }
            }
            Collections.sort(mETFMenu1);
            Collections.sort(mETFMenu2);
            Collections.sort(mNETFMenu1);
            Collections.sort(mOtherMenu);

            // Filter 1 returns Shanghai ETFs then Shanghai non-ETFs. Filter 2 returns the
            // non-Shanghai ETFs then the remaining non-Shanghai entries.
            if (typeMarket == 1) {  //添加上交所

                if (mETFMenu1.size() > 0) {
                    mResultMenu.addAll(mETFMenu1);
                }
                if (mETFMenu2.size() > 0) {
                    mResultMenu.addAll(mETFMenu2);
                }
            } else if (typeMarket == 2) { //添加深交所

                if (mNETFMenu1.size() > 0) {
                    mResultMenu.addAll(mNETFMenu1);
                }
                if (mOtherMenu.size() > 0) {
                    mResultMenu.addAll(mOtherMenu);
                }
            }
        }

        return mResultMenu;
    }

}

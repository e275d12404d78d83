/*
 * Shows a two-column detail list for one options position. Label and value lists from the
 * launching intent become DetailItem rows, and a JSON PositionInfo from the same intent is parsed
 * with Gson. When the app config enables Greeks and parsing succeeded, initListener installs
 * quoteHandler on the shared app.mHqNet and requests a quote for the contract, tagged with
 * requestPageId. quoteHandler copies the returned Greek figures onto positionInfo and calls
 * showGreeks. showGreeks scales each figure, appends five rows to the same items list and
 * resubmits it to the adapter, so positionInfo, items and adapter are the state these steps share.
 */
package com.sellalia.options.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import trade.protocol.QuoteRequests;

import com.datong.fz.R;
import com.google.gson.Gson;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.PositionInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.utils.TradeUtils;

import java.util.ArrayList;
import java.util.List;

public class OptionsDetailActivity extends BaseActivity {

    private ListView listView;
    private List<DetailItem> items = new ArrayList<>();
    private GenericListAdapter adapter;
    private PositionInfo positionInfo;
    /**
     * Tag sent with the quote request and compared against the pageId of replies, so quoteHandler
     * ignores results that arrive on app.mHqNet for other requests.
     */
    private int requestPageId = 96;

    @Override
    protected void initView() {
        if (getIntent() == null) return;
        // Both lists are read as parallel arrays: the value at index i belongs to the label at
        // index i, so the value list must be at least as long as the label list.
        ArrayList<String> mDetailLabels = getIntent().getStringArrayListExtra("options_detail_label");
        ArrayList<String> mDetailValues = getIntent().getStringArrayListExtra("options_detail_value");
        String mPositionInfoStr = getIntent().getStringExtra("mPositionInfo");
        try {
            Gson gson=new Gson();
            // If the JSON fails to parse, the exception is printed and positionInfo stays null,
            // which skips the Greeks request in initListener and makes showGreeks return early.
            positionInfo=gson.fromJson(mPositionInfoStr,PositionInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int i = 0;
        for (String mLabel : mDetailLabels) {
            String mValue = mDetailValues.get(i);
            // Null or empty values are stored as an empty string so the row still renders with its
            // label.
            if (mValue == null || TextUtils.isEmpty(mValue)) mValue = "";
            items.add(new DetailItem(mLabel, mValue));
            i++;
        }

    }

    @Override
    protected void initListener() {
        // Rows bind key into tv_key and value into tv_value. listView is looked up in initParams,
        // so this needs that method to have run first.
        adapter = new GenericListAdapter<DetailItem>(this, R.layout.ql_item_listview_optionsdetail) {
            @Override
            protected void convert(ViewHolder helper, DetailItem item) {
                helper.setText(R.id.tv_key, item.key);
                helper.setText(R.id.tv_value, item.value);
            }
        };
        listView.setAdapter(adapter);
        adapter.setData(items);

        if (app.mConfigInfo.isShowGreeks()&&positionInfo!=null) {
            List<StockInfo> stockInfos=new ArrayList<>();
            StockInfo stockInfo=new StockInfo();
            stockInfo.zqdm=positionInfo.hydm;
            // Market byte is chosen from tradeMarket: 1 gives 18, any other value gives 19.
            stockInfo.market= (byte) (positionInfo.tradeMarket==1?18:19);
            stockInfos.add(stockInfo);
            // Fixed list of field ids passed to requestStockList alongside the single contract.
            List<Integer> modelids=new ArrayList<>();
            modelids.add(10);
            modelids.add(32);
            modelids.add(19);
            modelids.add(188);
            modelids.add(5);
            modelids.add(72);
            modelids.add(73);
            modelids.add(163);
            modelids.add(160);
            modelids.add(189);
            modelids.add(172);
            modelids.add(173);
            modelids.add(174);
            modelids.add(175);
            modelids.add(176);
            // The handler is installed on the shared network object before the request is sent, so
            // the reply reaches quoteHandler.
            app.mHqNet.setHandler(quoteHandler);
            QuoteRequests.requestStockList(app.mHqNet, stockInfos, modelids, requestPageId);
        }
    }

    @Override
    protected void initParams() {
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText("详情");
        listView = findViewById(R.id.listview);
    }

    @Override
    protected void initOther() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_options_detail);
    }

    @Override
    public void onMessage(Message message) {

    }
    private Handler quoteHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only replies with what 100 and arg1 36 are handled; anything else falls through
            // untouched.
            switch (msg.what) {
                case 100:
                    switch (msg.arg1) {
                        case 36:
                            List results=(List)msg.obj;
                            if (results!=null&&results.size()>0&&results.get(0)!=null){
                                StockInfo stockInfo= (StockInfo) results.get(0);
                                // The first result's pageId decides whether the whole batch
                                // answers this screen's request.
                                if (stockInfo.pageId==requestPageId){
                                    for (Object o :results){
                                        if (o!=null){
                                            StockInfo stockInfo1 = (StockInfo)o;
                                            if (positionInfo!=null&&!StringUtils.isEmpty(positionInfo.hydm)&&!StringUtils.isEmpty(stockInfo1.zqdm)){
                                                // Only the entry whose zqdm equals positionInfo.hydm
                                                // updates the Greeks; the raw numbers are stored as
                                                // strings and the volume unit as a short, which
                                                // showGreeks then parses back.
                                                if (TextUtils.equals(positionInfo.hydm,stockInfo1.zqdm)){
                                                    positionInfo.delta=String.valueOf(stockInfo1.Delta);
                                                    positionInfo.gamma=String.valueOf(stockInfo1.Gamma);
                                                    positionInfo.vega=String.valueOf(stockInfo1.Vega);
                                                    positionInfo.theta=String.valueOf(stockInfo1.Theta);
                                                    positionInfo.rho=String.valueOf(stockInfo1.Rho);
                                                    positionInfo.unit=stockInfo1.VOLUNIT.shortValue();
                                                }
                                            }
                                        }
                                    }
                                    showGreeks(positionInfo);
                                }
                            }
                            break;
                    }
                    break;
            }
        }
    };
    /**
     * 显示希腊字母
     */
    private void showGreeks(PositionInfo stock) {
        // Each Greek follows the same path: a numeric string becomes value * unit / 10000.0, goes
        // to TradeUtils.multiply2 with sjcc, and the result is negated when type is not 0. For
        // example delta "0.5" with unit 10000 gives 0.5 before multiply2, and with type 1 the
        // product's sign flips.
        if (stock==null)return;
        double sjcc=0d;
        // sjcc stays 0 when empty, rejected by isNumeric or unparsable, which makes every Greek shown 0.
        if (!StringUtils.isEmpty(stock.sjcc)&&StringUtils.isNumeric(stock.sjcc)){
            try {
                sjcc = Double.parseDouble(stock.sjcc);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        double delta=0d;
        if (!StringUtils.isEmpty(stock.delta)&&StringUtils.isNumeric(stock.delta)){
            try {
                // If parsing throws, delta stays 0 but is still passed to multiply2 below; a
                // string rejected by isNumeric skips both steps and stays 0.
                delta=Double.parseDouble(stock.delta)*stock.unit/10000.0;
            }catch (Exception e){
                e.printStackTrace();
            }
            if (stock.type == 0) {
                delta = TradeUtils.multiply2(delta, sjcc);
            } else {
                delta = TradeUtils.multiply2(delta, sjcc) * -1;
            }
        }
        // Rows are labelled DELTA, GAMMA, VEGA, THETA and RHO in that order and appended after the
        // rows built from the intent; each call adds five more rows.
        DetailItem item1=new DetailItem("DELTA",String.valueOf(delta));
        items.add(item1);

        double gamma=0d;
        if (!StringUtils.isEmpty(stock.gamma)&&StringUtils.isNumeric(stock.gamma)){
            try {
                gamma=Double.parseDouble(stock.gamma)*stock.unit/10000.0;
            }catch (Exception e){
                e.printStackTrace();
            }
            if (stock.type == 0) {
                gamma = TradeUtils.multiply2(gamma, sjcc);
            } else {
                gamma = TradeUtils.multiply2(gamma, sjcc) * -1;
            }
        }
        DetailItem item2=new DetailItem("GAMMA",String.valueOf(gamma));
        items.add(item2);


        double vega=0d;
        if (!StringUtils.isEmpty(stock.vega)&&StringUtils.isNumeric(stock.vega)){
            try {
                vega=Double.parseDouble(stock.vega)*stock.unit/10000.0;
            }catch (Exception e){
                e.printStackTrace();
            }
            if (stock.type == 0) {
                vega = TradeUtils.multiply2(vega, sjcc);
            } else {
                vega = TradeUtils.multiply2(vega, sjcc) * -1;
            }
        }
        DetailItem item3=new DetailItem("VEGA",String.valueOf(vega));
        items.add(item3);


        double theta=0d;
        if (!StringUtils.isEmpty(stock.theta)&&StringUtils.isNumeric(stock.theta)){
            try {
                theta=Double.parseDouble(stock.theta)*stock.unit/10000.0;
            }catch (Exception e){
                e.printStackTrace();
            }
            if (stock.type == 0) {
                theta = TradeUtils.multiply2(theta, sjcc);
            } else {
                theta = TradeUtils.multiply2(theta, sjcc) * -1;
            }
        }
        DetailItem item4=new DetailItem("THETA",String.valueOf(theta));
        items.add(item4);


        double rho=0d;
        if (!StringUtils.isEmpty(stock.rho)&&StringUtils.isNumeric(stock.rho)){
            try {
                rho=Double.parseDouble(stock.rho)*stock.unit/10000.0;
            }catch (Exception e){
                e.printStackTrace();
            }
            if (stock.type == 0) {
                rho = TradeUtils.multiply2(rho, sjcc);
            } else {
                rho = TradeUtils.multiply2(rho, sjcc) * -1;
            }
        }
        DetailItem item5=new DetailItem("RHO",String.valueOf(rho));
        items.add(item5);
        // Resubmitting the full list refreshes the ListView with the intent rows plus the Greek
        // rows.
        adapter.setData(items);
    }

    /**
     * Label and value pair; the adapter reads both public fields directly.
     */
    private class DetailItem {
        public String key;
        public String value;

        public DetailItem(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}

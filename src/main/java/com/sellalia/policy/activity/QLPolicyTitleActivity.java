/*
 * Lists option underlyings by code and name and returns the tapped row's position to the calling
 * screen. initParams binds the views, initListener fills the adapter from sortMenuList applied to
 * app.mTMenu.menuList and so needs initParams to have run, and initOther installs the back and row
 * listeners. A tap finishes with RESULT_OK and the position, while the back view finishes without
 * setting a result.
 */
package com.sellalia.policy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalia.utils.StringUtils;

import com.datong.fz.R;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.adapter.GenericListAdapter;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.TypeTmenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QLPolicyTitleActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private TextView backView;
    private ListView listView;
    private GenericListAdapter<TypeTmenu> adapter;//列表数据适配器

    //子项选择监听
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the position in the sorted list is returned, with no code.
            // QLPolicySelectActivity uses it directly as an index into its own sorted menuList.
            Intent intent = new Intent();
            intent.putExtra("position", position);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Uses the same grouping and 159919 placement as QLPolicySelectActivity: zqlb 5 on market 1
     * first, then other zqlb 5, other market 1, then the rest, each group sorted. Any change here
     * must also be made there, or returned positions select the wrong entry.
     */
    private List<TypeTmenu> sortMenuList(List<TypeTmenu> list) {
        List<TypeTmenu> result = new ArrayList<>();
        List<TypeTmenu> etfList = new ArrayList<>();
        List<TypeTmenu> ggzsList = new ArrayList<>();
        List<TypeTmenu> zsdgList = new ArrayList<>();
        List<TypeTmenu> zsqsList = new ArrayList<>();

        TypeTmenu target159919 = null;
        TypeTmenu target510300 = null;
        if (list != null && list.size() > 0) {
            for (TypeTmenu tmenu : list) {
                if (tmenu == null || StringUtils.isEmpty(tmenu.name)) {
                    continue;
                }
                if (tmenu.zqlb == 5) {
                    if (tmenu.market == 1) {
                        etfList.add(tmenu);
                        if (tmenu.code.equals("510300")) {
                            target510300 = tmenu;
                        }
                    } else {
                        if (tmenu.code.equals("159919")) {
                            target159919 = tmenu;
                        } else {
                            zsdgList.add(tmenu);
                        }
                    }
                } else if (tmenu.market == 1) {
                    zsqsList.add(tmenu);
                } else {
                    ggzsList.add(tmenu);
                }
            }
        }
        Collections.sort(etfList);
        // 159919 goes right after the last 510300 when both exist; otherwise it joins the second
        // group before that group is sorted.
        if (target159919 != null) {
            if (target510300 != null) {
                //159919 排在最后一个 510300 之后
                int targetPosition = -1;
                for (int i = 0; i < etfList.size(); i++) {
                    TypeTmenu typeTmenu = etfList.get(i);
                    if (typeTmenu != null && !StringUtils.isEmpty(typeTmenu.code)) {
                        if (TextUtils.equals("510300", typeTmenu.code)) {
                            targetPosition = i;
                        }
                    }
                }
                if (targetPosition != -1) {
                    if (targetPosition == etfList.size() - 1) {
                        etfList.add(target159919);
                    } else {
                        etfList.add(targetPosition + 1, target159919);
                    }
                }
            } else {
                zsdgList.add(target159919);
            }
        }
        Collections.sort(zsdgList);
        Collections.sort(zsqsList);
        Collections.sort(ggzsList);
        if (etfList.size() > 0) {
            result.addAll(etfList);
        }
        if (zsdgList.size() > 0) {
            result.addAll(zsdgList);
        }
        if (zsqsList.size() > 0) {
            result.addAll(zsqsList);
        }
        if (ggzsList.size() > 0) {
            result.addAll(ggzsList);
        }
        return result;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        titleView.setText("选择期权标的");
        // The sorted list is computed once, when the adapter is built, so later changes to
        // app.mTMenu.menuList do not appear here.
        adapter = new GenericListAdapter<TypeTmenu>(this, R.layout.ql_item_listview_qqbd_stratege, sortMenuList(app.mTMenu.menuList)) {
            @Override
            protected void convert(ViewHolder viewHolder, TypeTmenu tMenu) {
                viewHolder.setText(R.id.tv_listtitle, tMenu.code);
                viewHolder.setText(R.id.tv_listXz, tMenu.name);
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    protected void initParams() {
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);
        listView = findViewById(R.id.listview);
    }

    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.ql_activity_policy_title);
    }

    @Override
    public void onClick(View v) {
        // Only backView is registered with this listener, so any click here closes the screen
        // without a result.
        finish();
    }

    @Override
    public void onMessage(Message msg) {

    }
}

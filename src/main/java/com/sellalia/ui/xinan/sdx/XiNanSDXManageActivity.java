/*
 * Lists the adequacy-management menu entries read from the trade config and opens a screen for the
 * entry tapped. The first two entries start the risk check and risk check query screens. The third
 * asks the qq trade network for credentials, and ResultHandler passes the reply to onResult.
 * onResult either reports that the agreement is already signed, or stores the agreement text and
 * opens XiNanAgreementSignActivity for a result. A RESULT_OK from that screen closes this one as
 * well. All setup happens in onCreate, and the BaseActivity hooks are left empty.
 */
package com.sellalia.ui.xinan.sdx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import trade.protocol.RecordSet;
import trade.protocol.RequestBuilder;

import com.datong.fz.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

/**
 * 适当性管理
 */
public class XiNanSDXManageActivity extends BaseActivity {

    //视图
    RecyclerView recyclerView;
    private TextView titleView;

    /**
     * Holds the intent for the agreement screen built in onResult; onCreate uses a local intent of
     * the same name instead.
     */
    private Intent intent;
    /**
     * Recreated on each menu click with from_where and title_name. onResult adds to it, so a
     * credential reply must follow a click that created it.
     */
    private Bundle bundle;
    /**
     * Read from the "from_where" extra at the end of onCreate and forwarded in the bundle of every
     * click.
     */
    private int fromWhere;

    /**
     * Installs a new ResultHandler on the qq network, bound to the looper of the calling thread
     * (the main thread when called from a click). It then sends the credential request with the qq
     * account's fund account and password.
     */
    private void requestCredentials() {
        String zjzh = QlMobileApp.getInstance().qqAccountInfo.mBasicInfo.ZJZH;
        String tradePwd = QlMobileApp.getInstance().qqAccountInfo.mBasicInfo.PassWord;
        QlMobileApp.getInstance().mTradeqqNet.setHandler(new ResultHandler());
        RequestBuilder.sendCredentialRequest(app.mTradeqqNet, zjzh, tradePwd);
    }

    /***
     * 获取data列表
     */
    private String[] loadMenuItems() {
        // Reads the count "cn" from section "menu_适当性管理", which is 0 if absent and gives an empty
        // menu. Entry i is read under key "c"+(i+1), keeping the token at index 1 of its
        // comma-separated value; with cn=3 the keys read are c1, c2 and c3.
        String[] menuItems = null;
        IniFile cfg = QlMobileApp.getInstance().getTradeCfg();
        int menuNum = cfg.getInt("menu_适当性管理","cn",0);
        menuItems = new String[menuNum];
        for (int i=0;i<menuNum;i++){
            String menuStr = cfg.getValue("menu_适当性管理","c"+(i+1),"");
            String menuName =  StringUtils.extractToken(menuStr, 1, ',');
            menuItems[i] = menuName;
        }
        return menuItems;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code of the agreement screen, and its RESULT_OK means signing
        // finished, so this menu closes too. The 101 sent on cancel leaves it open.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rise_check);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XiNanSDXManageActivity.this.finish();
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        final String[] menuItems = loadMenuItems();

        recyclerView.setAdapter(new MenuAdapter(XiNanSDXManageActivity.this, menuItems, new ItemClickListener() {
            @Override
            public void onItemClick(String name) {
                bundle = new Bundle();
                bundle.putInt("from_where", fromWhere);
                bundle.putString("title_name", name);
                // Entries are matched by name against fixed positions, so the config's order
                // decides which screen each entry opens. A name repeated at an earlier position
                // wins.
                if (name.equals(menuItems[0])) {//风险测评
                    try {
                        Intent intent = new Intent(XiNanSDXManageActivity.this, RiskCheckActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (name.equals(menuItems[1])) {//风险测评查询
                    try {
                        Intent intent = new Intent(XiNanSDXManageActivity.this, XinNanRiskCheckSearchActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (name.equals(menuItems[2])) {
                    // ResultHandler dismisses this loading indicator on any message it receives.
                    showLoading("正在跳转界面....");
                    requestCredentials();
                }
            }
        }));

        titleView = findViewById(R.id.tv_title);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            fromWhere = bundle.getInt("from_where");
            titleView.setText(bundle.getString("title_name"));
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initView() {

    }

    @Override
    public void onMessage(Message msg) {
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initParams() {

    }

    @Override
    protected void initOther() {

    }

    /***
     * 处理申请的结果
     */
    private void onResult(RecordSet result) {
        // Field 23 equal to 0 means already signed: only a dialog is shown and no screen opens.
        if (result.getInt(23) == 0) {
            new DialogUtils(this, "提示", "已经签约成功,不需要重复签约", null, true).show();
        } else {
            try {
                String XYCont = result.getString(29);
                String where = result.getString(27);
                // The agreement text goes into the shared account info, where
                // XiNanAgreementSignActivity reads it for display.
                QlMobileApp.getInstance().qqAccountInfo.mBasicInfo.InvestorConfirmBook = XYCont;
                intent = new Intent(this, XiNanAgreementSignActivity.class);
                // Field 27 replaces the click's from_where. A non-numeric value throws, the
                // exception is printed, and no screen opens.
                bundle.putInt("from_where",new Integer(where));
                intent.putExtras(bundle);
                startActivityForResult(intent, 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ResultHandler extends Handler {
        public ResultHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 100 with arg1 248 is handled as the credential reply, but loading is
            // dismissed for every message.
            if (msg.what == 100 && msg.arg1 == 248) {
                RecordSet result = (RecordSet) msg.obj;
                onResult(result);
            }
            dismissLoading();
        }
    }

    /***
     * 点击事件
     */
    private interface ItemClickListener {
        void onItemClick(String name);
    }

    /***
     * 数据源定义
     */
    private static class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
        /**
         * The adapter is static, so it takes the activity explicitly for its layout inflater; each
         * holder receives the listener when it is created.
         */
        private Activity activity;
        private String[] menuItems;
        public ItemClickListener listener;

        private MenuAdapter(Activity activity, String[] strings, ItemClickListener itemClickListener) {
            this.activity = activity;
            this.menuItems = strings;
            this.listener = itemClickListener;
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            String name = menuItems[position];
            holder.bind(name);
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MenuViewHolder(activity.getLayoutInflater().inflate(R.layout.xinnan_ql_activity_manage_item, parent, false), listener);
        }

        @Override
        public int getItemCount() {
            return menuItems.length;
        }

        /**
         * Remembers the name from the last bind, so a click reports the entry the row currently
         * shows. A null listener makes clicks do nothing.
         */
        static class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private String currentName;
            private TextView nameView;
            private ItemClickListener listener;

            public MenuViewHolder(View itemView, ItemClickListener listener) {
                super(itemView);
                this.listener = listener;
                itemView.setOnClickListener(this);
                nameView = itemView.findViewById(R.id.tv_manage_item_name);
            }

            public void bind(String name) {
                this.currentName = name;
                nameView.setText(currentName);
            }

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(currentName);
                }
            }
        }
    }
}

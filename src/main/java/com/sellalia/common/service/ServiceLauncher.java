/*
 * Started by MenuService when the important-notice option is on; start() runs the ex-rights query,
 * then starts NoticeService, both with the Context from the first getInstance call.
 */
package com.sellalia.common.service;

import android.content.Context;

/**
 * 后台服务管理器
 */
public class ServiceLauncher {
    private static ServiceLauncher instance = null;
    private Context context;

    private ServiceLauncher(Context context) {
        this.context = context;
    }

    public static ServiceLauncher getInstance(Context context){
        if (instance == null){
            instance = new ServiceLauncher(context);
        }
        return instance;
    }

    public void start() {
        // 查询除权除息
        ExRightsManager.getInstance(context).query();
        // 重要通告查询
        NoticeService.getInstance(context).start();
    }


}

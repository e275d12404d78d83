package com.geemee.devices;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the geemee device SDK's device information (not served by a registry). start()
 * reads the device model, system version and network type; getSysInfo() gives them, with the
 * phone and the flag the login set, as the "app_sys_info" text of a login request.
 */
public class DeviceConfig {

    private static DeviceConfig instance;
    private static String phone = "";
    private static String flag = "";

    private final Context context;
    private String model = "";
    private String systemVersion = "";
    private int networkType = NetworkChange.TYPE_NONE;

    private DeviceConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceConfig getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceConfig(context);
        }
        return instance;
    }

    public static void setPhone(String phone) {
        DeviceConfig.phone = phone == null ? "" : phone;
    }

    public static void setFlag(String flag) {
        DeviceConfig.flag = flag == null ? "" : flag;
    }

    public void start() {
        model = Build.MANUFACTURER + " " + Build.MODEL;
        systemVersion = "Android " + Build.VERSION.RELEASE;
        networkType = NetworkChange.readType(context);
    }

    public String getSysInfo() {
        return "phone=" + phone + ";flag=" + flag + ";model=" + model + ";os=" + systemVersion
                + ";net=" + networkType;
    }
}

package com.sellalia.common.bean;

/**
 * Login request; it carries the trade password and device identifiers in plain fields.
 */
public class TradeLoginBean {

    public int safeType;//安全方式可空
    public String safePwd;//密保答案可空
    public int type;//0：正常登陆   1：短标登陆  可空
    public int market;//行情服务程序连接的交易市场TC_INT  可空
    public String version;//客户端版本号
    public String fileVersion;//文件版本号

    public String account;//用户账号
    public String iccid;//SIM卡序列号
    public String lineNumber;//电话号码
    public String imsi;//移动设备对应的SIM卡的序列号
    public String imei;//手机设备序列号
    public String phone;//手机号
    public String mac;//MAC地址
    public String ip;//IP地址
    public String bzInfo;//备注信息
    public String batteryPercentage;//电池电量
    public String phoneModel;
    public String phoneOs;
    public String tfi_1_pid;//手机定位用的唯一标识
    public String tfi_1_thread_id;//手机定位用的唯一标识

    public String tradePwd;//交易密码

    public String code_yyb;//数字格式的营业部，设备注册生成的
    /**
     * A value of 1 blocks trading for the account.
     */
    public int att;//可否进入交易系统标记，为1时帐户不可交易

    /**
     * A JSON-formatted string, not a parsed object.
     */
    public String app_sys_info;//请求API数据版本包，（接口）版本号等参数，json格式
    public int loginType;//登录类型(：原有登录，1：锁定登录)
}

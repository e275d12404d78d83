package com.sellalia.common.bean;

/**
 * Optional profile fields stay null when they are not supplied.
 */
public class UpdateAccountInfo {

    public String tradePwd;//交易密码
    public String commonCode;//开户营业部TC_INT(malloc)
    public String email;//      #非必填      Email 邮件地址
    public String address;//      #非必填      Address 联系地址
    public String zip;//	#非必填	Zip 邮编
    public String edu;//	#非必填	EDU 学历EDU
    public String vocation;//	#非必填	Vocation 从事职业代码VOCATION
    public String beneficiary;//	#非必填	Beneficiary 受益人姓名（默认待定）TC_STR
    public String mobile;//	#非必填	Mobile 手机号码
    public String investor;//Investor 投资者类型
    public String duty;//	#非必填	Duty 职务
    public String honestyScore;//诚信分
    /**
     * The only field marked as required.
     */
    public String honestyType;//	#必填	诚信评级类型
    public String faccount;//  #非必填   请求TC_STR

}

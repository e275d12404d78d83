/*
 * Holds holdings and account figures for one security row, plus paging and date-range fields for
 * history queries. Most string getters return an empty string when the field is null, so callers
 * can display or concatenate the value without checks. Int getters return the raw field. Setters
 * store what they are given, including null, so the null-to-empty mapping happens only on read.
 */
package com.sellalia.common.bean;

public class StockPosition extends StockBaseBean {
    public String dataStart;
    public String dataStop;//历史交割数据查询时间段
    /**
     * Request size and start offset for paged queries; unset, both read as 0 because their getters
     * have no fallback.
     */
    public int requesNum;
    public int start;
    public String zzc;//资产（用于优配）

    /**
     * These fields are public, so reading them directly skips the empty-string fallback that the
     * getters apply.
     */
    public int Scdm;//市场代码
    public String Zqdm;//证券代码
    public String Name;//证券名称
    public int HaveNum;//持股数量
    public int Kyye;//可用余额
    public String Cbj;//成本价
    public String Zxj;//最新价
    public int Zjye;//资金余额
    public String Ccjj;//参考成本价
    public String Account;
    public String cjsz;
    public String totallbl; // 总体汇率变动效果
    public String totalloss;// 总体汇率造成损益
    public String fdyk;//浮动盈亏
    public String kqzj;//可取资金
    public String zsz;//总市值
    public String zyk;//总盈亏
    public String kyzj;//可用资金
    public String type;//类别 记忆界面
    /**
     * Returns "" rather than null when unset; every String getter in this class follows the same
     * pattern.
     */
    public String getTotallbl() {
        return null != totallbl ? totallbl : "";
    }

    public void setTotallbl(String totallbl) {
        this.totallbl = totallbl;
    }

    public String getTotalloss() {
        return totalloss != null ? totalloss : "";
    }

    public void setTotalloss(String totalloss) {
        this.totalloss = totalloss;
    }

    public String getAccount() {
        return Account != null ? Account : "";
    }

    /**
     * Assigns the capitalized field directly, since the parameter name differs from it only in
     * case.
     */
    public void setAccount(String account) {
        Account = account;
    }

    /**
     * Reads the inherited bz field and applies the same null-to-empty rule as the local string
     * getters.
     */
    @Override
    public String getBz() {
        return bz != null ? bz : "";
    }

    @Override
    public void setBz(String bz) {
        this.bz = bz;
    }

    public int getRequesNum() {
        return requesNum;
    }

    public void setRequesNum(int requesNum) {
        this.requesNum = requesNum;
    }

    public int getScdm() {
        return Scdm;
    }

    public void setScdm(int scdm) {
        Scdm = scdm;
    }

    public String getZqdm() {
        return Zqdm != null ? Zqdm : "";
    }

    public void setZqdm(String zqdm) {
        Zqdm = zqdm;
    }

    public String getName() {
        return Name != null ? Name : "";
    }

    public void setName(String name) {
        Name = name;
    }


    /**
     * Holding count as an int; an unset value reads as 0, not as an empty string.
     */
    public int getHaveNum() {
        return HaveNum;
    }

    public void setHaveNum(int haveNum) {
        HaveNum = haveNum;
    }

    public String getFdyk() {
        return fdyk != null ? fdyk : "";
    }

    public void setFdyk(String fdyk) {
        this.fdyk = fdyk;
    }

    public int getKyye() {
        return Kyye;
    }

    public void setKyye(int kyye) {
        Kyye = kyye;
    }

    public String getCbj() {
        return Cbj != null ? Cbj : "";
    }

    public void setCbj(String cbj) {
        Cbj = cbj;
    }

    public String getZxj() {
        return Zxj != null ? Zxj : "";
    }

    public void setZxj(String zxj) {
        Zxj = zxj;
    }

    public String getZyk() {
        return zyk != null ? zyk : "";
    }

    public void setZyk(String zyk) {
        this.zyk = zyk;
    }



    public int getZjye() {
        return Zjye;
    }

    public void setZjye(int zjye) {
        Zjye = zjye;
    }

    public String getCcjj() {
        return Ccjj != null ? Ccjj : "";
    }

    public void setCcjj(String ccjj) {
        Ccjj = ccjj;
    }

    public String getCjsz() {
        return cjsz != null ? cjsz : "";
    }

    public void setCjsz(String cjsz) {
        this.cjsz = cjsz;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public String getZsz() {
        return zsz != null ? zsz : "";
    }
    public void setZsz(String zsz) {
        this.zsz = zsz;
    }
    public String getKqzj() {
        return kqzj != null ? kqzj : "";
    }
    public void setKqzj(String kqzj) {
        this.kqzj = kqzj;
    }
    /**
     * The start and stop strings bound the history query period and fall back to "" when unset, so
     * an empty range reaches the caller as two empty strings.
     */
    public String getDataStart() {
        return dataStart != null ? dataStart : "";
    }
    public void setDataStart(String dataStart) {
        this.dataStart = dataStart;
    }
    public String getDataStop() {
        return dataStop != null ? dataStop : "";
    }
    public void setDataStop(String dataStop) {
        this.dataStop = dataStop;
    }
    public String getZzc(){
        return zzc!= null ? zzc:"";
    }
    public void setZzc(String zzc) {
        this.zzc = zzc;
    }
    public String getType() {
        return type != null ? type : "";
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getKyzj() {
        return kyzj != null ? kyzj : "";
    }
    public void setKyzj(String kyzj) {
        this.kyzj = kyzj;
    }


}

/*
 * Holds one record as primitive fields, with isPush starting false. clone gives an independent
 * copy because no field is a reference.
 */
package com.sellalia.common.bean;

/**
 * 分笔成交bean
 */
public class QQDetailResponse implements Cloneable{
    //m_byXz,m_byFlag,m_gNumVol,m_iTime_hms,m_iPrice,m_lRealVol,m_iZd,m_chQh(持仓增减)
    public byte xz;//买卖
    public byte flag;
    public long volume_g;
    public int timeHms;
    public int price;
    public long realVol;
    public int zd;
    public int cangcha;// 持仓增减

    public boolean isPush = false;

    /**
     * Object.clone copies every field; the covariant return type spares callers a cast, and the
     * catch branch returns null.
     */
    @Override
    public QQDetailResponse clone() {
        try {
            return (QQDetailResponse) super.clone();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

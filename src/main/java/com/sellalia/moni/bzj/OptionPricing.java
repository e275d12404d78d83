package com.sellalia.moni.bzj;

public class OptionPricing {

    /**
     * 正态分布函数(标准正态分布-数理统计中使用)
     *
     * @return 对应概率值
     */
    public static double normalCdf(double x) {
        // Standard normal only: a mean of 0 and an SD of 1 make z equal to x.
        int mean = 0;
        double sd = 1;
        double a1 = 0.319381530;
        double a2 = -0.356563782;
        double a3 = 1.781477937;
        double a4 = -1.821255978;
        double a5 = 1.330274429;

        double y = 1.0 / Math.sqrt(2.0 * Math.PI);

        double z = (x - mean) / sd;
        double result;

        if (z == 0) {
            result = 0.5;
        } else {
            // The polynomial tail estimate is computed for |z| and mirrored for positive z. For
            // example, x = 0 gives 0.5 exactly and x = 1 gives about 0.8413.
            double t = 1.0 / (1 + 0.2316419 * Math.abs(z));
            double d = y * Math.exp(-z * z / 2);
            result = d * t * (a1 + t * (a2 + t * (a3 + t * (a4 + t * a5))));
            if (z > 0) {
                result = 1.0 - result;
            }
        }
        return result;
    }

    /**
     * 期权定价公式（Black Scholes）
     *
     * @param sigma      标的资产波动率
     * @param s          标的资产价格
     * @param rsj        履约价格
     * @param lxr        距离行权日天数
     * @param rate       无风险连续利率
     * @param optionType 期权类别（看涨看跌期权代码）
     * @return 期权价格
     */
    public static double optionPrice(double sigma, double ui, double s, double cpj, double rsj, double exe, int lxr, double rate, int optionType, double bid, double ask) {
        // If any pricing input is non-positive, the formula is skipped. Note that cpj and exe are
        // passed to intrinsicValue as underlying and strike.
        if (sigma <= 0 || ui <= 0 || s <= 0 || rsj <= 0) {
            double tv = timeValue(s,rsj, optionType, bid, ask);
            return tv + intrinsicValue(cpj, exe, optionType);
        } else {
            // The time to expiry uses calendar days over 365, so 73 days gives 0.2 years. A zero
            // lxr makes sigmaT 0 and d1 infinite or NaN.
            double year = lxr / 365.0;
            double sigmaT = sigma * Math.sqrt(year);
            double d1 = ((Math.log(s / rsj)) + (rate + sigma * sigma / 2.0) * year) / sigmaT;

            double d1cdf = normalCdf(d1);
            double d2cdf = normalCdf(d1 - sigmaT);

            double rt = -rate * year;
            if (rt < -600) { // 折现因子过小时直接返回0
                return 0.0;
            } else {
                // 0 selects the call formula and any other value is priced as a put.
                if (optionType == 0) {
                    return s * d1cdf - Math.exp(rt) * rsj * d2cdf;
                } else {
                    return Math.exp(rt) * rsj * (1 - d2cdf) - (1 - d1cdf) * s;
                }
            }
        }
    }

    /**
     * 计算时间价值
     */
    public static double timeValue(double s, double rsj, int optionType, double bid, double ask) {
        double mo = 0;
        // Without a strike or a two-sided quote there is no time value.
        if (rsj <= 0 || bid <= 0 || ask <= 0) {
            return 0.0;
        } else {
            // Time value is the mid quote minus the intrinsic part. For example, a bid of 1.0, an
            // ask of 1.2, s 10 and rsj 9 for a call gives 1.1 − 1 = 0.1. It can be negative.
            double midMarketPrice = (bid + ask) / 2;
            if (optionType == 0) {
                mo = Math.max(s - rsj, 0.0);
            } else {
                mo = Math.max(rsj - s, 0.0);
            }
            return midMarketPrice - mo;
        }
    }

    /**
     * 内在价值
     *
     * @param ui         标的价格
     * @param rsj       执行价
     * @param optionType 期权类型
     * @return 内在价值
     */
    public static double intrinsicValue(double ui, double rsj, int optionType) {
        if (optionType == 0) {
            return Math.max(ui - rsj, 0);
        } else {
            return Math.max(rsj - ui, 0);
        }
    }

    /**
     *
     * @param sigma     标的资产波动率
     * @param ui        最新价
     * @param s         标的资产价格
     * @param cpj       昨收盘价
     * @param rsj       执行价
     * @param exe       履约价
     * @param lxr       距离行权日天数
     * @param qa        合约数量
     * @param optionType  期权类型-看跌或者看涨
     * @param rate      保证金折算率
     * @param bid       买价
     * @param ask       卖价
     * @return          保证金金额
     */
    public static double marginRequirement(double sigma, double ui, double s, double cpj, double rsj,
                                           double exe, int lxr, int qa, int optionType, double rate, double bid, double ask) {
        // A fixed 4.5% rate is used here in place of the rate parameter, which is instead the
        // final scaling factor.
        double LLeu = 0.045;
        double optionPriceMargin = optionPrice(sigma, ui, s, cpj, rsj, exe, lxr, LLeu, optionType, bid, ask);
        // The arguments are passed as (rsj, cpj), so intrinsic is computed with rsj as the price
        // and cpj as the strike.
        double intrinsic = intrinsicValue(rsj, cpj, optionType);
        double max;
        if (optionType == 0) {
            // The call margin is the price plus the larger of 12% of cpj less intrinsic, or a 7%
            // floor of cpj.
            max = optionPriceMargin + Math.max(0.12 * cpj - intrinsic, 0.07 * cpj);
            return max * qa * rate;
        } else {
            // For puts, the floor uses 7% of rsj and the total is capped at the strike rsj.
            max = Math.min(optionPriceMargin + Math.max(0.12 * cpj - intrinsic, 0.07 * rsj), rsj);
            return max * qa * rate;
        }
    }

}

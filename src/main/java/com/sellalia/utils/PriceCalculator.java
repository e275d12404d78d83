package com.sellalia.utils;

/**
 * The rates shown on the three cells of the rise/fall screen: how far the underlying must move,
 * as a fraction of its price, before a bought contract earns back its premium. Type 1 is the
 * call (rise), type 2 the put (fall), type 3 both together (breach), where the move in either
 * direction must cover both premiums and the smaller of the two moves is given. Prices are in
 * real units: the strike and the premium per unit of the underlying.
 */
public class PriceCalculator {

    private int type;
    private double basePrice;
    private double riseStrike;
    private double risePremium;
    private double fallStrike;
    private double fallPremium;
    private double result;

    /**
     * The order quantities and the historical volatility are taken as the screen passes them;
     * a break-even move per contract does not depend on them.
     */
    public void setParams(int type, double basePrice, double riseStrike, double risePremium, int riseOrderNum,
                          double volatility, double fallStrike, double fallPremium, int fallOrderNum) {
        this.type = type;
        this.basePrice = basePrice;
        this.riseStrike = riseStrike;
        this.risePremium = risePremium;
        this.fallStrike = fallStrike;
        this.fallPremium = fallPremium;
    }

    public void calculate() {
        // Example with base 10: a call struck at 10.5 with premium 0.3 gives (10.8 - 10) / 10 =
        // 0.08. A basePrice of 0 gives Infinity or NaN.
        double riseMove = (riseStrike + risePremium - basePrice) / basePrice;
        double fallMove = (basePrice - (fallStrike - fallPremium)) / basePrice;
        if (type == 1) {
            result = riseMove;
        } else if (type == 2) {
            result = fallMove;
        } else {
            double premiums = risePremium + fallPremium;
            result = Math.min((riseStrike + premiums - basePrice) / basePrice,
                    (basePrice - (fallStrike - premiums)) / basePrice);
        }
    }

    public double getResult() {
        return result;
    }
}

package com.sellalia.moni.bzj;

/**
 * Shows the margin that BzjCalculatorPresenter works out.
 */
public interface MarginTextTarget {

    void setMarginText(String text);
}

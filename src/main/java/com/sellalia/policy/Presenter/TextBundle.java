/*
 * Plain holder of four text fields, each starting as an empty string.
 */
package com.sellalia.policy.Presenter;

public class TextBundle {
    public String firstText;
    public String secondText;
    public String thirdText;
    public String fourthText;

    public TextBundle() {
        firstText = "";
        secondText = "";
        thirdText = "";
        fourthText = "";
    }
}

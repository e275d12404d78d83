/*
 * Serializable risk-check question with its type, number, title, option codes, option texts, order
 * and answer.
 */
package com.sellalia.login;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RiskCheckData implements Serializable {
    public int questType;
    public int questNo;
    public String title;
    public List<Integer> chooses = new ArrayList<>();
    public List<String> chooseItem = new ArrayList<>();
    public int orderNum;
    public String answer;

    /**
     * Linear search that returns the first question with the given questNo, or null when none
     * matches or the list is empty.
     */
    public static RiskCheckData getDataFromQuestNo(int questNo, List<RiskCheckData> questionList) {
        for (RiskCheckData riskCheckData : questionList) {
            if (riskCheckData.questNo == questNo) {
                return riskCheckData;
            }
        }
        return null;
    }
}

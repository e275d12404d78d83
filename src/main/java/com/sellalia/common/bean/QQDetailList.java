/*
 * Holds qqDetails, initialized empty, plus an int pagerId.
 */
package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

public class QQDetailList {
    public List<QQDetailResponse> qqDetails = new ArrayList<>();
    public int pagerId;
}

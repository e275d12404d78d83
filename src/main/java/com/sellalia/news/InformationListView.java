/*
 * Receives one page of information items, which InformationActivity appends.
 */
package com.sellalia.news;

import com.sellalia.common.bean.InformationBean;

import java.util.List;

public interface InformationListView {

    void showInformations(List<InformationBean> list);
}

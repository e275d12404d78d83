/*
 * Receives the information categories, which InformationActivity turns into tabs.
 */
package com.sellalia.news;

import com.sellalia.common.bean.InformationBean;

import java.util.List;

public interface InformationTypeView {

    void showTypes(List<InformationBean> list);
}

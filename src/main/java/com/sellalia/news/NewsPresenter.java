/*
 * Connects a screen to the message network. The request methods send through MessageNetSender on
 * app.mMessageNet, and handleEvent routes successful replies by request id to whichever view
 * interface the screen implements. The view's type is generic and is checked with instanceof at
 * each step, so one presenter class serves the titles, detail and information screens. Callers
 * register it on the event bus before requesting and unregister it when done.
 */
package com.sellalia.news;

import trade.protocol.MessageNetSender;
import trade.protocol.RecordSet;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseEventSubscriber;
import com.sellalia.common.bean.InformationBean;
import com.sellalia.common.bean.InformationInfo;

import java.util.ArrayList;
import java.util.List;

public class NewsPresenter<T> extends BaseEventSubscriber {

    private QlMobileApp app;
    private T view;
    /**
     * Reused across title replies: it is cleared and refilled each time, and the same list object
     * is handed to the view.
     */
    private List<NewsItem> newsList = new ArrayList<NewsItem>();

    public NewsPresenter(T view) {
        this.app = QlMobileApp.getInstance();
        this.view = view;
    }

    public void requestNewsDetail(String information) {
        MessageNetSender.sendNewsDetailRequest(app.mMessageNet, information);
    }

    public void requestNewsTitles() {
        // Only a NewsTitlesView can supply the stock. Nothing is sent if the view is not one, if
        // it returns null, or if no network exists.
        if (view instanceof NewsTitlesView) {
            NewsStockRef item2 = ((NewsTitlesView) view).getStockRef();
            if (item2 != null && app.mMessageNet != null) {
                MessageNetSender.sendNewsTitlesRequest(app.mMessageNet, item2);
            }
        }
    }

    public void requestInformationTypes(int qsdm) {
        // Without a message network nothing is sent, and the view never gets a showTypes call.
        if(app.mMessageNet == null) {
            return;
        }
        MessageNetSender.sendInformationTypesRequest(app.mMessageNet, qsdm);
    }

    public void requestInformationList(InformationInfo info) {
        // Same guard: with no network the list request is skipped and no reply follows.
        if(app.mMessageNet == null) {
            return;
        }
        MessageNetSender.sendInformationListRequest(app.mMessageNet, info);
    }

    @Override
    public void handleEvent(int eventType, int errorNo, int reqID, Object param) {
        // Only event type 0 is handled. Error 100 is success, and 102 for request 81 hands the
        // titles view null, which NewsTitlesActivity ignores so its rows stay. Any other
        // combination is ignored.
        switch (eventType) {
            case 0:
                switch (errorNo) {
                    case 100:
                        handleServerCallSuccess(reqID, param);
                        break;
                    case 102:
                        if (reqID == 81) {
                            if (view instanceof NewsTitlesView) {
                                ((NewsTitlesView) view).showNews(null);
                            }
                        }
                        break;
                }

                break;
        }
    }

    /**
     * 服务器请求成功
     */
    private void handleServerCallSuccess(int reqID, Object param) {
        // Each reply id feeds one view interface. A view lacking that interface, or a param that
        // is not a RecordSet, gets nothing.
        switch(reqID) {
            case 81: {
                if (view instanceof NewsTitlesView && param instanceof RecordSet) {
                    // Rows are read by moving the cursor to each index and taking fields by column
                    // number.
                    newsList.clear();
                    RecordSet queryResult = (RecordSet) param;
                    int count = queryResult.getCount();
                    for (int i = 0; i < count; i++) {
                        queryResult.moveTo(i);
                        NewsItem item = new NewsItem();
                        item.date = queryResult.getString(21);
                        item.code = queryResult.getString(22);
                        item.title = queryResult.getString(23);
                        newsList.add(item);
                    }
                    ((NewsTitlesView) view).showNews(newsList);
                }
            }
            break;

            case 82: {
                // The body goes to showContent, which blanks empty text.
                if(view instanceof NewsDetailView) {
                    if(param instanceof RecordSet) {
                        RecordSet queryResult = (RecordSet) param;
                        ((NewsDetailView)view).showContent(queryResult.getString(24));
                    }
                }
            }
            break;

            case 114: {
                if(view instanceof InformationTypeView && param instanceof RecordSet) {
                    RecordSet queryResult = (RecordSet) param;
                    // A fresh list per reply, so category lists handed out earlier are not
                    // changed.
                    List<InformationBean> items = new ArrayList<InformationBean>();
                    int count = queryResult.getCount();
                    for(int i=0; i < count; i++) {
                        queryResult.moveTo(i);
                        InformationBean item = new InformationBean();
                        item.id = queryResult.getInt(32);
                        item.typeName = queryResult.getString(33);
                        item.totalNum = queryResult.getInt(74);
                        items.add(item);
                    }
                    ((InformationTypeView)view).showTypes(items);
                }
            }
            break;

            case 115: {
                if(view instanceof InformationListView && param instanceof RecordSet) {
                    RecordSet queryResult = (RecordSet) param;
                    // Each page gets its own list, which InformationActivity appends to its own
                    // accumulated items.
                    List<InformationBean> items = new ArrayList<InformationBean>();
                    int count = queryResult.getCount();
                    for(int i=0; i < count; i++) {
                        queryResult.moveTo(i);
                        InformationBean item = new InformationBean();
                        item.title = queryResult.getString(23);
                        item.content = queryResult.getString(24);
                        item.date = queryResult.getString(73);
                        items.add(item);
                    }
                    ((InformationListView)view).showInformations(items);
                }
            }
            break;
        }
    }

    /**
     * Detailed error events are ignored.
     */
    @Override
    public void handleEventDetail(int errorNo, int reqID, int requestLevel, int errorCount, Object param) {

    }
}

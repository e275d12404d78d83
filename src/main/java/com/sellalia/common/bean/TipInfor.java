package com.sellalia.common.bean;

/**
 * recallView asks for the view to be rebuilt after the user signs again or updates the app.
 */
public class TipInfor {
    public String title;// 第一页显示的提示信息
    public boolean isChecked;// 是否显示提示
    public String detailPageTitle;// 第二页面的标题，供URL使用
    public String urlOrFileName;// 第二个页面展示的信息 可以是URL也可以是资源文件里面的提示文件的名字
    public boolean isUrl;// 是否是URL判断标志
    public boolean recallView = false;// 回调重新加载View，再次签署协议或版本更新使用
}

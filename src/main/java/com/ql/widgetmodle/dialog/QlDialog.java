/*
 * Shows a DialogFragment with a title, a group of text items and extra views, an optional message,
 * and cancel and confirm buttons, all read from a Builder. Builder.show builds the fragment and
 * adds it through the activity's support fragment manager under the tag "qlDialog". In
 * onCreateView the window is styled and the layout is inflated. Then findViews tags the two
 * buttons with QlDialogAction values and routes their clicks to onClick, and bindData copies the
 * builder's settings into the views. onClick maps a button's tag to the builder's negative or
 * positive callback, then dismisses the dialog when dismissOnClick is set.
 */
package com.ql.widgetmodle.dialog;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.datong.fz.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 弹出框：标题、选项、提示信息，后面是确认和取消按钮
 */

public class QlDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = QlDialog.class.getSimpleName();

    /**
     * Holds every setting the views are filled from; it is null when the fragment was re-created
     * through the no-argument constructor.
     */
    private Builder builder;
    /**
     * Inflated in onCreateView; findViews looks up every child from it, so it must be set before
     * findViews runs.
     */
    private View rootView;

    private TextView titleView;//标题
    private LinearLayout contentLayout;//一系列的选项用线形布局
    private Button cancelButton;//取消
    private Button confirmButton ;//确认
    private TextView tipView;//提示

    /**
     * Everything the dialog shows and does is read from this builder.
     */
    public QlDialog(Builder builder) {
        this.builder = builder;
    }

    /**
     * Used by the fragment manager to re-create the dialog after a rotation or a restored process;
     * the builder is not kept, so such a dialog closes itself in onCreateView.
     */
    public QlDialog() {
    }

    /**
     * Only views tagged in findViews reach a case, and an untagged view is ignored. NEUTRAL does
     * nothing because no button here carries it. The callback runs before dismiss, so it fires
     * even when the press also closes the dialog.
     */
    @Override
    //事件处理，先通过view 拿到tag 再通过tag的值去判断处理
    //这样一来dialog 的回调就在activity或fragment中处理
    public void onClick(View v) {
        if(v.getTag()!=null){
            // The cast requires that any tag on a view using this listener is a QlDialogAction.
            QlDialogAction tag = (QlDialogAction) v.getTag();//获取标签的值
            switch (tag){
                case NEUTRAL:
                    break;
                case NEGATIVE:
                    ButtonCallback callback = builder.negativeCallback;//调用取消回调
                    if(callback!=null){
                        callback.onPressed();
                    }
                    // dismissOnClick starts true, so by default each button press closes the
                    // dialog after its callback.
                    if(builder.dismissOnClick){
                        this.dismiss();
                    }
                    break;
                case POSITIVE:
                    ButtonCallback callbackPos = builder.positiveCallback;//调用确定回调
                    if(callbackPos!=null){
                        callbackPos.onPressed();
                    }
                    if(builder.dismissOnClick){
                        this.dismiss();
                    }
                    break;
            }
        }
    }

    /**
     * A fragment restored without its builder has nothing to show, so it removes itself and
     * returns no view. dismissAllowingStateLoss avoids the exception that plain dismiss can throw
     * once state has been saved.
     */
    @Override
    //创建视图
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: ");
        if (builder == null) {
            dismissAllowingStateLoss();
            return null;
        }
        //设置window的样式，没有标题，背景是透明，点击外边是否可消失
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题栏
        // Both flags follow builder.cancelable, which starts false, so by default neither back nor
        // a tap outside closes the dialog.
        getDialog().setCancelable(builder.cancelable);//是否可取消
        getDialog().setCanceledOnTouchOutside(builder.cancelable);//是否可点击外部
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//设置背景色
        // This drawable replaces the transparent background set just above, so the window shows
        // the rounded shape.
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);

        // attachToRoot is false because the fragment attaches the returned view itself.
        rootView = inflater.inflate(R.layout.ql_dialog, container, false);//填充视图
        // findViews must run before bindData, which writes into the fields that findViews fills.
        findViews();//寻找控件
        bindData();//绑定数据
        return rootView;

    }

    //绑定数据，颜色，标题，尺寸
    private void bindData() {
       titleView.setText(builder.title);
       titleView.setTextColor(builder.titleColor);//标题颜色

        // Removes any children the inflated layout already holds, so the group shows only the
        // builder's items, then extra TextViews, then extra views, added in that order.
        contentLayout.removeAllViews();
        for(String item:builder.items){
            final TextView tv = new TextView(getActivity());
            tv.setText(item);
            // itemTextSize, 16 by default, is read as sp by the single-argument setTextSize.
            tv.setTextSize(builder.itemTextSize);
            // itemTextColor is a color resource id (DialogDefaults.textColor by default), so it is
            // resolved here. titleColor and the button colors are already color ints.
            tv.setTextColor(getResources().getColor(builder.itemTextColor));
            tv.setGravity(Gravity.LEFT);
            // Padding is in pixels: the default Rect gives 5 px above and 10 px below each item.
            tv.setPadding(builder.itemPadding.left,builder.itemPadding.top,builder.itemPadding.right ,builder.itemPadding.bottom);

            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            contentLayout.addView(tv);
        }

        // Caller-supplied views keep their own layout params, or get the group's defaults if they
        // have none.
        for(TextView extraTv: builder.extraTextViews){
            contentLayout.addView(extraTv);
        }
        for (View extraView : builder.extraViews) {
            contentLayout.addView(extraView);
        }

        // The text is set even with no message. hasMessage, which only setMessage turns on,
        // decides whether the tip is shown at all.
        tipView.setText(builder.message);
        if(builder.hasMessage){
            tipView.setVisibility(View.VISIBLE);
        }else {
            tipView.setVisibility(View.GONE);
        }

        // Both texts come from string resource ids, resolved through getString here and through
        // setText's resource overload for the confirm button.
        cancelButton.setText(getString(builder.cancelTextRes));
        confirmButton.setText(builder.confirmTextRes);

        // The cancel button takes cancelColor and the confirm button takes confirmColor.
        cancelButton.setTextColor(builder.cancelColor);
        confirmButton.setTextColor(builder.confirmColor);

    }

    //寻找视图
    private void findViews() {
        // These ids must exist in ql_dialog; otherwise the lookups return null and the calls below
        // fail.
        titleView = rootView.findViewById(R.id.dialogTitle);//标题
        contentLayout = rootView.findViewById(R.id.llContentGroup);//内容视图
        cancelButton = rootView.findViewById(R.id.btn_cancel);//取消
        confirmButton = rootView.findViewById(R.id.btn_confirm);//确认
        tipView = rootView.findViewById(R.id.tv_tip);

        // The tags let the one shared onClick tell the two buttons apart.
        cancelButton.setTag(QlDialogAction.NEGATIVE);//取消为负
        confirmButton.setTag(QlDialogAction.POSITIVE);//确定为正

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

    }

    //Dialog 构建类
    public static class Builder{
        /**
         * The positive callback is set through setPositiveCallback. No setter in this builder
         * fills negativeCallback, so unless it is assigned directly, cancel only dismisses.
         */
        protected ButtonCallback positiveCallback,negativeCallback;
        private String title;//标题
        private List<String> items;//选项内容和数量
        /**额外添加的文本*/
        private List<TextView> extraTextViews;


        //自己额外的视图的添加列表
        private List<View> extraViews;
        private boolean hasMessage = false;//是否有提示信息
        private String message;//提示信息
        /**
         * itemTextColor holds a color resource id, while titleColor holds a color int.
         */
        private int itemTextSize,itemTextColor,titleColor;//选项字号，选项颜色，标题颜色
        private Rect itemPadding;//选项内边距

        /**
         * String resource ids, turned into text in bindData.
         */
        private int confirmTextRes = R.string.done;//确定按钮内容
        private int cancelTextRes = R.string.cancel;//取消按钮内容
        /**
         * Color ints; both buttons start blue.
         */
        private int confirmColor = Color.BLUE;//确定按钮颜色
        private int cancelColor = Color.BLUE;//取消按钮颜色


        /**
         * Used by show() to reach the support fragment manager.
         */
        final transient FragmentActivity activity;
        protected boolean dismissOnClick = true;//点击是否消失
        /**
         * Feeds both setCancelable and setCanceledOnTouchOutside in onCreateView.
         */
        protected boolean cancelable = false;//是否可以取消dialog

        /**
         * The list fields are still null at this point, so each null check creates a new empty
         * list. The defaults are 16 sp items in the DialogDefaults color and padding, with a black
         * title.
         */
        public <ActivityType extends FragmentActivity>  Builder(ActivityType activity,String title){
            this.activity = activity;
            this.title = title;
            if(null==extraTextViews){
                extraTextViews = new ArrayList<>();
            }else {
                extraTextViews.clear();
            }
            if(null==items){
                items = new ArrayList<>();
            }else {
                items.clear();
            }
            if(null==extraViews){
                extraViews = new ArrayList<>();
            }else {
                extraViews.clear();
            }

            itemTextSize = 16;
            itemTextColor = DialogDefaults.textColor;
            // The builder keeps the shared DialogDefaults Rect itself rather than a copy; bindData
            // only reads it.
            itemPadding = DialogDefaults.padding;
            titleColor = Color.BLACK;

        }
        //新增项
        public Builder addItem(String item){
            // Items appear in insertion order, and duplicates become separate rows.
            items.add(item);
            return this;
        }

        //设置信息
        public Builder setMessage(String message){
            // Any call marks the message as present, even when the text is null or empty.
            this.message = message;
            this.hasMessage = true;
            return this;
        }

        //确认内容
        public Builder setConfirmText(int res){
            this.confirmTextRes = res;
            return this;
        }


        //取消颜色
        public Builder setCancelColor(int color){
            cancelColor = color;
            return this;
        }

        //设置标题颜色
        public Builder setTitleColor(int color){
            titleColor = color;
            return this;
        }

        //设置取消内容
        public Builder setCancelText(int res){
            this.cancelTextRes = res;
            return this;
        }

        //添加确定事件
        public Builder setPositiveCallback(ButtonCallback callback){
            this.positiveCallback = callback;
            return this;
        }

        //确定颜色
        public Builder setConfirmColor(int color){
            confirmColor = color;
            return this;
        }

        //构建
        public QlDialog build(){
            // Each call returns a new fragment that shares this builder's lists and callbacks.
            return new QlDialog(this);
        }

        //显示dialog
        public QlDialog show(){
            // The show transaction is committed, so calling this after the activity has saved its
            // state throws IllegalStateException.
            QlDialog dialog  = build();
            dialog.show(activity.getSupportFragmentManager(),"qlDialog");
            return dialog;
        }


    }

    //对外的回调，因为activity和fragment要通过这个回调拿到接口数据，然后去处理
    public interface ButtonCallback{
        //点击的时候调用
        void onPressed();
    }
}

/*
 * A draggable floating button whose short tap opens a transparent dialog for entering a price and
 * showing a computed margin. Touch moves shift the view by the finger's delta, clamped to the
 * screen and never below the position it was first laid out at. A longer press-and-release slides
 * it to the left or right edge. Confirm hands the entered text to a lazily created presenter,
 * which gets this view as its MarginTextTarget for the result text. Showing and dismissing the
 * dialog each start an alpha animation on this view.
 */
package com.sellalia.moni.bzj;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.datong.fz.R;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DisplayUtils;

public class BzjFloFloatingFrameLayoutWindow extends FrameLayout implements MarginTextTarget {
    private AlertDialog dialog;
    private EditText priceEditText;
    private TextView marginTextView;
    private BzjCalculatorPresenter presenter;

    /**
     * Hold the previous raw touch position, so each MOVE applies only the delta since the last
     * event.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    private int screenWidth;
    private int screenWidthHalf;
    private long downTime;
    private int screenHeight;
    private int statusBarHeight;
    /**
     * Captured at the first layout where getY() is non-zero; 0 means "not yet set", so a view laid
     * out at y=0 recaptures on every layout. It caps downward dragging.
     */
    private float originalY;
    private View contentView;
    private int virtualHeight;
    public BzjFloFloatingFrameLayoutWindow(Context context) {
        super(context);
        initConfig(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (originalY == 0f) {
            originalY = getY();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates stay stable while the view itself moves; view-relative
        // coordinates would shift under the finger.
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                //禁止父布局拦截事件
                getParent().requestDisallowInterceptTouchEvent(true);
                touchOffsetX = rawX;
                touchOffsetY = rawY;
                DebugLog.logError("down---->", "getX=" + this.getX() + "；screenWidthHalf=" + screenWidthHalf);
                break;

            case MotionEvent.ACTION_MOVE:
                int distanceX = rawX - touchOffsetX;
                int distanceY = rawY - touchOffsetY;

                // Example: getX()=100, last rawX=300, now 320 gives x=120.
                float x = getX() + distanceX;
                float y = getY() + distanceY;

                // Keep x within [0, screenWidth - getWidth()]; with screenWidth 1080 and width
                // 200, x stays in 0..880.
                if (x < 0) {
                    x = 0;
                } else if (x > screenWidth - getWidth()) {
                    x = screenWidth - getWidth();
                }

                if (y < 0) {
                    y = 0;
                }
                if (y > screenHeight - statusBarHeight - getHeight()) {
                    y = screenHeight - statusBarHeight - getHeight();
                }
                // Applied last, so it overrides the bottom clamp: the view can be dragged up but
                // never lower than originalY.
                if (y >= originalY) {
                    y = originalY;
                }

                setX(x);
                setY(y);
                // Reset the reference point so the next MOVE is measured from here, not from the
                // DOWN position.
                touchOffsetX = rawX;
                touchOffsetY = rawY;

                DebugLog.logError("move---->", "getX=" + getX() + "；screenWidthHalf=" + screenWidthHalf + "   statusHeight=" + statusBarHeight + " virtualHeight" + virtualHeight+ " screenHeight" + screenHeight + "  getHeight=" + getHeight() + " y" + y);
                break;

            case MotionEvent.ACTION_UP:
                DebugLog.logError("ACTION_UP---->", "getX=" + this.getX() + "；screenWidthHalf=" + screenWidthHalf);
                // A tap is judged by duration alone, so a quick drag that ends within the tap
                // timeout also opens the popup.
                if (System.currentTimeMillis() - downTime <= ViewConfiguration.getTapTimeout()) {
                    showPopup();
                } else {
                    ObjectAnimator objectAnimator;
                    // The side is chosen by the finger's raw x, not the view's centre. xBy adds
                    // the gap to the right edge: getX()=300, screenWidth 1080, width 200 slides by
                    // 580 to 880.
                    if (rawX >= screenWidthHalf) {
                        animate().setInterpolator(new DecelerateInterpolator())
                                .setDuration(500)
                                .xBy(screenWidth - getWidth() - getX())
                                .start();
                    } else {
                        objectAnimator = ObjectAnimator.ofFloat(this, "x", getX(), 0);
                        objectAnimator.setInterpolator(new DecelerateInterpolator());
                        objectAnimator.setDuration(500);
                        objectAnimator.start();
                    }
                }
                break;

            default:
                break;
        }
        // Every event is consumed, so DOWN always yields the MOVE and UP this logic relies on.
        return true;
    }

    //弹窗内各控件的点击处理
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back://回退
                    dialog.dismiss();
                    break;
                case R.id.et_price:
                    showSoftInput(priceEditText);
                    break;
                case R.id.btn_confirm:
                    // The raw text is passed unchecked; any parsing or validation happens in the
                    // presenter.
                    presenter.calculateMargin(priceEditText.getText().toString());
                    break;
            }
        }
    };

    private void initView(Context context) {
        //布局填充器
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflated without a parent, since the dialog window, not this view, hosts the content.
        contentView = inflater.inflate(R.layout.trade_floating_pw_item, null, false);
        ImageView backImageView = contentView.findViewById(R.id.iv_back);
        priceEditText = contentView.findViewById(R.id.et_price);
        Button confirmButton = contentView.findViewById(R.id.btn_confirm);
        marginTextView = contentView.findViewById(R.id.tv_bzj);

        //设置各个控件的点击响应
        backImageView.setOnClickListener(clickListener);
        priceEditText.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);

        //使用Dialog带动画
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.dialog_transparent);
        builder.setView(contentView);
        // Non-cancelable, so back press or outside touch does not close it; only iv_back dismisses
        // it.
        builder.setCancelable(false);
        dialog = builder.create();
        // Runs on every dismiss and starts the show animation on this view, pairing with the
        // animation started in showPopup.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                startAlphaAnimation(R.anim.bzj_alpha_popup_show);
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // getWindow() is non-null here because create() has already run.
        dialog.getWindow().setWindowAnimations(R.style.bzj_scale_dialog_animation);
    }


    private void initConfig(Context context) {
        // Screen metrics are read once at construction and not refreshed afterwards.
        screenWidth = DisplayUtils.getScreenWidth(context);
        screenWidthHalf = screenWidth/2;

        screenHeight = DisplayUtils.getScreenHeight(context);
        statusBarHeight = DisplayUtils.getStatusBarHeight(context);
        virtualHeight = DisplayUtils.getNavigationBarHeight(context);
        initView(context);
    }
    public BzjFloFloatingFrameLayoutWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initConfig(context);
    }

    public BzjFloFloatingFrameLayoutWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initConfig(context);
    }

    //使用Dialog模式
    private void showPopup() {
        // The isShowing guard stops a second tap from re-showing the dialog or re-subscribing
        // quotes. The presenter is built on first use and kept for later taps, while
        // subscribeQuote runs on each open.
        if (!dialog.isShowing()) {
            if (presenter == null) {
                presenter = new BzjCalculatorPresenter(this);
            }
            presenter.subscribeQuote();
            dialog.show();
            startAlphaAnimation(R.anim.bzj_alpha_popup_hide);
        }

        DebugLog.logInfo("insen", "我被点击了");
    }

    /**
     * 显示键盘
     * @param et    弹出键盘的文本框
     */
    public void showSoftInput(View et) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The null check covers getSystemService returning no manager.
            imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
        }
    }

    private void startAlphaAnimation(int id) {
        //加载动画资源文件
        Animation animation = AnimationUtils.loadAnimation(getContext(), id);
        //动画完成后是否保留完成后的状态
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    @Override
    public void setMarginText(String text) {
        // Null or empty text is ignored, so the last shown margin stays on screen.
        if (!TextUtils.isEmpty(text)) {
            marginTextView.setText(text);
        }
    }
}

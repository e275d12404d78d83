/*
 * Drives a KeyboardView found in the layout by id keyboard_view, in place of the system soft
 * keyboard, for one EditText. A constructor binds the helper to an Activity or a Fragment and
 * calls initKeyboard, which loads the letter and number layouts and starts on the number one. The
 * shared key listener edits the EditText's Editable at the cursor. disableSystemKeyboard stops the
 * system keyboard from showing for the window and the field. showKeyboard and hideKeyboard switch
 * visibility, and the confirm key is forwarded to the listener set by setConfirmListener.
 */
package com.sellalia.utils;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.datong.fz.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 用自定义键盘代替软键盘
 */

public class SoftKeyboardHelper {
    private KeyboardView keyboardView;
    private Keyboard letterKeyboard;
    private Keyboard numberKeyboard;
    /**
     * Starts true because initKeyboard shows the number keyboard first, so the first toggle must
     * go to letters.
     */
    private boolean letterMode = true;//下次切换是否切到字母键盘
    private EditText editText;
    private Context context;
    private Activity activity;
    private Fragment fragment;

    private OnConfirmListener confirmListener;

    private KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            Editable editable = editText.getText();
            int start = editText.getSelectionStart();
            // Negative codes are control keys (toggle, hide, delete, confirm and the three prefix
            // shortcuts). Any other code is inserted as a character at the cursor.
            if (primaryCode == -2) {
                toggleKeyboard();
            } else if (primaryCode == -3) {
                hideKeyboard();
            } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
                if (editable != null && editable.length() > 0) {
                    // Only the one character before the cursor is removed, and a selection range
                    // is ignored. With "600519" and the cursor at 3, delete(2, 3) leaves "60519".
                    // At position 0 nothing happens.
                    if (start > 0) {//删除光标前的
                        editable.delete(start - 1, start);
                    }
                }
            } else if (primaryCode == -101) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
                //处理600、300、00快捷键
            } else if (primaryCode == -10000) {
                editable.insert(start, "600");
            } else if (primaryCode == -30000) {
                editable.insert(start, "300");
            } else if (primaryCode == -50000) {
                editable.insert(start, "00");
            } else {//默认 插入字符
                // The key code is taken as a UTF-16 character, so code 65 inserts "A" at the
                // cursor.
                editable.insert(start, Character.toString((char) primaryCode));
            }
        }

        @Override
        public void onPress(int primaryCode) {

        }

        @Override
        public void onRelease(int primaryCode) {

        }

        @Override
        public void onText(CharSequence text) {

        }

        @Override
        public void swipeLeft() {

        }

        @Override
        public void swipeRight() {

        }

        @Override
        public void swipeUp() {

        }

        @Override
        public void swipeDown() {

        }
    };

    /**
     * Passing no view makes initKeyboard look up keyboard_view in the activity's content.
     */
    public SoftKeyboardHelper(Activity activity, EditText editText) {
        this.activity = activity;
        this.context = activity;
        initKeyboard(editText, null);
    }

    /**
     * The keyboard view is searched for in fragmentLayout. The context comes from getContext(),
     * which is null while the fragment is not attached, so construct this only after attachment.
     */
    public SoftKeyboardHelper(Fragment fragment, EditText editText, View fragmentLayout) {
        this.fragment = fragment;
        this.context = fragment.getContext();
        initKeyboard(editText, fragmentLayout);
    }

    private void initKeyboard(EditText editText, View view) {
        this.editText = editText;
        letterKeyboard = new Keyboard(context, R.xml.keyboard_letter);//字母键盘
        numberKeyboard = new Keyboard(context, R.xml.keyboard_number);//数字键盘

        if (view == null) {
            keyboardView = activity.findViewById(R.id.keyboard_view);
        } else {
            keyboardView = view.findViewById(R.id.keyboard_view);
        }

        // Starting on the number keyboard matches letterMode being true. Previews are turned off
        // so key presses show no pop-up.
        keyboardView.setKeyboard(numberKeyboard);
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(keyListener);
    }

    /**
     * 禁止系统软件盘
     */
    public void disableSystemKeyboard() {
        // The fragment branch reaches the window through fragment.getActivity(). The activity
        // branch uses the activity field set by the Activity constructor.
        if (fragment != null) {
            FragmentActivity activity = fragment.getActivity();
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        String method = null;
        // API 16 and later expose setShowSoftInputOnFocus and API 14 to 15 the older name. Below
        // API 14 the field falls back to TYPE_NULL, which blocks the system keyboard.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            method = "setShowSoftInputOnFocus";
        } else if (android.os.Build.VERSION.SDK_INT >= 14) {
            method = "setSoftInputShownOnFocus";
        }

        if (method == null) {
            editText.setInputType(InputType.TYPE_NULL);
        } else {
            try {
                Method setShowSoftInputOnFocus = EditText.class.getMethod(method, boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(editText, false);
            } catch (NoSuchMethodException e) {
                // If the method cannot be found, TYPE_NULL is the fallback. The other reflection
                // failures are only logged, so the system keyboard may still appear.
                editText.setInputType(InputType.TYPE_NULL);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    public void showKeyboard() {
        int visibility = keyboardView.getVisibility();
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            keyboardView.setVisibility(View.VISIBLE);
        }
    }

    public void hideKeyboard() {
        if (keyboardView.getVisibility() == View.VISIBLE) {
            // INVISIBLE rather than GONE keeps the keyboard's space in the layout. showKeyboard
            // restores it from either state.
            keyboardView.setVisibility(View.INVISIBLE);
        }
    }

    public void setConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Each call swaps layouts and flips letterMode, so successive calls alternate letters and
     * numbers.
     */
    public void toggleKeyboard() {
        if (letterMode) {//切换至字母模式
            keyboardView.setKeyboard(letterKeyboard);
        } else {//切换至数字模式
            keyboardView.setKeyboard(numberKeyboard);
        }
        letterMode = !letterMode;
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}

/*
 * Builds the title, optional extra view, list and cancel row in code when the dialog is created,
 * from settings made before show; an item tap goes to a plain AdapterView listener, where the
 * library's sheet uses its own item-click interface.
 */
package com.flyco.dialog.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.dialog.entity.DialogMenuItem;
import com.flyco.dialog.widget.base.BaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Flyco dialog library's action sheet (not served by a registry): a title, a
 * list of items and a cancel row. A tap on an item is reported to the item click listener, and
 * the sheet closes after it unless autoDismiss is off.
 */
public class ActionSheetDialog extends BaseDialog {

    private ListAdapter adapter;
    private View extraView;
    private AdapterView.OnItemClickListener itemClickListener;
    private String title;
    private float titleTextSize = 17;
    private String cancelText = "取消";
    private int cancelTextColor = Color.GRAY;
    private int itemTextColor = Color.BLACK;
    private float itemTextSize = 17;
    private float itemPadding = 10;
    private boolean autoDismiss = true;
    private float widthScale = 1;
    private float heightScale = 0;
    private int maxHeight = 0;
    private int gravity = Gravity.BOTTOM;
    private float dimAmount = -1;
    private int windowAnimations = 0;
    private LayoutAnimationController layoutAnimation;

    public ActionSheetDialog(Context context, String[] items, View extraView) {
        super(context);
        List<String> names = new ArrayList<>();
        for (String item : items) {
            names.add(item);
        }
        this.adapter = new ItemAdapter(context, names);
        this.extraView = extraView;
    }

    public ActionSheetDialog(Context context, ArrayList<DialogMenuItem> items, View extraView) {
        super(context);
        List<String> names = new ArrayList<>();
        // Only the label is kept, so no icon is shown in this stub, unlike the library's sheet,
        // which shows each item's icon.
        for (DialogMenuItem item : items) {
            names.add(item.name);
        }
        this.adapter = new ItemAdapter(context, names);
        this.extraView = extraView;
    }

    public ActionSheetDialog(Context context, BaseAdapter adapter, View extraView) {
        super(context);
        this.adapter = adapter;
        this.extraView = extraView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(0, 20, 0, 20);
            root.addView(titleView);
        }
        if (extraView != null) {
            root.addView(extraView);
        }
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setLayoutAnimation(layoutAnimation);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
                if (autoDismiss) {
                    dismiss();
                }
            }
        });
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int listHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (maxHeight > 0) {
            listHeight = maxHeight;
        } else if (heightScale > 0) {
            listHeight = (int) (metrics.heightPixels * Math.min(1, heightScale));
        }
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight));
        TextView cancelView = new TextView(context);
        cancelView.setText(cancelText);
        cancelView.setTextColor(cancelTextColor);
        cancelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, cancelTextSize);
        cancelView.setGravity(Gravity.CENTER);
        cancelView.setPadding(0, 20, 0, 20);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(cancelView);
        setRoundedContent(root);

        Window window = getWindow();
        window.setGravity(gravity);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (metrics.widthPixels * Math.min(1, widthScale));
        if (dimAmount >= 0) {
            params.dimAmount = dimAmount;
        }
        if (windowAnimations != 0) {
            params.windowAnimations = windowAnimations;
        }
        window.setAttributes(params);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * This setter and the others return nothing in this stub, unlike the library, whose setters
     * return the dialog so calls can be chained.
     */
    public void title(String title) {
        this.title = title;
    }

    public void titleTextSize(float titleTextSize) {
        this.titleTextSize = titleTextSize;
    }

    public void cancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void cancelTextColor(int cancelTextColor) {
        this.cancelTextColor = cancelTextColor;
    }

    public void itemTextColor(int itemTextColor) {
        this.itemTextColor = itemTextColor;
    }

    public void itemTextSize(float itemTextSize) {
        this.itemTextSize = itemTextSize;
    }

    public void itemPadding(float itemPadding) {
        this.itemPadding = itemPadding;
    }

    public void autoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    /**
     * Part of the screen width the sheet takes, at most all of it.
     */
    public void widthScale(float widthScale) {
        this.widthScale = widthScale;
    }

    /**
     * Part of the screen height the list takes, at most all of it.
     */
    public void heightScale(float heightScale) {
        this.heightScale = heightScale;
    }

    public void maxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void gravity(int gravity) {
        this.gravity = gravity;
    }

    public void dimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
    }

    public void windowAnimations(int windowAnimations) {
        this.windowAnimations = windowAnimations;
    }

    public void layoutAnimation(LayoutAnimationController layoutAnimation) {
        this.layoutAnimation = layoutAnimation;
    }

    private class ItemAdapter extends ArrayAdapter<String> {

        ItemAdapter(Context context, List<String> items) {
            super(context, android.R.layout.simple_list_item_1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTextColor(itemTextColor);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemTextSize);
            view.setGravity(Gravity.CENTER);
            view.setPadding(0, (int) itemPadding, 0, (int) itemPadding);
            return view;
        }
    }
}

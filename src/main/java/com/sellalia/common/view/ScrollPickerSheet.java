/*
 * Shows a bottom sheet holding a non-looping scroll picker of StockWTJGType items and reports the
 * chosen item to a PickListener. setData must run before the view is created, because onCreateView
 * attaches whatever adapter exists at that moment, and dismiss drops the adapter, so each new
 * showing needs setData again. The picker's selection callback records the item and index, and OK
 * passes them on before closing. onStart stretches the sheet, then defers a step that takes its
 * BottomSheetBehavior, makes it non-hideable, and sets both its height and its peek height to a
 * third of the display height.
 */
package com.sellalia.common.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.datong.fz.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ql.widgetmodle.scorllpicker.adapter.PickerAdapter;
import com.ql.widgetmodle.scorllpicker.binder.AbstractTextItemBinder;
import com.ql.widgetmodle.scorllpicker.view.ScrollPickerView;
import com.sellalia.common.bean.StockWTJGType;

import java.util.List;

public class ScrollPickerSheet extends BottomSheetDialogFragment {
    private static final String TAG = ScrollPickerSheet.class.getSimpleName();
    /**
     * Null when the no-argument constructor is used; it feeds both the adapter builder and the
     * layout manager.
     */
    private final Context context;
    private PickerAdapter adapter;
    private ScrollPickerView pickerView;
    private TextView cancelButton, okButton;
    private PickListener pickListener;
    private StockWTJGType selectedItem;
    private BottomSheetBehavior behavior;
    /**
     * Registered with the behavior but reacts to no state or slide change.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
        }
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };
    /**
     * Starts at 1 and holds the last index reported by the picker.
     */
    private int selectedIndex = 1;

    /**
     * Delegates with a null context.
     */
    public ScrollPickerSheet() {
        this(null);
    }

    public ScrollPickerSheet(Context context) {
        this.context = context;
    }

    @Override
    public void dismiss() {
        // Clearing the adapter means a sheet shown again must be given data through setData first.
        if (adapter != null) {
            adapter = null;
        }
        super.dismiss();
    }

    /**
     * The list is raw, but the binder and selection listener treat every element as StockWTJGType,
     * so the list must hold only that type.
     */
    @SuppressWarnings("unchecked")
    public void setData(List data) {
        PickerAdapter.Builder builder = new PickerAdapter.Builder(context);
        builder.setItems(data);
        // One head row, three visible rows, a divider color and no looping define the picker's
        // shape.
        builder.setHeadCount(1);
        builder.setVisibleCount(3);
        builder.setDividerColor("#E5E5E5");
        builder.setLoop(false);
        builder.setItemBinder(new AbstractTextItemBinder<StockWTJGType>() {
            @Override
            public String getText(StockWTJGType item) {
                // A null item is drawn as empty text rather than failing.
                return item == null ? "" : item.name;
            }
        });
        builder.setSelectListener(new PickerAdapter.OnItemSelectedListener<StockWTJGType>() {
            @Override
            public void onItemSelected(View itemView, StockWTJGType item, int index) {
                // Until this callback fires, OK reports a null item together with the initial
                // index.
                selectedItem = item;
                selectedIndex = index;
                Log.i(TAG, "onScrolled: " + index);
            }
        });
        builder.setItemClickListener(new PickerAdapter.OnItemClickListener<StockWTJGType>() {
            @Override
            public void onItemClick(View itemView, StockWTJGType item) {
            }
        });
        adapter = builder.build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottomscrollpickerview, container, false);
        ButtonClickListener listener = new ButtonClickListener();
        pickerView = view.findViewById(R.id.scrollPickerView);
        cancelButton = view.findViewById(R.id.btnCancel);
        okButton = view.findViewById(R.id.btnOk);
        cancelButton.setOnClickListener(listener);
        okButton.setOnClickListener(listener);
        // The layout manager is installed before the adapter, so the adapter set by setData is
        // laid out as a vertical list.
        pickerView.setLayoutManager(new LinearLayoutManager(context));
        pickerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // The material bottom sheet container is found by its library id and stretched to full
        // height before the behavior is configured.
        if (dialog != null) {
            View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        final View view = getView();
        // Posting defers the work until the view is attached inside the sheet's CoordinatorLayout,
        // where its parent and layout params exist.
        view.post(new Runnable() {
            @Override
            public void run() {
                View parent = (View) view.getParent();
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
                CoordinatorLayout.Behavior behavior = params.getBehavior();
                ScrollPickerSheet.this.behavior = (BottomSheetBehavior) behavior;
                ScrollPickerSheet.this.behavior.addBottomSheetCallback(bottomSheetCallback);
                // Not hideable, so dragging down cannot hide the sheet; it closes only through the
                // buttons or the dialog itself.
                ScrollPickerSheet.this.behavior.setHideable(false);
                // 高度取屏幕的三分之一
                int peekHeight = params.height = (1 * getActivity().getWindowManager().getDefaultDisplay().getHeight() / 3);
                // params.height was just set to a third of the display height using integer
                // division, e.g. 1920 px gives 640 px. The same value becomes the peek height, so
                // the sheet opens at its full configured height.
                parent.setLayoutParams(params);
                ScrollPickerSheet.this.behavior.setPeekHeight(peekHeight);
                parent.setBackgroundColor(Color.WHITE);
            }
        });
    }

    public void setOnPickListener(PickListener pickListener) {
        this.pickListener = pickListener;
    }

    public interface PickListener {
        void onPick(StockWTJGType item, int position);
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btnCancel:
                    dismiss();
                    break;
                // The listener is notified before dismiss clears the adapter.
                case R.id.btnOk:
                    if (pickListener != null) {
                        pickListener.onPick(selectedItem, selectedIndex);
                    }
                    dismiss();
                    break;
            }
        }
    }
}

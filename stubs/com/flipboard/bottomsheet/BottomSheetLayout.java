// Replacement for Flipboard bottomsheet: a layout that shows a sheet view over its content.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the screen's content. {@link #showWithSheetView(View)} dims the content and shows the sheet
 * along the bottom; touching the dimmed part or {@link #dismissSheet()} takes it away.
 */
public class BottomSheetLayout extends FrameLayout {

    private View sheetView;
    private View dimView;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the view as the sheet, in place of any sheet shown now. */
    public void showWithSheetView(View sheetView) {
        dismissSheet();
        dimView = new View(getContext());
        dimView.setBackgroundColor(0x80000000);
        dimView.setOnClickListener(v -> dismissSheet());
        addView(dimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A touch on the sheet stays on it rather than reaching the dimmed layer behind.
        sheetView.setClickable(true);
        addView(sheetView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        this.sheetView = sheetView;
    }

    public void dismissSheet() {
        if (sheetView != null) {
            removeView(sheetView);
            removeView(dimView);
            sheetView = null;
            dimView = null;
        }
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }
}

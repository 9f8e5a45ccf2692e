/*
 * Shows a bottom-sheet rating prompt and reports the user's choice through RateUsListener.
 * setupDialog builds the view, wires the buttons and a sheet callback, and reads the "rateus"
 * preferences to decide whether the don't-show option appears. Swiping the sheet away, pressing
 * later and cancelling all report onLater, while yes, no and don't-show each report their own
 * callback. Every callback path skips a null listener.
 */
package com.media.zatashima.studio.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class RateUsDialog extends BottomSheetDialogFragment {

    public interface RateUsListener {
        void onNo();

        void onYes();

        void onDontShow();

        void onLater();
    }

    private RateUsListener listener;
    /**
     * Swiping the sheet fully away counts as "later": the listener hears it first, then the dialog
     * is dismissed with state loss allowed, so it does not throw if state was already saved.
     */
    private final BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // 5: sheet hidden
            if (newState == 5) {
                if (listener != null) {
                    listener.onLater();
                }
                RateUsDialog.this.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            // no op
        }
    };

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(),
                R.layout.rate_layout_dialog, null);
        dialog.setContentView(contentView);
        // The behavior belongs to the sheet container that holds the inflated view, so the
        // callback is attached there; without a BottomSheetBehavior, swipe-hide goes unreported.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
        }

        // Yes and no dismiss before notifying, whereas later notifies before dismissing.
        contentView.findViewById(R.id.yes).setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onYes();
            }
        });

        View noBtn = contentView.findViewById(R.id.no);
        noBtn.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onNo();
            }
        });
        contentView.findViewById(R.id.later).setOnClickListener(v -> {
            if (listener != null) {
                listener.onLater();
            }
            dismiss();
        });

        SharedPreferences prefsGeneral = getActivity().getSharedPreferences("rateus",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefsGeneral.edit();

        boolean clicked = prefsGeneral.getBoolean("okclicked", false);

        // Only "notshow" is written here; "okclicked" and "NO_OF_CLICKED" are only read, and a
        // missing count reads as 1.
        int numberOfClick = prefsGeneral.getInt("NO_OF_CLICKED", 1);
        // dont_show layout, visible once rated and clicked more than 3 times
        View dontShow = contentView.findViewById(R.id.dont_show);
        dontShow.setOnClickListener(v -> {
            editor.putBoolean("notshow", true);
            editor.apply();
            dismiss();

            if (listener != null) {
                listener.onDontShow();
            }
        });
        // Example: okclicked true with a count of 4 shows the option; a count of 3, or okclicked
        // false, hides it.
        dontShow.setVisibility(
                clicked && (numberOfClick > 3) ? View.VISIBLE :
                        View.GONE);

        setCancelable(true);

        // extra feedback
        TextView noTextView = noBtn.findViewById(R.id.no);

        // noBtn.findViewById returns noBtn itself because its id matches, so the no button is
        // relabelled as the no text followed by the feedback text in brackets.
        noTextView.setText(getString(R.string.no) + " ("
                + getString(R.string.setting_feedback) + ")");

    }

    public void setListener(RateUsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateNavigationBarColor();
    }

    @Override
    public void onStart() {
        // The window is non-focusable while super.onStart shows the dialog and becomes focusable
        // again right after; the navigation bar is colored before it appears.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        updateNavigationBarColor();
        super.onStart();
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * API 26 and later get a light navigation bar with navigation_color, API 21 to 25 only
     * navigation_lollipop_color, and API 19 and 20 only lose the translucent flag. onStart and
     * onResume both call this, so the color is reapplied after returning.
     */
    private void updateNavigationBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                getDialog().getWindow().setNavigationBarColor(getActivity().getResources().getColor(R.color.navigation_color, null));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getDialog().getWindow().setNavigationBarColor(getActivity().getResources().getColor(R.color.navigation_lollipop_color));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, R.style.RateDialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // dismiss dialog -> get notify
        new Handler().post(() -> {
            if (listener != null) {
                listener.onLater();
            }
        });
    }
}

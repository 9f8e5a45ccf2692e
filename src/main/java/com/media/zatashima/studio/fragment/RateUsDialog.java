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

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Rate-us bottom sheet. Every outcome goes to RateUsListener, which may be null, so each call is
 * null-checked.
 */
public class RateUsDialog extends com.google.android.material.bottomsheet.b_2 {

    public interface RateUsListener {
        void onNo();

        void onYes();

        void onDontShow();

        void onLater();
    }

    private RateUsListener listener;
    private final BottomSheetBehavior.f_2 sheetCallback = new BottomSheetBehavior.f_2() {
        @Override
        public void a(View bottomSheet, int newState) {
            // 5: sheet hidden
            if (newState == 5) {
                RateUsDialog.this.l0();
            }
        }

        @Override
        public void a(View bottomSheet, float slideOffset) {
            // no op
        }
    };

    @SuppressLint("RestrictedApi")
    @Override
    public void a(Dialog dialog, int style) {
        super.a(dialog, style);
        View contentView = View.inflate(i(),
                R.layout.rate_layout_dialog, null);
        dialog.setContentView(contentView);
        CoordinatorLayout.f_2 params = (CoordinatorLayout.f_2) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.c_2 behavior = params.d();
        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).a(sheetCallback);
        }

        contentView.findViewById(R.id.yes).setOnClickListener(v -> {
            m0();
            if (listener != null) {
                listener.onYes();
            }
        });

        View noBtn = contentView.findViewById(R.id.no);
        noBtn.setOnClickListener(v -> {
            m0();
            if (listener != null) {
                listener.onNo();
            }
        });
        // Later notifies the listener before m0(), the reverse of the yes and no buttons.
        contentView.findViewById(R.id.later).setOnClickListener(v -> {
            if (listener != null) {
                listener.onLater();
            }
            m0();
        });

        SharedPreferences prefsGeneral = b().getSharedPreferences("rateus",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefsGeneral.edit();

        boolean clicked = prefsGeneral.getBoolean("okclicked", false);

        // The count defaults to 1 when never stored. With "> 3", the dont-show option appears only
        // once "okclicked" is true and the count is at least 4.
        int numberOfClick = prefsGeneral.getInt("NO_OF_CLICKED", 1);
        // dont_show layout, visible once rated and clicked more than 3 times
        View dontShow = contentView.findViewById(R.id.dont_show);
        dontShow.setOnClickListener(v -> {
            // Written with apply(), so the flag reaches disk asynchronously.
            editor.putBoolean("notshow", true);
            editor.apply();
            m0();

            if (listener != null) {
                listener.onDontShow();
            }
        });
        dontShow.setVisibility(
                clicked && (numberOfClick > 3) ? View.VISIBLE :
                        View.GONE);

        h(true);

        // extra feedback
        TextView noTextView = noBtn.findViewById(R.id.no);

        noTextView.setText(a(R.string.no) + " ("
                + a(R.string.setting_feedback) + ")");

    }

    public void setListener(RateUsListener listener) {
        this.listener = listener;
    }

    @Override
    public void T() {
        super.T();
        updateNavigationBarColor();
    }

    @Override
    public void U() {
        // The window is non-focusable only while super.U() runs. Focus is restored right after, so
        // the clear must stay after the super call.
        n0().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        updateNavigationBarColor();
        super.U();
        n0().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * From KitKat the translucent navigation flag is cleared. From O the bar uses navigation_color
     * with light icons. setSystemUiVisibility replaces every other UI flag with that one. On
     * Lollipop through N it uses navigation_lollipop_color.
     */
    private void updateNavigationBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            n0().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                n0().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                n0().getWindow().setNavigationBarColor(b().getResources().getColor(R.color.navigation_color, null));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                n0().getWindow().setNavigationBarColor(b().getResources().getColor(R.color.navigation_lollipop_color));
            }
        }
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        b(0, R.style.RateDialog);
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

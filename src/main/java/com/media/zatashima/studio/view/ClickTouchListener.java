package com.media.zatashima.studio.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for list items that turns touches into a single tap or a long press on the
 * touched view, and shows the pressed state meanwhile. Subclasses override the callbacks they
 * need.
 */
public abstract class ClickTouchListener implements View.OnTouchListener {

    private final GestureDetector detector;
    private View touchedView;

    public ClickTouchListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (touchedView != null) {
                    onSingleTap(touchedView);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                if (touchedView != null) {
                    touchedView.setPressed(false);
                    ClickTouchListener.this.onLongPress(touchedView);
                }
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedView = view;
                view.setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                break;
            default:
                break;
        }
        detector.onTouchEvent(event);
        return true;
    }

    /**
     * A tap that was not a long press.
     */
    protected void onSingleTap(View view) {
    }

    protected void onLongPress(View view) {
    }
}

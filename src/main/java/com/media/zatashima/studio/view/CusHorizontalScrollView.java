package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * The editor's bottom button bar: a HorizontalScrollView whose scrolling is switched on only when
 * the buttons do not fit, and limited to the width that overflows.
 */
public class CusHorizontalScrollView extends HorizontalScrollView {

    private boolean scrollable = true;
    private int maxScroll = -1;

    public CusHorizontalScrollView(Context context) {
        super(context);
    }

    public CusHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CusHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * fadingEdges shows faded edges where more buttons lie; scrollable switches scrolling on or
     * off; range is the farthest the bar may scroll, in pixels (when scrollable).
     */
    public void setScrollRange(boolean fadingEdges, boolean scrollable, int range) {
        this.scrollable = scrollable;
        this.maxScroll = scrollable ? Math.max(0, range) : 0;
        setHorizontalFadingEdgeEnabled(fadingEdges && scrollable);
        setHorizontalScrollBarEnabled(false);
        if (!scrollable) {
            scrollTo(0, 0);
        } else if (getScrollX() > maxScroll) {
            scrollTo(maxScroll, 0);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        if (maxScroll >= 0) {
            x = Math.max(0, Math.min(x, maxScroll));
        }
        super.scrollTo(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }
}

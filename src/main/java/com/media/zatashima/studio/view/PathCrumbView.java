package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * One step of the folder chooser's breadcrumbs: the name of a folder on the way to the one shown,
 * which it stands for (getPath). The crumb of the folder shown is marked in the active colour.
 */
public class PathCrumbView extends TextView {

    private final String path;

    public PathCrumbView(Context context, String path, boolean isCurrent) {
        super(context);
        this.path = path;
        float density = context.getResources().getDisplayMetrics().density;
        setText("\u203A  " + new File(path).getName());
        setGravity(Gravity.CENTER_VERTICAL);
        setMaxLines(1);
        setPadding((int) (8 * density), 0, (int) (8 * density), 0);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setTextColor(context.getResources().getColor(isCurrent ? R.color.active_color : R.color.bottom_normal_text));
        setTypeface(Typeface.DEFAULT, isCurrent ? Typeface.BOLD : Typeface.NORMAL);
        TypedValue background = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            setBackgroundResource(background.resourceId);
        }
    }

    /** The absolute path of the folder this crumb stands for. */
    public String getPath() {
        return path;
    }
}

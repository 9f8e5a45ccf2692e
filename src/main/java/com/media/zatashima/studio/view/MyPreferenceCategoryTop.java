/*
 * A preference category whose constructors all lead to the three-argument one, which passes
 * LayoutIds.PREFERENCE_CATEGORY_TOP to the inherited t0; each bind calls the holder's U and T with
 * false after the superclass has bound the row.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

import l4.LayoutIds;

public class MyPreferenceCategoryTop extends PreferenceCategory {
    public MyPreferenceCategoryTop(Context context) {
        this(context, null);
    }

    public MyPreferenceCategoryTop(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyPreferenceCategoryTop(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        t0(LayoutIds.PREFERENCE_CATEGORY_TOP);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.U(false);
        holder.T(false);
    }
}

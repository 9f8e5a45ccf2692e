package com.media.zatashima.studio.view;

import android.view.View;

/**
 * Taps on the items of a list, by adapter position.
 */
public interface ItemClickListener {

    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}

/*
 * Callback reporting a seek: the thumb index, its new integer position and a float value.
 */
package com.media.zatashima.studio.video.trim;

public interface OnSeekListener {

    void onSeek(int thumb, int newPosition, float value);

}

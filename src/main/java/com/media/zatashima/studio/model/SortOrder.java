package com.media.zatashima.studio.model;

/**
 * Time orders insert date headers; name orders give a flat list.
 */
public enum SortOrder {
    TIME_ASC, TIME_DSC, NAME_ASC, NAME_DSC
}

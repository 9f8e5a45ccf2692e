// Replacement for BoomMenu: how the shown buttons are laid out.
package com.nightonke.boommenu.BoomButtons;

/**
 * Where the buttons go when the menu opens; HAM_n stacks n wide buttons in a column.
 */
public enum ButtonPlaceEnum {
    HAM_1,
    HAM_2,
    HAM_3,
    HAM_4,
    HAM_5,
    HAM_6,
    Unknown
}

// Replacement for BoomMenu: how the pieces on the menu button are laid out.
package com.nightonke.boommenu.Piece;

/**
 * The pieces drawn on the closed menu button; HAM_n draws n bars.
 */
public enum PiecePlaceEnum {
    HAM_1,
    HAM_2,
    HAM_3,
    HAM_4,
    HAM_5,
    HAM_6,
    Unknown
}

// Replacement for BoomMenu: the kinds of boom buttons.
package com.nightonke.boommenu;

/**
 * The kind of button a boom menu shows. This replacement draws every kind as a Ham (wide) button.
 */
public enum ButtonEnum {
    SimpleCircle,
    TextInsideCircle,
    TextOutsideCircle,
    Ham,
    Unknown
}

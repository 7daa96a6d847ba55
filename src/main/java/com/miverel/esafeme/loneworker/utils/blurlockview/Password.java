package com.miverel.esafeme.loneworker.utils.blurlockview;

/**
 * Kinds of password the PIN pad takes.
 */
public enum Password {
    NUMBER
}

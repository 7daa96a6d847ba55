package com.miverel.esafeme.loneworker.pti;

public class ButtonSosParameters {

    /**
     * Defaults to 2; the setter stores any value without range checks.
     */
    private int mPressDuration = 2;             // Duration of the press of the SOS button

    // Method to set the duration of the button press
    public void setPressDuration(int value) {
        mPressDuration = value;
    }

    // Return the duration of the button press
    public int getPressDuration() {
        return mPressDuration;
    }
}

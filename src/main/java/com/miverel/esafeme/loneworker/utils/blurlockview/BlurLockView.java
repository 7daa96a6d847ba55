/*
 * Builds a numeric keypad in code: a title, a masked input line, rows 1-9 and a bottom row with
 * the left button, 0 and delete. Each digit is appended to inputPassword and reported to input;
 * once the input reaches the correct password's length, it is cleared and reported as correct or
 * incorrect. The correct password must be set before typing: with the default empty one, the first
 * digit already counts as a full, wrong entry.
 */
package com.miverel.esafeme.loneworker.utils.blurlockview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * PIN pad of the prealarm: digit keys build the input, which is checked against the correct
 * password once it is as long. The left button is handed to its listener, the right one takes
 * back the last digit.
 */
public class BlurLockView extends LinearLayout {

    public interface OnLeftButtonClickListener {
        void onClick();
    }

    public interface OnPasswordInputListener {
        void correct(String inputPassword);
        void incorrect(String inputPassword);
        void input(String inputPassword);
    }

    private final TextView titleTextView;
    private final TextView inputTextView;
    private final Button leftButton;
    private final Button rightButton;

    private OnLeftButtonClickListener onLeftButtonClickListener;
    private OnPasswordInputListener onPasswordInputListener;
    /**
     * Its length decides when an entry is judged; the comparison is an exact string match.
     */
    private String correctPassword = "";
    private String inputPassword = "";

    public BlurLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(Color.DKGRAY);

        // Sizes are in sp, the unit setTextSize uses by default.
        titleTextView = addText(24);
        inputTextView = addText(32);

        LinearLayout row = null;
        // A new row starts whenever the current one holds three keys, giving rows 1-2-3, 4-5-6 and
        // 7-8-9.
        for (int digit = 1; digit <= 9; digit++) {
            if (row == null || row.getChildCount() == 3)
                row = addRow();
            addDigit(row, String.valueOf(digit));
        }
        row = addRow();
        // The view only passes this click on; with no listener set, the button does nothing.
        leftButton = addButton(row, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onLeftButtonClickListener != null)
                    onLeftButtonClickListener.onClick();
            }
        });
        addDigit(row, "0");
        // Removes the last digit. On empty input it does nothing, and no listener is called either
        // way.
        rightButton = addButton(row, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!inputPassword.isEmpty())
                    setInput(inputPassword.substring(0, inputPassword.length() - 1));
            }
        });
    }

    /**
     * Digit keys only: NUMBER is the one type there is, and no animation is drawn.
     */
    public void setType(Password type, boolean animation) {
    }

    public void setCorrectPassword(String correctPassword) {
        this.correctPassword = correctPassword;
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setLeftButton(String text) {
        leftButton.setText(text);
    }

    public void setRightButton(String text) {
        rightButton.setText(text);
    }

    public void setOnLeftButtonClickListener(OnLeftButtonClickListener listener) {
        onLeftButtonClickListener = listener;
    }

    public void setOnPasswordInputListener(OnPasswordInputListener listener) {
        onPasswordInputListener = listener;
    }

    /**
     * Example with correct password "1234": digits 1, 2 and 3 each call input. The fourth digit
     * forms "1234", calls input, clears the field and then calls correct. Typing 1, 2, 3, 5
     * instead calls incorrect with "1235".
     */
    private void onDigit(String digit) {
        String input = inputPassword + digit;
        setInput(input);
        if (onPasswordInputListener != null)
            onPasswordInputListener.input(input);

        if (input.length() >= correctPassword.length()) {
            // Cleared before the verdict is reported, so a listener that sets a new title or
            // password finds an empty field.
            setInput("");
            if (onPasswordInputListener != null) {
                if (input.equals(correctPassword))
                    onPasswordInputListener.correct(input);
                else
                    onPasswordInputListener.incorrect(input);
            }
        }
    }

    private void setInput(String input) {
        inputPassword = input;
        // A new char array is filled with '\0', so the replace gives one '*' per digit; the digits
        // themselves are never displayed.
        inputTextView.setText(new String(new char[input.length()]).replace('\0', '*'));
    }

    private TextView addText(int size) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(size);
        addView(textView);
        return textView;
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row);
        return row;
    }

    private Button addButton(LinearLayout row, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setOnClickListener(listener);
        // Width 0 with weight 1 shares the row equally among its buttons.
        row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private void addDigit(LinearLayout row, final String digit) {
        addButton(row, new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDigit(digit);
            }
        }).setText(digit);
    }
}

// A plain stand-in for com.google.android.gms.common.SignInButton of Google Play services
// (not the real library).
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A plain button reading "Sign in with Google" that can sit in a layout.
 */
public class SignInButton extends Button {
    public static final int SIZE_WIDE = 1;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in with Google");
        setAllCaps(false);
    }

    /**
     * The stand-in has one look, the wide one with the full words, whatever the size.
     */
    public void setSize(int buttonSize) {
    }
}

/*
 * A View subclass with no drawing or state of its own; both constructors only forward their
 * arguments to View.
 */
package io.mi.ra.kee.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The plain background behind the profile screen.
 */
public class RevealBackgroundView extends View {

    public RevealBackgroundView(Context context) {
        super(context);
    }

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

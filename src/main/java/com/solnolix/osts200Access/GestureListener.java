/*
 * Hides the given layout on a double tap, using INVISIBLE so it keeps its space. onDown returns
 * true so the detector keeps receiving the gesture; otherwise double taps would not be recognised.
 */
package com.solnolix.osts200Access;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    LinearLayout layout;

    public GestureListener(LinearLayout layout) {
        this.layout = layout;
    }

    @Override
    public boolean onDown(MotionEvent pE) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        layout.setVisibility(View.INVISIBLE);

        return true;
    }
}

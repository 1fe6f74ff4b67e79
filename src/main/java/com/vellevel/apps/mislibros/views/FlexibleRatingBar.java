package com.vellevel.apps.mislibros.views;

import android.content.Context;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.AttributeSet;

/**
 * Rating bar of the book forms: five whole stars, so the progress is the number of stars, 0 to 5.
 */
public class FlexibleRatingBar extends AppCompatRatingBar {

    /**
     * The star count and step are set after super, so they override any numStars or stepSize given
     * in the layout.
     */
    public FlexibleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumStars(5);
        setStepSize(1);
    }
}

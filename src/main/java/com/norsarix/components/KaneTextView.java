/*
 * An AppCompatTextView with only the inflation constructor; KaneConstraintLayout.toString reads
 * text from the first one among its children.
 */
package com.norsarix.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class KaneTextView extends AppCompatTextView {

    public KaneTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}

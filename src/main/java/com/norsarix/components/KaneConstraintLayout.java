/*
 * A ConstraintLayout whose toString appends the text of its first direct KaneTextView child, cut
 * to 20 characters, after the default description.
 */
package com.norsarix.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norsarix.util.TextHelper;

public class KaneConstraintLayout extends ConstraintLayout {

    public KaneConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public String toString() {
        // Stays empty when no direct child is a KaneTextView, leaving super.toString() unchanged.
        // Nested text views are not searched.
        String tag = "";
        for(int i=0;i<this.getChildCount();i++){
            View child = this.getChildAt(i);
            if(child instanceof KaneTextView){
                String childText = ((KaneTextView)child).getText().toString();
                //limit it to 20 characters; only the first text view is used
                tag = "_{"+TextHelper.truncate(childText, 20)+"}";
                break;
            }

        }
        return super.toString() + tag;
    }
}

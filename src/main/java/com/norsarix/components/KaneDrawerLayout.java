/*
 * Extends DrawerLayout only to adjust the backgrounds of incoming children before they are
 * attached; everything else is the base class's behaviour.
 */
package com.norsarix.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

public class KaneDrawerLayout extends DrawerLayout {

    public KaneDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //move the background of a single full-size child up to the added view group
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The move happens only when every condition holds: the added child is a ViewGroup with no
        // background, it has exactly one child, and that child has a background and is
        // MATCH_PARENT in both width and height. Otherwise the view is added untouched.
        if(child instanceof ViewGroup){
            ViewGroup vg = (ViewGroup)child;
            if(vg.getBackground()==null){
                if(vg.getChildCount()==1){
                    View candidate = vg.getChildAt(0);
                    ViewGroup.LayoutParams lp = candidate.getLayoutParams();
                    if(candidate.getBackground()!=null && lp.width==ViewGroup.LayoutParams.MATCH_PARENT && lp.height==ViewGroup.LayoutParams.MATCH_PARENT){
                        child.setBackground(candidate.getBackground());
                        // The inner view is cleared so that the drawable is set on the outer group
                        // alone.
                        candidate.setBackground(null);
                    }
                }
            }
        }
        super.addView(child, index, params);
    }
}

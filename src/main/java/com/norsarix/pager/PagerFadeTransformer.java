package com.norsarix.pager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.norsarix.live.R;

/**
 * Fades only the arrow views of pages near the centre; pages further out keep full alpha.
 */
public class PagerFadeTransformer implements ViewPager.PageTransformer {

  @Override
  public void transformPage(View page, float position) {

    if (position < -1) {
      // This page is way off-screen to the left.
      page.setAlpha(1);
    } else if (position <= 1) {
      // Arrow alpha is 1 - |position|, e.g. position 0.25 or -0.25 gives 0.75, and it reaches 0 at
      // either edge.
      View imageViewLeft = page.findViewById(R.id.arrow_left);
      if (imageViewLeft != null) {
        imageViewLeft.setAlpha(1 - Math.abs(position));
      }
      View imageViewRight = page.findViewById(R.id.arrow_right);
      if (imageViewRight != null) {
        imageViewRight.setAlpha(1 - Math.abs(position));
      }
    } else { // (1,+Infinity]
      // This page is way off-screen to the right.
      page.setAlpha(1);
    }
  }
}

package com.norsarix.components;

import android.os.Bundle;

import com.norsarix.components.viewpagers.FragmentPage;
import com.norsarix.components.viewpagers.LockableViewPager;
import com.norsarix.components.viewpagers.Margins;
import com.norsarix.components.viewpagers.TabFragmentAdapter;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.GuideFragment;
import com.norsarix.pager.PagerFadeTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * A feature guide: a swipeable pager with one {@link GuideFragment} per page. Each {@link Margins}
 * holds a page's (landscape layout, portrait layout, title, message, image, image description).
 * Subclasses call {@link #setPages(List)} before super.onCreate.
 */
public abstract class GuideActivity extends BaseActivity {
	private final List<Margins> pages = new ArrayList<>();

	protected void setPages(List<Margins> pageList) {
		pages.clear();
		pages.addAll(pageList);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LockableViewPager viewPager = new LockableViewPager(this, null);
		viewPager.setId(R.id.viewpager);

		TabFragmentAdapter adapter = new TabFragmentAdapter(getSupportFragmentManager());
		for (Margins page : pages) {
			adapter.addTab(new FragmentPage(GuideFragment.newInstance(page.left, page.top, page.right, page.bottom,
					page.startPadding, page.endPadding), null, 0));
		}
		viewPager.setPageTransformer(false, new PagerFadeTransformer());
		viewPager.setAdapter(adapter);
		setContentView(viewPager);
	}
}

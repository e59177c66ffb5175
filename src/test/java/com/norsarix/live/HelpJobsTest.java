package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.norsarix.live.secondaryActivities.FeatureGuideActivity_Printouts;
import com.norsarix.live.secondaryActivities.HelpActivity;
import com.norsarix.live.secondaryActivities.QuickGuideActivity;
import com.norsarix.live.secondaryActivities.SVGViewer;
import com.norsarix.live.secondaryActivities.SystemReportActivity;
import com.norsarix.printout.PrintoutActivity;

import androidx.browser.customtabs.CustomTabsService;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * Help and its links, the guides, the system report's way in, the account page and the drawable
 * viewer, each reached from the live screen the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HelpJobsTest {

	private KaneLive live;

	@Before
	public void open() throws Exception {
		Start.setupProviders();
		// no browser with custom tabs on this host: binding its service fails, as on a phone without one
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
		live = (KaneLive) Start.launch().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the last tap started, built from its intent. */
	private static <T extends Activity> T started(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		while (!screen.getName().equals(intent.getComponent().getClassName()))
			intent = shadowOf(from).getNextStartedActivity();
		T opened = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return opened;
	}

	private HelpActivity openHelp() {
		live.findViewById(R.id.live_menu_help).performClick();
		return started(live, HelpActivity.class);
	}

	/** The website link opens the web page inside Help. */
	@Test
	public void websiteLinkLoadsTheWebsiteInTheWebPage() {
		HelpActivity help = openHelp();
		// Help's texts read as words: no resource names, no unfilled placeholder
		String texts = ((TextView) help.findViewById(R.id.textView_help_kacSupport)).getText() + "\n"
				+ ((TextView) help.findViewById(R.id.help_textView_version)).getText() + "\n"
				+ ((TextView) help.findViewById(R.id.help_textView_copyright)).getText();
		assertTrue(texts, texts.startsWith("Supported analysers: ") && !texts.contains("%1$s") && !texts.contains("Help "));
		help.findViewById(R.id.help_social_web).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		WebView web = help.findViewById(R.id.webView_social);
		assertEquals(help.getString(R.string.company_website), shadowOf(web).getLastLoadedUrl());
	}

	/** The quick guide shows its seven pages; the printouts feature guide its six. */
	@Test
	public void guidesShowTheirPages() {
		HelpActivity help = openHelp();
		help.findViewById(R.id.help_quick_guide_button).performClick();
		QuickGuideActivity quick = started(help, QuickGuideActivity.class);
		ViewPager pages = quick.findViewById(R.id.viewpager);
		assertEquals(7, pages.getAdapter().getCount());
		assertEquals(quick.getString(R.string.label_quick_guide_01_title),
				((TextView) quick.findViewById(R.id.guide_title)).getText().toString());

		help.findViewById(R.id.help_help_guides_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		help.findViewById(R.id.iv_feature_printouts).performClick();
		FeatureGuideActivity_Printouts printouts = started(help, FeatureGuideActivity_Printouts.class);
		assertEquals(6, ((ViewPager) printouts.findViewById(R.id.viewpager)).getAdapter().getCount());
	}

	/** Help hands over to the report screen, which shows its form. */
	@Test
	public void systemReportButtonOpensTheReportForm() {
		HelpActivity help = openHelp();
		help.findViewById(R.id.help_report_button).performClick();

		assertTrue(help.isFinishing());
		SystemReportActivity report = started(help, SystemReportActivity.class);
		assertEquals(report.getString(R.string.title_system_report),
				((TextView) report.findViewById(R.id.banner_title)).getText().toString());
		assertTrue(report.findViewById(R.id.button_Send_Report).isShown());
	}

	/** The first live page is the account page with the sign-in web page. */
	@Test
	public void accountPageLoadsTheSignInPage() {
		((ViewPager) live.findViewById(R.id.live_pager)).setCurrentItem(0, false);
		shadowOf(Looper.getMainLooper()).idle();

		WebView web = live.findViewById(R.id.webView_kane);
		assertEquals("https://www.example-maker.example/dashboard/sign-in", shadowOf(web).getLastLoadedUrl());
	}

	/** The drawable viewer shows one tile per vector drawable of the app. */
	@Test
	public void drawableViewerListsTheAppsVectorDrawables() {
		SVGViewer viewer = Robolectric.buildActivity(SVGViewer.class).setup().get();

		int svg = 0;
		for (Field field : R.drawable.class.getFields())
			if (field.getName().contains("svg"))
				svg++;
		assertTrue(svg > 0);
		assertEquals(svg, ((ViewGroup) viewer.findViewById(R.id.flowLayout_Drawables)).getChildCount());
	}

	/** A double-tap zoom on the unlocked drawables shows the reset toggle at once. */
	@Test
	public void zoomingTheDrawablesShowsTheResetToggle() {
		SVGViewer viewer = Robolectric.buildActivity(SVGViewer.class).setup().get();
		View pan = viewer.findViewById(R.id.panZoomView_Drawables);
		View reset = viewer.findViewById(R.id.imageToggleView_RestoreLayout);
		assertEquals(View.GONE, reset.getVisibility());
		long t = 10000;
		pan.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		pan.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
		pan.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 100, 200, 0));
		pan.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_MOVE, 100, 400, 0));
		assertEquals(View.VISIBLE, reset.getVisibility());
	}
}

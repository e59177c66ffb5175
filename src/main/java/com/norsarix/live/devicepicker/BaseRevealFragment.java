package com.norsarix.live.devicepicker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norsarix.components.BaseSlideActivity;
import com.norsarix.components.KaneApp;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.R;
import com.norsarix.util.AndroidUtils;
import com.norsarix.util.CircularReveal;
import com.norsarix.util.RevealCallback;

/**
 * Base class for fragment supporting circular reveal and tear down animation.
 */

public abstract class BaseRevealFragment extends Fragment {
	/**
	 * The layout resource id.
	 */
	protected int layoutResId;

	/**
	 * The background resource id.
	 */
	protected int backgroundResId;

	/**
	 * The hide color resource id
	 */
	protected int hideColorResId = R.color.animation_circular_hide;

	/**
	 * The reveal color resource id
	 */
	protected int revealColorResId = R.color.animation_circular_reveal;

	/**
	 * The title text
	 */
	private String titleText;

	/**
	 * The title resource id
	 */
	private int titleResId;

	/**
	 * The inflated content view.
	 */
	private View contentView;

	/**
	 * The back button
	 */
	private View backButton;

	/**
	 * Back button enabled
	 */
	private boolean backButtonEnabled = false;

	/**
	 * The location of the back button in the window.
	 */
	private final int[] backButtonLocation = new int[2];

	/**
	 * The connection state
	 */
	protected int connectionState = 0;

	/**
	 * Read by subclass overrides of commitOrDefer to choose whether to act.
	 */
	protected boolean animateOnStart = true;
	/**
	 * The context supplied at first instantiation.
	 */
	private Context context;

	/**
	 * Whether the instance state has been saved.
	 */
	boolean savedState = false;

	/**
	 * Deferred action
	 */
	private boolean pendingAction = false;

	public View getContentView() {
		return contentView;
	}

	public boolean isSavedState() {
		return savedState;
	}

	public boolean isPendingAction() {
		return pendingAction;
	}

	/**
	 * Other activity types are ignored; titleText stays null until onCreateView reads a non-zero
	 * "name".
	 */
	void updateTitle(final FragmentActivity activity) {
		if(activity instanceof  BaseSlideActivity){
			((BaseSlideActivity)activity).setTitle(titleText);
		}
	}

	/**
	 * Show one of these fragments in the content view.
	 *
	 * @param titleResId the fragment name resource id
	 * @param fragment   the fragment to be shown
	 */

	public void showInRoot(final FragmentActivity activity, final Fragment fragment, @StringRes final int titleResId) {
		// With a null activity or fragment nothing is shown and the title is not changed.
		if (activity == null || fragment == null) {
			return;
		}

		final FragmentManager fm = activity.getSupportFragmentManager();

		final FragmentTransaction ft = fm.beginTransaction();
		// The tag is the title id as a string, so it is "0" when there is no title.
		ft.replace(R.id.slideLayoutRoot, fragment, String.valueOf(titleResId));
		// commit() throws IllegalStateException once the activity state is saved; commitOrDefer
		// exists to avoid calling into here at that point.
		ft.commit();

		if(activity instanceof BaseSlideActivity) {
			if(titleResId != 0) {
				((BaseSlideActivity) activity).setTitle(activity.getString(titleResId));
			}
		}
	}

	/**
	 * Show one of these fragments in the upper.
	 *
	 * @param titleResId the fragment name resource id
	 * @param fragment   the fragment to be shown
	 */
	public void showInUpper(final FragmentActivity activity, final Fragment fragment, @StringRes final int titleResId) {
		if (activity == null || fragment == null) {
			return;
		}

		final FragmentManager fm = activity.getSupportFragmentManager();

		final FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.slideLayoutUpper, fragment, String.valueOf(titleResId));
		// Added to the back stack so onBackClicked has an entry to pop; showInRoot adds none.
		ft.addToBackStack(null);
		ft.commit();

		if(activity instanceof BaseSlideActivity) {
			if(titleResId != 0) {
				((BaseSlideActivity) activity).setTitle(activity.getString(titleResId));
			}
		}
	}

	/**
	 * Sets the animate-on-start flag.
	 *
	 * @param animateOnStart True to animate on start, False otherwise.
	 */

	public void setAnimateOnStart(final boolean animateOnStart) {
		this.animateOnStart = animateOnStart;
	}

	/**
	 * Only records the deferral here; overrides return while it is pending, and onStart replays
	 * the call.
	 */
	public void commitOrDefer() {
		if (isSavedState()) {
			pendingAction = true;
		}
	}

	protected void notifyHostUpdate() {
		final FragmentActivity activity = getActivity();
		if (activity instanceof BaseSlideActivity) {
			((BaseSlideActivity) activity).refreshOnUiThread();
		}
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		// The context and the content view are taken once here; onCreateView returns this same
		// view each time.
		super.onCreate(savedInstanceState);

		// Keep context for later use.
		context = getContext();

		final Bundle arguments = getArguments();
		if (arguments != null) {
			// Read here because onCreate inflates and onCreateView applies the background before
			// both are needed.
			layoutResId = arguments.getInt("layout");
			backgroundResId = arguments.getInt("background");
		}

		if (context != null) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (inflater != null) {
				contentView = (getView() != null ? getView() : inflater.inflate(layoutResId, null));
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		boolean firstTimeShowing = true;

		final Bundle arguments = getArguments();
		if (arguments != null) {
			backButtonEnabled = arguments.getBoolean("enableBackButton", false);

			titleResId = arguments.getInt("name");
			if(titleResId != 0) {
				titleText = getString(titleResId);
			}

			// When arguments exist, a missing colour key keeps the default declared on the field.
			revealColorResId = arguments.getInt("animationRevealColour", revealColorResId);

			hideColorResId = arguments.getInt("animationHideColour", hideColorResId);

			firstTimeShowing = arguments.getBoolean("firstTimeShowing", true);
		}

		// The background is only applied when the content view is a ViewGroup.
		if (backgroundResId != 0 && contentView instanceof ViewGroup) {
			contentView.setBackground(AndroidUtils.getDrawable(context, backgroundResId));
		}

		// Show the back button if enabled.
		backButton = contentView.findViewById(R.id.imageButton_back);
		if ((backButton != null) && (backButtonEnabled && activity != null))
		{
			// Stored for animateHide, which starts the hide at the button centre, e.g. location
			// (40, 100) and size 48x48 give (64, 124).
			backButton.getLocationInWindow(backButtonLocation);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(v -> onBackClicked(activity, v));
		}

		// The reveal plays only on the first view creation; the flag is written back so later
		// creations only set the title.
		if (arguments != null && firstTimeShowing) {
			// setArguments throws once the state is saved, so the flag is left unchanged then and
			// the reveal can play again.
			if (!isStateSaved()) {
				arguments.putBoolean("firstTimeShowing", false);
				setArguments(arguments);
			}

			if (getArguments() != null) {
				CircularReveal.startRevealOnLayout(activity, contentView, KaneApp.mainHandler,
						getArguments().getFloat("fromX", Float.NaN), getArguments().getFloat("fromY", Float.NaN), revealColorResId);
			}
		} else if(activity instanceof BaseSlideActivity) {
			((BaseSlideActivity)activity).setTitle(titleText);
		}
		return contentView;
	}

	private void onBackClicked(final FragmentActivity activity, final View view) {
		final FragmentManager fragmentManager = activity.getSupportFragmentManager();

		// With an empty back stack the click does nothing.
		if (fragmentManager.getBackStackEntryCount() > 0) {
			animateHide(new RevealCallback() {
				@Override
				public void onRevealStart() {
					if(activity instanceof BaseSlideActivity){
						((BaseSlideActivity)activity).resetTitle();
						// The back button must be an ImageToggleView for this cast to hold.
						backButton.setVisibility(View.GONE);
						((ImageToggleView) backButton).setImage(R.drawable.ic_close_svg);
					}
				}

				@Override
				public void onRevealEnd(){
					// The pop waits until the hide animation has finished.
					fragmentManager.popBackStack();
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {
		super.onSaveInstanceState(outState);
		// From here until onStart, commitOrDefer defers instead of acting.
		savedState = true;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Cleared before replaying the pending action so that commitOrDefer acts this time instead
		// of deferring again.
		savedState = false;

		if(getActivity() instanceof BaseSlideActivity){
			((BaseSlideActivity)getActivity()).updateTouchOffsets(contentView);
		}
		if (pendingAction) {
			pendingAction = false;
			commitOrDefer();
		}
	}

	/**
	 * Needs backButton to be set, so onCreateView must have run with a layout containing it.
	 */
	public void animateHide(final RevealCallback callback) {
		backButton.getLocationInWindow(backButtonLocation);
		CircularReveal.startReveal(getActivity(), contentView, KaneApp.mainHandler,
				backButtonLocation[0] + (backButton.getWidth() / 2.0f),
				backButtonLocation[1] + (backButton.getHeight() / 2.0f),
				hideColorResId,
				callback);
	}

	public int getTitleResId() {
		return titleResId;
	}
}

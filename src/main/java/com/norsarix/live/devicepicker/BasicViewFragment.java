/*
 * Fragment that shows one message in a reveal-animated layout, using a "basicViewText" argument
 * or, failing that, a default coming-soon label. The two factories build the argument bundle that
 * BaseRevealFragment reads. newInstance leaves the reveal origin as NaN, while
 * newInstanceFromActivity takes the origin from the slide activity's position. When commitOrDefer
 * is not deferred by saved state, it swaps in a fresh instance at the root.
 */
package com.norsarix.live.devicepicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.norsarix.components.BaseSlideActivity;
import com.norsarix.live.R;
import com.norsarix.slide.SlideActivity;

/**
 * Basic fragment showing a message.
 */
public final class BasicViewFragment extends BaseRevealFragment {

	// Replaces this fragment in the root with a fresh instance.
	private void reopenInRoot() {
		// The replacement hides its back button and keeps this layout and title, and its reveal
		// origin is NaN.
		final BasicViewFragment fragment = BasicViewFragment.newInstance(false, layoutResId, getTitleResId());
		showInRoot(getActivity(), fragment, getTitleResId());
	}

	/**
	 * Instantiates a new instance of a BasicViewFragment.
	 *
	 * @param layoutResId the layout resource id
	 * @param titleResId   the title resource id
	 * @return the new fragment
	 */
	public static BasicViewFragment newInstance(final boolean isBackButtonVisible, @LayoutRes final int layoutResId, @StringRes final int titleResId) {
		final Bundle bundle = new Bundle();
		bundle.putInt("layout", layoutResId);
		bundle.putBoolean("enableBackButton", isBackButtonVisible);
		bundle.putInt("name", titleResId);
		// NaN marks "no origin"; BaseRevealFragment reads these keys with NaN as the default and
		// hands them to CircularReveal.
		bundle.putFloat("fromX", Float.NaN);
		bundle.putFloat("fromY", Float.NaN);

		final BasicViewFragment fragment = new BasicViewFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Instantiates a new instance of a BasicViewFragment from an activity.
	 *
	 * @param layoutResId the layout resource id
	 * @param titleResId   the title resource id
	 * @return the new fragment
	 */
	public static BasicViewFragment newInstanceFromActivity(final boolean isBackButtonVisible, @LayoutRes final int layoutResId, @StringRes final int titleResId, final FragmentActivity activity) {
		final Bundle bundle = new Bundle();
		bundle.putInt("layout", layoutResId);
		bundle.putBoolean("enableBackButton", isBackButtonVisible);
		bundle.putInt("name", titleResId);

		if(activity instanceof BaseSlideActivity) {
			// This assignment compiles only because BaseSlideActivity is a SlideActivity subtype.
			final SlideActivity slideActivity = (BaseSlideActivity) activity;
			bundle.putFloat("fromX", slideActivity.getSlideX());
			bundle.putFloat("fromY", slideActivity.getSlideY());
		} else {
			bundle.putFloat("fromX", Float.NaN);
			bundle.putFloat("fromY", Float.NaN);
		}

		final BasicViewFragment fragment = new BasicViewFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void commitOrDefer() {
		// The base call sets the pending flag when state has already been saved; returning then
		// leaves the action for onStart to replay.
		super.commitOrDefer();

		if (isPendingAction()) {
			return;
		}

		// Rebuilds only while animateOnStart is true. ControlsFragment acts on the opposite case.
		if ((getActivity() != null) && !getActivity().isFinishing() && animateOnStart) {
			getActivity().runOnUiThread(this::reopenInRoot);
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		// Reuses an existing view rather than asking the base class again.
		final View contentView = (getView() != null ? getView() : super.onCreateView(inflater, container, savedInstanceState));
		if (contentView != null) {
			final Bundle bundle = getArguments();
			String basicViewText = null;
			if(bundle != null) {
				// Neither factory sets this key, so the coming-soon label below is shown unless a
				// caller adds it to the arguments.
				basicViewText = bundle.getString("basicViewText", null);
			}

			final TextView textViewMessage = contentView.findViewById(R.id.textView_message);
			if(textViewMessage != null) {
				if(basicViewText != null) {
					textViewMessage.setText(basicViewText);
				} else {
					textViewMessage.setText(R.string.label_feature_coming_soon);
				}
			}
		}

		return contentView;
	}
}

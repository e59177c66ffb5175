package com.norsarix.live.devicepicker;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norsarix.live.R;

/**
 * Guide page fragment with separate landscape and portrait layouts.
 */
public final class GuideFragment extends Fragment {
	/**
	 * Zero until onCreateView reads the arguments; onViewCreated skips a zero title or message and
	 * keeps the layout's own text.
	 */
	private int titleResId;
	private int messageResId;
	private int imageResId;
	private int descriptionResId;
	View rootView;


	/**
	 * Instantiates a new instance of a GuideFragment.
	 *
	 * @param layoutResIdL      the layout resource id to display in landscape
	 * @param layoutResIdP      the layout resource id to display in portrait
	 * @param guideTitleId      the res ID for the fragment title
	 * @param guideMessageId    the res ID for the fragment message
	 * @param guideImageId      the res ID for the guide image
	 * @param guideDescriptionResId     the description resource id
	 * @return the new fragment
	 */
	public static GuideFragment newInstance(
			@LayoutRes final int layoutResIdL,
			@LayoutRes final int layoutResIdP,
			@StringRes final int guideTitleId,
			@StringRes final int guideMessageId,
			@DrawableRes final int guideImageId,
			@StringRes final int guideDescriptionResId) {
		// These keys must match the ones read back in onCreateView.
		final Bundle bundle = new Bundle();
		bundle.putInt("layoutL", layoutResIdL);
		bundle.putInt("layoutP", layoutResIdP);
		bundle.putInt("title", guideTitleId);
		bundle.putInt("message", guideMessageId);
		bundle.putInt("image", guideImageId);
		bundle.putInt("description", guideDescriptionResId);

		final GuideFragment fragment = new GuideFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		Log.d("SSD Developer", "Tracking in BaseGuideFragment onCreateView");

		// Without arguments or a context nothing is inflated, so rootView keeps its earlier value,
		// which starts as null.
		final Bundle args = getArguments();
		if (args != null) {
			final int selectedLayoutL = args.getInt("layoutL");
			final int selectedLayoutP = args.getInt("layoutP");

			titleResId = args.getInt("title");
			messageResId = args.getInt("message");
			imageResId = args.getInt("image");
			descriptionResId = args.getInt("description");

			if (getContext() != null) {
				// The layout is chosen once per view creation from the orientation at that moment.
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Reuses the fragment's current view when there is one instead of inflating a
					// new one.
					if(getView() != null){
						rootView = getView();
					} else {
						// Inflated with no parent, so the root element's layout params are not
						// resolved against a container.
						rootView = inflater.inflate(selectedLayoutL, null);
					}
				} else {
					if(getView() != null){
						rootView = getView();
					} else{
						rootView = inflater.inflate(selectedLayoutP, null);
					}
				}
			}
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d("SSD Developer", "Tracking in BaseGuideFragment onViewCreated");

		// Each view is optional in the layout and is skipped when its id is absent.
		final TextView guideTitle = view.findViewById(R.id.guide_title);
		if (guideTitle != null) {
			if (titleResId != 0) {
				guideTitle.setText(titleResId);
			}
		}

		final TextView guideMessageText = view.findViewById(R.id.guide_message);
		if (guideMessageText != null) {
			if (messageResId != 0) {
				guideMessageText.setText(messageResId);
			}
		}

		// The description and image ids are used without a zero check, so both must be valid
		// whenever the layout has this image view.
		final ImageView guideQuickSetupImage = view.findViewById(R.id.quick_guide_image);
		if (guideQuickSetupImage != null) {
			guideQuickSetupImage.setContentDescription(view.getContext().getString(descriptionResId));
			guideQuickSetupImage.setImageDrawable(ContextCompat.getDrawable(view.getContext(), imageResId));
		}
	}
}

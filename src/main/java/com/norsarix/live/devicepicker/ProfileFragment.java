/*
 * Shows the shared UserDetails profile on a screen built from the fragment_profile layout, and
 * lets the user copy the profile or open an editor for it. onCreateView wires the edit and copy
 * buttons and loads the phone and fax icons. onResume calls commitOrDefer, which posts
 * updateProfileViews to the UI thread once the base class reports no pending action.
 * updateProfileViews and copyProfileToClipboard both read UserDetails.INSTANCE directly, so they
 * reflect the singleton's values at the moment they run. The icons are set in onCreateView, which
 * comes before onResume in the fragment lifecycle, so updateProfileViews finds them populated.
 */
package com.norsarix.live.devicepicker;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.R;
import com.norsarix.live.AppLog;
import com.norsarix.user.UserDetails;
import com.norsarix.util.AndroidUtils;
import com.norsarix.util.TextHelper;

public class ProfileFragment extends BaseRevealFragment
{


	/**
	 * Left-side icons for the phone and fax rows; loaded in onCreateView and applied again on each
	 * updateProfileViews call.
	 */
	private Drawable phoneIcon, faxIcon;

	/**
	 * Adds the profile info to the clipboard.
	 */
	private void copyProfileToClipboard()
	{
		// Builds one line per non-blank field in the fixed order name, company, address,
		// telephone, fax, email. Blank fields are skipped rather than leaving empty lines, so name
		// "A" and email "b@c" with everything else blank give "A\nb@c\n".
		StringBuilder profileText = new StringBuilder();
		UserDetails userDetails = UserDetails.INSTANCE;

		if(!TextHelper.isBlank(userDetails.userName))
		{
			profileText.append(userDetails.userName).append("\n");
		}

		if(!TextHelper.isBlank(userDetails.companyName))
		{
			profileText.append(userDetails.companyName).append("\n");
		}

		if(!TextHelper.isBlank(userDetails.address))
		{
			profileText.append(userDetails.address).append("\n");
		}

		if(!TextHelper.isBlank(userDetails.telephone))
		{
			profileText.append(userDetails.telephone).append("\n");
		}

		if(!TextHelper.isBlank(userDetails.fax))
		{
			profileText.append(userDetails.fax).append("\n");
		}

		if(!TextHelper.isBlank(userDetails.email))
		{
			profileText.append(userDetails.email).append("\n");
		}

		// When the fragment has no activity, nothing is copied and no toast is shown.
		if(getActivity() != null)
		{
			final ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			final String deviceCreatorClipData = profileText.toString();

			// If every field was blank, the built text is empty, so the clipboard is left
			// untouched and no success toast appears.
			if(clipboard != null && !TextHelper.isBlank(deviceCreatorClipData))
			{
				final ClipData clip = ClipData.newPlainText(getActivity().getString(R.string.clip_data_user_profile_info),
						deviceCreatorClipData);

				clipboard.setPrimaryClip(clip);

				UiMessages.showToast(R.string.message_copied_profile);
			}
		}
	}


	/**
	 * Base arguments for newInstance, carrying the layout resource under the "layout" key.
	 */
	private static Bundle createArguments()
	{
		final Bundle args = new Bundle();
		args.putInt("layout", R.layout.fragment_profile);
		return args;
	}


	/**
	 * Opens the {@link EditUserDetailsFragment} for the user to edit their details.
	 *
	 * @param  view  the view
	 */
	@SuppressWarnings("UnusedParameters")
	private void onEditClick(View view)
	{
		AppLog log = AppLog.getInstance();
		log.log(2,"Profile -> Edit");

		openEditProfile();
	}


	/**
	 * Handles onClick events for the copy button.
	 */
	@SuppressWarnings("UnusedParameters")
	private void onCopyClick(View view)
	{
		AppLog log = AppLog.getInstance();

		log.log(2,"Profile -> Copy");

		copyProfileToClipboard();
	}


	/**
	 * Populates the relevant views with the user profile info.
	 */
	private void updateProfileViews()
	{
		// Without a content view the method does nothing, and a later commitOrDefer call fills the
		// views.
		if(getContentView() != null)
		{
			final TextView profileName = getContentView().findViewById(R.id.profile_name);
			final UserDetails userDetails = UserDetails.INSTANCE;

			// A blank name, company or address shows a placeholder label at 25% opacity. A real
			// value resets the opacity to full, because the same TextView is reused across updates
			// and would otherwise keep the faded look.
			if(TextHelper.isBlank(userDetails.userName))
			{
				profileName.setText(getString(R.string.label_user_details_no_name));
				profileName.setAlpha(0.25f);
			}
			else
			{
				profileName.setText(userDetails.userName);
				profileName.setAlpha(1.0f);
			}

			final TextView profileCompany = getContentView().findViewById(R.id.profile_company);

			if(TextHelper.isBlank(userDetails.companyName))
			{
				profileCompany.setText(getString(R.string.label_user_details_no_company));
				profileCompany.setAlpha(0.25f);
			}
			else
			{
				profileCompany.setText(userDetails.companyName);
				profileCompany.setAlpha(1.0f);
			}

			final TextView profileCompanyAddress =
					getContentView().findViewById(R.id.profile_company_address);

			if(TextHelper.isBlank(userDetails.address))
			{
				profileCompanyAddress.setText(getString(R.string.label_user_details_no_company_address));
				profileCompanyAddress.setAlpha(0.25f);
			}
			else
			{
				profileCompanyAddress.setText(userDetails.address);
				profileCompanyAddress.setAlpha(1.0f);
			}

			final TextView profilePhoneNumber = getContentView().findViewById(R.id.profile_phone_number);
			// Phone, fax and email rows are hidden with GONE when blank instead of showing a
			// placeholder, so they take no space in the layout.
			profilePhoneNumber.setCompoundDrawablesWithIntrinsicBounds(phoneIcon,
					null, null, null);

			if(TextHelper.isBlank(userDetails.telephone))
			{
				profilePhoneNumber.setVisibility(View.GONE);
			}
			else
			{
				profilePhoneNumber.setVisibility(View.VISIBLE);
				profilePhoneNumber.setText(userDetails.telephone);
			}

			final TextView profileFaxNumber = getContentView().findViewById(R.id.profile_fax_number);
			profileFaxNumber.setCompoundDrawablesWithIntrinsicBounds(faxIcon,
					null, null, null);

			if(TextHelper.isBlank(userDetails.fax))
			{
				profileFaxNumber.setVisibility(View.GONE);
			}
			else
			{
				profileFaxNumber.setVisibility(View.VISIBLE);
				profileFaxNumber.setText(userDetails.fax);
			}

			final TextView profileEmail = getContentView().findViewById(R.id.profile_email);

			if(TextHelper.isBlank(userDetails.email))
			{
				profileEmail.setVisibility(View.GONE);
			}
			else
			{
				profileEmail.setVisibility(View.VISIBLE);
				profileEmail.setText(userDetails.email);
			}
		}
	}


	/**
	 * fromX and fromY are always NaN here, so no slide position from the activity is passed on.
	 */
	public static ProfileFragment newInstance(boolean showBackButton, @StringRes int name)
	{
		final Bundle args = createArguments();
		args.putBoolean("enableBackButton", showBackButton);
		args.putInt("name", name);
		args.putFloat("fromX", Float.NaN);
		args.putFloat("fromY", Float.NaN);

		final ProfileFragment frag = new ProfileFragment();
		frag.setArguments(args);
		return frag;
	}


	private void openEditProfile()
	{
		// The editor is shown in the upper area with its back button enabled and its own title.
		UserDetailsEditFragment frag =
				UserDetailsEditFragment.newInstance(true, R.string.fragment_name_edit_user_details,
						getActivity());
		showInUpper(getActivity(), frag, R.string.fragment_name_edit_user_details);
	}


	@Override
	public void commitOrDefer()
	{
		// If isPendingAction() reports true after the base call, the method returns without
		// touching the views.
		super.commitOrDefer();

		if(isPendingAction())
		{
			return;
		}

		// Views are updated on the UI thread, and only while the activity is alive; the profile
		// tab (animateOnStart off) fills its views too.
		if(getActivity() != null && !getActivity().isFinishing())
		{
			getActivity().runOnUiThread(() ->
			{
				// Update the profile views.
				updateProfileViews();
			});
		}
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View v;

		// An existing view is reused instead of inflating a second copy; listeners and icons are
		// attached again either way.
		if(getView() != null)
		{
			v = getView();
		}
		else
		{
			v = super.onCreateView(inflater, container, savedInstanceState);
		}

		if(v != null)
		{
			Button edit = v.findViewById(R.id.button_profile_edit);
			edit.setOnClickListener(this::onEditClick);

			Button copy = v.findViewById(R.id.button_profile_copy);
			copy.setOnClickListener(this::onCopyClick);

			phoneIcon = AndroidUtils.getDrawable(getContext(), R.drawable.ic_phone_svg);
			faxIcon = AndroidUtils.getDrawable(getContext(), R.drawable.ic_fax_svg);
		}

		return v;
	}


	@SuppressWarnings("ConstantConditions")
	@Override
	public void onResume()
	{
		super.onResume();

		// Refreshing on every resume shows any values changed in UserDetails while this screen was
		// hidden.
		commitOrDefer();
	}
}

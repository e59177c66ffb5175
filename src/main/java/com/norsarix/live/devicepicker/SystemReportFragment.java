/*
 * Collects a name, email and feedback text and passes them to AppLog.sendReport, storing the name
 * and email in PreferenceStore. onCreateView prefills the fields from those stored values, falling
 * back to UserDetails, and fills the feedback box from an optional "message" argument.
 * commitOrDefer reopens this screen in the root area whenever the base class reports no pending
 * action and the activity isn't finishing.
 */
package com.norsarix.live.devicepicker;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.norsarix.CertificateConfig;
import com.norsarix.PreferenceStore;
import com.norsarix.live.R;
import com.norsarix.live.AppLog;
import com.norsarix.user.UserDetails;

/**
 * Screen for sending a system report with the user's name, email and feedback.
 */
public class SystemReportFragment extends BaseRevealFragment
{


	/**
	 * The report is sent only if the email field exists. The name is stored even when empty, and
	 * when the email field's text is null the report goes out with a null email.
	 */
	private void sendReport(final TextInputEditText nameEt, final FragmentActivity activity,
	                              final TextInputEditText emailEt, final TextInputEditText feedbackEt, View v)
	{
		AppLog log = AppLog.getInstance();

		log.log(2,"System Report -> Send Report");

		String name = "";

		if(nameEt != null)
		{
			// Trimmed values are what get stored and sent, so " x " is saved as "x".
			name = nameEt.getEditableText().toString().trim();

			PreferenceStore.INSTANCE.putStringPref(activity,
					"errorReportingName", name);
		}

		if(emailEt != null)
		{
			String email = null;
			String feedback = null;

			if(emailEt.getText() != null)
			{
				email = emailEt.getText().toString().trim();

				PreferenceStore.INSTANCE.putStringPref(activity,
						"errorReportingEmail", email);
			}

			if(feedbackEt != null && feedbackEt.getText() != null)
			{
				// Feedback is sent untrimmed, unlike name and email.
				feedback = feedbackEt.getText().toString();
			}

			AppLog.getInstance().sendReport(getActivity(), name, email, feedback);
		}
	}


	private void openReportScreen()
	{
		SystemReportFragment frag = SystemReportFragment.newInstance(false, getTitleResId());

		showInRoot(getActivity(), frag, getTitleResId());
	}


	public static SystemReportFragment newInstance(boolean showBackButton, @StringRes int name)
	{
		final Bundle args = new Bundle();
		args.putInt("layout", R.layout.fragment_system_report);
		args.putBoolean("enableBackButton", showBackButton);
		args.putInt("name", name);
		args.putFloat("fromX", Float.NaN);
		args.putFloat("fromY", Float.NaN);

		final SystemReportFragment frag = new SystemReportFragment();
		frag.setArguments(args);
		return frag;
	}


	@Override
	public void commitOrDefer()
	{
		super.commitOrDefer();

		if(isPendingAction())
		{
			return;
		}

		// Unlike the stats and signature screens, there is no animateOnStart check here.
		if(getActivity() != null && !getActivity().isFinishing())
		{
			getActivity().runOnUiThread(
					this::openReportScreen);
		}
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState)
	{
		View v;

		if(getView() != null)
		{
			v = getView();
		}
		else
		{
			v = super.onCreateView(inflater, container, savedInstanceState);
		}

		final FragmentActivity activity = getActivity();

		if(v != null)
		{
			final Button sendFeedback = v.findViewById(R.id.button_Send_Report);
			final TextInputEditText emailEt = v.findViewById(R.id.status_report_email);
			final TextInputEditText nameEt = v.findViewById(R.id.status_name);
			final TextView bannerTitle = v.findViewById(R.id.banner_title);
			final TextInputEditText report = v.findViewById(R.id.status_report_feedback);

			// Optional prefill text from the fragment arguments; when it is absent, the feedback
			// field keeps its current content.
			String str = null;

			Bundle args = getArguments();

			if(args != null)
			{
				str = args.getString("message", null);
			}

			if(sendFeedback != null)
			{
				sendFeedback.setOnClickListener(
					(v1) ->
						sendReport(nameEt, activity, emailEt, report, v1));
			}

			if(emailEt != null)
			{
				final String savedEmail = PreferenceStore.INSTANCE.getStringPref(activity,
						"errorReportingEmail");

				// A stored value of length 0 falls back to the profile's email; the name field
				// below follows the same rule with the profile's user name.
				emailEt.setText(savedEmail.length() == 0 ? UserDetails.INSTANCE.email : savedEmail);
			}

			if(nameEt != null)
			{
				final String savedName = PreferenceStore.INSTANCE.getStringPref(activity,
						"errorReportingName");

				nameEt.setText(savedName.length() == 0 ? UserDetails.INSTANCE.userName : savedName);
			}

			if(bannerTitle != null)
			{
				final CertificateConfig certificateConfig = CertificateConfig.INSTANCE;

				// The bold typeface is applied only once CertificateConfig is initialized;
				// otherwise the title keeps its layout font.
				if(certificateConfig.initialized)
				{
					bannerTitle.setTypeface(certificateConfig.boldTypeface, Typeface.NORMAL);
				}
			}

			if(report != null && report.getText() != null && str != null)
			{
				report.setText(str);
			}
		}

		return v;
	}
}

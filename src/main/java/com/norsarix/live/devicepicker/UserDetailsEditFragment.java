/*
 * Edits the user's profile: onCreateView fills six text inputs from UserDetails.INSTANCE and wires
 * the save button, and onSaveClick writes the values back through UserDetails.INSTANCE.save, pops
 * the back stack and calls notifyHostUpdate. The input fields are set only in onCreateView, so
 * saving needs that view to have been built. commitOrDefer swaps in a fresh instance once no
 * action is pending, in the same way as the other reveal fragments.
 */
package com.norsarix.live.devicepicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norsarix.components.BaseSlideActivity;
import com.norsarix.components.KaneApp;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.AppLog;
import com.norsarix.live.R;
import com.norsarix.slide.SlideActivity;
import com.norsarix.user.UserDetails;
import com.norsarix.util.UiHelper;

import java.util.Objects;

public class UserDetailsEditFragment extends BaseRevealFragment  {
    private TextInputEditText nameInput;
    private TextInputEditText companyInput;
    private TextInputEditText addressInput;
    private TextInputEditText telephoneInput;
    private TextInputEditText faxInput;
    private TextInputEditText emailInput;

    public UserDetailsEditFragment() {
        // Required empty public constructor
    }

    /**
     * Shared by both factories; every instance uses the tablet edit layout.
     */
    static private Bundle createBaseArguments() {
        final Bundle   args = new Bundle();

        args.putInt("layout", R.layout.fragment_user_details_edit_tablet);
        return args;
    }

    /**
     * Saving comes before the back stack is popped and the host notified, so the host sees the new
     * values.
     */
    @SuppressWarnings("unused")
    private void onSaveClick(View button) {
        AppLog.getInstance().log(2, "ProfileEdit -> Save");
        saveDetails();
        if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
        notifyHostUpdate();
    }

    @Override
    public void commitOrDefer() {
        super.commitOrDefer();
        if (isPendingAction())
            return;
        // Reloads only when no action is pending, the activity is alive and animateOnStart is set,
        // on the UI thread.
        if (getActivity() != null && !getActivity().isFinishing() && animateOnStart) {
            getActivity().runOnUiThread(() -> reloadFragment());
        }
    }

    private void reloadFragment() {
        final UserDetailsEditFragment   fragment = UserDetailsEditFragment.newInstance(false, getTitleResId());

        showInRoot(getActivity(), fragment, getTitleResId());
    }
    
    static public UserDetailsEditFragment newInstance(boolean backButton, int titleResId) {
        final Bundle          args = createBaseArguments();
        final UserDetailsEditFragment          fragment = new UserDetailsEditFragment();

        args.putBoolean("enableBackButton", backButton);
        args.putInt("name", titleResId);
        args.putFloat("fromX", Float.NaN);
        args.putFloat("fromY", Float.NaN);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Takes fromX and fromY from a BaseSlideActivity host; any other or null activity gets NaN.
     */
    static public UserDetailsEditFragment newInstance(boolean backButton, int titleResId, @Nullable androidx.fragment.app.FragmentActivity activity) {
        final Bundle          args = createBaseArguments();
        final UserDetailsEditFragment          fragment = new UserDetailsEditFragment();

        args.putBoolean("enableBackButton", backButton);
        args.putInt("name", titleResId);
        if (activity instanceof BaseSlideActivity) {
            SlideActivity slideActivity;

            slideActivity = (BaseSlideActivity)activity;
            args.putFloat("fromX", slideActivity.getSlideX());
            args.putFloat("fromY", slideActivity.getSlideY());
        } else {
            args.putFloat("fromX", Float.NaN);
            args.putFloat("fromY", Float.NaN);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The toast shows before saving. If any field returns null text, requireNonNull throws before
     * save runs, so nothing is stored.
     */
    private void saveDetails() {
        UiMessages.showToast(R.string.message_user_details_saved);
        UserDetails.INSTANCE.save(KaneApp.appContext, Objects.requireNonNull(nameInput.getText()).toString(), Objects.requireNonNull(companyInput.getText()).toString(),
                Objects.requireNonNull(addressInput.getText()).toString(), Objects.requireNonNull(telephoneInput.getText()).toString(), Objects.requireNonNull(faxInput.getText()).toString(), Objects.requireNonNull(emailInput.getText()).toString() );
        // Sets the crash-report user id to the email just saved.
        FirebaseCrashlytics.getInstance().setUserId(emailInput.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextInputLayout           inputLayout;
        View                        rootView;

        // Reuses an existing view instead of building a new one.
        if (getView() != null)
            rootView = getView();
        else
            rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView != null) {
            inputLayout = rootView.findViewById(R.id.textInputLayout_name);
            // Each input is paired with its TextInputLayout, which gets the hint, and the field is
            // filled from the matching UserDetails value.
            nameInput = rootView.findViewById(R.id.editText_name);
            inputLayout.setHint(getString(R.string.label_user_details_name));
            nameInput.setText(UserDetails.INSTANCE.userName);
            // Hide keypad
            UiHelper.hideKeyboard(inputLayout);
            inputLayout = rootView.findViewById(R.id.textInputLayout_company);
            companyInput = rootView.findViewById(R.id.editText_company);
            inputLayout.setHint(getString(R.string.label_user_details_company));
            companyInput.setText(UserDetails.INSTANCE.companyName);
            inputLayout = rootView.findViewById(R.id.textInputLayout_address);
            addressInput = rootView.findViewById(R.id.editText_address);
            inputLayout.setHint(getString(R.string.label_user_details_address));
            addressInput.setText(UserDetails.INSTANCE.address);
            inputLayout = rootView.findViewById(R.id.textInputLayout_telephone);
            telephoneInput = rootView.findViewById(R.id.editText_telephone);
            inputLayout.setHint(getString(R.string.label_user_details_telephone));
            telephoneInput.setText(UserDetails.INSTANCE.telephone);
            inputLayout = rootView.findViewById(R.id.textInputLayout_fax);
            faxInput = rootView.findViewById(R.id.editText_fax);
            inputLayout.setHint(getString(R.string.label_user_details_fax));
            faxInput.setText(UserDetails.INSTANCE.fax);
            inputLayout = rootView.findViewById(R.id.textInputLayout_email);
            emailInput = rootView.findViewById(R.id.editText_email);
            inputLayout.setHint(getString(R.string.label_user_details_email));
            emailInput.setText(UserDetails.INSTANCE.email);
            Button button = rootView.findViewById(R.id.button_save);

            // The save button is wired last, after all six inputs are assigned, so saveDetails
            // always finds them set.
            button.setOnClickListener(view -> onSaveClick(view));
        }
        return rootView;
    }
}

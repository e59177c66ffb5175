/*
 * Runs a timed onboarding sequence that swaps fragments into frame_layout and collects the user's
 * name and contact details, then finishes with RESULT_OK. Each screen is a Runnable posted on one
 * Handler: its show method replaces or reveals content and then posts the next step after a fixed
 * delay, while animStep and buttonStep record how far the sequence has got. onResume calls
 * advanceAnimStep to start or restart at the recorded step, onPause cancels every pending step,
 * and the Continue button moves the sequence past the name and details screens. Edits go into
 * working profile fields that are read from and written back to UserDetails.INSTANCE.
 */
package com.norsarix.live.secondaryActivities;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norsarix.components.BaseActivity;
import com.norsarix.components.KaneApp;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.BasicViewFragment;
import com.norsarix.user.UserDetails;
import com.norsarix.util.TextHelper;

import androidx.transition.TransitionManager;

public class WelcomeActivity extends BaseActivity
{
    private FragmentActivity fragmentHost;
    private Handler handler;
    private FrameLayout frameLayout;
    /**
     * Which form the Continue button is completing: 0 for the name step, 1 for the details step;
     * onContinueClicked never raises it above 1.
     */
    private int buttonStep = 0;
    private Button continueButton;
    /**
     * Screen the sequence has reached, as read by advanceAnimStep: 0 start, 1 first welcome plus
     * name entry, 2 second welcome plus details, 3 thanks. It is saved and restored with the
     * instance state, so a recreated activity resumes at the same screen.
     */
    private int animStep = 0;
    /**
     * Working copies of the profile, filled by loadProfile, changed by the text watchers and
     * written back by saveProfile.
     */
    private String name, address, company, telephone, fax, email;
    private LinearLayout continueLayout;
    private TextView disclaimerText;

    private Runnable startRunnable;
    /**
     * Builds one Runnable per screen and keeps each in a field, so the post methods and
     * cancelPendingSteps can remove a pending instance by identity; this must run before any post
     * method, which passes these fields to the handler.
     */
    private void initRunnables()
    {
        startRunnable = () -> {
            showStart();
        };
        welcome01Runnable = () -> {
            showWelcome01();
        };
        nameStepRunnable = () -> {
            showNameStep();
        };
        welcome02Runnable= () -> {
            showWelcome02();
        };
        detailsStepRunnable = () -> {
            showDetailsStep();
        };
        thanksRunnable = () -> {
            showThanks();
        };
        cancelPendingSteps();
    }

    /**
     * Copies the stored profile into the working fields so the name and detail screens open
     * pre-filled.
     */
    private void loadProfile()
    {
        name = UserDetails.INSTANCE.userName;
        company = UserDetails.INSTANCE.companyName;
        address = UserDetails.INSTANCE.address;
        telephone = UserDetails.INSTANCE.telephone;
        fax = UserDetails.INSTANCE.fax;
        email = UserDetails.INSTANCE.email;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Passed to BasicViewFragment.newInstanceFromActivity by every screen.
        fragmentHost = this;
        // Created on the UI thread, so posted steps run on the main looper and may touch views.
        handler = new Handler();
        setContentView(R.layout.activity_welcome);
        // The caller sees a cancelled result unless the thanks screen reaches finishWithResult.
        setResult(RESULT_CANCELED);
        frameLayout = findViewById(R.id.frame_layout);
        continueLayout = findViewById(R.id.layout_continue);
        continueButton = findViewById(R.id.button_continue);
        disclaimerText = findViewById(R.id.textView_profile_disclaimer);
        loadProfile();
        initRunnables();
        if (continueButton != null)
        {
            continueButton.setOnClickListener(this::onContinueClicked);
        }
    }

    private Runnable welcome01Runnable;
    /**
     * Each post method first removes its own pending runnable, so at most one copy of a step is
     * queued and a second call restarts the delay.
     */
    private void postWelcome01(long delay)
    {
        handler.removeCallbacks(welcome01Runnable);
        handler.postDelayed(welcome01Runnable, delay);
    }

    private void showWelcome01()
    {
        // A delayed post can arrive after finish(), so the step is skipped rather than run a
        // fragment transaction on an activity that is going away.
        if (isFinishing() || isDestroyed())
        {
            return;
        }
        continueLayout.setVisibility(View.GONE);
        replaceFragment(BasicViewFragment.newInstanceFromActivity(false, R.layout.fragment_welcome_01, 0, fragmentHost));
        // Name entry appears 2000 ms after the first welcome screen.
        postNameStep(2000);
    }

    private Runnable nameStepRunnable;
    private void postNameStep(long delay)
    {
        handler.removeCallbacks(nameStepRunnable);
        handler.postDelayed(nameStepRunnable, delay);
    }

    private void showNameStep()
    {
        if (isFinishing() || isDestroyed())
        {
            return;
        }
        // Animates the visibility changes made below within frameLayout.
        TransitionManager.beginDelayedTransition(frameLayout);
        // Looked up across the activity's whole view tree, which includes the current fragment's
        // views; if the name layout is absent the step shows nothing and adds no watcher.
        LinearLayout nameLayout = findViewById(R.id.layout_name);
        TextView nameText = findViewById(R.id.editText_name);
        if (nameLayout != null)
        {
            nameLayout.setVisibility(View.VISIBLE);
            continueLayout.setVisibility(View.VISIBLE);
            // With a stored name the field is pre-filled and Continue is enabled at once; with a
            // blank one the button keeps its current state until the watcher sees text.
            if (!TextHelper.isBlank(name))
            {
                nameText.setText(name);
                continueButton.setEnabled(true);
            }
            nameText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    // Every edit updates name and enables Continue only while TextHelper.isBlank
                    // reports text, so clearing the field disables it again.
                    name = editable.toString();
                    if (!TextHelper.isBlank(editable.toString()))
                    {
                        continueButton.setEnabled(true);
                    }
                    else
                    {
                        continueButton.setEnabled(false);
                    }
                }
            });
        }
    }

    private Runnable welcome02Runnable;

    private void postWelcome02(long delay)
    {
        handler.removeCallbacks(welcome02Runnable);
        handler.postDelayed(welcome02Runnable, delay);
    }

    private void showWelcome02()
    {
        if (isFinishing() || isDestroyed())
        {
            return;
        }
        TransitionManager.beginDelayedTransition(frameLayout);
        // Continue stays hidden while the second welcome screen plays; showDetailsStep shows it
        // again 2000 ms later.
        continueLayout.setVisibility(View.GONE);
        replaceFragment(BasicViewFragment.newInstanceFromActivity(false, R.layout.fragment_welcome_02, 0, fragmentHost));
        postDetailsStep(2000);
    }

    private Runnable detailsStepRunnable;
    private void postDetailsStep(long delay)
    {
        handler.removeCallbacks(detailsStepRunnable);
        handler.postDelayed(detailsStepRunnable, delay);
    }

    private void showDetailsStep()
    {
        if (isFinishing() || isDestroyed())
        {
            return;
        }
        TransitionManager.beginDelayedTransition(frameLayout);
        // Each detail field is pre-filled from its working copy and then watched, so later edits
        // overwrite company, address, telephone, fax and email; a field missing from the layout is
        // skipped.
        ScrollView detailsScrollView = findViewById(R.id.scrollview_details);
        if (detailsScrollView != null)
        {
            detailsScrollView.setVisibility(View.VISIBLE);
            EditText companyText = findViewById(R.id.editText_company);
            if (companyText != null)
            {
                // Setting the text before the watcher is added keeps the pre-fill from firing
                // afterTextChanged.
                companyText.setText(company);
                companyText.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        company = editable.toString();
                    }
                });
            }
            EditText addressText = findViewById(R.id.editText_address);
            if (addressText != null)
            {
                addressText.setText(address);
                addressText.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        address = editable.toString();
                    }
                });
            }
            EditText telephoneText = findViewById(R.id.editText_telephone);
            if (telephoneText != null)
            {
                telephoneText.setText(telephone);
                telephoneText.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        telephone = editable.toString();
                    }
                });
            }
            EditText faxText = findViewById(R.id.editText_fax);
            if (faxText != null)
            {
                faxText.setText(fax);
                faxText.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        fax = editable.toString();
                    }
                });
            }
            EditText emailText = findViewById(R.id.editText_email);
            if (emailText != null)
            {
                emailText.setText(email);
                emailText.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        email = editable.toString();
                    }
                });
            }
            // Continue becomes Done and is enabled whatever the fields contain, so the details can
            // be left blank; the next click is handled as buttonStep 1.
            continueButton.setText(R.string.button_done);
            continueButton.setEnabled(true);
            continueLayout.setVisibility(View.VISIBLE);
            disclaimerText.setVisibility(View.VISIBLE);
        }
    }

    private Runnable thanksRunnable;
    private void postThanks(long delay)
    {
        handler.removeCallbacks(thanksRunnable);
        handler.postDelayed(thanksRunnable, delay);
    }

    private void showThanks()
    {
        if (isFinishing() || isDestroyed())
        {
            return;
        }
        TransitionManager.beginDelayedTransition(frameLayout);
        continueLayout.setVisibility(View.GONE);
        disclaimerText.setVisibility(View.GONE);
        replaceFragment(BasicViewFragment.newInstanceFromActivity(false, R.layout.fragment_welcome_thanks, 0, fragmentHost));
        // Finishes with RESULT_OK 2500 ms after the thanks screen appears.
        handler.postDelayed(() -> {
            finishWithResult();
        }, 2500);
    }

    private void finishWithResult()
    {
        setResult(RESULT_OK);
        finish();
    }

    private void onContinueClicked(View view)
    {
        // Worked trace: on the name screen animStep is 1 and buttonStep 0; a click makes them 2
        // and 1, saves, and queues the second welcome screen. On the details screen a click makes
        // animStep 3, queues the thanks screen and saves again.
        switch (buttonStep)
        {
            case 0:
                animStep++;
                buttonStep++;
                saveProfile();
                advanceAnimStep();
                break;
            case 1:
                animStep++;
                // advanceAnimStep only posts a runnable, so saveProfile completes before the
                // thanks screen is built.
                advanceAnimStep();
                saveProfile();
                break;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops the chain so no step fires while paused; onResume restarts it from animStep.
        cancelPendingSteps();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("anim", animStep);
        outState.putInt("button", buttonStep);
    }

    /**
     * Runs before onResume, so advanceAnimStep sees the restored step; a missing key starts again
     * from 0.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            animStep = savedInstanceState.getInt("anim", 0);
            buttonStep = savedInstanceState.getInt("button", 0);
        }
    }

    @Override
    protected void onResume()
    {
        beforeResume();
        super.onResume();
        // Entry and re-entry point for the sequence: a resume at step 1 jumps straight to the
        // first welcome screen, skipping the 3000 ms start screen.
        advanceAnimStep();
    }

    /**
     * Removes every queued screen step from the handler; called from initRunnables and onPause.
     */
    private void cancelPendingSteps()
    {
        handler.removeCallbacks(startRunnable);
        handler.removeCallbacks(welcome01Runnable);
        handler.removeCallbacks(nameStepRunnable);
        handler.removeCallbacks(welcome02Runnable);
        handler.removeCallbacks(detailsStepRunnable);
        handler.removeCallbacks(thanksRunnable);
    }

    private void replaceFragment(Fragment fragment)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in_full, R.anim.fade_out_full);
        ft.replace(R.id.frame_layout, fragment, "");
        // commitNow applies the replacement synchronously, so the new fragment is in place when
        // the show method returns and before its follow-up step is posted.
        ft.commitNow();
    }

    // Shows the screen that belongs to the current animation step
    private void advanceAnimStep()
    {
        switch (animStep)
        {
            case 0:
                postStart();
                // Case 0 advances animStep itself, so after a pause or recreation the start screen
                // is not shown again.
                animStep++;
                break;
            case 1:
                // Steps 1 to 3 post with no delay; each screen then chains its own delayed
                // follow-up.
                postWelcome01(0);
                break;
            case 2:
                postWelcome02(0);
                break;
            case 3:
                postThanks(0);
                break;
        }
    }

    private void postStart()
    {
        handler.removeCallbacks(startRunnable);
        handler.postDelayed(startRunnable, 0);
    }

    private void showStart()
    {
        if (isFinishing() || isDestroyed())
        {
            return;
        }
        replaceFragment(BasicViewFragment.newInstanceFromActivity(false, R.layout.fragment_welcome_start, 0, fragmentHost));
        postWelcome01(3000);
    }

    /**
     * Writes all six working fields to UserDetails.INSTANCE and tags Crashlytics reports with the
     * entered name.
     */
    private void saveProfile()
    {
        UserDetails.INSTANCE.save(KaneApp.appContext, this.name, this.company, this.address, this.telephone, this.fax, this.email);
        FirebaseCrashlytics.getInstance().setUserId(name);
    }
}

/*
 * Drives a SingleTouchDrawingView whose drawing can be written to, or reloaded from, sign.png in
 * the personal_data files folder. Button handlers forward to the drawing view. The fragment
 * receives the view's DrawingListener callbacks and uses them to enable or disable save, undo,
 * clear and revert. On recreation, onSaveInstanceState stores the drawn paths, the image-loaded
 * flag and the first-creation flag, and onActivityCreated reads them back. onResume then reloads
 * the file when needed and reapplies the paths. The listener is added in onResume and removed in
 * onPause, so button states change only while the screen is in the foreground.
 */
package com.norsarix.live.devicepicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.norsarix.components.BaseSlideActivity;
import com.norsarix.components.SingleTouchDrawingView;
import com.norsarix.components.SerializablePath;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.R;
import com.norsarix.live.AppLog;
import com.norsarix.slide.SlideActivity;
import com.norsarix.util.ScreenInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * Lets the user draw, save and restore a signature.
 */
public class SignatureCreatorFragment extends BaseRevealFragment implements SingleTouchDrawingView.DrawingListener
{


	private SingleTouchDrawingView signatureView;


	private Button saveButton, undoButton, clearButton, revertButton;
	/**
	 * Paths restored from saved state in onActivityCreated and handed back to the drawing view in
	 * onResume; null when there was no saved state.
	 */
	private ArrayList<SerializablePath> signaturePaths;


	/**
	 * hasPendingSignature marks that the saved file should be loaded on the next onResume.
	 * firstViewCreated stays true only until the first onActivityCreated finishes, so the file
	 * loads on its own the first time, but after recreation only if an image had been loaded
	 * before.
	 */
	private boolean hasPendingSignature = false, firstViewCreated = true;


	/**
	 * One file serves the save button, the revert button and the automatic load in onResume.
	 */
	private final File signatureFile = FileUtils.getFileInFilesDir("sign.png", "personal_data");


	/**
	 * Picks the portrait or landscape layout depending on the current orientation.
	 */
	private static Bundle createArguments(FragmentActivity activity)
	{
		final Bundle args = new Bundle();
		// The landscape layout is chosen only when the screen isn't in compact layout and the
		// orientation value isn't 1. Anything else, including every compact screen, gets the
		// portrait layout.
		if(!ScreenInfo.INSTANCE.isCompactLayout() && ScreenInfo.INSTANCE.getScreenOrientation(activity) != 1)
		{
			int layout;
			layout = R.layout.fragment_signature_creator_int_landscape;

			args.putInt("layout", layout);
		}
		else
		{
			args.putInt("layout", R.layout.fragment_signature_creator_int_portrait);
		}

		return args;
	}


	private void onSaveClick(View view)
	{
		AppLog log = AppLog.getInstance();

		log.log(2,"SignatureCreator -> Save");

		// Writes the current drawing to the signature file; the toast is shown after the call
		// returns, with no check on its outcome.
		signatureView.saveToFile(signatureFile);
		UiMessages.showToast(R.string.message_file_saved);
	}


	@SuppressWarnings("UnusedParameters")
	private void onClearClick(View view)
	{
		AppLog log = AppLog.getInstance();

		log.log(2,"SignatureCreator -> Clear");

		// Dropping the pending flag stops a later onResume from reloading the saved signature over
		// the blank canvas.
		hasPendingSignature = false;
		signatureView.clear();
	}


	@SuppressWarnings("UnusedParameters")
	private void onUndoClick(View view)
	{
		AppLog log = AppLog.getInstance();

		log.log(2,"SignatureCreator -> Undo");

		signatureView.undo();
	}


	@SuppressWarnings("UnusedParameters")
	private void onRevertClick(View view)
	{
		AppLog log = AppLog.getInstance();

		log.log(2,"SignatureCreator -> Revert");

		// The canvas is cleared before loading, so only the saved signature remains afterwards.
		signatureView.clear();
		signatureView.loadFromFile(signatureFile);
	}


	private void openSignatureCreator()
	{
		// Shows a fresh instance in the root area with no back button. The activity is passed so
		// the new instance can pick its layout and slide origin.
		SignatureCreatorFragment frag =
				SignatureCreatorFragment.newInstance(false, getTitleResId(),
						getActivity());
		showInRoot(getActivity(), frag, getTitleResId());
	}


	public static SignatureCreatorFragment newInstance(boolean showBackButton, @StringRes int name,
	                                                   FragmentActivity activity)
	{
		final Bundle args = createArguments(activity);
		args.putBoolean("enableBackButton", showBackButton);
		args.putInt("name", name);

		// A slide activity supplies the reveal origin; any other activity gets NaN for both
		// coordinates.
		if(activity instanceof BaseSlideActivity)
		{
			SlideActivity slideActivity = (BaseSlideActivity) activity;
			args.putFloat("fromX", slideActivity.getSlideX());
			args.putFloat("fromY", slideActivity.getSlideY());
		}
		else
		{
			args.putFloat("fromX", Float.NaN);
			args.putFloat("fromY", Float.NaN);
		}

		final SignatureCreatorFragment frag = new SignatureCreatorFragment();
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

		// A new instance is opened on the UI thread only when animateOnStart is set; otherwise
		// this call has no further effect.
		if(getActivity() != null && !getActivity().isFinishing() && animateOnStart)
		{
			getActivity().runOnUiThread(
					this::openSignatureCreator);
		}
	}


	@Override
	public void onDrawingStarted()
	{
		// While a stroke is being drawn, only clear is available. onPathCountChanged enables undo,
		// save and (if the file exists) revert once the path count becomes non-zero.
		undoButton.setEnabled(false);
		clearButton.setEnabled(true);
		revertButton.setEnabled(false);
		saveButton.setEnabled(false);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Reads the keys written by onSaveInstanceState; the key strings in both methods must
		// match.
		if(savedInstanceState != null)
		{
			final ArrayList<SerializablePath> importedPaths =
					(ArrayList<SerializablePath>) savedInstanceState.getSerializable("sig");

			signaturePaths = importedPaths;

			if(importedPaths != null)
			{
				for(SerializablePath path : importedPaths)
				{
				}
			}

			signatureView.setLoadedImage(savedInstanceState.getBoolean("onImageLoaded"));
			firstViewCreated = savedInstanceState.getBoolean("firstTimeViewCreated");
		}

		// Marks the file for loading if it exists and either this is the first creation or an
		// image was loaded before recreation. For example, after a rotation with only hand-drawn
		// strokes and no loaded image, the file is not reloaded.
		if(signatureFile != null && signatureFile.exists() && (signatureView.isImageLoaded() || firstViewCreated))
		{
			hasPendingSignature = true;
		}

		// Cleared after the check, so only the first onActivityCreated triggers the automatic
		// load; the false value is then carried through later saved states.
		firstViewCreated = false;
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

		if(v != null)
		{
			// Each button is null-checked, so a layout without one of them still inflates. Save
			// and revert start disabled until onPathCountChanged enables them.
			signatureView = v.findViewById(R.id.signature_view);

			saveButton = v.findViewById(R.id.signature_save_button);

			if(saveButton != null)
			{
				saveButton.setOnClickListener(this::onSaveClick);
				saveButton.setEnabled(false);
			}

			clearButton = v.findViewById(R.id.signature_clear_button);

			if(clearButton != null)
			{
				clearButton.setOnClickListener(this::onClearClick);
			}

			undoButton = v.findViewById(R.id.signature_undo_button);

			if(undoButton != null)
			{
				undoButton.setOnClickListener(this::onUndoClick);
			}

			revertButton = v.findViewById(R.id.signature_revert_button);

			if(revertButton != null)
			{
				revertButton.setOnClickListener(this::onRevertClick);
				revertButton.setEnabled(false);
			}

			TextView title = v.findViewById(R.id.banner_title);

			if(title != null)
			{
				title.setText(R.string.menu_create_signature);
			}
		}

		return v;
	}


	@Override
	public void onPause()
	{
		super.onPause();

		// Pairs with the addDrawingListener call in onResume, so no button-state callbacks arrive
		// while the fragment is paused.
		signatureView.removeDrawingListener(this);
	}


	@Override
	public void onResume()
	{
		super.onResume();

		signatureView.measure(0, 0);

		// Loads the saved image if one was showing before or onActivityCreated marked it pending;
		// restored paths are applied after that load.
		if(signatureView.isImageLoaded() || hasPendingSignature)
		{
			signatureView.loadFromFile(signatureFile);
		}

		if(signaturePaths != null)
		{
			signatureView.setPathList(signaturePaths);
		}

		signatureView.addDrawingListener(this);
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The path list is stored as a Serializable under "sig" and read back under the same key
		// in onActivityCreated.
		outState.putSerializable("sig", signatureView.getPathList());
		outState.putBoolean("onImageLoaded", signatureView.isImageLoaded());
		outState.putBoolean("firstTimeViewCreated", firstViewCreated);
	}


	@Override
	public void onPathCountChanged(final int numberOfSignaturePaths)
	{
		// With no paths, clear stays enabled only while a loaded image is showing; save and revert
		// keep whatever state they had.
		if(numberOfSignaturePaths == 0)
		{
			undoButton.setEnabled(false);

			if(signatureView.isImageLoaded())
			{
				clearButton.setEnabled(true);
			}
			else
			{
				clearButton.setEnabled(false);
			}
		}
		else
		{
			clearButton.setEnabled(true);
			undoButton.setEnabled(true);
			saveButton.setEnabled(true);
			// Revert is offered only when a saved file exists to go back to.
			revertButton.setEnabled(signatureFile != null && signatureFile.exists());
		}
	}
}

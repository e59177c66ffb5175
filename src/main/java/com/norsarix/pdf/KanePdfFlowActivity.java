package com.norsarix.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norsarix.PreferenceStore;
import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceListener;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.helper.AlertDialogFragment;
import com.norsarix.helper.KaneUCrop;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.AppLog;
import com.norsarix.live.R;
import com.norsarix.services.location.LocationReporter;
import com.norsarix.services.location.LocationTracker;
import com.norsarix.services.parts.GPSPack;
import com.norsarix.tabbuttonview.TabButtonView;
import com.norsarix.util.BitmapUtils;
import com.norsarix.util.Logger;
import com.norsarix.util.TextHelper;
import com.norsarix.util.UiHelper;
import com.pspdfkit.document.sharing.DocumentSharingManager;
import com.pspdfkit.document.sharing.SharingOptions;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.StampAnnotation;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.ui.PdfActivity;
import com.pspdfkit.ui.forms.FormEditingBar;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.utils.Size;
import com.pspdfkit.forms.FormOption;
import com.pspdfkit.forms.ChoiceFormElement;
import com.pspdfkit.forms.TextFormElement;
import com.pspdfkit.forms.TextFormField;
import com.pspdfkit.forms.FormElement;
import com.pspdfkit.forms.FormField;
import com.squareup.picasso.Target;
import com.yalantis.ucrop.UCrop;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * PDF viewer that walks the user through the stages passed in the "flowPackage" extra, setting
 * form widget flags for each stage, then validates and shares the document. It can also add camera
 * photos and a location stamp to page pageIndex. Device connection changes only update mode.
 */
public class KanePdfFlowActivity extends PdfActivity implements AnnotationProvider.OnAnnotationUpdatedListener, AlertDialogFragment.AlertDialogListener, DeviceListener {

    protected Animation zoomInAnimation;
    protected Animation zoomOutAnimation;
    protected Animation zoomOutInAnimation;

    private ArrayList<String> signatures;

    protected FloatingActionButton shareFab;
    protected FloatingActionButton multiActionFab;
    protected TabButtonView nextButton;
    private TabButtonView exitButton;
    protected boolean multiActionEnabled;

    private ArrayList<FlowPackage> flowPackages;

    protected Handler mainHandler;
    private ExecutorService executor;

    private boolean messageShown;
    private int stage = 1;

    protected DeviceSession currentDevice;
    protected int mode = 0;

    private boolean hasCustomClick;
    private View.OnClickListener customClickListener;

    protected String cameraImagePath;
    protected io.reactivex.disposables.CompositeDisposable disposables;

    protected PdfDocument document;

    protected List<FormField> formFields;
    private FormField currentFormField;
    protected FormElement selectedFormElement;
    private String exceptionText;

    private Target picassoTarget;

    private int mapObjectCount = 0;
    private int pageIndex = 0;

    /**
     * Default click action of the share FAB. Checks whether the current form field holds the
     * exception value and then validates the form (including the signatures when required)
     * before sharing the document.
     *
     * @param context the calling context/activity
     * @param view the view that has been clicked
     */
    private void onSignClick(Activity context, View view) {

        boolean checkComplete = false;

        if(currentFormField != null) {
            if(currentFormField instanceof TextFormField) {
                TextFormElement element = (TextFormElement) currentFormField.getFormElement();
                String title = element.getText();
                // A null exceptionText never matches.
                if (title != null && title.equalsIgnoreCase(exceptionText)) {
                    checkComplete = true;
                }
            } else if(currentFormField instanceof com.pspdfkit.forms.ChoiceFormField) {
                List selected = ((ChoiceFormElement) currentFormField.getFormElement()).getSelectedIndexes();
                List<FormOption> choices = ((ChoiceFormElement) currentFormField.getFormElement()).getOptions();
                // Only the first selected index is compared, and the choice is looked up by that
                // index.
                if (selected.size() > 0) {
                    FormOption choice = choices.get((Integer) selected.get(0));
                    if(choice != null && choice.getLabel().equalsIgnoreCase(exceptionText)) {
                        checkComplete = true;
                    }
                }
            }
        }

        // The signature check is used only when the checked field's value equals exceptionText
        // (ignoring case) and at least one signature name was passed in. Every other case,
        // including no field, uses plain validation.
        if(checkComplete && signatures.size() > 0) {
            PdfHelper.observeFieldsByName(context, disposables,document.getFormProvider(), this::shareDocument, R.string.message_pdf_please_complete_sign, signatures);
        } else {
            PdfHelper.observeEmptyFields(context, disposables,document.getFormProvider(), this::shareDocument, R.string.message_pdf_please_complete_sign);
        }

    }

    /**
     * Set a custom click listener for the share FAB.
     *
     * @param customClickListener the click listener for the button
     */
    protected void setCustomClickListener(View.OnClickListener customClickListener) {
        hasCustomClick = true;
        this.customClickListener = customClickListener;
    }

    /**
     * Sets the flags of the given annotation. If editable is true only the print flag
     * is set, otherwise the annotation is locked and made read-only.
     *
     * @param annotation the annotation to modify
     * @param editable whether the annotation stays editable
     */
    protected void setAnnotationLocked(com.pspdfkit.annotations.Annotation annotation, boolean editable) {
        // The second argument means editable. True leaves the annotation with PRINT only, and
        // false applies LOCKED, LOCKEDCONTENTS and READONLY.
        if (editable) {
            annotation.setFlags(EnumSet.of(com.pspdfkit.annotations.AnnotationFlags.PRINT));
        } else {
            annotation.setFlags(EnumSet.of(com.pspdfkit.annotations.AnnotationFlags.LOCKED, com.pspdfkit.annotations.AnnotationFlags.LOCKEDCONTENTS, com.pspdfkit.annotations.AnnotationFlags.READONLY));
        }
    }

    /**
     * Sets the page that captured images and the location stamp are added to.
     *
     * @param pageId the page to assign the target annotation to
     */
    protected void setPageIndex2(int pageId) {
        // An index at or past the page count is logged and ignored. Negative values, and any value
        // set while the fragment is missing, are accepted.
        if(getPdfFragment() != null && pageId >= getPdfFragment().getPageCount()) {
            Logger.error("KanePDFFlow", "Assigned images to a page that doesn't exist!");
        } else {
            this.pageIndex = pageId;
        }
    }

    /**
     * Gets the current page index set for the target
     * images/attachments.
     *
     * @return the current page index
     */
    protected int getPageIndex2() {
        return this.pageIndex;
    }

    /**
     * Called when the share FAB is pressed, advances to the next stage.
     *
     * @param view the view that was pressed
     */
    private void onShareFabClick(View view) {
        advanceStage();
    }

    /**
     * Called when the exit button is pressed, finishes the document and returns
     * to the previous screen.
     *
     * @param view the view that was pressed
     */
    private void onExitClick(View view) {
        overridePendingTransition(0, R.anim.exit_to_bottom);
        finish();
    }

    /**
     * Displays a toast with the current page number, used for documents with more than one page.
     */
    private void showPageNumber() {
        // The page index is zero-based, so the first of three pages shows as 1 of 3.
        UiMessages.showToastText(
                String.format(
                        getString(R.string.message_page_of_page),
                        getPdfFragment().getPageIndex() + 1,
                        getPdfFragment().getPageCount()
                )
        );
    }

    /**
     * Locks all form fields in the document by setting annotation flags. In addition,
     * does not allow completed fields to process input clicks.
     */
    private void lockAllAnnotations() {
        //apply annotation flags from this flow
        for(FormField field : formFields) {
            List<FormElement> widgets = field.getFormElements();

            for(FormElement widget : widgets) {
                //make it transparent so we can't drag it again
                widget.getAnnotation().setFillColor(androidx.core.content.ContextCompat.getColor(this, R.color.transparent));
                widget.getAnnotation().setFlags(EnumSet.of(com.pspdfkit.annotations.AnnotationFlags.LOCKED, com.pspdfkit.annotations.AnnotationFlags.LOCKEDCONTENTS, com.pspdfkit.annotations.AnnotationFlags.READONLY));
            }
        }

        // The cache is invalidated once, after every widget has been changed, not once per widget.
        document.invalidateCache();
    }

    /**
     * Applies the annotation flags for the current package to the form fields within this activity.
     * If the package is flagged, only the entries declared in @entries should be the ones that
     * require activation as all others should remain locked. If the package is not flagged, any
     * annotations not declared in @entries should become locked.
     *
     * @param aPackage the {@link FlowPackage} being used to apply annotation flags.
     */
    private void applyStageFlags(FlowPackage aPackage) {
        //apply annotation flags from this flow to everything except these
        //flagged entries
        for(FormField field : formFields) {
            List<FormElement> widgets = field.getFormElements();

            for(FormElement widget : widgets) {
                // A flagged package leaves only its listed widgets editable and locks every other
                // widget. An unflagged package does the reverse: its listed widgets are locked and
                // every other widget stays editable.
                if(aPackage.isFlagged()) {
                    if (aPackage.getEntries().contains(widget.getFullyQualifiedName())) {
                        setAnnotationLocked(widget.getAnnotation(), true);
                    } else {
                        setAnnotationLocked(widget.getAnnotation(), false);
                    }
                } else {
                    if (aPackage.getEntries().contains(widget.getFullyQualifiedName())) {
                        setAnnotationLocked(widget.getAnnotation(), false);
                    } else {
                        setAnnotationLocked(widget.getAnnotation(), true);
                    }
                }
            }
        }

        document.invalidateCache();
    }

    /**
     * Shows the FAB if it is currently hidden. Called from
     * {@link #showStage(int)}.
     */
    private void showFabIfHidden() {
        if(shareFab.getVisibility() != View.VISIBLE) {
            // This runs on the executor thread, so the view change is posted to the main thread.
            mainHandler.post(this::showShareFab);
        }
    }

    /**
     * Enables the Next Page button when more than one image annotation is attached. Called
     * from {@link #refreshImageAnnotations(AnnotationProvider)}.
     */
    private void updateNextButton(List list) throws Exception {
        if (nextButton != null && nextButton.getVisibility() != View.GONE) {
            // The button is enabled only when there are two or more images. A missing button, or
            // one set to GONE, is left untouched.
            if (list.size() <= 1) {
                nextButton.setEnabled(false);
            } else {
                nextButton.setEnabled(true);
            }
        }
    }

    /**
     * Shows the message for the given stage and applies its annotation flags. On the last
     * stage all annotations are locked and the share button is animated.
     *
     * @param i the stage to load, starting from 1
     */
    private void showStage(int i) {
        // With no packages there are no stages. The share button is set up at once and no widget
        // flags are applied.
        if(flowPackages == null || flowPackages.size() == 0) {
            animateShareButton();
        } else {
            // Stages are numbered from 1, so stage i uses package i - 1. Only an i equal to the
            // package count is the final stage. An i above the count matches neither branch and
            // does nothing.
            if (this.flowPackages.size() == i) {
                FlowPackage aPackage = this.flowPackages.get(i - 1);

                // A start time of -1 marks a package whose dialog waits for "Ok". Any other value
                // uses the timed dialog.
                if (!messageShown) {
                    if(aPackage.getStartTime() == -1) {
                        // The last argument is the fragment tag, "Stage" + i without a space. It
                        // must match the lookup in the else branch, while the title keeps the
                        // space.
                        UiMessages.showDialogFragmentWithText(
                                0,
                                "Stage " + i,
                                aPackage.getLabel(),
                                0,
                                "Ok",
                                null, null,
                                null,
                                false,
                                this,
                                0,
                                "Stage" + i
                        );
                    } else {
                        UiMessages.showAutoDismissDialog(
                                "PDF Complete",
                                aPackage.getLabel(),
                                0,
                                this,
                                mainHandler,
                                aPackage.getEndTime(),
                                aPackage.getStartTime(),
                                "Stage" + i
                        );
                    }

                    messageShown = true;
                } else {
                    // After a restore, messageShown is already true, so the dialog is not shown
                    // again. Instead the restored dialog is found by its tag and, for a timed
                    // package, dismissed after getStartTime() milliseconds.
                    DialogFragment dialog = (DialogFragment) UiHelper.findFragmentByTag(this, "Stage" + i);

                    if(dialog != null && aPackage.getStartTime() != -1) {
                        mainHandler.postDelayed(
                                dialog::dismissAllowingStateLoss,
                                aPackage.getStartTime()
                        );
                    }
                }

                try {
                    // The lock runs on the single-thread executor, after any flag job queued
                    // earlier. Once onDestroy has shut the executor down, the submit is rejected
                    // and the stage stops here.
                    executor.submit(() -> lockAllAnnotations());
                } catch(RejectedExecutionException e) {
                    //Ignore it, the executor has already been shut down
                }

                animateShareButton();

                //skip the rest as we're done
                return;
            } else if (i < this.flowPackages.size() && i > 0) {
                FlowPackage aPackage = this.flowPackages.get(i - 1);

                if (!messageShown) {
                    if(aPackage.getStartTime() == -1) {
                        UiMessages.showDialogFragmentWithText(
                                0,
                                "Stage " + i,
                                aPackage.getLabel(),
                                0,
                                "Ok",
                                null, null,
                                null,
                                false,
                                this,
                                0,
                                "Stage" + i
                        );
                    } else {
                        UiMessages.showAutoDismissDialog(
                                "Stage " + i,
                                aPackage.getLabel(),
                                0,
                                this,
                                mainHandler,
                                aPackage.getEndTime(),
                                aPackage.getStartTime(),
                                "Stage" + i
                        );
                    }

                    messageShown = true;
                } else {
                    DialogFragment dialog = (DialogFragment) UiHelper.findFragmentByTag(this, "Stage" + i);

                    if(dialog != null && aPackage.getStartTime() != -1) {
                        mainHandler.postDelayed(
                                dialog::dismissAllowingStateLoss,
                                aPackage.getStartTime()
                        );
                    }
                }

                //apply annotation flags from this flow to everything except these
                //flagged entries
                try {
                    // Both jobs go to the same single-thread executor, so the FAB is shown only
                    // after this stage's flags are applied.
                    executor.submit(() -> applyStageFlags(aPackage));
                    executor.submit(this::showFabIfHidden);
                } catch(RejectedExecutionException e) {
                    //Ignore it, the executor has already been shut down
                }
            }
        }
    }

    /**
     * Advances PDF to next stage (or page, depending on flow).
     */
    private void advanceStage() {
        // The stage is incremented before it is shown, so the first press moves from stage 1 to
        // stage 2. messageShown is reset so the new stage shows its dialog.
        int next = ++stage;
        messageShown = false;
        showStage(next);
    }

    /**
     * Checks if the device has a camera available from which a
     * photo for the PDF can be retrieved.
     *
     * @return <code>true</code> if a camera is available or <code>false</code> if not
     */
    protected boolean hasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Shows the share FAB and (optionally) the multi-action FAB if it can be displayed.
     *
     * @param context the calling activity
     */
    private void showShareButton(Activity context) {
        shareFab.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_share_filled_svg));
        shareFab.setVisibility(View.VISIBLE);
        shareFab.startAnimation(zoomInAnimation);

        if(multiActionEnabled) {
            if(multiActionFab != null) {
                multiActionFab.setVisibility(View.VISIBLE);
                multiActionFab.startAnimation(zoomInAnimation);
            }
        }

        if(multiActionEnabled && multiActionFab != null) {
            if (flowPackages != null && flowPackages.size() > 0 && multiActionFab.getVisibility() != View.VISIBLE) {
                multiActionFab.setVisibility(View.GONE);
                multiActionFab.startAnimation(zoomOutAnimation);
            }
        }
    }

    /**
     * Animates the share FAB and sets its click listener.
     */
    private void animateShareButton() {
        KanePdfFlowActivity host = this;

        // A visible FAB gets the zoom out-in animation, with its icon set when the animation
        // starts. A hidden FAB is shown after a one-second wait instead.
        if(shareFab.getVisibility() == View.VISIBLE) {
            // setAnimationListener replaces any listener set on this shared animation by an
            // earlier call.
            zoomOutInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    shareFab.setImageDrawable(androidx.core.content.ContextCompat.getDrawable((Activity) host, R.drawable.ic_share_filled_svg));
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // 750 ms after the animation ends, the multi-action FAB is hidden if there are
                    // packages and it is not visible.
                    mainHandler.postDelayed(() -> {
                        if (multiActionEnabled && multiActionFab != null) {
                            if (flowPackages != null && flowPackages.size() > 0 && multiActionFab.getVisibility() != View.VISIBLE) {
                                multiActionFab.setVisibility(View.GONE);
                                multiActionFab.startAnimation(zoomOutAnimation);
                            }
                        }
                    }, 750);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            shareFab.startAnimation(zoomOutInAnimation);

            if(multiActionEnabled) {
                if (multiActionFab != null) {
                    multiActionFab.startAnimation(zoomOutInAnimation);
                }
            }
        } else {
            //we may need to animate a little so give it a few - shows on animation end
            mainHandler.postDelayed(() -> showShareButton(host), 1000);
        }

        if(hasCustomClick) {
            shareFab.setOnClickListener(customClickListener);
        } else {
            // Replacing the listener here ends stage stepping: from now on the FAB validates and
            // shares instead of calling advanceStage. This runs after both branches above,
            // including the delayed one.
            shareFab.setOnClickListener(view -> onSignClick(host, view));
        }
    }

    /**
     * Shows the share FAB.
     */
    private void showShareFab() {
        shareFab.setVisibility(View.VISIBLE);
        shareFab.startAnimation(zoomInAnimation);
    }

    /**
     * Looks up the form field whose value is compared against the exception text
     * when the share FAB is clicked.
     *
     * @param fieldName the full name of the form field containing the value we're checking
     */
    private void loadFormField(String fieldName) {
        // An empty name leaves currentFormField unset, so sharing always takes the plain
        // validation path.
        if(fieldName.length() > 0) {
            currentFormField = document.getFormProvider().getFormFieldWithFullyQualifiedName(fieldName);
        }
    }

    /**
     * Creates the image file and starts the camera through
     * {@link #launchCamera(File, long)}.
     *
     * @param delay the time in milliseconds to wait before launching the intent
     */
    protected void takePhoto(long delay) {
        // The name is timestamped and sanitised, then placed under "app_dumping_ground" in the
        // files directory. A null file skips the camera.
        File imageFile = FileUtils.getFileInFilesDir(
                FileUtils.sanitizeFileName(
                        FileUtils.createTimestampedName("PDF_IMAGE", null, null)
                ) + ".png",
                "app_dumping_ground"
        );

        if (imageFile != null) {
            launchCamera(imageFile, delay);
        }
    }

    /**
     * Starts an intent to capture a photo using the default camera. Called by
     * {@link #takePhoto(long)}.
     *
     * @param imageFile the {@link File} to write the image to
     * @param delay the time in milliseconds to wait before launching the intent
     */
    private void launchCamera(File imageFile, long delay) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // The path is stored before the launch so onActivityResult can find the file. The
            // intent starts only if a camera app resolves it.
            cameraImagePath = imageFile.getAbsolutePath();
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getShareUri(cameraImagePath));
            Logger.error("PDF_IMAGE", ">>> 1 Camera Intent Started");
            // The delay runs on the main-thread handler.
            mainHandler.postDelayed(() -> startCameraIntent(takePictureIntent), delay);
        }
    }

    /**
     * Starts the camera intent. Called by {@link #launchCamera(File, long)}.
     *
     * @param takePictureIntent the camera intent that opens
     */
    private void startCameraIntent(Intent takePictureIntent) {
        startActivityForResult(takePictureIntent, 0);
    }

    /**
     * Moves an annotation to z-index 0 on its page.
     *
     * @param document the document containing the annotation
     * @param annotation the annotation to move
     */
    private void moveAnnotationToFront(PdfDocument document, final com.pspdfkit.annotations.Annotation annotation) {
        if(document != null) {
                document.getAnnotationProvider().moveAnnotationAsync(annotation, 0).subscribe();
        }
    }

    /**
     * Adds a newly captured image from the camera to the document, placing it on the current image page. Called from
     * {@link #onActivityResult(int, int, Intent)} after a photo is captured, the capture is cropped
     * and the resulting File is being added to the document.
     *
     * @param document the document the image will be added to
     * @param image    the image to process
     */
    private void addCapturedImage(PdfDocument document, File image) {
        final Size pageSize = document.getPageSize(pageIndex);

        // The target is kept in a field so it stays reachable while the image loads, because
        // Picasso holds targets weakly. A later load replaces this target.
        picassoTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
                if(bitmap != null) {
                    Logger.error("PDF_IMAGE", ">>> 4 Image Loaded (Picasso)");

                    final Bitmap mapBitmap = bitmap;

                    int width = mapBitmap.getWidth();
                    int height = mapBitmap.getHeight();
                    boolean landscape = width >= height;

                    //ensure annotations are scaled to ratio
                    float ratio = landscape ? (float) width / height : (float) height / width;

                    RectF rect;

                    // Example on a 612x792 page: a 1200x900 photo gives a ratio of 1.33 and a
                    // 204x153 box placed at x 403.92, y 486. A 900x1200 photo gives a 198x264 box
                    // at x 216, y 522.72.
                    if (landscape) {
                        //start with a third as the width and derive the height from ratio
                        float mw = pageSize.width / 3.0f;
                        float mh = mw / ratio;
                        rect = new RectF(0, 0, mw, mh);
                        rect.offset(pageSize.width * 0.66f, pageSize.height - (mh * 2));
                    } else {
                        //start with a third as the height and derive the width from ratio
                        float mh = pageSize.height / 3.0f;
                        float mw = mh / ratio;
                        rect = new RectF(0, 0, mw, mh);
                        rect.offset(pageSize.width - (mw * 2), pageSize.height * 0.66f);
                    }

                    final StampAnnotation imageAnnotation = new StampAnnotation(
                            pageIndex,
                            rect,
                            mapBitmap
                    );

                    //add image to the document
                    if (getPdfFragment() != null) {
                        getPdfFragment().addAnnotationToPage(imageAnnotation, true);
                        Logger.error("PDF_IMAGE", ">>> 5 Image added to PDF");
                        if (getPdfFragment().getDocument() != null) {
                            final AnnotationProvider provider = getPdfFragment().getDocument().getAnnotationProvider();
                            io.reactivex.disposables.Disposable mapObjectsReference = provider.getAnnotationsAsync(pageIndex)
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(annotations -> {
                                        //name the image and place it below the map objects in the z-stack
                                        imageAnnotation.setName("IMAGE_" + (annotations.size() - mapObjectCount));
                                        provider.moveAnnotationAsync(imageAnnotation, annotations.size() - mapObjectCount - 1).subscribe();
                                        Logger.error("PDF_IMAGE", ">>> 6 Image z-index changed");
                                    }, Throwable::printStackTrace);

                            disposables.add(mapObjectsReference);
                        }
                    }
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Logger.debug("CP12", e.getMessage());
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // The "file:" prefix turns the absolute path into a URI for the loader.
        com.squareup.picasso.Picasso.get().load("file:" + image.getAbsolutePath()).into(picassoTarget);
    }

    /**
     * Logs the image annotations attached to the current image page.
     */
    protected void refreshImageAttachments(AnnotationProvider provider){
        io.reactivex.disposables.Disposable mapObjectsReference = provider.getAnnotationsAsync(pageIndex)
                .flatMap(Observable::fromIterable)
                .filter(annotation -> annotation instanceof StampAnnotation)
                .cast(StampAnnotation.class)
                .filter(annotation -> annotation.getName() != null && annotation.getName().startsWith("IMAGE_"))
                .toList()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(annotations -> {
                    for(StampAnnotation annotation : annotations) {
                        Logger.debug("KanePDFFlow", annotation.getName() + " => Attached: " + annotation.isAttached());
                    }
                }, Throwable::printStackTrace);

        disposables.add(mapObjectsReference);
    }

    /**
     * Collects the image annotations of the current image page and updates the Next Page
     * button through {@link #updateNextButton(List)}.
     */
    private void refreshImageAnnotations(AnnotationProvider provider) {
        // Only image annotations whose name starts with IMAGE_ (the prefix set in
        // addCapturedImage) are counted, so the map image named location_map is left out.
        io.reactivex.disposables.Disposable mapObjectsReference = provider.getAnnotationsAsync(pageIndex)
                .flatMap(Observable::fromIterable)
                .filter(annotation -> annotation instanceof StampAnnotation)
                .cast(StampAnnotation.class)
                .filter(annotation -> annotation.getName() != null && annotation.getName().startsWith("IMAGE_"))
                .toList()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(annotations -> updateNextButton(annotations), Throwable::printStackTrace);
        disposables.add(mapObjectsReference);
    }

    /**
     * Adds a map of the current location to a PDF. Nothing is done if the document already
     * contains a map stamp.
     *
     * If a location is available, the map is fetched from Google Maps as an image; when that
     * fails with a server error, a local static map is used instead. If no location is
     * available, the static map is used with a "no GPS" note.
     *
     * The bitmap is then passed to {@link #addLocationAnnotations(Bitmap, String, String, String, float, float, float, float)}
     * so that any warnings and details are added as named annotations.
     */
    protected void addLocationStamp() {
        //interrogate document to see if a location stamp already exists
        boolean hasStamp = false;

        // Only stamp annotations are searched, matching the name location_map while ignoring case.
        // A match skips the whole method.
        for(com.pspdfkit.annotations.Annotation stamp : document.getAnnotationProvider().getAllAnnotationsOfType(EnumSet.of(com.pspdfkit.annotations.AnnotationType.STAMP))) {
            if(stamp.getName() != null && stamp.getName().equalsIgnoreCase("location_map")) {
                hasStamp = true;
                break;
            }
        }

        //if we didn't find it, we need to add it
        if(!hasStamp) {
            //pull up document location data
            Location locationData = LocationReporter.getLastLocation();
            boolean hasLocationData = false;
            boolean isOldData = false;

            String locationString = null;
            String w3wString = null;

            GPSPack pack = null;
            final String mapWarning;

            if(locationData != null) {
                hasLocationData = true;
                pack = LocationTracker.getGpsPack();

                // 3600000 ms is one hour. Old data is only logged and is still used.
                if(pack.getElapsedMillis() > 3600000) {
                    isOldData = true;
                }

                locationString = LocationReporter.getLastLocation().getLatitude() + "," + LocationReporter.getLastLocation().getLongitude();

                if(!LocationReporter.isReliable()) {
                    mapWarning = getString(R.string.message_location_likely_spoofed);
                } else {
                    mapWarning = null;
                }

                if(LocationTracker.hasApiKey()) {
                    w3wString = pack.getTag();
                }
            } else {
                mapWarning = null;
                w3wString = null;
            }

            //set up ratio for all map sizes
            final Size pageSize = document.getPageSize(pageIndex);
            final float mapWidth = pageSize.width * 0.4f;
            final float mapHeight = pageSize.height * 0.4f;
            final float mapYOffset = pageSize.height - 100 - (30) - mapHeight;

            if(hasLocationData) {
                if(isOldData) {
                    Logger.debug("CP12", "Got old location");
                }

                if (!TextHelper.isBlank(w3wString)) {
                    Logger.debug("CP12", "w3w: " + w3wString);
                }

                //prepare map image
                String colourHex = Integer.toHexString(androidx.core.content.ContextCompat.getColor(this, R.color.kane_green));

                //If we have an alpha component, trim it out. #FF000000 becomes #000000
                if (colourHex.length() >= 6) {
                    // Example: 0xFF2E7D32 gives "ff2e7d32" and then "2e7d32". A colour whose hex
                    // form has fewer than 6 digits is kept as is, without padding.
                    colourHex = colourHex.substring(colourHex.length() - 6);
                } else {
                    colourHex = colourHex.substring(0);
                }

                final String mapUrl =
                        "https://maps.googleapis.com/maps/api/staticmap?" +
                                "center=" + locationString +
                                "&zoom=13&size=430x300&scale=4&maptype=roadmap" +
                                "&markers=color:0x" + colourHex + "%7Clabel:*%7C" + locationString + "&key=" + getString(R.string.google_maps_key);

                // String.format without a locale uses the default locale, so the decimal separator
                // follows the device setting. Five decimals are shown, e.g. 51.50735.
                final String gpsString = pack.getFormattedTime() + "\nGPS [Lat, Lng]: " + String.format("%.5f", LocationReporter.getLastLocation().getLatitude()) + ", " + String.format("%.5f", LocationReporter.getLastLocation().getLongitude());

                final String w3wText = w3wString;
                final String warning = mapWarning;

                //async job to use picasso target to fetch the image as a bitmap and then pass that bitmap off to the page
                picassoTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
                        if(bitmap != null) {
                            addLocationAnnotations(bitmap, gpsString, w3wText, warning, 35, mapYOffset, mapWidth, mapHeight);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        Logger.debug("CP12", e.getMessage());

                        // Only a failure whose message contains "50" falls back to the static map,
                        // with the no-network note added under any warning. Any other failure adds
                        // no stamp.
                        if (e.getMessage().contains("50")) {
                            String warningText;

                            if(warning != null) {
                                warningText  = warning + "\n" + getString(R.string.label_no_network);
                            } else {
                                warningText = getString(R.string.label_no_network);
                            }

                            addStaticMap(R.drawable.static_kane_map_indexed, gpsString, w3wText, warningText, 35, mapYOffset, mapWidth, mapHeight);
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };

                // The load is asynchronous, so the stamp is added in the callback after this
                // method has returned.
                com.squareup.picasso.Picasso.get().load(mapUrl).into(picassoTarget);
            } else {
                //just use a local map and don't add the coords data
                addStaticMap(R.drawable.static_kane_map_indexed, getString(R.string.label_printout_details_no_gps_available), null, null, 35, mapYOffset, mapWidth, mapHeight);
            }
        }
    }

    /**
     * Adds the named annotations to a PDF given the data contained in the parameters.
     *
     * @param mapBitmap the map tile to process
     * @param gpsDetails the gps string to add below the tile
     * @param otherDetails additional details (what3words); not drawn
     * @param warningDetails any spoofing warnings or otherwise to add to the tile
     * @param xOffset the amount of horizontal padding that is also the left x position of the stamp
     * @param yOffset the vertical position from which the stamp is laid out
     * @param mapWidth the width of the tile
     * @param mapHeight the height of the tile
     */
    protected void addLocationAnnotations(Bitmap mapBitmap, final String gpsDetails, final String otherDetails, final String warningDetails, float xOffset, float yOffset, float mapWidth, float mapHeight) {
        RectF rect;

        if(getPdfFragment() != null) {
            // The map image starts 25 above yOffset, so mapBottom (yOffset + mapHeight) lies 25
            // past the image's far edge. With yOffset 345.2 and height 316.8, the image spans
            // 320.2 to 637 and mapBottom is 662.
            float mapTop = yOffset - 25;  //bound map image
            float mapRight = xOffset + mapWidth;

            rect = new RectF(xOffset, mapTop, mapRight, mapTop + mapHeight);
            com.pspdfkit.annotations.Annotation locationAnnotation = new StampAnnotation(pageIndex, rect, mapBitmap);
            locationAnnotation.setName("location_map");
            locationAnnotation.setFlags(EnumSet.of(com.pspdfkit.annotations.AnnotationFlags.LOCKED, com.pspdfkit.annotations.AnnotationFlags.LOCKEDCONTENTS, com.pspdfkit.annotations.AnnotationFlags.READONLY));
            getPdfFragment().addAnnotationToPage(locationAnnotation, false);
            // mapObjectCount grows by one for every annotation added here, four to six per stamp,
            // and addCapturedImage relies on that count.
            mapObjectCount++;

            //add "GPS Location" text
            float mapBottom = yOffset + mapHeight;
            rect = new RectF(xOffset, mapBottom - 15, mapRight, mapBottom + 5);
            com.pspdfkit.annotations.FreeTextAnnotation gpsLocationAnnotation = new com.pspdfkit.annotations.FreeTextAnnotation(pageIndex, rect, "GPS Location");
            gpsLocationAnnotation.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.white));
            gpsLocationAnnotation.setFontName("Roboto");
            gpsLocationAnnotation.setTextSize(10);
            gpsLocationAnnotation.setTextJustification(com.pspdfkit.annotations.FreeTextAnnotation.FreeTextTextJustification.LEFT);
            gpsLocationAnnotation.setFlags(EnumSet.of(com.pspdfkit.annotations.AnnotationFlags.LOCKED, com.pspdfkit.annotations.AnnotationFlags.LOCKEDCONTENTS, com.pspdfkit.annotations.AnnotationFlags.READONLY));
            getPdfFragment().addAnnotationToPage(gpsLocationAnnotation, false);
            mapObjectCount++;
            moveAnnotationToFront(getPdfFragment().getDocument(), gpsLocationAnnotation);

            // Text boxes stack 50 high from yOffset - 35: in the example the GPS text spans 260.2
            // to 310.2 and the warning the 50 before it. Without GPS details the warning takes the
            // GPS slot.
            float textBottom = yOffset - 35;  //bound gps tag

            if(!TextHelper.isBlank(gpsDetails)) {
                rect = new RectF(xOffset, textBottom - 50, xOffset + 300, textBottom);
                com.pspdfkit.annotations.FreeTextAnnotation gpsAnnotation = new com.pspdfkit.annotations.FreeTextAnnotation(pageIndex, rect, gpsDetails);
                gpsAnnotation.setName("location_gps");
                gpsAnnotation.setColor(Color.BLACK);
                gpsAnnotation.setFontName("Roboto");
                gpsAnnotation.setTextSize(10);
                gpsAnnotation.setFlags(EnumSet.of(com.pspdfkit.annotations.AnnotationFlags.LOCKED, com.pspdfkit.annotations.AnnotationFlags.LOCKEDCONTENTS, com.pspdfkit.annotations.AnnotationFlags.READONLY));
                getPdfFragment().addAnnotationToPage(gpsAnnotation, false);
                mapObjectCount++;
                moveAnnotationToFront(getPdfFragment().getDocument(), gpsAnnotation);
                textBottom -= 50;
            }

            TextHelper.isBlank(otherDetails);

            if(!TextHelper.isBlank(warningDetails)) {
                rect = new RectF(xOffset, textBottom - 50, xOffset + 300, textBottom);
                final com.pspdfkit.annotations.FreeTextAnnotation warningAnnotation = new com.pspdfkit.annotations.FreeTextAnnotation(pageIndex, rect, warningDetails);
                warningAnnotation.setName("location_error");
                warningAnnotation.setColor(Color.RED);
                warningAnnotation.setFontName("Roboto");
                warningAnnotation.setTextSize(12);
                warningAnnotation.setFlags(EnumSet.of(com.pspdfkit.annotations.AnnotationFlags.LOCKED, com.pspdfkit.annotations.AnnotationFlags.LOCKEDCONTENTS, com.pspdfkit.annotations.AnnotationFlags.READONLY));
                getPdfFragment().addAnnotationToPage(warningAnnotation, false);
                mapObjectCount++;
                moveAnnotationToFront(getPdfFragment().getDocument(), warningAnnotation);
            }

            //now add a slight drop-shadow using a shape annotation
            rect = new RectF(xOffset, mapBottom - 5, mapRight, mapBottom);
            // A negative inset grows the rect by 10 on every side.
            rect.inset(-10, -10);
            com.pspdfkit.annotations.SquareAnnotation shadow = new com.pspdfkit.annotations.SquareAnnotation(pageIndex, rect);
            shadow.setFlags(EnumSet.of(com.pspdfkit.annotations.AnnotationFlags.LOCKED, com.pspdfkit.annotations.AnnotationFlags.LOCKEDCONTENTS, com.pspdfkit.annotations.AnnotationFlags.READONLY));
            shadow.setFillColor(androidx.core.content.ContextCompat.getColor(this, R.color.black));
            getPdfFragment().addAnnotationToPage(shadow, false);
            mapObjectCount++;
            moveAnnotationToFront(getPdfFragment().getDocument(), shadow);

            //add a slight border around the map and footnotes
            rect = new RectF(xOffset, 25, mapRight, mapBottom);
            rect.inset(-10, -10);
            com.pspdfkit.annotations.SquareAnnotation border = new com.pspdfkit.annotations.SquareAnnotation(pageIndex, rect);
            border.setFlags(EnumSet.of(com.pspdfkit.annotations.AnnotationFlags.LOCKED, com.pspdfkit.annotations.AnnotationFlags.LOCKEDCONTENTS, com.pspdfkit.annotations.AnnotationFlags.READONLY));
            border.setName("border_map");
            border.setAlpha(1.0f);
            border.setBorderWidth(1.0f);
            border.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.clay_grey));
            border.setFillColor(androidx.core.content.ContextCompat.getColor(this, R.color.white));
            getPdfFragment().addAnnotationToPage(border, false);
            mapObjectCount++;
            moveAnnotationToFront(getPdfFragment().getDocument(), border);
        }
    }

    /**
     * Draws a desaturated, translucent static map image into the document. Called from
     * {@link #addLocationStamp()} when no location is available or the map could not
     * be fetched.
     */
    private void addStaticMap(int resource, String gpsString, String w3wString, String warningString, float xOffset, float yOffset, float mapWidth, float mapHeight) {

        ColorMatrix matrix = new ColorMatrix();
        // 0.3 keeps 30% of the colour saturation, and alpha 150 of 255 leaves the map about 59%
        // opaque.
        matrix.setSaturation(0.3F);

        // The drawable is rendered to an 800x600 bitmap before filtering.
        Bitmap mapBitmap = BitmapUtils.drawableToBitmap(this, resource, 800, 600);
        mapBitmap = BitmapUtils.applyColorFilter(mapBitmap, new ColorMatrixColorFilter(matrix));
        mapBitmap = BitmapUtils.copyWithAlpha(mapBitmap, 150);

        if(mapBitmap != null) {
            addLocationAnnotations(mapBitmap, gpsString, w3wString, warningString, xOffset, yOffset, mapWidth, mapHeight);
        }
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        //store the "don't show again" choice of the info dialog
        if(dialog != null && dialog.getArguments() != null && dialog.getArguments().getInt("DialogType") == 0 && dialog instanceof AlertDialogFragment) {
            boolean isChecked = ((AlertDialogFragment) dialog).isChecked();
            // The preference stores the inverse of the checkbox, so checking it saves false.
            PreferenceStore.INSTANCE.putBooleanPref(this, "pdfFlowMessagePref", !isChecked);
        }
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) { }

    @Override
    public void onNeutralClick(DialogFragment dialog) { }

    @Override
    public void onAnnotationUpdated(com.pspdfkit.annotations.Annotation annotation) { }

    @Override
    public void onAnnotationZOrderChanged(int i, List<com.pspdfkit.annotations.Annotation> list, List<com.pspdfkit.annotations.Annotation> list1) { }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionStatus(DeviceSession deviceSession, int i) {
        // Only the latest state is recorded, and a repeated state returns early.
        if(mode == i) {
            //no change
            return;
        }

        mode = i;
    }

    @Override
    public void onVerificationChanged(DeviceSession deviceSession, boolean b) { }

    @Override
    public void onCreate(Bundle state, PersistableBundle ps) {
        super.onCreate(state, ps);

        FormEditingBar formEditingBar = findViewById(R.id.pspdf__activity_form_editing_bar);
    }

    @Override
    public View onCreateView(View view, String s, Context context, AttributeSet attrs) {
        if (mainHandler != null) {
            return super.onCreateView(view, s, context, attrs);
        }

        mainHandler = new Handler(Looper.getMainLooper());
        currentDevice = DeviceTracker.INSTANCE.getCurrentDevice();

        overridePendingTransition(R.anim.enter_from_top, 0);

        disposables = new io.reactivex.disposables.CompositeDisposable();

        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_pivot_x50_y50);
        zoomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_out_pivot_x50_y50);
        zoomOutInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_out_in);

        Animation clockwise = AnimationUtils.loadAnimation(this, R.anim.rotate_clockwise_45);
        Animation anticlockwise = AnimationUtils.loadAnimation(this, R.anim.rotate_anticlockwise_45);

        executor = Executors.newSingleThreadExecutor();

        // This is null when the extra is missing, and showStage then treats the flow as having no
        // stages.
        flowPackages = getIntent().getParcelableArrayListExtra("flowPackage");

        if(flowPackages != null) {
            for (FlowPackage aPackage : flowPackages) {
                aPackage.setContext(this);
            }
        }

        exceptionText = getIntent().getStringExtra("exceptionText");

        signatures = getIntent().getStringArrayListExtra("signatures");

        DeviceTracker.INSTANCE.registerDeviceConnectionListener(this);

        return super.onCreateView(view, s, context, attrs);
    }

    @Override
    public void onDocumentLoaded(PdfDocument document) {
        super.onDocumentLoaded(document);

        this.document = document;

        document.getAnnotationProvider().addOnAnnotationUpdatedListener(this);

        shareFab = findViewById(R.id.fab_pdf_flow);
        multiActionFab = findViewById(R.id.fab_pdf_flow_multi_action);
        exitButton = findViewById(R.id.tabbutton_pdf_flow_exit);

        // The multi-action FAB starts hidden, and showShareButton reveals it only when
        // multiActionEnabled is set.
        multiActionFab.setVisibility(View.GONE);
        // Until the last stage this listener advances stages, after which animateShareButton
        // replaces it.
        shareFab.setOnClickListener(this::onShareFabClick);
        exitButton.setOnClickListener(this::onExitClick);

        if(document.getPageCount() > 1) {
            //apply to any doc with more than 1 page
            if(getPdfFragment() != null) {
                // The page number is shown after a one-second delay, and only for documents of two
                // or more pages.
                mainHandler.postDelayed(this::showPageNumber, 1000);
            }
        }

        // formFields must be set before showStage, because the jobs it queues iterate over it.
        formFields = document.getFormProvider().getFormFields();
        // The lookup of the field checked on share (the fully qualified name in the "exception"
        // extra) is queued on the single-thread executor ahead of every stage job, so it runs first.
        executor.submit(() -> loadFormField(getIntent().getStringExtra("exception")));
        // This uses the restored stage when there was saved state, so a recreated activity resumes
        // at the same stage.
        showStage(stage);

        exitButton.setVisibility(View.VISIBLE);
        exitButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_top));

        getPdfFragment();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onDocumentSave(PdfDocument document, com.pspdfkit.document.DocumentSaveOptions saveOptions) {
        saveOptions.setIncremental(false);
        return super.onDocumentSave(document, saveOptions);
    }

    @Override
    public void onSetActivityTitle(com.pspdfkit.configuration.activity.PdfActivityConfiguration configuration, PdfDocument document) {
        super.onSetActivityTitle(configuration, document);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("stage", stage);
        outState.putBoolean("message", messageShown);
        // The camera and crop screens may return to a recreated activity, so the photo path must
        // survive in the saved state.
        outState.putString("cameraImage", cameraImagePath);
        // This is saved because image naming and z-ordering depend on it after recreation, for
        // example while the camera is open.
        outState.putInt("mapObjCount", this.mapObjectCount);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

        if(inState != null) {
            // The defaults match the fields' initial values: stage 1, no message shown, no map
            // objects.
            stage = inState.getInt("stage", 1);
            messageShown = inState.getBoolean("message", false);
            cameraImagePath = inState.getString("cameraImage");
            mapObjectCount = inState.getInt("mapObjCount", 0);

            Logger.verbose("KanePDFFlow", "Map objects count: " + mapObjectCount);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        DeviceTracker.INSTANCE.unregisterDeviceConnectionListener(this);

        if(document != null) {
            document.getAnnotationProvider().removeOnAnnotationUpdatedListener(this);
        }

        // Later submits throw RejectedExecutionException, which showStage catches.
        executor.shutdown();

        if(disposables != null) {
            disposables.dispose();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 69 is the request code used when the crop screen is started below, and 0 is the camera
        // request.
        if (requestCode == 69) {
            if (resultCode == Activity.RESULT_OK) {
                File image = new File(cameraImagePath);

                // If the file is missing, nothing is added.
                if(image.exists()) {
                    Logger.error("PDF_IMAGE", ">>> 3 Return to PDF with image");
                    PdfFragment fragment = getPdfFragment();
                    PdfDocument document = fragment == null ? null : fragment.getDocument();

                    if (document != null) {
                        addCapturedImage(document, image);
                    }
                }
            } else if(resultCode == 96) {
                AppLog.getInstance().log(16, UCrop.getError(data).getMessage());
                UiMessages.showToast(R.string.message_error_unknown);
            }
        } else if(requestCode == 0) {
            if(resultCode == Activity.RESULT_OK) {
                final Uri selectedUri = Uri.parse("file://" + cameraImagePath);

                if(selectedUri != null) {
                    Logger.error("PDF_IMAGE", ">>> 2 Image Crop Started");
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();

                    Bundle options = new Bundle();
                    // The crop is saved as PNG, matching the .png name created in takePhoto.
                    options.putString("com.yalantis.ucrop.CompressionFormatName", Bitmap.CompressFormat.PNG.name());
                    options.putIntArray("com.yalantis.ucrop.AllowedGestures", new int[]{1, 2, 1});
                    options.putBoolean("com.yalantis.ucrop.ShowCropFrame", true);
                    options.putBoolean("com.yalantis.ucrop.ShowCropGrid", true);
                    options.putInt("com.yalantis.ucrop.DimmedLayerColor", androidx.core.content.ContextCompat.getColor(this, R.color.kane_green_35_percent));
                    options.putInt("com.yalantis.ucrop.ToolbarColor", androidx.core.content.ContextCompat.getColor(this, R.color.primaryColour));
                    options.putInt("com.yalantis.ucrop.UcropToolbarWidgetColor", androidx.core.content.ContextCompat.getColor(this, R.color.default_display_text));
                    options.putBoolean("com.yalantis.ucrop.FreeStyleCrop", true);
                    options.putString("com.yalantis.ucrop.UcropToolbarTitleText", getString(R.string.title_image_crop));
                    options.putInt("com.yalantis.ucrop.UcropToolbarCancelDrawable", R.drawable.ic_chevron_left_svg);
                    options.putInt("com.yalantis.ucrop.UcropToolbarCropDrawable", R.drawable.ic_done_svg);
                    bundle.putAll(options);

                    // Input and output share one URI, so the crop overwrites the photo, and
                    // request 69 reads cameraImagePath again.
                    bundle.putParcelable("com.yalantis.ucrop.InputUri", selectedUri);
                    bundle.putParcelable("com.yalantis.ucrop.OutputUri", selectedUri);
                    intent.setClass(KaneApp.appContext, KaneUCrop.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 69);
                }
            }
        }
    }

    /**
     * Refreshes the image annotations when an annotation is created.
     */
    @Override
    public void onAnnotationCreated(com.pspdfkit.annotations.Annotation annotation) {
        //deal with any image attached annotations specifically
        refreshImageAnnotations(document.getAnnotationProvider());
    }

    /**
     * Refreshes the image annotations when an annotation is removed.
     */
    @Override
    public void onAnnotationRemoved(com.pspdfkit.annotations.Annotation annotation) {
        refreshImageAnnotations(document.getAnnotationProvider());
    }

    protected void shareDocument() {
        document.getAnnotationProvider().getAllAnnotationsOfType(EnumSet.of(com.pspdfkit.annotations.AnnotationType.WIDGET));
        // FLATTEN is passed in the options used for the shared copy.
        SharingOptions printOptions = new SharingOptions(com.pspdfkit.document.processor.PdfProcessorTask.AnnotationProcessingMode.FLATTEN);

        DocumentSharingManager.shareDocument(this, document, com.pspdfkit.document.sharing.ShareAction.SEND, printOptions);
    }
}

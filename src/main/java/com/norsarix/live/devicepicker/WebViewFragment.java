/*
 * Hosts a WebView with home, reload, copy, share, back and forward buttons. onCreateView finds the
 * views and wires the buttons. onStart configures the settings and installs clients that drive the
 * progress bar, the enabled state of back and forward, error toasts and URL routing. onResume
 * loads the start URL once, taken from the "webViewUrl" argument or a string resource, and
 * afterwards reloads the URL saved in onPause if the view now shows another page. The instance is
 * retained across configuration changes, so fields such as lastUrl and initialLoad survive them.
 */
package com.norsarix.live.devicepicker;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.norsarix.components.BaseSlideActivity;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.R;
import com.norsarix.slide.SlideActivity;
import com.norsarix.helper.util.UiMessages;

public class WebViewFragment extends BaseRevealFragment {

    /**
     * True until onResume performs the first load. onCreateView resets it from savedInstanceState,
     * so a restore with saved state skips the start URL.
     */
    private boolean initialLoad = true;
    /**
     * Filled from webView.getUrl in onPause and may become null, which onResume checks.
     */
    private String lastUrl = "";
    /**
     * When true, onPageStarted swaps the enabled states of back and forward. onCreateView sets it
     * to false.
     */
    private boolean reverseNavigation;
    private WebView webView;
    private ImageToggleView backButton;
    private ImageToggleView forwardButton;
    private ProgressBar progressBar;

    public WebViewFragment() {
        // keep this fragment instance across configuration changes
        setRetainInstance(true);
    }

    /**
     * Falls back to the string resource when the "webViewUrl" argument is absent. It loads nothing
     * when there are no arguments or the fragment is detached.
     */
    private void loadDefaultUrl() {
        if (webView != null) {
            Bundle args = getArguments();
            if (args == null || getActivity() == null) return;

            webView.loadUrl(args.getString("webViewUrl", getActivity().getString(R.string.company_website)));
        }
    }

    private void loadHomeUrl(View view) {
        loadDefaultUrl();
    }

    private void reloadPage(View view) {
        webView.reload();
    }

    /**
     * Copies the current URL as a plain clip with an empty label; the toast appears only when the
     * clipboard service exists.
     */
    private void copyLink(FragmentActivity context, View view) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("", webView.getUrl());
            clipboard.setPrimaryClip(clip);
            UiMessages.showToast(R.string.message_copied_link);
        }
    }

    /**
     * Sends the current URL as plain text through a chooser titled with the share string.
     */
    private void shareLink(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.menu_share)));
    }

    private void goBackPage(View view) {
        webView.goBack();
    }

    private void goForwardPage(View view) {
        webView.goForward();
    }

    /**
     * The new instance carries no "webViewUrl", so it starts at the fallback page.
     */
    private void replaceWithSelf() {
        WebViewFragment fragment = newInstance(false, getTitleResId());
        showInRoot(getActivity(), fragment, getTitleResId());
    }

    /**
     * Sets NaN reveal coordinates and no "webViewUrl", so loading falls back to the string
     * resource.
     */
    public static WebViewFragment newInstance(boolean backButton, int titleId) {
        Bundle args = new Bundle();
        args.putInt("layout", R.layout.fragment_webview);
        args.putBoolean("enableBackButton", backButton);
        args.putInt("name", titleId);
        args.putFloat("fromX",  Float.NaN);
        args.putFloat("fromY", Float.NaN);
        WebViewFragment reveal = new WebViewFragment();
        reveal.setArguments(args);
        return reveal;
    }

    /**
     * Takes the reveal origin from the activity's slide position when the activity is a
     * BaseSlideActivity; otherwise it uses NaN like newInstance.
     */
    public static WebViewFragment newInstanceWithBounds(boolean backButton, int titleId, FragmentActivity activity) {

        Bundle args = new Bundle();
        args.putInt("layout", R.layout.fragment_webview);
        args.putBoolean("enableBackButton", backButton);
        args.putInt("name", titleId);

        if (activity instanceof BaseSlideActivity) {
            SlideActivity slide = (BaseSlideActivity) activity;

            args.putFloat("fromX",  slide.getSlideX());
            args.putFloat("fromY", slide.getSlideY());
        } else {
            args.putFloat("fromX", Float.NaN);
            args.putFloat("fromY", Float.NaN);
        }

        WebViewFragment reveal = new WebViewFragment();
        reveal.setArguments(args);
        return reveal;
    }

    /**
     * Same flow as in ToolkitFragment: if the base class leaves nothing pending and the guards
     * pass, the fragment replaces itself on the UI thread.
     */
    @Override
    public void commitOrDefer() {
        super.commitOrDefer();
        if (isPendingAction()) {
            return;
        }

        if (getActivity() != null && !getActivity().isFinishing()
                && animateOnStart) {
            getActivity().runOnUiThread(() -> {
                replaceWithSelf();
            });
        }
    }

    /**
     * Home, reload, copy and share are wired without null checks, so the layout must contain them.
     * Back and forward are wired only when both exist, and no button is wired when the fragment is
     * detached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        View mainView;
        initialLoad = savedInstanceState == null;

        if (getView() != null) {
            mainView = getView();
        } else {
            mainView = super.onCreateView(inflater, container, savedInstanceState);
        }

        final FragmentActivity context = getActivity();

        if (mainView != null) {
            webView = mainView.findViewById(R.id.webView_social);
            backButton = mainView.findViewById(R.id.imageButton_navBack);
            forwardButton = mainView.findViewById(R.id.imageButton_navForward);
            progressBar = mainView.findViewById(R.id.progressBar);

            ImageToggleView homeButton = mainView.findViewById(R.id.imageButton_navHome);
            ImageToggleView reloadButton = mainView.findViewById(R.id.imageButton_navReload);
            ImageToggleView copyButton = mainView.findViewById(R.id.imageButton_navCopy);
            ImageToggleView shareButton = mainView.findViewById(R.id.imageButton_navShare);

            reverseNavigation = false;

            if (context != null) {


                homeButton.setOnClickListener(v -> loadHomeUrl(v));

                reloadButton.setOnClickListener(v -> reloadPage(v));

                copyButton.setOnClickListener(v -> copyLink(context, v));

                shareButton.setOnClickListener(v -> shareLink(v));

                if (backButton != null && forwardButton != null) {
                    backButton.setOnClickListener(v -> goBackPage(v));

                    forwardButton.setOnClickListener(v -> goForwardPage(v));

                }
            }


        }

        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // getUrl keeps the address of the current page, after any redirect it may have followed.
        if (webView != null) lastUrl = webView.getUrl();

    }

    /**
     * First resume loads the start URL. Later resumes compare the saved URL case-insensitively
     * with the one now shown. For example, leaving on page B and returning while the view still
     * reports B loads nothing; if it reports another page, B is loaded again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (webView != null && getActivity() != null) {
            Bundle args = getArguments();
            if (args == null) return;

            if (initialLoad) {
                webView.loadUrl(args.getString("webViewUrl", getActivity().getString(R.string.company_website)));
                initialLoad = false;
            } else if (lastUrl != null && !lastUrl.equalsIgnoreCase(webView.getUrl())) {
                webView.loadUrl(lastUrl);
            }

        }
    }

    /**
     * Runs on every start, reapplying the settings and installing new clients each time. Overview
     * mode with a wide viewport fits pages to the screen, and built-in zoom keeps pinch zoom while
     * hiding the on-screen controls.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onStart() {
        super.onStart();

        if (webView != null) {
            // Setup settings for the WebView
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            // Changes the progress visibility based on current progress
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    if (progressBar != null) {
                        // 100 hides the bar; any lower value shows it and updates it. INVISIBLE
                        // keeps the bar's layout space, so the page does not shift.
                        if (progress == 100) {
                            progressBar.setVisibility(View.INVISIBLE);
                        } else {
                            if (progressBar.getVisibility() == View.INVISIBLE) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            progressBar.setProgress(progress);
                        }
                    }
                }
            });
            // Control any redirects from link clicks
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Recomputed from the WebView history each time a page starts; both buttons
                    // must exist, because there is no null check here.
                    backButton.setEnabled(reverseNavigation ? view.canGoForward() : view.canGoBack());
                    forwardButton.setEnabled(reverseNavigation ? view.canGoBack() : view.canGoForward());
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Log and toast any errors
                    Log.e("WebView", "Error: " + description + "\n" + failingUrl);
                    // The integer error code is formatted into the localized error message.
                    UiMessages.showToastText(String.format(getString(R.string.message_error_page_load), errorCode));
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    if (url.endsWith(".mp4")) {
                        // hand videos to an external player
                        Intent mp4Viewer = new Intent(Intent.ACTION_VIEW);
                        mp4Viewer.setDataAndType(Uri.parse(url), "video/*");
                        // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the view's
                        // context is not an activity.
                        mp4Viewer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(mp4Viewer);
                        return true;
                    }

                    // check for emails, phones, and SMS...
                    if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:")
                            || url.startsWith("mms:") || url.startsWith("mmsto:")) {

                        Intent mainIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A missing handler app is logged, and the link still counts as handled.
                        try {
                            view.getContext().startActivity(mainIntent);
                        } catch (ActivityNotFoundException e) {
                            Log.e("WebView", "No app for: " + url);
                        }
                        return true;
                    } else if (url.startsWith("mailto:")) {

                        // The mailto address is split into recipient, subject, cc and body for an
                        // ACTION_SEND intent. A missing cc is passed as a null extra, not an empty
                        // array.
                        MailTo mt = MailTo.parse(url);
                        Intent emailApp = new Intent(Intent.ACTION_SEND);
                        emailApp.setType("text/html");
                        emailApp.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                        emailApp.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                        emailApp.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{mt.getCc()});
                        emailApp.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                        WebViewFragment.this.startActivity(emailApp);
                        return true;
                    } else {

                        view.loadUrl(url);
                        return true;
                    }
                }
            });
        }
    }
}

/*
 * Shows the details of one GPSPack passed in the arguments: start and GPS times, a toggle for a
 * three-word address of the location, and a child SupportMapFragment that marks the location with
 * a marker and an accuracy circle once the map is ready. onCreateView reads gpsPack and snippet
 * from the arguments, and onViewCreated, onMapReady and the click handlers all use gpsPack, so the
 * arguments must carry "printout_details_package". commitOrDefer rebuilds the fragment and copies
 * gpsPack and snippet into the new instance's arguments so it shows the same printout.
 * setRetainInstance keeps the instance, and its fields, across configuration changes.
 */
package com.norsarix.live.devicepicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norsarix.components.BaseSlideActivity;
import com.norsarix.components.KaneApp;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;
import com.norsarix.services.location.LocationTracker;
import com.norsarix.services.location.what3Words.W3WCallback;
import com.norsarix.services.location.what3Words.W3WRequestService;
import com.norsarix.services.parts.GPSPack;
import com.norsarix.slide.SlideActivity;
import com.norsarix.util.BitmapUtils;
import com.norsarix.util.Logger;
import com.norsarix.util.ScreenInfo;
import com.norsarix.util.TextHelper;

public class PrintoutDetailsFragment extends BaseRevealFragment implements com.google.android.gms.maps.OnMapReadyCallback {
    private View           rootView;
    /**
     * Captured in onCreateView; commitOrDefer, reloadFragment and the click handlers use it.
     */
    private androidx.fragment.app.FragmentActivity      hostActivity;
    private GPSPack        gpsPack;
    /**
     * Text for the map marker; reloadFragment carries it into the replacement instance.
     */
    private String         snippet;

    public PrintoutDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * fromX and fromY are NaN here, while the overload below can take them from the activity.
     */
    static public PrintoutDetailsFragment newInstance(boolean backButton, int titleResId) {
        final Bundle   args = new Bundle();
        final PrintoutDetailsFragment   fragment = new PrintoutDetailsFragment();

        args.putInt("layout", R.layout.fragment_printout_details);
        args.putBoolean("enableBackButton", backButton);
        args.putInt("name", titleResId);
        args.putFloat("fromX", Float.NaN);
        args.putFloat("fromY", Float.NaN);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * When the activity is a BaseSlideActivity, its slide coordinates become fromX and fromY;
     * otherwise, or when it is null, both are NaN.
     */
    static public PrintoutDetailsFragment newInstance(boolean backButton, int titleResId, @Nullable androidx.fragment.app.FragmentActivity activity) {
        final Bundle   args = new Bundle();
        final PrintoutDetailsFragment   fragment = new PrintoutDetailsFragment();

        args.putInt("layout", R.layout.fragment_printout_details);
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

    @Override
    public void commitOrDefer() {
        super.commitOrDefer();
        if (isPendingAction())
            return;
        // Uses hostActivity from onCreateView rather than getActivity.
        if (hostActivity != null && !hostActivity.isFinishing() && animateOnStart) {
            hostActivity.runOnUiThread(() -> reloadFragment());
        }
    }

    private void reloadFragment() {
        final PrintoutDetailsFragment fragment = PrintoutDetailsFragment.newInstance(false, getTitleResId());

        // Without these two entries the new instance's onCreateView would read a null gpsPack.
        fragment.getArguments().putParcelable("printout_details_package", gpsPack);
        fragment.getArguments().putString("printout_details_snippet", snippet);

        showInRoot(hostActivity, fragment, getTitleResId());
    }

    private void openFileOnClick(String words, @SuppressWarnings("unused") View fileView) {
        LocationTracker.openInWhat3Words(hostActivity, words);
    }
    /**
     * A response is used only if its latLng string matches String.valueOf of this printout's
     * LatLng, ignoring case; a response for another location leaves the callback registered. After
     * a match the callback is removed, and a snackbar is shown only when words is non-null.
     */
    private void onWhatThreeWordsResult(ImageToggleView w3wView, String latLng, String words, W3WCallback callback) {
        if (String.valueOf(gpsPack.getLatLng()).equalsIgnoreCase(latLng)) {
            W3WRequestService.removeCallback(callback);
            if (words != null) {
                UiMessages.showSnackbarWithAction(w3wView, R.string.ui_open_view_files, R.string.dialog_option_show_me, R.color.focusColour, fileView -> openFileOnClick(words, fileView));
            }
        }
    }

    private void openGpsFileOnClick(@SuppressWarnings("unused") View fileView) {
        LocationTracker.openInWhat3Words(hostActivity, gpsPack.getTag());
    }

    /**
     * A non-blank tag already holds the words, so the snackbar opens them directly. Otherwise,
     * when KaneLive.instance.disableGpsTagging is non-null, a lookup is requested and answered
     * through onWhatThreeWordsResult.
     */
    private void onWhatThreeWordsClick(ImageToggleView w3wView, @SuppressWarnings("unused") View view) {
        if (! TextHelper.isBlank(gpsPack.getTag())) {
            UiMessages.showSnackbarWithAction(w3wView, R.string.ui_open_view_files, R.string.dialog_option_show_me, R.color.focusColour, fileView -> openGpsFileOnClick(fileView));
        } else {
            if (KaneLive.instance.disableGpsTagging != null) {
                LocationTracker.requestWordsForLocation(gpsPack.getLatLng(), (String latLng, String words, W3WCallback callback) -> onWhatThreeWordsResult(w3wView, latLng, words, callback));
            }
        }
    }

    /**
     * Returning false lets GoogleMap carry out its default marker-click handling after the snippet
     * is logged.
     */
    private boolean onMarkerClick(@SuppressWarnings("unused") Marker m) {
        Logger.debug("PrintoutDetails", "Snippet: " + snippet);
        return false;
    }

    private void refreshMap(GoogleMap googleMap) {
        googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.getUiSettings().setZoomControlsEnabled( true );
        googleMap.setBuildingsEnabled( true );
        googleMap.setIndoorEnabled( false );
        googleMap.setMapType( 1 );

        // Without a location the map gets the disabled style and no marker, circle or camera move.
        if (gpsPack.getLocation() == null)
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(KaneApp.appContext, R.raw.style_disabled_open_form));
        if (gpsPack.getLocation() != null) {
            LatLng location = new LatLng(gpsPack.getLocation().getLatitude(), gpsPack.getLocation().getLongitude());
            BitmapDescriptor markerIcon = BitmapUtils.drawableToBitmapDescriptor(KaneApp.appContext, R.drawable.ic_location_svg, R.color.kane_green_dark, 0);
            MarkerOptions markerOptions = new MarkerOptions();

            markerOptions.position(location);
            markerOptions.title(getResources().getString(R.string.label_printout_details_gps_marker));
            markerOptions.snippet(snippet);
            markerOptions.draggable(false);
            markerOptions.icon(markerIcon);
            markerOptions.alpha(0.85f);
            googleMap.addMarker(markerOptions);
            googleMap.setOnMarkerClickListener(m-> onMarkerClick(m));
            // Zoom in the Google Map
            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(location, 15.0f));
            com.google.android.gms.maps.model.CircleOptions _circle = new com.google.android.gms.maps.model.CircleOptions();

            _circle.center(location);
            _circle.fillColor(androidx.core.content.ContextCompat.getColor(KaneApp.appContext, R.color.highlight_transparent));
            _circle.strokeColor(androidx.core.content.ContextCompat.getColor(KaneApp.appContext, R.color.paper_light));
            _circle.strokeWidth(2.0f);
            // The circle radius is the fix accuracy in metres, so an accuracy of 12.5 draws a 12.5
            // m circle around the marker.
            _circle.radius(gpsPack.getLocation().getAccuracy());
            googleMap.addCircle(_circle);
            googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
            googleMap.setOnMapLoadedCallback(() -> refreshMap(googleMap));
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // The same instance survives configuration changes, so gpsPack and snippet stay set.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getView() != null)
            rootView = getView();
        else
            rootView = super.onCreateView(inflater, container, savedInstanceState);
        // This must happen before anything reads hostActivity; it stays null if the fragment is
        // not attached.
        hostActivity = getActivity();
        if (rootView != null && hostActivity != null) {
            ScreenInfo.INSTANCE.getScreenOrientation(hostActivity);
            // extract details from Bundle!
            Bundle arguments = getArguments();
            if (arguments != null) {
                // gpsPack is used below without a null check, so a missing package fails here in
                // onCreateView.
                gpsPack = arguments.getParcelable("printout_details_package");
                arguments.getBoolean("printout_details_got_location");
                snippet = arguments.getString("printout_details_snippet");
                arguments.getInt("ScreenSideTouching");
                TextView tv = rootView.findViewById(R.id.textView_details_log);
                if (tv != null)
                    tv.setText(gpsPack.getFormattedStartTime());
                tv = rootView.findViewById(R.id.textView_details_gps);
                if (tv != null) {
                    if (gpsPack.getLocation() != null)
                        tv.setText(gpsPack.getFormattedTime());
                    else
                        tv.setText("----");
                }
                ImageToggleView w3wView = rootView.findViewById(R.id.imageToggleView_w3w);

                // The toggle is visible only when LocationTracker has an API key and the pack has
                // a location.
                w3wView.setVisibility( LocationTracker.hasApiKey() && gpsPack.getLocation() != null ? View.VISIBLE : View.GONE);
                w3wView.setOnClickListener(view -> onWhatThreeWordsClick(w3wView, view));

            }
            ImageToggleView grandMap = rootView.findViewById(R.id.imageToggleView_grandMap);
            grandMap.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        androidx.fragment.app.FragmentManager     fragmentManager = getChildFragmentManager();
        // Looking up the tag first means a reused view does not get a second map fragment added.
        com.google.android.gms.maps.SupportMapFragment mapFragment = (com.google.android.gms.maps.SupportMapFragment)fragmentManager.findFragmentByTag("mapFragmentDetail");

        if (mapFragment == null) {
            mapFragment = com.google.android.gms.maps.SupportMapFragment.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.add(R.id.map2, mapFragment, "mapFragmentDetail");
            transaction.commit();
            // Runs the add at once so the map fragment is in place before getMapAsync.
            fragmentManager.executePendingTransactions();

            // Show the no-GPS message when there is no location
            if(gpsPack.getLocation() == null) {
                TextView textView = rootView.findViewById(R.id.textView_no_gps_message);

                if (textView != null)
                    textView.setVisibility(View.VISIBLE);
            }
        }
        // Registered on every view creation; onMapReady then draws the marker and circle.
        mapFragment.getMapAsync(this);
    }
}

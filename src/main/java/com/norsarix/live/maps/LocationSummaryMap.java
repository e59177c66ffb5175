/*
 * Shows a full-screen Google map of the DeviceRecord array passed in the intent extra
 * "printout_package", with one tinted pin per located record, dashed arrow lines between records
 * that follow each other, and accuracy circles. onCreate reads the records and the entry edge,
 * then asks the map fragment for the map. onMapReady stores the map, sets padding and options, and
 * only then calls addLocationMarkers, because drawing needs the map field. The same screenSide
 * value picks the slide-in animation in onCreate and the matching exit animation in finish.
 */
package com.norsarix.live.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.norsarix.CertificateConfig;
import com.norsarix.components.BaseActivity;
import com.norsarix.components.KaneApp;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.R;
import com.norsarix.live.printout.DeviceRecord;
import com.norsarix.util.Logger;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("SpellCheckingInspection")
public class LocationSummaryMap extends BaseActivity implements OnMapReadyCallback {

	/**
	 * The names do not match the pattern types: plainCap is a Dot, dotCap a 15-pixel Dash and
	 * dashCap a 10-pixel Gap. So dotPattern, the one the route lines use, alternates 15-pixel
	 * dashes with 10-pixel gaps.
	 */
	private static final PatternItem plainCap = new com.google.android.gms.maps.model.Dot();
	private static final PatternItem dotCap = new Dash(15);
	private static final PatternItem dashCap = new Gap(10);
	private static final List<PatternItem> dashPattern = Arrays.asList(dashCap, plainCap);
	private static final List<PatternItem> dotPattern = Arrays.asList(dotCap, dashCap);

	private GoogleMap map;
	/**
	 * Edge code from the "ScreenSideTouching" extra: 8 is top, 2 bottom, 4 start and 1 end. Any
	 * other value, including the default 0, is handled like bottom in both onCreate and finish.
	 */
	private int screenSide = 0;
	/**
	 * Set during addLocationMarkers to the first record LatLng that is not null. A record without
	 * a position leaves it null, so the next record gets the chance.
	 */
	private LatLng firstPoint;
	/**
	 * Stays null when the intent carries no "printout_package" array, and onMapReady then draws
	 * nothing.
	 */
	private DeviceRecord[] printouts;

	private void onBackClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grand_map);

		screenSide = getIntent().getIntExtra("ScreenSideTouching", 0);
		Logger.warning("LocationSummaryMap", "Hardcoded Strings present... move to res file");

		final TextView titleView = findViewById(R.id.banner_title);
		if(titleView != null) {
			titleView.setText(R.string.title_location_summary_map);
			if(CertificateConfig.INSTANCE.initialized)
				titleView.setTypeface(CertificateConfig.INSTANCE.boldTypeface, Typeface.NORMAL);
		}
		final ImageToggleView backButton = findViewById(R.id.imageButton_back);
		if(backButton != null) {
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(this::onBackClick);
		}

		final com.google.android.gms.maps.SupportMapFragment mapFragment;
		final androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
		//see if a fragment already exists
		mapFragment = (com.google.android.gms.maps.SupportMapFragment) fragmentManager.findFragmentByTag("mapFragmentGrand");
		if(mapFragment == null) {
			//if not, we add one
			final com.google.android.gms.maps.SupportMapFragment fragment = com.google.android.gms.maps.SupportMapFragment.newInstance();
			final FragmentTransaction transaction = fragmentManager.beginTransaction();

			transaction.add(R.id.map_grand, fragment, "mapFragmentGrand");
			transaction.commit();

			// Runs the commit at once, so the new fragment is attached before getMapAsync is
			// called on it.
			fragmentManager.executePendingTransactions();
			fragment.getMapAsync(this);

		} else //otherwise we set a callback
			mapFragment.getMapAsync(this);

		Parcelable[] packedPrints = null;
		if(getIntent().getExtras() != null)
        	packedPrints = getIntent().getExtras().getParcelableArray("printout_package");
        // Arrays.copyOf with DeviceRecord[].class retypes the Parcelable array. Any element that
        // is not a DeviceRecord makes it throw ArrayStoreException.
        if(packedPrints != null)
			printouts = Arrays.copyOf(packedPrints, packedPrints.length, DeviceRecord[].class);

		// Picks the enter animation for the edge the user came from. For example, 4 slides in from
		// the start edge; unknown codes slide in from the bottom.
		switch(screenSide) {

		default:
			overridePendingTransition(R.anim.enter_from_bottom, 0);
			break;

		case 8: //top
			overridePendingTransition(R.anim.enter_from_top, 0);
			break;

		case 2: //bottom
			overridePendingTransition(R.anim.enter_from_bottom, 0);
			break;

		case 4: //start edge
			overridePendingTransition(R.anim.enter_from_start, 0);
			break;

		case 1: //end edge
			overridePendingTransition(R.anim.enter_from_end, 0);
			break;
		}
	}

	/**
	 * Loads the drawable, sizes it to its intrinsic width and height, and tints it with SRC_ATOP
	 * so only its drawn pixels take the colour. It then paints it into a new ARGB_8888 bitmap of
	 * that size and wraps the bitmap for the Maps API. A drawable id that resolves to null gives
	 * the default marker instead.
	 */
	public com.google.android.gms.maps.model.BitmapDescriptor createMarkerIcon(Context context, int drawableId, int colorId){

		Drawable rawDrawable = androidx.core.content.ContextCompat.getDrawable(context, drawableId);

		if(rawDrawable != null) {
			rawDrawable.setBounds(0, 0, rawDrawable.getIntrinsicWidth(), rawDrawable.getIntrinsicHeight());

			rawDrawable.setColorFilter(androidx.core.content.ContextCompat.getColor(context, colorId), PorterDuff.Mode.SRC_ATOP);
			Bitmap mutableBitmap = Bitmap.createBitmap(rawDrawable.getIntrinsicWidth(), rawDrawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mutableBitmap);
			rawDrawable.draw(canvas);

			return com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(mutableBitmap);

		} else
			return com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker();
	}

	/**
	 * Walks the records in order with a 1-based counter. Each record gets an optional accuracy
	 * circle, a pin whose snippet is its ordinal, and a line to the next record. All items use the
	 * single colour colrID, and the records array must not be null. An empty array adds nothing
	 * and leaves the camera where it is.
	 */
	private void addLocationMarkers(DeviceRecord[] locationArray, boolean roundRobin) {

		if(locationArray.length > 0){

			int colrID = R.color.letter_tile_blue_sky;
			int counter = 0;
			androidx.collection.SparseArrayCompat<Marker> markers = new androidx.collection.SparseArrayCompat<>();

			for(final DeviceRecord printout: locationArray) {

				// A fresh PolylineOptions is built for every record, so each line holds exactly
				// one segment, from this record to the next.
				PolylineOptions polyline = new PolylineOptions();
				polyline.color(androidx.core.content.ContextCompat.getColor(KaneApp.appContext, colrID));
				polyline.geodesic(true);
				polyline.jointType(2);
				polyline.pattern(dotPattern);
				polyline.startCap(new RoundCap());
				polyline.endCap(new CustomCap(createMarkerIcon(this, R.drawable.arrowhead, colrID)));
				polyline.width(5f);

				if(roundRobin && printout.getLocation().getLatLng() != null) {
					CircleOptions markerCircle = new CircleOptions();
					markerCircle.fillColor(androidx.core.content.ContextCompat.getColor(KaneApp.appContext, R.color.highlight_transparent));
					markerCircle.strokeColor(androidx.core.content.ContextCompat.getColor(KaneApp.appContext, R.color.paper_light));
					markerCircle.strokeWidth(2);
					markerCircle.center(printout.getLocation().getLatLng());
					// The accuracy value becomes the circle radius, which the Maps API reads in
					// metres.
					markerCircle.radius(printout.getLocation().getLocation().getAccuracy());
					map.addCircle(markerCircle);
				}

				// Suffix worked example: counter 12 gives (12 % 100) / 10 = 1, so "th". Counter 22
				// gives 2, so its last digit "2" selects "nd". Counter 113 gives 13 / 10 = 1, so
				// "th". The snippets read "1st", "12th", "22nd".
				counter++;
				final String count = String.valueOf(counter);
				final String lastDigit = count.substring((count.length() - 1));
				final String suffix;

				if((counter % 100) / 10 == 1) //11th, 12th, 13th...
					suffix = "th";
				else
					switch(lastDigit) {
					case "1": suffix = "st";
						break;
					case "2": suffix = "nd";
						break;
					case "3": suffix = "rd";
						break;
					default: suffix = "th";
						break;
					}

				if(printout.getLocation().getLatLng() != null) {
					Marker marker = map.addMarker(new MarkerOptions()
							.position(printout.getLocation().getLatLng())
							.title(printout.getLocation().getTag())
							.icon(createMarkerIcon(this, R.drawable.ic_pin_svg, colrID))
							.draggable(false)
							.snippet(count + suffix)
							.alpha(0.75f));

					// Using the current size as the key keeps the keys 0, 1, 2 in the order pins
					// were added. Key 0 is therefore the first record that has a LatLng, even when
					// earlier records had none.
					markers.put(markers.size(), marker);
				}

				// The counter has already been bumped, so locationArray[counter] is the next
				// record. A segment is drawn only when both ends have a LatLng, so a record with
				// no position breaks the route rather than being bridged.
				if(locationArray.length > counter) {

					final DeviceRecord nextPrintout = locationArray[counter];

					if(printout.getLocation().getLatLng() != null && nextPrintout.getLocation().getLatLng() != null) {

						polyline.add(printout.getLocation().getLatLng(), nextPrintout.getLocation().getLatLng());
						map.addPolyline(polyline);
					}
				}

				if(firstPoint == null)
					firstPoint = printout.getLocation().getLatLng();
			}

			Marker firstMarker = markers.get(0);

			// The camera moves only when markers.get(0) returns a marker, at zoom 16.
			if(firstMarker != null) {

				final CameraPosition.Builder positionBuilder = new CameraPosition.Builder();

				positionBuilder.target(firstMarker.getPosition());
				positionBuilder.zoom(16f); //zoom

				final CameraPosition cameraPos = positionBuilder.build();
				map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPos));
			}
		}
	}

	@Override
	public void finish() {
		super.finish();

		// Runs after super.finish so the exit animation matches the edge used on entry. For
		// example, 1 fades out towards the end edge; unknown codes fade out towards the bottom.
		switch(screenSide) {

		case 4: //start edge
			overridePendingTransition(0, R.anim.fade_exit_to_start);
			break;

		case 1: //end edge
			overridePendingTransition(0, R.anim.fade_exit_to_end);
			break;

		case 2: //bottom
			overridePendingTransition(0, R.anim.fade_exit_to_bottom);
			break;

		case 8: //top
			overridePendingTransition(0, R.anim.fade_exit_to_top);
			break;

		default:
			overridePendingTransition(0, R.anim.fade_exit_to_bottom);
			break;
		}
	}

	//called once the map is ready
	@Override
	public void onMapReady(GoogleMap gmaps) {

		map = gmaps;
		final View banner = findViewById(R.id.grandMap_banner);

		if(banner != null) {

			//keep the map content below the banner
			int[] panelCoords = new int[2];
			banner.getLocationInWindow(panelCoords);
			// Top padding is the banner's window y plus its height; a banner at y 72 with height
			// 56 gives 128. Controls and the camera centre then sit below the banner.
			map.setPadding(0, panelCoords[1] + banner.getHeight(), 0, 0);
		}

		map.getUiSettings().setZoomControlsEnabled(true);
		map.setBuildingsEnabled(true);
		map.setIndoorEnabled(false);
		map.setMapType(1);

		if(printouts != null)
			addLocationMarkers(printouts, true);
	}
}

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

import androidx.fragment.app.o;

import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.f_2;
import com.google.android.gms.maps.model.g_2;
import com.google.android.gms.maps.model.h_2;
import com.google.android.gms.maps.model.j;
import com.google.android.gms.maps.model.l;
import com.google.android.gms.maps.model.m;
import com.google.android.gms.maps.model.n;
import com.google.android.gms.maps.model.p;
import com.google.android.gms.maps.model.q;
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
public class LocationSummaryMap extends BaseActivity implements e_2 {

	private static final n plainCap = new com.google.android.gms.maps.model.i_2();
	private static final n dotCap = new h_2(15);
	private static final n dashCap = new j(10);
	private static final List<n> dashPattern = Arrays.asList(dashCap, plainCap);
	private static final List<n> dotPattern = Arrays.asList(dotCap, dashCap);

	private c_2 map;
	private int screenSide = 0;
	private LatLng firstPoint;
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

		final TextView titleView = (TextView) findViewById(R.id.banner_title);
		if(titleView != null) {
			titleView.setText(R.string.title_location_summary_map);
			if(CertificateConfig.INSTANCE.initialized)
				titleView.setTypeface(CertificateConfig.INSTANCE.boldTypeface, Typeface.NORMAL);
		}
		final ImageToggleView backButton = (ImageToggleView) findViewById(R.id.imageButton_back);
		if(backButton != null) {
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(this::onBackClick);
		}

		final com.google.android.gms.maps.h_2 mapFragment;
		final androidx.fragment.app.i_2 fragmentManager = getSupportFragmentManager();
		//see if a fragment already exists
		mapFragment = (com.google.android.gms.maps.h_2) fragmentManager.d("mapFragmentGrand");
		// Looked up by tag so a fragment restored after recreation is reused rather than stacked
		// under a second one with the same tag.
		if(mapFragment == null) {
			//if not, we add one
			final com.google.android.gms.maps.h_2 fragment = com.google.android.gms.maps.h_2.y();
			final o transaction = fragmentManager.a();

			transaction.c(R.id.map_grand, fragment, "mapFragmentGrand");
			transaction.h();

			fragmentManager.c();
			// Either branch ends by handing this activity to x(this). Markers are drawn only from
			// i(), never from onCreate.
			fragment.x(this);

		} else //otherwise we set a callback
			mapFragment.x(this);

		Parcelable[] packedPrints = null;
		if(getIntent().getExtras() != null)
        	packedPrints = getIntent().getExtras().getParcelableArray("printout_package");
        // Without extras or the "printout_package" array, printouts stays null. Arrays.copyOf
        // throws ArrayStoreException if any element is not a DeviceRecord.
        if(packedPrints != null)
			printouts = Arrays.copyOf(packedPrints, packedPrints.length, DeviceRecord[].class);

		// Values 8 top, 2 bottom, 4 start and 1 end pick the entry animation. Any other value,
		// including 0 when the extra is absent, slides in from the bottom. The exit animation of 0
		// leaves the previous screen still.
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

	public com.google.android.gms.maps.model.a createMarkerIcon(Context context, int drawableId, int colorId){

		Drawable rawDrawable = androidx.core.content.a.f(context, drawableId);

		if(rawDrawable != null) {
			// A Drawable paints only inside its bounds. Without this, draw() would leave the
			// bitmap empty.
			rawDrawable.setBounds(0, 0, rawDrawable.getIntrinsicWidth(), rawDrawable.getIntrinsicHeight());

			// SRC_ATOP tints only pixels the drawable already covers, so the icon keeps its own
			// shape and transparency.
			rawDrawable.setColorFilter(androidx.core.content.a.d(context, colorId), PorterDuff.Mode.SRC_ATOP);
			Bitmap mutableBitmap = Bitmap.createBitmap(rawDrawable.getIntrinsicWidth(), rawDrawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mutableBitmap);
			rawDrawable.draw(canvas);

			return com.google.android.gms.maps.model.b.b(mutableBitmap);

		} else
			return com.google.android.gms.maps.model.b.a();
	}

	private void addLocationMarkers(DeviceRecord[] locationArray, boolean roundRobin) {

		if(locationArray.length > 0){

			int colrID = R.color.letter_tile_blue_sky;
			int counter = 0;
			d.e.h_2<l> markers = new d.e.h_2<>();

			for(final DeviceRecord printout: locationArray) {

				p muhPoly = new p();
				muhPoly.m(androidx.core.content.a.d(KaneApp.appContext, colrID));
				muhPoly.C(true);
				muhPoly.O(2);
				muhPoly.P(dotPattern);
				muhPoly.Q(new q());
				muhPoly.r(new g_2(createMarkerIcon(this, R.drawable.arrowhead, colrID)));
				muhPoly.R(5f);

				if(roundRobin) {
					f_2 markerCircle = new f_2();
					markerCircle.m(androidx.core.content.a.d(KaneApp.appContext, R.color.highlight_transparent));
					markerCircle.L(androidx.core.content.a.d(KaneApp.appContext, R.color.paper_light));
					markerCircle.M(2);
					markerCircle.f(printout.getLocationData().getLatLng());
					markerCircle.K(printout.getLocationData().getLocation().getAccuracy());
					map.a(markerCircle);
				}

				counter++;
				// Ordinal label. 1 gives "1st", 22 gives "22nd", 11 gives "11th", 112 gives
				// "112th". The tens check at (counter % 100) / 10 == 1 catches 11 to 19 of every
				// hundred before the last-digit switch.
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

				l marker = map.b(new m()
						.P(printout.getLocationData().getLatLng())
						.R(printout.getLocationData().getDescription())
						.L(createMarkerIcon(this, R.drawable.ic_pin_svg, colrID))
						.m(false)
						.Q(count + suffix)
						.f(0.75f));

				markers.j(markers.l(), marker);

				// counter was already incremented, so locationArray[counter] is the next record.
				// The last record gets no segment, and neither does a pair where either point has
				// no LatLng.
				if(locationArray.length > counter) {

					final DeviceRecord nextPrintout = locationArray[counter];

					if(printout.getLocationData().getLatLng() != null && nextPrintout.getLocationData().getLatLng() != null) {

						muhPoly.f(printout.getLocationData().getLatLng(), nextPrintout.getLocationData().getLatLng());
						map.c(muhPoly);
					}
				}

				// Holds the first non-null LatLng. A record with no position lets the next one
				// fill it.
				if(firstPoint == null)
					firstPoint = printout.getLocationData().getLatLng();
			}

			l firstMarker = markers.e(0);

			// The camera moves only when markers.e(0) returns a marker, at zoom 16.
			if(firstMarker != null) {

				final CameraPosition.a positionBuilder = new CameraPosition.a();

				positionBuilder.c(firstMarker.a());
				positionBuilder.e(16f); //zoom

				final CameraPosition cameraPos = positionBuilder.b();
				map.d(com.google.android.gms.maps.b.a(cameraPos));
			}
		}
	}

	@Override
	public void finish() {
		super.finish();

		// overridePendingTransition must follow super.finish() directly to replace the exit
		// animation. The sides match onCreate, and unknown values fade out to the bottom.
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
	public void i(c_2 gmaps) {

		map = gmaps;
		final View banner = findViewById(R.id.grandMap_banner);

		if(banner != null) {

			//keep the map content below the banner
			int[] panelCoords = new int[2];
			banner.getLocationInWindow(panelCoords);
			// Example: a banner at window y 24 with height 56 gives a top value of 80.
			map.n(0, panelCoords[1] + banner.getHeight(), 0, 0);
		}

		map.f().a(true);
		map.h(true);
		map.i(false);
		map.k(1);

		// Must come after map is assigned, since addLocationMarkers uses it for every pin and
		// segment.
		addLocationMarkers(printouts, true);
	}
}

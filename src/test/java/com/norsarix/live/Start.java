package com.norsarix.live;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.viewpager.widget.ViewPager;

import com.norsarix.CertificateConfig;
import com.norsarix.bluetooth.BluetoothDevice2;
import com.norsarix.device.DeviceTracker;
import com.norsarix.pdf.PdfTestFiles;
import com.squareup.picasso.PicassoProvider;
import com.norsarix.live.secondaryActivities.DevicePickerActivity;
import com.norsarix.standin.StandInAnalyser;
import com.norsarix.standin.TemplateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start on this machine: Robolectric is the host. It sets up the providers the
 * manifest declares, launches the manifest's launcher activity through the manifest's
 * Application, lets the main looper run, prints the texts on screen and writes one PNG per live
 * page to target/screens/. Run with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	/**
	 * What the stand-in template server serves: the certificate lists and templates that the
	 * Reports page's Update buttons fetch from the download server the code names.
	 */
	public static final File TEMPLATES = new File("stubs/com/norsarix/standin/site");

	@Test
	public void start() throws Exception {
		setupProviders();
		// The host's Bluetooth: the stand-in analyser, paired as a bonded Classic device.
		StandInAnalyser analyser = StandInBluetooth.pair(RuntimeEnvironment.getApplication());
		// The host's network: the stand-in template server answers the Reports page's Update buttons.
		TemplateServer templates = serveTemplates();

		ActivityController<? extends Activity> controller = launch();
		Activity activity = controller.get();
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		System.out.println("Launcher: " + activity.getClass().getName());
		runLooper(3);

		Intent next = shadowOf(activity).peekNextStartedActivity();
		if (next != null)
			System.out.println("Started from the launcher: " + next.getComponent());

		View root = activity.getWindow().getDecorView();
		System.out.println("--- start");
		printTexts(root);
		snapshot(root, new File("target/screens/start.png"));

		// The user taps Connect, picks the stand-in's row in the device picker, and the picker's
		// result goes back to the live screen.
		activity.findViewById(R.id.live_menu_connect).performClick();
		ShadowActivity.IntentForResult pick = lastStartedForResult(activity);
		ActivityController<? extends Activity> picker = Robolectric.buildActivity(DevicePickerActivity.class, pick.intent).setup();
		ListView list = picker.get().findViewById(R.id.deviceList_list);
		StandInBluetooth.waitFor(() -> list.getCount() > 0);
		runLooper(1);
		System.out.println("--- device picker");
		printTexts(picker.get().getWindow().getDecorView());
		snapshot(picker.get().getWindow().getDecorView(), new File("target/screens/device_picker.png"));
		int row = rowOf(list, StandInAnalyser.NAME);
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
		ShadowActivity picked = shadowOf(picker.get());
		System.out.println("Picked: " + picked.getResultIntent().getExtras());
		picker.pause().stop().destroy();
		((KaneLive) activity).onActivityResult(pick.requestCode, picked.getResultCode(), picked.getResultIntent());

		// The live screen connects; the handshake recognises the stand-in and the readings follow.
		ViewPager pager = activity.findViewById(R.id.live_pager);
		pager.setCurrentItem(1, false);
		ViewGroup readings = activity.findViewById(R.id.flowLayout_Readings);
		StandInBluetooth.waitFor(() -> readings.getChildCount() > 0
				&& ((TextView) readings.getChildAt(readings.getChildCount() - 1)).getText().toString().contains("\n"));
		runLooper(3);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page, false);
			runLooper(1);
			System.out.println("--- page " + page + ": " + pager.getAdapter().getPageTitle(page));
			printTexts(root);
			snapshot(root, new File("target/screens/live_page_" + page + ".png"));
		}

		// The user ends the session: Disconnect in the connected notification, then leaves the live screen.
		notificationAction(R.string.menu_disconnect).actionIntent.send();
		StandInBluetooth.waitFor(() -> !DeviceTracker.INSTANCE.isConnectedToAnything());
		runLooper(1);
		System.out.println("--- disconnected");
		printTexts(root);
		controller.pause().stop().destroy();
		analyser.stop();
		templates.close();
	}

	/** Starts the stand-in template server on this machine, serving TEMPLATES, and points the app's downloads at it. */
	static TemplateServer serveTemplates() throws IOException {
		TemplateServer server = new TemplateServer(TEMPLATES);
		CertificateConfig.downloadServer = server.getAddress();
		return server;
	}

	/**
	 * Taps an Update button of the Reports page with the stand-in template server up, and waits
	 * until the button is enabled again and the template is downloaded.
	 */
	static void updateTemplates(View update, File template) throws Exception {
		try (TemplateServer server = serveTemplates()) {
			update.performClick();
			StandInBluetooth.waitFor(() -> !update.isEnabled());
			StandInBluetooth.waitFor(update::isEnabled);
			StandInBluetooth.waitFor(() -> template.length() > 0);
		} finally {
			CertificateConfig.downloadServer = CertificateConfig.DEFAULT_DOWNLOAD_SERVER;
		}
	}

	/** The connected notification's action with that title, once the notification offers it. */
	static Notification.Action notificationAction(int title) throws InterruptedException {
		String text = RuntimeEnvironment.getApplication().getString(title);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Action[] found = new Notification.Action[1];
		StandInBluetooth.waitFor(() -> {
			Notification connected = shadowOf(notifications).getNotification(435);
			if (connected != null && connected.actions != null)
				for (Notification.Action action : connected.actions)
					if (text.contentEquals(action.title))
						found[0] = action;
			return found[0] != null;
		});
		assertNotNull("no action " + text, found[0]);
		return found[0];
	}

	/** The intent of the last activity started for a result. */
	static ShadowActivity.IntentForResult lastStartedForResult(Activity activity) {
		return shadowOf(activity).getNextStartedActivityForResult();   // the most recent one
	}

	/** The list row whose text holds the name, or -1. */
	static int rowOf(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (((BluetoothDevice2) list.getItemAtPosition(i)).getName().contains(name))
				return i;
		return -1;
	}

	/**
	 * The providers the manifest declares and the app needs. The FileProvider gets the manifest's
	 * provider info (grantUriPermissions and the paths meta-data).
	 */
	public static void setupProviders() throws Exception {
		PdfTestFiles.forgetFileProviderPaths();
		// The process lifecycle is a singleton that outlives each test's application: its counts of
		// started and resumed activities begin again at none, as in a new process, so the app comes
		// to the foreground when its first activity starts.
		LifecycleOwner process = ProcessLifecycleOwner.get();
		ReflectionHelpers.setField(process, "mStartedCounter", 0);
		ReflectionHelpers.setField(process, "mResumedCounter", 0);
		ReflectionHelpers.setField(process, "mPauseSent", true);
		ReflectionHelpers.setField(process, "mStopSent", true);
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.norsarix.live.lifecycle-process");
		Robolectric.setupContentProvider(PicassoProvider.class, "com.norsarix.live.com.squareup.picasso");
		ProviderInfo files = RuntimeEnvironment.getApplication().getPackageManager().getProviderInfo(
				new ComponentName(RuntimeEnvironment.getApplication(), FileProvider.class), PackageManager.GET_META_DATA);
		Robolectric.buildContentProvider(FileProvider.class).create(files);
	}

	/**
	 * Builds the activity that the manifest names for MAIN/LAUNCHER, with that intent.
	 */
	@SuppressWarnings("unchecked")
	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		// The pages of live screens that earlier tests left open still listen to the tracker, a
		// singleton that outlives each test's application.
		for (String listeners : new String[]{"deviceConnectionListeners", "autoCommandListeners", "devicePointerListeners"})
			((List<?>) ReflectionHelpers.getField(DeviceTracker.INSTANCE, listeners)).clear();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		String name = found.get(0).activityInfo.name;
		main.setClassName(RuntimeEnvironment.getApplication(), name);
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(name);
		return Robolectric.buildActivity(launcher, main).setup();
	}

	static void runLooper(int seconds) {
		for (int i = 0; i < seconds * 10; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE || !view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Of a pager's pages, only the one on screen.
				if (view instanceof ViewPager && group.getChildAt(i).getLeft() != view.getScrollX())
					continue;
				printTexts(group.getChildAt(i));
			}
		}
	}

	/** The view as it draws itself. */
	public static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static File snapshot(View root, File out) throws Exception {
		Bitmap bitmap = draw(root);
		out.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + out.getPath());
		return out;
	}
}

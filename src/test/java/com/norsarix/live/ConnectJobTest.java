/*
 * Drives the live screen end to end against the analyser that StandInBluetooth pairs, using real
 * activities, the device picker's result, the connected notification's actions and the Bluetooth
 * shadow. Before each test, openTheLiveScreen pairs, lists the bonded devices and launches. After
 * it, close stops the analyser, drops the link and destroys the screen unless that has already
 * happened. Most tests connect through pickTheStandIn, which feeds the picker's result back into
 * KaneLive. Waits go through StandInBluetooth.waitFor on conditions such as polling, the indicator
 * text or a posted notification.
 */
package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.live.secondaryActivities.DevicePickerActivity;
import com.norsarix.standin.StandInAnalyser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Jobs from the live screen: pick the stand-in, connect, see its readings follow it;
 * the connected notification's Pause, Resume and Disconnect; the analyser switched off; an analyser refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConnectJobTest {

    /**
     * Kept as a controller so that close can take the lifecycle down. Tests reach the activity
     * through screen.get().
     */
    private ActivityController<? extends Activity> screen;
    /**
     * Kept so that close can stop it and tests can change its version or switch it off.
     */
    private StandInAnalyser analyser;

    @Before
    public void openTheLiveScreen() throws Exception {
        // Providers are set up before anything is paired or launched.
        Start.setupProviders();
        analyser = StandInBluetooth.pair(RuntimeEnvironment.getApplication());
        // a bonded device that has no name yet is listed beside the stand-in
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No name is set on this shadow device, so the bonded list holds a nameless entry beside
        // the analyser's address.
        BluetoothDevice nameless = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(nameless).setBondState(BluetoothDevice.BOND_BONDED);
        // Replacing the bonded set makes exactly these two devices known as paired.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice(StandInBluetooth.ADDRESS), nameless)));
        screen = Start.launch();
        // Clears the tracker's device list after launch, so each test picks its device from
        // nothing.
        DeviceTracker.INSTANCE.disconnectClearDeviceList();
    }

    /** Picks the stand-in in the device picker the connect button opens. */
    private void pickTheStandIn() throws InterruptedException {
        Activity live = screen.get();

        // The connect button starts the picker for a result. Start.lastStartedForResult recovers
        // that intent and request code so the picker can be built from them.
        live.findViewById(R.id.live_menu_connect).performClick();
        ShadowActivity.IntentForResult pick = Start.lastStartedForResult(live);
        ActivityController<DevicePickerActivity> picker = Robolectric.buildActivity(DevicePickerActivity.class, pick.intent).setup();
        ListView list = picker.get().findViewById(R.id.deviceList_list);
        EditText filter = picker.get().findViewById(R.id.editText_filter);
        // The filter field stays hidden until the search button is pressed, and the avoid checkbox
        // must carry a label.
        assertFalse(filter.isShown());
        picker.get().findViewById(R.id.imageButton_search).performClick();
        assertTrue(filter.isShown());
        assertTrue(((TextView) picker.get().findViewById(R.id.checkBox_filterAvoid)).getText().length() > 0);
        filter.setText("kane");
        // The filtered list does not change at once, so every filter change is waited for.
        StandInBluetooth.waitFor(() -> list.getCount() > 0);
        // a filter that matches nothing empties the list
        filter.setText("zzz");
        StandInBluetooth.waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
        filter.setText("kane");
        StandInBluetooth.waitFor(() -> list.getCount() > 0);
        // Start.rowOf gives the adapter position of the analyser's name. ListView children cover
        // only the visible rows, so the child index is that position minus the first visible one.
        int row = Start.rowOf(list, StandInAnalyser.NAME);
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        // The shadow is taken before the picker is destroyed, so its result code and intent can
        // still be read afterwards.
        ShadowActivity picked = shadowOf(picker.get());
        // The picker was built apart from the live screen, so its result is handed to KaneLive by
        // calling onActivityResult directly.
        picker.pause().stop().destroy();
        ((KaneLive) live).onActivityResult(pick.requestCode, picked.getResultCode(), picked.getResultIntent());
        ((ViewPager) live.findViewById(R.id.live_pager)).setCurrentItem(1, false);
    }

    private void connectFromThePicker() throws InterruptedException {
        pickTheStandIn();
        // Picking only starts the connection. Waiting for polling makes each test begin with a
        // connected session whose commands are running.
        StandInBluetooth.waitFor(ConnectJobTest::polling);
    }

    /**
     * True only when the tracker has a current session and that session's auto command is running.
     * A null session means there is no connection yet.
     */
    private static boolean polling() {
        DeviceSession session = DeviceTracker.INSTANCE.getCurrentDevice();
        return session != null && session.isAutoCmdRunning();
    }

    @After
    public void close() throws InterruptedException {
        analyser.stop();
        StandInBluetooth.disconnect();
        // Skips the lifecycle calls if the screen has already been destroyed.
        if (!screen.get().isDestroyed())
            screen.pause().stop().destroy();
    }

    /** The picked stand-in is connected and its readings show with units and follow it. */
    @Test
    public void readingsPageFollowsTheAnalyser() throws Exception {
        connectFromThePicker();
        Activity live = screen.get();
        ViewGroup readings = live.findViewById(R.id.flowLayout_Readings);
        // The first tile counts as a reading once its text shows a percent sign, the unit of the
        // first value.
        StandInBluetooth.waitFor(() -> firstReading(readings).contains("%"));
        String first = firstReading(readings);
        // The tile text begins with the channel name and a newline. On failure, the message shows
        // the actual text.
        assertTrue(first, first.startsWith("O2\n"));
        assertEquals("Connected", indicator());

        // A changed first tile shows that the page is redrawn from later readings, not from one
        // snapshot.
        StandInBluetooth.waitFor(() -> !firstReading(readings).equals(first));
        assertNotEquals(first, firstReading(readings));
    }

    /** The connected notification's actions pause, resume and disconnect the live data. */
    @Test
    public void notificationActionsPauseResumeAndDisconnect() throws Exception {
        connectFromThePicker();
        // The session is kept before the actions, so the disconnect check runs on this same
        // session.
        DeviceSession session = DeviceTracker.INSTANCE.getCurrentDevice();
        // Start.notificationAction finds the action by its label string. Sending its PendingIntent
        // acts like a tap on it.
        Start.notificationAction(R.string.menu_live_data_pause).actionIntent.send();
        StandInBluetooth.waitFor(() -> !polling());
        assertFalse(polling());

        Start.notificationAction(R.string.menu_live_data_resume).actionIntent.send();
        StandInBluetooth.waitFor(ConnectJobTest::polling);
        assertTrue(polling());

        Start.notificationAction(R.string.menu_disconnect).actionIntent.send();
        StandInBluetooth.waitFor(() -> !session.isConnected());
        assertFalse(session.isConnected());
    }

    /** An analyser switched off while the app is in the background raises the connection-lost notification. */
    @Test
    public void switchedOffAnalyserRaisesConnectionLost() throws Exception {
        connectFromThePicker();
        // Pausing and stopping the screen puts the app in the background before the analyser goes
        // off.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the process lifecycle's stop delay
        analyser.switchOff();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification returns null until a notification with this id has been posted.
        StandInBluetooth.waitFor(() -> shadowOf(notifications).getNotification(422) != null);
        assertNotNull(shadowOf(notifications).getNotification(422));
        // The indicator also falls back to its not-connected text while the screen is stopped.
        StandInBluetooth.waitFor(() -> indicator().equals("Not connected"));
        assertEquals("Not connected", indicator());
    }

    /** The live screen follows an attempt with an analyser that no KAC matches until it is refused. */
    @Test
    public void unmatchedAnalyserIsRefused() throws Exception {
        analyser.version = "0.50";
        pickTheStandIn();
        // The indicator first leaves Not connected and the intro banner shows while the attempt
        // runs. Both return to their idle state once the analyser is refused.
        StandInBluetooth.waitFor(() -> !indicator().equals("Not connected"));
        assertNotEquals("Not connected", indicator());
        assertEquals(View.VISIBLE, banner().getVisibility());
        StandInBluetooth.waitFor(() -> indicator().equals("Not connected") && banner().getVisibility() == View.GONE);
        assertEquals("Not connected", indicator());
        assertEquals(View.GONE, banner().getVisibility());
        // The current device is still there after the refusal, tracked but not connected.
        assertFalse(DeviceTracker.INSTANCE.getCurrentDevice().isConnected());
    }

    /** On an LE-capable phone the scan goes on with an LE scan after classic discovery, and then ends. */
    @Test
    public void scanEndsAfterTheLeScan() throws Exception {
        // leSupported is private, so reflection sets it on the singleton. The finally block sets
        // it back to false even if an assert fails.
        java.lang.reflect.Field le = com.norsarix.bluetooth.BluetoothSupport.class.getDeclaredField("leSupported");
        le.setAccessible(true);
        le.setBoolean(com.norsarix.bluetooth.BluetoothSupport.INSTANCE, true);
        try {
            ActivityController<DevicePickerActivity> picker = Robolectric.buildActivity(DevicePickerActivity.class).setup();
            TextView scan = picker.get().findViewById(R.id.deviceList_button_scan);
            scan.performClick();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The scan starts with classic discovery. The test cancels it and sends the finished
            // broadcast itself, which moves the scan on to its LE part.
            StandInBluetooth.waitFor(adapter::isDiscovering);
            adapter.cancelDiscovery();
            picker.get().sendBroadcast(new android.content.Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            // The scan button is enabled again only when the whole scan has ended.
            StandInBluetooth.waitFor(scan::isEnabled);
            assertTrue(scan.isEnabled());
            picker.pause().stop().destroy();
        } finally {
            le.setBoolean(com.norsarix.bluetooth.BluetoothSupport.INSTANCE, false);
        }
    }

    private View banner() {
        return screen.get().findViewById(R.id.live_intro_animation);
    }

    private String indicator() {
        return ((TextView) screen.get().findViewById(R.id.live_connection_indicator)).getText().toString();
    }

    private static String firstReading(ViewGroup readings) {
        // An empty flow layout gives an empty string, so waits can poll before the first tile
        // exists.
        return readings.getChildCount() == 0 ? "" : ((TextView) readings.getChildAt(0)).getText().toString();
    }
}

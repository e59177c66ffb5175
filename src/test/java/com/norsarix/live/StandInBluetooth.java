package com.norsarix.live;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;

import com.norsarix.bluetooth.BluetoothClassicService;
import com.norsarix.standin.StandInAnalyser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

/**
 * The host's part of the Bluetooth link: pairs the stand-in analyser as a bonded Classic device and
 * runs it on the streams of the socket Robolectric hands the app, and lets the app bind its own
 * BluetoothClassicService.
 */
public final class StandInBluetooth {
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private StandInBluetooth() {
    }

    public static StandInAnalyser pair(Application app) throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(StandInAnalyser.NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        // Robolectric hands every RFCOMM connect the same socket, so this is the app's one too.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        ShadowBluetoothSocket shadowSocket = shadowOf(socket);
        StandInAnalyser analyser = new StandInAnalyser();
        Thread thread = new Thread(() -> {
            try {
                analyser.serve(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder());
            } catch (IOException ignored) {
                // the app closed the socket
            }
        }, "StandInAnalyser");
        thread.setDaemon(true);
        thread.start();

        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothClassicService.class),
                Robolectric.setupService(BluetoothClassicService.class).onBind(null));
        return analyser;
    }
}

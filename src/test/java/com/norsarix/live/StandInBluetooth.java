package com.norsarix.live;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import com.norsarix.bluetooth.BluetoothClassicService;
import com.norsarix.bluetooth.BluetoothLEService;
import com.norsarix.device.DeviceListener;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.standin.StandInAnalyser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the Bluetooth link: pairs the stand-in analyser as a bonded Classic device and
 * runs it on the streams of the socket Robolectric hands the app, and lets the app bind its own
 * BluetoothClassicService; or offers the stand-in as a BLE peripheral through Robolectric's GATT
 * shadows for BluetoothLEService.
 */
public final class StandInBluetooth {
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID COMMAND_SERVICE = UUID.fromString("569a2000-b87f-490c-92cb-11ba5ea5167c");
    private static final UUID COMMAND_WRITE = UUID.fromString("569a2001-b87f-490c-92cb-11ba5ea5167c");
    private static final UUID DATA_SERVICE = UUID.fromString("569a1101-b87f-490c-92cb-11ba5ea5167c");
    private static final UUID DATA_NOTIFY = UUID.fromString("569a1102-b87f-490c-92cb-11ba5ea5167c");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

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

        // Robolectric hands every RFCOMM connect the same socket, so this is the app's one too. A
        // socket needs no flush, but a pipe's reader sees unflushed bytes only after up to a second:
        // the app's end of this one flushes every write, as a socket sends it at once.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        ShadowBluetoothSocket shadowSocket = shadowOf(socket);
        PipedInputStream fromApp = new PipedInputStream();
        shadowSocket.setOutputStream(new PipedOutputStream(fromApp) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                super.write(b, off, len);
                flush();
            }
        });
        StandInAnalyser analyser = new StandInAnalyser();
        Thread thread = new Thread(() -> {
            try {
                analyser.serve(fromApp, shadowSocket.getInputStreamFeeder());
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

    /**
     * Offers the stand-in as a bonded BLE peripheral: the app's writes to the command
     * characteristic reach the stand-in, its replies come back as 20-byte notifications of the
     * data characteristic.
     */
    public static StandInAnalyser pairLe(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(StandInAnalyser.NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        StandInAnalyser analyser = new StandInAnalyser();
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService command = new BluetoothGattService(COMMAND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            command.addCharacteristic(new BluetoothGattCharacteristic(COMMAND_WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattService data = new BluetoothGattService(DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(DATA_NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            data.addCharacteristic(notify);
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            shadowGatt.addDiscoverableService(command);
            shadowGatt.addDiscoverableService(data);
            shadowGatt.allowCharacteristicNotification(notify);

            PipedInputStream toAnalyser = new PipedInputStream();
            PipedOutputStream written;
            try {
                written = new PipedOutputStream(toAnalyser);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            BluetoothGattCallback appSide = shadowGatt.getGattCallback();
            ExecutorService radio = Executors.newSingleThreadExecutor();
            // the app's callback, with each written command chunk handed to the stand-in first
            shadowGatt.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    appSide.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    appSide.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                    appSide.onDescriptorWrite(g, descriptor, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                    byte[] chunk = characteristic.getValue().clone();
                    // as on a phone, the write is confirmed later on another thread
                    radio.execute(() -> {
                        try {
                            written.write(chunk);
                            written.flush();
                        } catch (IOException ignored) {
                            // the stand-in is off
                        }
                        appSide.onCharacteristicWrite(g, characteristic, status);
                    });
                }
            });
            OutputStream notifications = new OutputStream() {
                @Override
                public void write(int b) {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    for (int i = off; i < off + len; i += 20) {
                        notify.setValue(Arrays.copyOfRange(b, i, Math.min(off + len, i + 20)));
                        appSide.onCharacteristicChanged(gatt, notify);
                    }
                }
            };
            Thread thread = new Thread(() -> {
                try {
                    analyser.serve(toAnalyser, notifications);
                } catch (IOException ignored) {
                    // the app closed the link
                }
            }, "StandInAnalyserLe");
            thread.setDaemon(true);
            thread.start();
            // the peripheral answers once connectGatt has returned the link to the app
            new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(ADDRESS));
        });

        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLEService.class),
                Robolectric.setupService(BluetoothLEService.class).onBind(null));
        return analyser;
    }

    /**
     * Connects the tracker to the paired stand-in over Classic, from no session, and waits until
     * the live screen has it polling.
     */
    public static DeviceSession connect() throws InterruptedException {
        DeviceTracker.INSTANCE.disconnectClearDeviceList();
        DeviceTracker.INSTANCE.connectToDevice(ADDRESS, 2, StandInAnalyser.NAME);
        DeviceSession session = DeviceTracker.INSTANCE.getCurrentDevice();
        waitFor(session::isAutoCmdRunning);
        return session;
    }

    /**
     * Disconnects the tracker as the user's Disconnect does and, where a link was up, waits until
     * the tracker has handled that link's last state change. The app's end of the stopped stand-in's
     * pipe notices it only after a few seconds, and the tracker takes its notifications' context
     * from the live screen, so a test closes that screen only after this.
     */
    public static void disconnect() throws InterruptedException {
        boolean linked = DeviceTracker.INSTANCE.isConnectedToAnything();
        AtomicBoolean ended = new AtomicBoolean();
        DeviceListener listener = new DeviceListener() {
            @Override
            public void onDisconnected() {
            }

            @Override
            public void onVerificationChanged(DeviceSession device, boolean connected) {
            }

            @Override
            public void onConnectionStatus(DeviceSession device, int status) {
                if (status < 2) ended.set(true);
            }
        };
        DeviceTracker.INSTANCE.registerDeviceConnectionListener(listener);
        DeviceTracker.INSTANCE.disconnectClearDeviceList();
        if (linked) waitFor(ended::get);
        DeviceTracker.INSTANCE.unregisterDeviceConnectionListener(listener);
        CountDownLatch handled = new CountDownLatch(1);
        DeviceTracker.INSTANCE.getHandler().post(handled::countDown);
        handled.await(5, TimeUnit.SECONDS);
    }

    /**
     * Runs the main looper until the condition holds or 30 s have passed. The host's clock moves
     * on with the real one, so that delayed messages (the polling cycle, timeouts) come due.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}

/*
 * Static helpers for acting on one device. The first builds a hexagonal icon in the device's
 * colour and asks the launcher to pin a shortcut whose intent opens ShortcutActivity with the
 * device's address and type. It reports the result by toast and, on success, logs an analytics
 * event. The other two open ColourPickerDialog with the device's name, address and type in its
 * argument Bundle, read either from a BluetoothDevice2 or from a DeviceSession. Each does nothing
 * when the activity is null.
 */
package com.norsarix.bluetooth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.FragmentActivity;

import com.norsarix.analytics.AnalyticsEvents;
import com.norsarix.colour.ColourPickerDialog;
import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceSession;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.DevicePickerFragment;
import com.norsarix.live.secondaryActivities.ShortcutActivity;
import com.norsarix.util.BitmapUtils;
import com.norsarix.util.Logger;

public final class ShortcutHelper {

    public static void createDeviceShortcut(FragmentActivity activity, String name, String address, int type, int colourResourceId) {
        // Logs under DevicePickerFragment's tag, not this class's.
        Logger.debug(DevicePickerFragment.class.getSimpleName(), "N:A:C " + name + " " + address + " " + colourResourceId);
        // A null activity skips everything, including both toasts.
        if(activity!=null){
            Intent connectIntent = new Intent(activity, ShortcutActivity.class);
            connectIntent.setAction("com.norsarix.live.intent.action.FAST_CONNECT");
            // The address is also used as the shortcut id below.
            connectIntent.putExtra("device_address",address);
            connectIntent.putExtra("device_type",type);

            // The bitmaps are drawn through KaneApp.appContext rather than the activity: a 100x100
            // bolt and a 192x192 mask.
            Bitmap foregroundLayer = BitmapUtils.drawableToBitmap(KaneApp.appContext, R.drawable.ic_fastconnect_bolt_svg, 100, 100);
            Bitmap maskLayer = BitmapUtils.drawableToBitmap(KaneApp.appContext, R.drawable.mask_rect_filled, 192, 192);
            // Both gradient stops use the same colour, so the shader paints one solid colour over
            // the mask's full height.
            Shader hexShader = new LinearGradient(0, 0, 0, maskLayer.getHeight(), ContextCompat.getColor(KaneApp.appContext, colourResourceId), ContextCompat.getColor(KaneApp.appContext, colourResourceId), Shader.TileMode.CLAMP);
            // With SRC_ATOP, the colour lands only where the mask already has pixels.
            Bitmap bottomLayer = BitmapUtils.applyShader(maskLayer, hexShader, PorterDuff.Mode.SRC_ATOP);
            bottomLayer = BitmapUtils.overlayBitmaps(bottomLayer, foregroundLayer);
            // Cuts the coloured, bolt-topped layer to the hexagon mask to make the final icon.
            Bitmap icon = BitmapUtils.maskWithDrawable(KaneApp.appContext, bottomLayer, R.drawable.mask_hex_filled_svg);

            ShortcutInfoCompat.Builder shortcutBuilder = new ShortcutInfoCompat.Builder(KaneApp.appContext, address);
            shortcutBuilder.setIcon(IconCompat.createWithBitmap(icon));
            // The short and long labels are the same string, with the device name put into the
            // resource's format placeholder.
            shortcutBuilder.setShortLabel(String.format(activity.getString(R.string.label_connect_to_shortcut), name));
            shortcutBuilder.setLongLabel(String.format(activity.getString(R.string.label_connect_to_shortcut), name));
            shortcutBuilder.setIntents(new Intent[]{connectIntent});
            ShortcutInfoCompat shortcut = shortcutBuilder.build();
            // A null callback means nothing is notified once the user confirms. The boolean tells
            // only whether the pin request was made, so the success toast marks a started request,
            // not a pinned shortcut.
            boolean created = ShortcutManagerCompat.requestPinShortcut(KaneApp.appContext, shortcut, null);
            if (created) {
                UiMessages.showToast(R.string.message_shortcut_creating);
                AnalyticsEvents.logFeatureUsed("Created Device Shortcut");
            } else {
                UiMessages.showToast(R.string.message_shortcut_failure);
            }
        }
    }

    /**
     * Show the colour chooser for the given device.
     */
    public static void showColourChooser(FragmentActivity activity, BluetoothDevice2 device){
        // Only activity is checked here; device must be non-null, since its getters are called
        // without a check.
        if(activity!=null){
            final ColourPickerDialog colouchooser = ColourPickerDialog.newInstance();
            Bundle colouchooserdata = new Bundle();
            colouchooserdata.putString("device_name", device.getName());
            colouchooserdata.putString("device_address", device.getAddress());
            colouchooserdata.putInt("device_type", device.getDeviceType());
            colouchooser.setArguments(colouchooserdata);

            // When the activity is finishing, the dialog is built but never shown, and nothing
            // reports this.
            if(!activity.isFinishing()) { //can only commit frag if activity not finishing.
                colouchooser.show(activity.getSupportFragmentManager(), "fragColourChooser");
            }
        }
    }

    /**
     * Show the colour chooser for the given device session object.
     */
    public static void showColourChooserForDevice(FragmentActivity activity, DeviceSession device){
        // Unlike showColourChooser, a null device also makes this a no-op.
        if(activity!=null && device!=null){
            final ColourPickerDialog colouchooser = ColourPickerDialog.newInstance();
            Bundle colouchooserdata = new Bundle();
            colouchooserdata.putString("device_name", device.getDeviceName());
            colouchooserdata.putString("device_address", device.getBluetoothAddress());
            // The device_type key carries getBtState() here.
            colouchooserdata.putInt("device_type", device.getBtState());
            colouchooser.setArguments(colouchooserdata);
            if(!activity.isFinishing()) { //can only commit frag if activity not finishing.
                colouchooser.show(activity.getSupportFragmentManager(), "fragColourChooser");
            }
        }
    }

}

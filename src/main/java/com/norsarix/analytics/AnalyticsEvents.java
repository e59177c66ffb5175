/*
 * Builds a Bundle of string parameters about a device session or a UI action and logs it as a
 * named event through KaneApp.analytics. Every method is static, makes a fresh Bundle on each call
 * and keeps no state, so the methods can be called in any order.
 */
package com.norsarix.analytics;

import android.os.Bundle;

import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceSession;

public final class AnalyticsEvents {

  /**
   * Logs the device name and Bluetooth type, plus the up time when the session has one. The
   * Bluetooth type name is resolved with the application context, not an activity.
   */
  public static void logConnectionEnded(DeviceSession session) {
    Bundle bundle = new Bundle();
    bundle.putString("Device_Name", session.getPrimaryCrName());
    bundle.putString("Device_BT_Type", session.getBluetoothTypeName(KaneApp.appContext));
    // A negative elapsed time leaves the Device_Up_Time key out of the bundle. Zero is still sent,
    // as "0".
    if (session.getElapsedSeconds() >= 0L) {
      bundle.putString("Device_Up_Time", String.valueOf(session.getElapsedSeconds()));
    }
    KaneApp.analytics.logEvent("Connection_Ended", bundle);
  }


  public static void logConnectionFailed(DeviceSession session) {
    Bundle bundle = new Bundle();
    bundle.putString("Device_Name", session.getPrimaryCrName());
    bundle.putString("Device_Version_Number", session.getKacVersion());
    bundle.putString("Device_Firmware_Number", session.getKacId());
    // The failure parameter is the session's getFuelIndex result turned to text behind an "Error:
    // " prefix, so 3 becomes "Error: 3".
    bundle.putString("Device_Connection_Failure", "Error: " + session.getFuelIndex());
    KaneApp.analytics.logEvent("Connection_Failure", bundle);
  }


  /**
   * Logs the fullest session snapshot of these events, with six parameters. Each getter's value is
   * stored under the key shown beside it, whatever that key's wording.
   */
  public static void logConnectionStarted(DeviceSession session) {
    Bundle bundle = new Bundle();
    bundle.putString("Device_Name", session.getPrimaryCrName());
    bundle.putString("Device_Serial_Number", session.getKacType());
    bundle.putString("Device_Version_Number", session.getKacVersion());
    bundle.putString("Device_Firmware_Number", session.getKacId());
    bundle.putString("Device_Cal_Days_Left", session.getSecondaryName());
    bundle.putString("Device_BT_Type", session.getBluetoothTypeName(KaneApp.appContext));
    KaneApp.analytics.logEvent("Connection_Started", bundle);
  }


  public static void logNoDeviceFound() {
    Bundle bundle = new Bundle();
    bundle.putString("Device Scan", "No device found during scan");
    KaneApp.analytics.logEvent("Device_Scan", bundle);
  }


  /**
   * The name is stored as given, with no check for null or empty input.
   */
  public static void logFeatureUsed(String name) {
    Bundle bundle = new Bundle();
    bundle.putString("Feature", name);
    KaneApp.analytics.logEvent("Feature_Used", bundle);
  }


  public static void logFunctionUsed(String name) {
    Bundle bundle = new Bundle();
    bundle.putString("Function", name);
    KaneApp.analytics.logEvent("Function_Used", bundle);
  }
}

/*
 * Web-callable control for the background notification poller. configure stores validated
 * credentials and schedules a 15-minute periodic worker plus an immediate one-off run, and sync
 * queues another one-off run. clear wipes stored state, cancels both work names and removes shown
 * notifications, while status and requestPermission report whether notifications are enabled along
 * with the stored ids.
 */
package com.fentebex.publisher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.TimeUnit;

@CapacitorPlugin(
    name = "BoliNotifications",
    permissions = { @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" }) }
)
public class BoliNotificationsPlugin extends Plugin {
  // Shared with BoliNotificationWorker, which reads the token, cursor and seen set from this same
  // preferences file.
  static final String PREFS = "boli-notifications";
  static final String WORK = "boli-notifications";

  private SharedPreferences prefs() { return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject result = new JSObject();
    result.put("granted", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
    result.put("deviceId", prefs().getString("deviceId", ""));
    result.put("ownerId", prefs().getString("ownerId", ""));
    call.resolve(result);
  }

  @PluginMethod
  public void requestPermission(PluginCall call) {
    // Below Android 13 there is no runtime notification permission to request, so the current
    // status is reported directly.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("notifications") == PermissionState.GRANTED) { status(call); return; }
    requestPermissionForAlias("notifications", call, "notificationPermission");
  }

  @PermissionCallback
  private void notificationPermission(PluginCall call) { status(call); }

  @PluginMethod
  public void configure(PluginCall call) {
    // Validate all fields before clearing so failed reconfiguration keeps existing work safe.
    String token = call.getString("token", "");
    String deviceId = call.getString("deviceId", "");
    String ownerId = call.getString("ownerId", "");
    // The token must be 64 lowercase hex characters, and the device id must be "device_" followed
    // by 36 lowercase hex digits or hyphens. Any other input is rejected without touching stored
    // state.
    if (!token.matches("[a-f0-9]{64}") || !deviceId.matches("device_[a-f0-9-]{36}") || ownerId.isEmpty()) { call.reject("提醒设备凭证无效"); return; }
    // Clearing first also drops the old cursor and seen set, so new credentials start from cursor
    // 0 and earlier ids can be notified again.
    prefs().edit().clear()
      .putString("token", token)
      .putString("deviceId", deviceId)
      .putString("ownerId", ownerId)
      .commit();
    Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    // UPDATE keeps an already scheduled periodic request and applies the new definition to it,
    // instead of adding a second periodic worker.
    WorkManager.getInstance(getContext()).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE,
      new PeriodicWorkRequest.Builder(BoliNotificationWorker.class, 15, TimeUnit.MINUTES).setConstraints(constraints).build());
    enqueueSync();
    call.resolve();
  }
  // KEEP means a sync requested while one is still pending or running is ignored rather than
  // queued again.
  private void enqueueSync() { WorkManager.getInstance(getContext()).enqueueUniqueWork(WORK + "-sync", ExistingWorkPolicy.KEEP, new OneTimeWorkRequest.Builder(BoliNotificationWorker.class).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()); }

  @PluginMethod
  public void sync(PluginCall call) { enqueueSync(); call.resolve(); }

  @PluginMethod
  public void clear(PluginCall call) { prefs().edit().clear().commit(); WorkManager.getInstance(getContext()).cancelUniqueWork(WORK); WorkManager.getInstance(getContext()).cancelUniqueWork(WORK + "-sync"); NotificationManagerCompat.from(getContext()).cancelAll(); call.resolve(); }
}

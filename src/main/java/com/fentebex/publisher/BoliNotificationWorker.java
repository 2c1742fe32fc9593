/*
 * Polls a server feed of device notifications in the background and posts each new item as a
 * system notification that opens a route inside MainActivity. It reads the bearer token, cursor
 * and seen-id set that BoliNotificationsPlugin keeps in the shared preferences file, and writes
 * the cursor and seen set back after a successful pass. A 401 wipes that file, while other
 * failures ask WorkManager to retry.
 */
package com.fentebex.publisher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoliNotificationWorker extends Worker {
  public BoliNotificationWorker(Context context, WorkerParameters params) { super(context, params); }

  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    SharedPreferences prefs = context.getSharedPreferences(BoliNotificationsPlugin.PREFS, Context.MODE_PRIVATE);
    String token = prefs.getString("token", "");
    // With no token, or with notifications disabled, there is nothing to do, and returning success
    // avoids pointless retries.
    if (token.isEmpty() || !NotificationManagerCompat.from(context).areNotificationsEnabled()) return Result.success();
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL("https://notifications.example/api/device-notifications").openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setRequestProperty("Authorization", "Bearer " + token);
      connection.setRequestProperty("X-Boli-Client", "app");
      int status = connection.getResponseCode();
      // The server rejected the token, so clear the token, cursor and seen set together and stop
      // without retrying; a token that configure or clear replaced meanwhile is left alone.
      if (status == 401) {
        if (token.equals(prefs.getString("token", ""))) prefs.edit().clear().commit();
        return Result.success();
      }
      if (status != 200) return Result.retry();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] chunk = new byte[4096];
        int read;
        while ((read = input.read(chunk)) != -1) {
          output.write(chunk, 0, read);
          // Reading stops once the body exceeds 512 KiB (524288 bytes); the exception lands in the
          // catch below and the work is retried.
          if (output.size() > 512 * 1024) throw new IllegalStateException("Feed too large");
        }
      }
      // If configure or clear changed the token during the request, this feed belongs to old
      // credentials and is dropped without posting anything.
      if (!token.equals(prefs.getString("token", ""))) return Result.success();
      JSONArray notifications = new JSONObject(output.toString(StandardCharsets.UTF_8.name())).getJSONArray("notifications");
      Set<String> seen = new HashSet<>(prefs.getStringSet("seen", new HashSet<String>()));
      long maxCreated = prefs.getLong("cursor", 0);
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel("boli-reminders", "播栗公告与发布提醒", NotificationManager.IMPORTANCE_HIGH));
      // Walks the array from its last element to its first. An item older than the stored cursor,
      // or whose id is already in the seen set, is skipped, and a missing createdAtMs counts as 0.
      for (int i = notifications.length() - 1; i >= 0; i--) {
        JSONObject item = notifications.getJSONObject(i);
        String id = item.getString("id");
        long created = item.optLong("createdAtMs", 0);
        if (created < prefs.getLong("cursor", 0) || seen.contains(id)) continue;
        String route = item.optString("url", "/app/notifications");
        // Only routes of /app/ followed by letters, digits, slashes, underscores or hyphens are
        // kept; anything else, such as an absolute URL, falls back to the notifications page.
        if (!route.matches("/app/[a-zA-Z0-9/_-]+")) route = "/app/notifications";
        Intent intent = new Intent(context, MainActivity.class).putExtra("boliRoute", route).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Masking the sign bit gives a non-negative code, and the same id always yields the same
        // code, so a repeated id replaces its notification and PendingIntent instead of stacking.
        int requestCode = id.hashCode() & 0x7fffffff;
        PendingIntent pending = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String message = item.optString("text", "");
        Notification notification = new NotificationCompat.Builder(context, "boli-reminders")
          .setSmallIcon(R.drawable.ic_stat_boli)
          .setContentTitle(item.getString("title"))
          .setContentText(message)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
          .setContentIntent(pending)
          .setAutoCancel(true)
          .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
          .setOnlyAlertOnce(true)
          .build();
        manager.notify(requestCode, notification);
        seen.add(id);
        maxCreated = Math.max(maxCreated, created);
      }
      // Only ids exactly at the new cursor are remembered, so they are not notified again.
      Set<String> compact = new HashSet<>();
      // Example: items at 100, 200 and 200 with cursor 0 leave the cursor at 200 and the seen set
      // holding the two ids at 200, so the next pass reads them again only to skip them.
      for (int i = 0; i < notifications.length(); i++) if (notifications.getJSONObject(i).optLong("createdAtMs", 0) == maxCreated) compact.add(notifications.getJSONObject(i).getString("id"));
      prefs.edit().putStringSet("seen", compact).putLong("cursor", maxCreated).commit();
      return Result.success();
    } catch (Exception ignored) {
      // Network, parse and size errors, and a missing id or title, all end here; the cursor and
      // seen set stay unchanged for the retry.
      return Result.retry();
    } finally {
      if (connection != null) connection.disconnect();
    }
  }
}

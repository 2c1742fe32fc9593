/*
 * Drives the BoliNotifications plugin from a launched app's page and checks what it leaves behind:
 * credentials in the plugin's preferences, two unique works in a test WorkManager, posted
 * notifications and requests to the local HTTPS server. WorkManager runs on a synchronous
 * executor, so once sync marks the queued worker's constraints as met, the worker has already run
 * by the time its WorkInfo is read. The worker fetches the device feed with the stored token and
 * posts items it has not yet seen, keeping a cursor and seen ids. It clears them on a 401 for the
 * current token and asks for a retry when the feed fails or is too large.
 */
package com.fentebex.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class BoliNotificationsTest {
  /**
   * A 64-character lowercase hex token; configure refuses the same token in upper case or one
   * character shorter.
   */
  private static final String TOKEN = "0123456789abcdef".repeat(4);
  /**
   * "device_" followed by a UUID; the shorter "device_1234" is refused.
   */
  private static final String DEVICE = "device_01234567-89ab-cdef-0123-456789abcdef";
  /**
   * Two items, newest first: n2 carries an in-app /app/ route, and n1 carries a URL on another
   * host, which the worker replaces with /app/notifications.
   */
  private static final String FEED = "{\"notifications\":["
    + "{\"id\":\"n2\",\"title\":\"新任务\",\"text\":\"请查看认领\",\"url\":\"/app/claims/9\",\"createdAtMs\":2000},"
    + "{\"id\":\"n1\",\"title\":\"公告\",\"text\":\"系统维护\",\"url\":\"https://elsewhere.example/x\",\"createdAtMs\":1000}]}";

  @Rule public final HttpsServer server = new HttpsServer();
  private final Context context = RuntimeEnvironment.getApplication();
  private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
  private LaunchedApp app;
  /**
   * Gives every bridge call its own callback id; answer returns the first script with a matching
   * id, so reusing an id would return an older answer.
   */
  private int calls;

  @Before
  public void setUp() {
    // Enqueued work runs on the calling thread as soon as its constraints are met, which keeps
    // each sync deterministic.
    WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    app = new LaunchedApp();
  }

  @After
  public void tearDown() { WorkManagerTestInitHelper.closeWorkDatabase(); }

  private String call(String method, String options) throws InterruptedException {
    String id = String.valueOf(++calls);
    app.call(id, "BoliNotifications", method, options);
    return app.answer(id);
  }

  private String configure(String token, String deviceId, String ownerId) throws InterruptedException {
    return call("configure", "{\"token\":\"" + token + "\",\"deviceId\":\"" + deviceId + "\",\"ownerId\":\"" + ownerId + "\"}");
  }

  private WorkInfo work(String name) throws Exception {
    // Both names are unique work, so exactly one WorkInfo is expected whenever a work of that name
    // has been enqueued.
    List<WorkInfo> works = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
    assertEquals(1, works.size());
    return works.get(0);
  }

  /**
   * The plugin's own preferences file, holding token, ownerId, cursor and seen.
   */
  private SharedPreferences prefs() { return context.getSharedPreferences(BoliNotificationsPlugin.PREFS, Context.MODE_PRIVATE); }

  /** The page asks for a sync and WorkManager runs the queued worker. */
  private WorkInfo sync() throws Exception {
    call("sync", "{}");
    UUID id = work("boli-notifications-sync").getId();
    // Once its constraints are released, the worker runs here, and the state read next is its
    // outcome: SUCCEEDED, or ENQUEUED again after a retry.
    WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(id);
    return WorkManager.getInstance(context).getWorkInfoById(id).get();
  }

  @Test
  public void configureStoresCredentialsQueuesBothWorksAndStatusReportsThem() throws Exception {
    // A valid configure stores the credentials and queues both the periodic work and a one-off
    // sync.
    assertTrue(configure(TOKEN, DEVICE, "owner-1").contains("\"success\":true"));
    String status = call("status", "{}");
    assertTrue(status, status.contains("\"data\":{\"granted\":true,\"deviceId\":\"" + DEVICE + "\",\"ownerId\":\"owner-1\"}"));
    WorkInfo periodic = work("boli-notifications");
    // Fifteen minutes, the shortest repeat interval WorkManager allows for periodic work.
    assertEquals(TimeUnit.MINUTES.toMillis(15), periodic.getPeriodicityInfo().getRepeatIntervalMillis());
    assertEquals(WorkInfo.State.ENQUEUED, periodic.getState());
    assertEquals(WorkInfo.State.ENQUEUED, work("boli-notifications-sync").getState());
  }

  @Test
  public void invalidCredentialsAreRejectedAndKeepEarlierOnesAndWork() throws Exception {
    configure(TOKEN, DEVICE, "owner-1");
    UUID periodic = work("boli-notifications").getId();
    // Each call breaks one rule (uppercase hex, 63 characters, a short device id, an empty owner),
    // and each must fail with the same credentials message.
    for (String rejected : new String[] {
        configure(TOKEN.toUpperCase(), DEVICE, "owner-2"), configure(TOKEN.substring(1), DEVICE, "owner-2"),
        configure(TOKEN, "device_1234", "owner-2"), configure(TOKEN, DEVICE, "") }) {
      assertTrue(rejected, rejected.contains("\"success\":false") && rejected.contains("提醒设备凭证无效"));
    }
    // The rejected calls leave the first token and owner in place and do not re-enqueue the
    // periodic work, since its id is unchanged.
    assertEquals(TOKEN, prefs().getString("token", ""));
    assertEquals("owner-1", prefs().getString("ownerId", ""));
    assertEquals(periodic, work("boli-notifications").getId());
  }

  @Test
  public void requestPermissionAsksOnSdk35ThenAnswersStatus() throws Exception {
    // The answer is held back until the system prompt is answered, so it is read later by its
    // callback id.
    app.call("ask", "BoliNotifications", "requestPermission", "{}");
    // Steps the main looper until the plugin has asked the activity for POST_NOTIFICATIONS.
    ShadowActivity.PermissionsRequest request = app.await(() -> shadowOf(app.activity).getLastRequestedPermission());
    assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(request.requestedPermissions));
    // The grant is recorded before the result is delivered, so the plugin's check after the prompt
    // sees it.
    shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    app.answerPermission(PackageManager.PERMISSION_GRANTED);
    assertTrue(app.answer("ask").contains("\"granted\":true"));
    // Once granted, the call answers at once without asking again.
    assertTrue(call("requestPermission", "{}").contains("\"granted\":true"));
    // Still the first request, so no second prompt was made.
    assertEquals(request, shadowOf(app.activity).getLastRequestedPermission());
  }

  @Test
  public void secondSyncKeepsTheQueuedOne() throws Exception {
    call("sync", "{}");
    UUID queued = work("boli-notifications-sync").getId();
    call("sync", "{}");
    // Same id, so the second sync kept the queued unique work instead of replacing it.
    assertEquals(queued, work("boli-notifications-sync").getId());
    assertEquals(WorkInfo.State.ENQUEUED, work("boli-notifications-sync").getState());
  }

  @Test
  public void clearRemovesCredentialsWorksAndNotifications() throws Exception {
    configure(TOKEN, DEVICE, "owner-1");
    server.enqueue(new MockResponse().setBody(FEED));
    sync();
    assertEquals(2, notifications.getAllNotifications().size());
    // Queues a fresh sync so that clear has a pending one to cancel.
    call("sync", "{}");
    call("clear", "{}");
    // Clear empties the preferences entirely, cancels both works and removes the posted
    // notifications.
    assertTrue(prefs().getAll().isEmpty());
    assertEquals(WorkInfo.State.CANCELLED, work("boli-notifications").getState());
    assertEquals(WorkInfo.State.CANCELLED, work("boli-notifications-sync").getState());
    assertEquals(0, notifications.getAllNotifications().size());
  }

  @Test
  public void workerPostsEachNewItemOnceWithItsRoute() throws Exception {
    configure(TOKEN, DEVICE, "owner-1");
    server.enqueue(new MockResponse().setBody(FEED));
    assertEquals(WorkInfo.State.SUCCEEDED, sync().getState());
    RecordedRequest request = server.take();
    // The feed comes from notifications.example, which the proxy sends here, with the token as a
    // bearer and the app client header.
    assertEquals("notifications.example", request.getHeader("Host"));
    assertEquals("/api/device-notifications", request.getPath());
    assertEquals("Bearer " + TOKEN, request.getHeader("Authorization"));
    assertEquals("app", request.getHeader("X-Boli-Client"));
    List<Notification> posted = notifications.getAllNotifications();
    assertEquals(2, posted.size());
    for (Notification notification : posted) {
      assertEquals("boli-reminders", notification.getChannelId());
      // Tapping opens MainActivity, reusing the running one, with the route passed in boliRoute.
      Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
      assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
      assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, tap.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
      String title = notification.extras.getString(Notification.EXTRA_TITLE);
      assertEquals(title.equals("新任务") ? "请查看认领" : "系统维护", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
      // n2 keeps its /app/ route, while n1's off-host URL falls back to /app/notifications.
      assertEquals(title.equals("新任务") ? "/app/claims/9" : "/app/notifications", tap.getStringExtra("boliRoute"));
    }
    // The same feed again, with one newer item: only that one is posted.
    context.getSystemService(NotificationManager.class).cancelAll();
    // n3, with createdAtMs 3000 and no text or URL, is the only id not yet seen and the only item
    // newer than the cursor of 2000.
    server.enqueue(new MockResponse().setBody(FEED.replace("[", "[{\"id\":\"n3\",\"title\":\"更新\",\"createdAtMs\":3000},")));
    sync();
    assertEquals(1, notifications.getAllNotifications().size());
    assertEquals("更新", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void unauthorizedFeedClearsTokenCursorAndSeenIds() throws Exception {
    // A 401 for a token that configure replaced during the fetch leaves the new token in place.
    configure(TOKEN, DEVICE, "owner-1");
    // A second valid token, written straight into the preferences while the worker's request is
    // held open.
    String other = "fedcba9876543210".repeat(4);
    // The 401 headers are held back a second, which gives the other thread time to swap the token
    // after the request arrives.
    server.enqueue(new MockResponse().setResponseCode(401).setHeadersDelay(1, TimeUnit.SECONDS));
    Thread reconfigure = new Thread(() -> {
      // take returns only once the request has reached the server, so the token changes mid-fetch;
      // commit writes it before the 401 arrives.
      try { server.take(); prefs().edit().putString("token", other).commit(); } catch (InterruptedException ignored) {}
    });
    reconfigure.start();
    // A 401 ends the work as a success, not as a retry.
    assertEquals(WorkInfo.State.SUCCEEDED, sync().getState());
    reconfigure.join();
    // The newer token survives a 401 that was meant for the older one.
    assertEquals(other, prefs().getString("token", ""));
    configure(TOKEN, DEVICE, "owner-1");
    server.enqueue(new MockResponse().setBody(FEED));
    sync();
    // The cursor holds the newest createdAtMs seen, 2000 from n2.
    assertEquals(2000, prefs().getLong("cursor", 0));
    server.enqueue(new MockResponse().setResponseCode(401));
    assertEquals(WorkInfo.State.SUCCEEDED, sync().getState());
    // A 401 for the current token removes the token, the cursor and the seen ids.
    assertNull(prefs().getString("token", null));
    assertEquals(0, prefs().getLong("cursor", 0));
    assertNull(prefs().getStringSet("seen", null));
  }

  @Test
  public void failedOrOversizedFeedIsRetried() throws Exception {
    configure(TOKEN, DEVICE, "owner-1");
    // A 503 makes the worker ask for a retry, so the work goes back to ENQUEUED with one attempt
    // counted.
    server.enqueue(new MockResponse().setResponseCode(503));
    assertEquals(WorkInfo.State.ENQUEUED, sync().getState());
    assertEquals(1, work("boli-notifications-sync").getRunAttemptCount());
    // Clear and configure replace the retrying work with a fresh sync.
    call("clear", "{}");
    configure(TOKEN, DEVICE, "owner-1");
    // An empty, valid list padded past 512 KiB is retried like a failure, writing no cursor and
    // posting nothing.
    server.enqueue(new MockResponse().setBody("{\"notifications\":[],\"pad\":\"" + "x".repeat(512 * 1024) + "\"}"));
    assertEquals(WorkInfo.State.ENQUEUED, sync().getState());
    assertFalse(prefs().contains("cursor"));
    assertEquals(0, notifications.getAllNotifications().size());
  }

  @Test
  public void noTokenOrNotificationsOffSucceedsWithoutRequest() throws Exception {
    // With no token stored, the worker succeeds without making a request.
    assertEquals(WorkInfo.State.SUCCEEDED, sync().getState());
    configure(TOKEN, DEVICE, "owner-1");
    // With notifications disabled it also succeeds without fetching; the request count of zero
    // covers both runs.
    notifications.setNotificationsEnabled(false);
    assertEquals(WorkInfo.State.SUCCEEDED, sync().getState());
    assertEquals(0, server.requests());
  }
}

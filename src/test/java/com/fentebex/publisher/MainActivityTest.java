/*
 * Launches MainActivity under Robolectric and checks its bridge setup, how routes from
 * notification intents reach the loaded page, and what the page's downloads become. A file
 * download is probed with HEAD requests that follow redirects and is then queued in
 * DownloadManager. A video is saved to the album instead, with a storage prompt on releases before
 * Q. runAs changes the SDK level the code reads, and restoreRelease resets it after each test.
 */
package com.fentebex.publisher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String API = "https://publisher.example/api/";
  /**
   * The toast shown when a download cannot start, here for plain http and for too many redirects.
   */
  private static final String FAILED = "下载失败，请检查网络或重新登录后重试";

  @Rule public final HttpsServer server = new HttpsServer();
  /**
   * The release Robolectric runs with, read before any test changes it.
   */
  private final int sdk = Build.VERSION.SDK_INT;

  /** Lets the code see another Android release; the real one comes back after each test. */
  private static void runAs(int release) { ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", release); }

  @After
  public void restoreRelease() { runAs(sdk); }

  /**
   * A launch intent like the one a notification tap builds, with the route in boliRoute.
   */
  private static Intent route(String route) { return new Intent(Intent.ACTION_MAIN).putExtra("boliRoute", route); }

  private static List<String> routesSent(LaunchedApp app) {
    // Routes reach the page as scripts that set location.hash.
    return app.scripts.stream().filter(script -> script.startsWith("location.hash")).collect(Collectors.toList());
  }

  @Test
  public void launchBuildsBridgeWithBothPluginsAndLoadsServerUrl() {
    LaunchedApp app = new LaunchedApp();
    assertNotNull(app.activity.getBridge().getPlugin("BoliNotifications"));
    assertNotNull(app.activity.getBridge().getPlugin("BoliMedia"));
    // The WebView loads the configured server URL, whose host the tests' proxy sends to the local
    // server.
    assertEquals("https://publisher.example", shadowOf(app.webView).getLastLoadedUrl());
    assertTrue(app.webView.getSettings().getDomStorageEnabled());
    assertNotNull(shadowOf(app.webView).getDownloadListener());
  }

  @Test
  public void notificationRouteReachesLoadedPageOnceAtLaunchAndWhenRunning() throws Exception {
    LaunchedApp app = new LaunchedApp(route("/app/claims/42"));
    app.pageLoaded();
    app.controller.newIntent(route("/app/tasks/a_b-7"));
    app.step();
    // A second load does not repeat the launch route, so each route is sent exactly once.
    app.pageLoaded();
    assertEquals(List.of("location.hash='#/app/claims/42'", "location.hash='#/app/tasks/a_b-7'"), routesSent(app));
  }

  @Test
  public void routeOutsideAppPathIsIgnored() throws Exception {
    // A route holding quotes and parentheses, and a path outside /app/, are both dropped.
    LaunchedApp app = new LaunchedApp(route("/app/x'+alert(1)+'"));
    app.controller.newIntent(route("/settings"));
    app.pageLoaded();
    assertEquals(List.of(), routesSent(app));
  }

  private static MockResponse redirect(String location) { return new MockResponse().setResponseCode(302).setHeader("Location", location); }

  @Test
  public void fileFromPageIsProbedThenQueuedInDownloadManager() throws Exception {
    LaunchedApp app = new LaunchedApp();
    CookieManager.getInstance().setCookie("https://publisher.example", "session=s1");
    // The page's address redirects once, and the final address answers the HEAD with a PDF type
    // and a filename containing a colon.
    server.enqueue(redirect("/api/exports/7/file"));
    server.enqueue(new MockResponse().setHeader("Content-Type", "application/pdf").setHeader("Content-Disposition", "attachment; filename=\"q3:report.pdf\""));
    DownloadListener page = shadowOf(app.webView).getDownloadListener();
    page.onDownloadStart(API + "exports/7", "Browser/1", null, "application/octet-stream", 0);
    assertEquals("已开始下载，可在通知栏查看", app.nextToast());
    // Both hops are probed with HEAD, and each probe carries the session cookie and the client
    // header.
    for (String path : new String[] { "/api/exports/7", "/api/exports/7/file" }) {
      RecordedRequest probe = server.take();
      assertEquals("HEAD " + path, probe.getMethod() + " " + probe.getPath());
      assertTrue(probe.getHeader("Cookie").contains("session=s1"));
      assertEquals("app", probe.getHeader("X-Boli-Client"));
    }
    ShadowDownloadManager downloads = shadowOf((DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE));
    ShadowDownloadManager.ShadowRequest queued = shadowOf(downloads.getRequest(0));
    assertEquals(API + "exports/7/file", queued.getUri().toString());
    // The colon in the server's filename becomes an underscore in the title.
    assertEquals("q3_report.pdf", queued.getTitle().toString());
    assertTrue(queued.getRequestHeaders().contains(Pair.create("Cookie", "session=s1")));
    // Elsewhere: neither probed nor sent the cookie.
    page.onDownloadStart("https://cdn.example/files/a.pdf", "Browser/1", null, "application/pdf", 0);
    assertEquals("已开始下载，可在通知栏查看", app.nextToast());
    // Still two requests, so the off-host file was queued without a probe, carrying only the
    // page's user agent.
    assertEquals(2, server.requests());
    assertEquals(List.of(Pair.create("User-Agent", "Browser/1")), shadowOf(downloads.getRequest(1)).getRequestHeaders());
  }

  @Test
  public void downloadFailsOnPlainHttpOrMoreThanFiveRedirects() throws Exception {
    LaunchedApp app = new LaunchedApp();
    DownloadListener page = shadowOf(app.webView).getDownloadListener();
    // Plain http fails before any request is made.
    page.onDownloadStart("http://publisher.example/api/exports/7", null, null, "application/pdf", 0);
    assertEquals(FAILED, app.nextToast());
    // The first request and five followed redirects use all six answers; the sixth redirect is not
    // followed, and nothing is queued.
    for (int i = 0; i < 6; i++) server.enqueue(redirect("/api/exports/" + i));
    page.onDownloadStart(API + "exports/7", null, null, "application/pdf", 0);
    assertEquals(FAILED, app.nextToast());
    assertEquals(6, server.requests());
    assertEquals(0, shadowOf((DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
  }

  @Test
  public void videoFromPageIsSavedToAlbumAlsoAfterRedirect() throws Exception {
    LaunchedApp app = new LaunchedApp();
    DownloadListener page = shadowOf(app.webView).getDownloadListener();
    byte[] video = HttpsServer.mp4(4096);
    server.enqueue(HttpsServer.video(video));
    // A claim's material address is saved to the album, as the first video in this fresh
    // MediaStore.
    page.onDownloadStart(API + "claims/c9/material", null, null, "application/octet-stream", 0);
    assertEquals("已保存到相册", app.nextToast());
    assertArrayEquals(video, BoliMediaTest.stored("content://media/external_primary/video/media/1"));
    // Three answers: the redirect and an empty video answer for the probes, then the video itself
    // for the save.
    server.enqueue(redirect("/api/files/v2"));
    server.enqueue(HttpsServer.video(new byte[0]));
    server.enqueue(HttpsServer.video(video));
    page.onDownloadStart(API + "exports/8", null, null, "application/octet-stream", 0);
    assertEquals("已保存到相册", app.nextToast());
    // A video on another host is refused with the saver's address message.
    page.onDownloadStart("https://cdn.example/v.mp4", null, null, "video/mp4", 0);
    assertEquals("请从当前会话下载视频", app.nextToast());
  }

  @Test
  public void belowAndroidQSaveAsksForStoragePermission() throws Exception {
    LaunchedApp app = new LaunchedApp();
    ShadowActivity activity = shadowOf(app.activity);
    String video = API + "files/v1";
    // Release 28 is before Q, so saving first asks for WRITE_EXTERNAL_STORAGE.
    runAs(28);
    SaveOutcome denied = new SaveOutcome(), cancelled = new SaveOutcome(), granted = new SaveOutcome(), second = new SaveOutcome();
    app.activity.saveVideoToAlbum(video, "clip.mp4", denied);
    assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(activity.getLastRequestedPermission().requestedPermissions));
    // A denial, and next a prompt cancelled with no grants, both fail with the storage-permission
    // message.
    app.answerPermission(PackageManager.PERMISSION_DENIED);
    assertEquals("保存视频需要存储权限，请允许后重试", denied.await());
    app.activity.saveVideoToAlbum(video, "clip.mp4", cancelled);
    app.answerPermission();
    assertEquals("保存视频需要存储权限，请允许后重试", cancelled.await());
    app.activity.saveVideoToAlbum(video, "clip.mp4", granted);
    // A save still waiting on permission counts as running, so the second save is refused at once.
    app.activity.saveVideoToAlbum(video, "clip.mp4", second);
    assertEquals("视频正在保存，请稍候", second.await());
    // The album is then written through MediaStore, as on Q and later: Robolectric's media
    // scanner, which older releases use, never answers.
    runAs(sdk);
    server.enqueue(HttpsServer.video(HttpsServer.mp4(2048)));
    // The grant resumes the waiting save, which then fetches the queued video.
    app.answerPermission(PackageManager.PERMISSION_GRANTED);
    assertTrue(granted.await().startsWith("saved content://"));
  }

  @Test
  public void closingFailsASaveStillWaitingOnPermission() throws Exception {
    LaunchedApp app = new LaunchedApp();
    runAs(28);
    SaveOutcome pending = new SaveOutcome();
    app.activity.saveVideoToAlbum(API + "files/v1", "clip.mp4", pending);
    // Destroying the activity fails the save still waiting on permission with the cancelled
    // message, instead of leaving it waiting.
    app.controller.pause().stop().destroy();
    assertEquals("保存已取消，请重新打开页面", pending.await());
  }
}

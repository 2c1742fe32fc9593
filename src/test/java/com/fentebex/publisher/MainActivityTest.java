package com.fentebex.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static Intent route(String route) { return new Intent(Intent.ACTION_MAIN).putExtra("boliRoute", route); }

  private static List<String> routesSent(LaunchedApp app) {
    return app.scripts.stream().filter(script -> script.startsWith("location.hash")).collect(Collectors.toList());
  }

  @Test
  public void launchBuildsBridgeWithBothPluginsAndLoadsServerUrl() {
    LaunchedApp app = new LaunchedApp();
    assertNotNull(app.activity.getBridge().getPlugin("BoliNotifications"));
    assertNotNull(app.activity.getBridge().getPlugin("BoliMedia"));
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
    app.pageLoaded();
    assertEquals(List.of("location.hash='#/app/claims/42'", "location.hash='#/app/tasks/a_b-7'"), routesSent(app));
  }

  @Test
  public void routeOutsideAppPathIsIgnored() throws Exception {
    LaunchedApp app = new LaunchedApp(route("/app/x'+alert(1)+'"));
    app.controller.newIntent(route("/settings"));
    app.pageLoaded();
    assertEquals(List.of(), routesSent(app));
  }
}

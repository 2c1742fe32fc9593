package com.fentebex.publisher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.WebViewListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity launched as the launcher starts it, and the page's side of its Capacitor bridge. */
final class LaunchedApp {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
  /** Every script the app has evaluated in the page, in order, as far as the looper was stepped. */
  final List<String> scripts = new ArrayList<>();
  private String lastScript;
  private int toasts;

  LaunchedApp(Intent intent) {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    step();
  }

  LaunchedApp() { this(new Intent(Intent.ACTION_MAIN)); }

  /** Runs what the main looper holds, one task at a time, keeping each script the page is sent. */
  void step() {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    keepScript();
    while (!looper.isIdle()) {
      looper.runOneTask();
      keepScript();
    }
  }

  private void keepScript() {
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    if (script != null && script != lastScript) scripts.add(script);
    lastScript = script;
  }

  /**
   * What BridgeWebViewClient does when the page has finished loading; Robolectric's WebView never
   * reaches the progress of 100 that it waits for.
   */
  @SuppressWarnings("unchecked")
  void pageLoaded() throws ReflectiveOperationException {
    Method listeners = Bridge.class.getDeclaredMethod("getWebViewListeners");
    listeners.setAccessible(true);
    for (WebViewListener listener : (List<WebViewListener>) listeners.invoke(activity.getBridge())) listener.onPageLoaded(webView);
    step();
  }

  /** Sends a plugin call through the androidBridge interface, as the page's JavaScript does. */
  void call(String callbackId, String plugin, String method, String options) {
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
  }

  /** Answers the app's last permission prompt as the system does; no grants at all cancel it. */
  void answerPermission(int... grants) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    Intent answer = grants.length == 0 ? null : new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
  }

  /** Steps the main looper until found gives a value, and returns it. */
  <T> T await(Supplier<T> found) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      step();
      T value = found.get();
      if (value != null) return value;
    }
    throw new AssertionError("nothing came; the page was sent " + scripts);
  }

  /** Waits until the page receives the answer for callbackId and returns it. */
  String answer(String callbackId) throws InterruptedException {
    return await(() -> scripts.stream()
      .filter(script -> script.startsWith("window.Capacitor.fromNative(") && script.contains("\"callbackId\":\"" + callbackId + "\""))
      .findFirst().orElse(null));
  }

  /** Waits for the next toast the app shows and returns its text. */
  String nextToast() throws InterruptedException {
    String text = await(() -> ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null);
    toasts++;
    return text;
  }
}

/*
 * Hosts the Capacitor web app and handles what the WebView cannot do alone: saving videos to the
 * photo album, passing other downloads to the system download manager, and opening routes sent by
 * notifications. Downloads run on one background thread. Links into the app's own API are first
 * probed with HEAD requests that carry the session cookie and follow up to five redirects. Album
 * saves are checked on the UI thread, and one save waits in pendingAlbumRequest while storage
 * permission is asked on older devices. A notification route waits in pendingRoute until a real
 * page is loaded, then is set as the URL hash.
 */
package com.fentebex.publisher;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BridgeActivity {
	private String pendingRoute;
	/**
	 * One thread, so downloads run one after another and off the UI thread; onDestroy shuts it
	 * down.
	 */
	private final ExecutorService downloads = Executors.newSingleThreadExecutor();
	/**
	 * Lets onRequestPermissionsResult tell album prompts apart; other request codes go to super.
	 */
	private static final int ALBUM_STORAGE_PERMISSION = 51912;
	private VideoAlbumSaver videoAlbumSaver;
	/**
	 * Set only while a save waits for the permission answer; while non-null, new saves are
	 * refused.
	 */
	private AlbumRequest pendingAlbumRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Plugins are registered before super.onCreate, which builds the bridge.
		registerPlugin(BoliNotificationsPlugin.class);
		registerPlugin(BoliMediaPlugin.class);
		super.onCreate(savedInstanceState);
		WebSettings settings = getBridge().getWebView().getSettings();
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);
		// Delivers a notification route that arrived before any page had loaded.
		getBridge().addWebViewListener(new WebViewListener() {
			@Override
			public void onPageLoaded(WebView webView) {
				deliverPendingRoute(webView);
			}
		});
		videoAlbumSaver = new VideoAlbumSaver(this, getBridge().getConfig().getServerUrl());
		// For example, a mime type of "video/mp4; codecs=avc1" goes to the album; a PDF goes to
		// the download thread.
		getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
			if (isVideoRequest(url, contentDisposition, mimeType)) saveWebViewVideo(url, contentDisposition, mimeType);
			else downloads.execute(() -> download(url, userAgent, contentDisposition, mimeType));
		});
		// Handles a notification tap that started the activity.
		openNotification(getIntent());
	}

	void saveVideoToAlbum(String source, String filename, VideoAlbumSaver.Result result) {
		// Checks and the permission request run on the UI thread, where onRequestPermissionsResult
		// and onDestroy also touch pendingAlbumRequest.
		runOnUiThread(() -> {
			if (isFinishing() || isDestroyed() || videoAlbumSaver == null) {
				result.failed("保存已取消，请重新打开页面");
				return;
			}
			if (!videoAlbumSaver.accepts(source)) {
				result.failed("请从当前会话下载视频");
				return;
			}
			if (pendingAlbumRequest != null || videoAlbumSaver.isSaving()) {
				result.failed("视频正在保存，请稍候");
				return;
			}
			AlbumRequest request = new AlbumRequest(source, filename, result);
			// Below Android Q, writing to the shared album needs WRITE_EXTERNAL_STORAGE, so the
			// request is parked until the user answers.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				pendingAlbumRequest = request;
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ALBUM_STORAGE_PERMISSION);
			} else startAlbumSave(request);
		});
	}

	private void startAlbumSave(AlbumRequest request) {
		// The WebView cookie for the source is passed so the saver can fetch it with the session;
		// it may be null.
		String cookie = CookieManager.getInstance().getCookie(request.source);
		videoAlbumSaver.save(request.source, request.filename, cookie, request.result);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != ALBUM_STORAGE_PERMISSION) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Cleared before saving so the next save is not blocked; a null request, already failed in
		// onDestroy, is ignored, and empty grantResults count as denied.
		AlbumRequest request = pendingAlbumRequest;
		pendingAlbumRequest = null;
		if (request == null) return;
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startAlbumSave(request);
		else request.result.failed("保存视频需要存储权限，请允许后重试");
	}

	private static boolean isVideoRequest(String url, String contentDisposition, String mimeType) {
		// Parameters are cut and case lowered, so "Video/MP4; x=y" becomes "video/mp4"; a null
		// type becomes "", which matches no test.
		String type = mimeType == null ? "" : mimeType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
		String path = Uri.parse(url).getPath();
		// Any one test is enough: a video type, a claim material path with an id of 1 to 100
		// letters, digits, _ or -, or a guessed file name ending in ".mp4".
		return type.startsWith("video/") || (path != null && path.matches("/api/claims/[a-zA-Z0-9_-]{1,100}/material")) || URLUtil.guessFileName(url, contentDisposition, mimeType).toLowerCase(Locale.ROOT).endsWith(".mp4");
	}

	private void saveWebViewVideo(String url, String contentDisposition, String mimeType) {
		saveVideoToAlbum(url, URLUtil.guessFileName(url, contentDisposition, mimeType), new VideoAlbumSaver.Result() {
			@Override
			public void saved(Uri uri) {
				showDownloadMessage("已保存到相册");
			}

			@Override
			public void failed(String message) {
				showDownloadMessage(message);
			}
		});
	}

	private void showDownloadMessage(String message) {
		runOnUiThread(() -> {
			// No toast once the activity is going away.
			if (!isFinishing() && !isDestroyed()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent pointing at the newest intent.
		setIntent(intent);
		openNotification(intent);
	}

	private void openNotification(Intent intent) {
		if (intent == null) return;
		String route = intent.getStringExtra("boliRoute");
		// Only routes such as "/app/claims/42" pass; the extra is then removed so the same intent
		// does not open the route again.
		if (route == null || !route.matches("/app/[a-zA-Z0-9/_-]+")) return;
		pendingRoute = route;
		intent.removeExtra("boliRoute");
		WebView webView = getBridge().getWebView();
		// If a real page already shows, the route is delivered now; otherwise onPageLoaded
		// delivers it.
		webView.post(() -> {
			String url = webView.getUrl();
			if (url != null && !url.startsWith("about:")) deliverPendingRoute(webView);
		});
	}

	private void deliverPendingRoute(WebView webView) {
		// pendingRoute is cleared before use, so each route is applied once; openNotification
		// limited it to letters, digits, /, _ and -.
		if (pendingRoute == null) return;
		String url = webView.getUrl();
		if (url == null || url.startsWith("about:")) return;
		String route = pendingRoute;
		pendingRoute = null;
		webView.evaluateJavascript("location.hash='#" + route + "'", null);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Flushing on a daemon thread keeps onStop from waiting; errors are dropped.
		Thread cookieFlush = new Thread(() -> {
			try {
				CookieManager.getInstance().flush();
			} catch (Exception ignored) {
			}
		}, "boli-cookie-flush");
		cookieFlush.setDaemon(true);
		cookieFlush.start();
	}

	private boolean ownApi(Uri url) {
		String server = getBridge().getConfig().getServerUrl();
		Uri base = server == null ? Uri.EMPTY : Uri.parse(server);
		return "https".equals(url.getScheme()) && base.getHost() != null
			&& base.getHost().equals(url.getHost())
			&& (url.getPort() == -1 || url.getPort() == 443)
			&& url.getPath() != null && url.getPath().startsWith("/api/");
	}

	private void download(String rawUrl, String userAgent, String contentDisposition, String mimeType) {
		try {
			Uri url = Uri.parse(rawUrl);
			if (!"https".equals(url.getScheme())) throw new IllegalArgumentException("HTTPS required");
			// Only own-API URLs are probed; a redirect on the sixth HEAD (i == 5) fails, and a URL
			// that leaves the API ends the loop.
			for (int i = 0; i < 6 && ownApi(url); i++) {
				HttpURLConnection resolver = (HttpURLConnection) new URL(url.toString()).openConnection();
				try {
					resolver.setRequestMethod("HEAD");
					resolver.setInstanceFollowRedirects(false);
					resolver.setConnectTimeout(10000);
					resolver.setReadTimeout(10000);
					String cookie = CookieManager.getInstance().getCookie(url.toString());
					if (cookie != null) resolver.setRequestProperty("Cookie", cookie);
					resolver.setRequestProperty("X-Boli-Client", "app");
					if (userAgent != null) resolver.setRequestProperty("User-Agent", userAgent);
					int status = resolver.getResponseCode();
					if (status >= 300 && status < 400) {
						String location = resolver.getHeaderField("Location");
						if (location == null || i == 5) throw new IllegalStateException("Invalid download redirect");
						url = Uri.parse(new URL(new URL(url.toString()), location).toString());
						if (!"https".equals(url.getScheme())) throw new IllegalArgumentException("HTTPS required");
						continue;
					}
					if (status < 200 || status >= 300) throw new IllegalStateException("Download not available");
					// Headers from the successful HEAD replace those the WebView reported.
					contentDisposition = resolver.getHeaderField("Content-Disposition");
					mimeType = resolver.getContentType();
					break;
				} finally {
					resolver.disconnect();
				}
			}
			// The resolved target may turn out to be a video, which then goes to the album
			// instead.
			if (isVideoRequest(url.toString(), contentDisposition, mimeType)) {
				saveWebViewVideo(url.toString(), contentDisposition, mimeType);
				return;
			}
			// Characters not allowed in file names become "_", so "a:b.pdf" is saved as "a_b.pdf".
			String filename = URLUtil.guessFileName(url.toString(), contentDisposition, mimeType).replaceAll("[\\\\/:*?\"<>|]", "_");
			DownloadManager.Request request = new DownloadManager.Request(url);
			// The cookie and client header are sent only to the app's own API.
			if (ownApi(url)) {
				String cookie = CookieManager.getInstance().getCookie(url.toString());
				if (cookie != null) request.addRequestHeader("Cookie", cookie);
				request.addRequestHeader("X-Boli-Client", "app");
			}
			if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
			if (mimeType != null) request.setMimeType(mimeType);
			request.setTitle(filename).setDescription("播栗文件下载").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename);
			((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
			runOnUiThread(() -> Toast.makeText(this, "已开始下载，可在通知栏查看", Toast.LENGTH_LONG).show());
		} catch (Exception exception) {
			runOnUiThread(() -> Toast.makeText(this, "下载失败，请检查网络或重新登录后重试", Toast.LENGTH_LONG).show());
		}
	}

	@Override
	public void onDestroy() {
		// A save still waiting for permission is failed so its caller gets an answer.
		AlbumRequest request = pendingAlbumRequest;
		if (request != null) {
			request.result.failed("保存已取消，请重新打开页面");
			pendingAlbumRequest = null;
		}
		if (videoAlbumSaver != null) videoAlbumSaver.close();
		// shutdownNow also interrupts a download in progress.
		downloads.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Keeps a save's arguments while the permission prompt is open.
	 */
	private static class AlbumRequest {
		final String source, filename;
		final VideoAlbumSaver.Result result;

		AlbumRequest(String source, String filename, VideoAlbumSaver.Result result) {
			this.source = source;
			this.filename = filename;
			this.result = result;
		}
	}

}

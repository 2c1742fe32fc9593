/*
 * Checks that a video address points to the configured HTTPS host, port and one of two API paths,
 * downloads it on a single background thread and stores it in the Movies album. The store step
 * uses MediaStore on API 29 and later, and a file plus a media scan on older releases. save starts
 * the work and reports exactly one saved or failed result, with progress in between. The saving
 * flag allows one download at a time, and close stops it: it sets the closed flag, interrupts the
 * worker and disconnects the open connection. Every long step calls checkActive to notice this.
 */
package com.fentebex.publisher;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Downloads an allow-listed MP4 video from the configured host and saves it to the phone's video album. */
final class VideoAlbumSaver implements AutoCloseable {
  /**
   * Callbacks from the worker thread run on that thread, while the early rejections in save call
   * failed on the caller's thread.
   */
  interface Result {
    void saved(Uri uri);
    void failed(String message);
    default void progress(int percent) {}
  }

  /**
   * This 50 MiB cap is checked against the declared Content-Length and again against the bytes
   * actually read, because the header can be missing or wrong.
   */
  private static final long MAX_VIDEO_BYTES = 50L * 1024 * 1024;
  private final Context context;
  private final Uri configured;
  private final ExecutorService downloads = Executors.newSingleThreadExecutor();
  private final AtomicBoolean saving = new AtomicBoolean(false);
  private final AtomicBoolean closed = new AtomicBoolean(false);
  /**
   * This is held so that close, running on another thread, can disconnect it and unblock a pending
   * read.
   */
  private volatile HttpURLConnection activeConnection;
  VideoAlbumSaver(Context context, String base) {
    this.context = context.getApplicationContext();
    // A null base becomes Uri.EMPTY, which has no scheme, so trustedVideo then rejects every
    // address.
    this.configured = base == null ? Uri.EMPTY : Uri.parse(base);
  }

  boolean isSaving() { return saving.get(); }

  boolean accepts(String raw) {
    try { trustedVideo(raw); return true; } catch (Exception ignored) { return false; }
  }

  private URL trustedVideo(String raw) throws Exception {
    Uri video = Uri.parse(raw);
    String path = video.getPath();
    int port = video.getPort() == -1 ? 443 : video.getPort();
    int basePort = configured.getPort() == -1 ? 443 : configured.getPort();
    // The query string is not checked, but user info and fragments are refused. The path must be
    // exactly /api/files/ID or /api/claims/ID/material, with an ID of 1 to 100 letters, digits,
    // underscores or hyphens.
    if (!"https".equals(video.getScheme()) || !"https".equals(configured.getScheme()) || video.getUserInfo() != null
        || video.getFragment() != null || configured.getHost() == null || !configured.getHost().equals(video.getHost())
        || port != basePort || path == null
        || !path.matches("/api/(?:claims/[a-zA-Z0-9_-]{1,100}/material|files/[a-zA-Z0-9_-]{1,100})")) {
      throw new IllegalArgumentException("Invalid video source");
    }
    return new URL(raw);
  }

  void save(String raw, String title, String cookie, Result result) {
    if (!accepts(raw)) { result.failed("请从当前会话下载视频"); return; }
    if (closed.get()) { result.failed("保存已取消，请重新打开页面"); return; }
    // Only one save runs at a time. A second call fails at once instead of queueing behind the
    // first.
    if (!saving.compareAndSet(false, true)) { result.failed("视频正在保存，请稍候"); return; }
    // Only VideoDownloadException messages reach the user. Any other error, including
    // cancellation, gets the generic network-or-storage message.
    try { downloads.execute(() -> { try { result.saved(download(raw,title,cookie,result)); }
      catch (Exception e) { result.failed(e instanceof VideoDownloadException ? e.getMessage() : "保存失败，请检查网络和手机剩余空间后重试"); }
      finally { saving.set(false); } }); }
    catch (RejectedExecutionException e) { saving.set(false); result.failed("保存已取消，请重新打开页面"); }
  }

  private Uri download(String raw, String title, String cookie, Result result) throws Exception {
    checkActive();
    HttpURLConnection connection = (HttpURLConnection) trustedVideo(raw).openConnection();
    activeConnection = connection;
    try {
      // This check runs again after activeConnection is set, because a close that ran before the
      // assignment could not disconnect this connection.
      checkActive();
      // With redirects off, a 3xx is reported as a missing file and never followed to another
      // host.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(15000); connection.setReadTimeout(180000);
      connection.setRequestProperty("X-Boli-Client", "app"); connection.setRequestProperty("Accept", "video/mp4");
      if (cookie != null) connection.setRequestProperty("Cookie", cookie);
      int status = connection.getResponseCode();
      if (status == 401) throw new VideoDownloadException("登录已过期，请重新登录后下载");
      if (status >= 300 && status < 400) throw new VideoDownloadException("该素材尚未提供视频文件，请联系派发员上传 MP4");
      if (status != 200) throw new VideoDownloadException("视频暂时无法下载，请稍后重试或联系派发员");
      String type = connection.getContentType();
      // Parameters are dropped before comparing, so "video/mp4; codecs=x" passes.
      if (type == null || !type.split(";", 2)[0].trim().equalsIgnoreCase("video/mp4")) throw new VideoDownloadException("素材不是 MP4 视频文件，请联系派发员");
      // This is -1 when the length is unknown. In that case copyVideo reports no intermediate
      // progress and skips the length match.
      long total = connection.getContentLengthLong();
      if (total > MAX_VIDEO_BYTES) throw new VideoDownloadException("视频文件过大，请联系派发员");
      try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream())) {
        // Peek at the MP4 header: bytes 4..7 must be the "ftyp" box type
        input.mark(16); byte[] header = new byte[12]; int read = 0;
        while (read < header.length) { int n = input.read(header, read, header.length - read); if (n == -1) break; read += n; }
        input.reset();
        if (read < header.length || header[4] != 'f' || header[5] != 't' || header[6] != 'y' || header[7] != 'p') throw new VideoDownloadException("素材内容不是有效视频，请联系派发员");
        String name = videoName(title);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? saveModern(input,name,total,result) : saveLegacy(input,name,total,result);
      }
    } finally { activeConnection = null; connection.disconnect(); }
  }

  private Uri saveModern(InputStream input, String name, long total, Result result) throws Exception {
    ContentResolver resolver = context.getContentResolver();
    ContentValues values = new ContentValues();
    values.put(MediaStore.Video.Media.DISPLAY_NAME, name); values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
    // IS_PENDING 1 keeps the entry hidden from other apps until it is cleared after a complete
    // copy.
    values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/播栗/"); values.put(MediaStore.Video.Media.IS_PENDING, 1);
    Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
    if (uri == null) throw new IOException("Could not create video");
    try {
      try (OutputStream output = resolver.openOutputStream(uri, "w")) { if (output == null) throw new IOException("Could not write video"); copyVideo(input,output,total,result); }
      checkActive(); values.clear(); values.put(MediaStore.Video.Media.IS_PENDING, 0);
      if (resolver.update(uri, values, null, null) != 1) throw new IOException("Could not publish video");
      return uri;
    } catch (Throwable error) { resolver.delete(uri, null, null); throw error; }
  }

  private Uri saveLegacy(InputStream input, String name, long total, Result result) throws Exception {
    File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "播栗");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Could not create album");
    // videoName always ends in ".mp4", so cutting 4 characters gives the title. createTempFile
    // needs a prefix of at least 3 characters and adds random digits, so existing files are never
    // overwritten.
    String prefix = name.substring(0, name.length() - 4) + "-";
    File file = File.createTempFile(prefix.length() < 3 ? "boli-" : prefix, ".mp4", directory);
    boolean ready = false;
    try {
      try (OutputStream output = new FileOutputStream(file)) { copyVideo(input,output,total,result); }
      checkActive();
      CountDownLatch done = new CountDownLatch(1); AtomicReference<Uri> scanned = new AtomicReference<>();
      // The scan completes asynchronously, so the latch makes this thread wait up to 30 seconds
      // for the content URI.
      MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, new String[] { "video/mp4" }, (path, uri) -> { scanned.set(uri); done.countDown(); });
      if (!done.await(30, TimeUnit.SECONDS) || scanned.get() == null) throw new VideoDownloadException("视频未能加入相册，请重试"); checkActive(); ready = true; return scanned.get();
    } finally {
      // After deleting a failed file, a second scan of the same path lets the media store drop any
      // entry it already made.
      if (!ready) { file.delete(); MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null); }
    }
  }

  private void copyVideo(InputStream input, OutputStream output, long total, Result result) throws IOException {
    byte[] buffer = new byte[65536]; long downloaded = 0; int lastPercent = -1;
    long started = SystemClock.elapsedRealtime();
    result.progress(0);
    for (int read; (read = input.read(buffer)) != -1;) {
      checkActive();
      // This 10-minute limit caps the whole transfer, while the read timeout only caps a single
      // stalled read.
      if (SystemClock.elapsedRealtime() - started > 10L * 60_000) throw new IOException("Download timed out");
      downloaded += read; if (downloaded > MAX_VIDEO_BYTES) throw new VideoDownloadException("视频文件过大，请联系派发员");
      output.write(buffer, 0, read);
      // Progress stays at 99 until the copy is verified; for example, 10 MiB read of 40 MiB
      // reports 25, and each percentage is sent once.
      if (total > 0) { int percent = (int) Math.min(99, downloaded * 100 / total); if (percent != lastPercent) { result.progress(percent); lastPercent = percent; } }
    }
    checkActive();
    // An empty body, or a byte count that differs from a declared length, means the transfer was
    // cut short.
    if (downloaded == 0 || (total >= 0 && downloaded != total)) throw new IOException("Incomplete video");
    output.flush(); result.progress(100);
  }

  /**
   * shutdownNow interrupts the worker, so the interrupt flag signals cancellation just as the
   * closed flag does.
   */
  private void checkActive() throws IOException { if (closed.get() || Thread.currentThread().isInterrupted()) throw new IOException("Save cancelled"); }

  private static String videoName(String title) {
    // Path separators, Windows-reserved characters and control characters become underscores. For
    // example, "a/b.MP4" becomes "a_b.MP4", loses its extension below and ends up as "a_b.mp4".
    String base = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    if (base.toLowerCase(Locale.ROOT).endsWith(".mp4")) base = base.substring(0, base.length() - 4);
    if (base.isEmpty()) base = "播栗视频";
    // Long titles are cut to 80 characters before the extension is added.
    if (base.length() > 80) base = base.substring(0, 80);
    return base + ".mp4";
  }
  /**
   * Setting closed first makes any checkActive after this point fail. Disconnecting unblocks a
   * read that the interrupt alone might not end.
   */
  @Override public void close() { closed.set(true); downloads.shutdownNow(); HttpURLConnection connection = activeConnection; if (connection != null) connection.disconnect(); }
  /**
   * Its message is shown to the user as it stands, unlike other exceptions, whose messages are
   * replaced.
   */
  private static class VideoDownloadException extends IOException { private static final long serialVersionUID = 1L; VideoDownloadException(String message) { super(message); } }
}

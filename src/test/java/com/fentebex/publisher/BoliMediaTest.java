/*
 * Exercises VideoAlbumSaver and the page's BoliMedia plugin against the HTTPS server rule, which
 * the JVM proxy points the publisher host at. Most tests call the saver directly through save,
 * which queues at most one answer, waits on a SaveOutcome and then polls isSaving until the saver
 * is free again. One test launches the app and asks for the save through the bridge instead.
 * Together they cover the address allow-list, how server answers map to messages, progress events
 * and the one-save-at-a-time rule with close.
 */
package com.fentebex.publisher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoliMediaTest {
  /**
   * An address that passes the allow-list: HTTPS on the default port, under /api/files/, with an
   * id holding both an underscore and a hyphen.
   */
  private static final String FILE = "https://publisher.example/api/files/f_1-a";
  /**
   * The message that both a body cut short and a save cancelled mid-transfer produce.
   */
  private static final String GENERIC = "保存失败，请检查网络和手机剩余空间后重试";

  @Rule public final HttpsServer server = new HttpsServer();
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * One saver serves every save in a test, so each save must end and free it before the next one
   * starts.
   */
  private final VideoAlbumSaver saver = new VideoAlbumSaver(context, "https://publisher.example");

  /**
   * Reads back what the saver wrote at a content URI through the application's resolver;
   * MainActivityTest uses it too.
   */
  static byte[] stored(String uri) throws Exception {
    try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(uri))) {
      return input.readAllBytes();
    }
  }

  private String save(String url, MockResponse response) throws InterruptedException {
    // A null answer is passed for saves expected to be refused before any request, so nothing is
    // queued for them.
    if (response != null) server.enqueue(response);
    SaveOutcome outcome = new SaveOutcome();
    saver.save(url, "clip.mp4", null, outcome);
    // Blocks until the saver reports either a message or "saved" followed by the content URI.
    String result = outcome.await();
    // The saver reports before it frees itself for the next save.
    while (saver.isSaving()) Thread.sleep(5);
    return result;
  }

  @Test
  public void saveVideoFromPageSendsProgressThenSavedUri() throws Exception {
    LaunchedApp app = new LaunchedApp();
    CookieManager.getInstance().setCookie("https://publisher.example", "session=s1");
    byte[] video = HttpsServer.mp4(300 * 1024);
    server.enqueue(HttpsServer.video(video));
    app.call("events", "BoliMedia", "addListener", "{\"eventName\":\"downloadProgress\"}");
    app.call("save", "BoliMedia", "saveVideo", "{\"url\":\"" + FILE + "\",\"filename\":\"clip.mp4\",\"taskId\":\"t7\"}");
    // The answer is JSON as sent into the page, where slashes may arrive escaped as \/, so they
    // are unescaped before the URI is matched.
    String answer = app.answer("save").replace("\\/", "/");
    String uri = "content://media/external_primary/video/media/1";
    assertTrue(answer, answer.contains("\"data\":{\"saved\":true,\"album\":\"播栗\",\"uri\":\"" + uri + "\"}"));
    assertArrayEquals(video, stored(uri));
    RecordedRequest request = server.take();
    assertEquals("/api/files/f_1-a", request.getPath());
    assertTrue(request.getHeader("Cookie").contains("session=s1"));
    // Only scripts that carry the listener's callback id are progress events; a 300 KiB body
    // yields more than two of them, running from 0 to 100.
    List<String> events = app.scripts.stream().filter(script -> script.contains("\"callbackId\":\"events\"")).collect(Collectors.toList());
    assertTrue(events.size() > 2);
    assertTrue(events.stream().allMatch(event -> event.contains("\"taskId\":\"t7\"")));
    assertTrue(events.get(0).contains("\"progress\":0"));
    assertTrue(events.get(events.size() - 1).contains("\"progress\":100"));
    // A rejection reaches the page with the saver's message.
    app.call("outside", "BoliMedia", "saveVideo", "{\"url\":\"https://elsewhere.example/api/files/f1\"}");
    assertTrue(app.answer("outside").contains("请从当前会话下载视频"));
  }

  @Test
  public void onlyAllowListedHttpsAddressesAreFetched() throws Exception {
    // Each address breaks one rule: plain http, another host, an explicit port, a deeper path, a
    // claim without /material, user info, or a fragment.
    for (String url : new String[] { "http://publisher.example/api/files/f1", "https://elsewhere.example/api/files/f1",
        "https://publisher.example:8443/api/files/f1", "https://publisher.example/api/files/f1/x", "https://publisher.example/api/claims/c1",
        "https://user@publisher.example/api/files/f1", FILE + "#x" }) {
      assertEquals(url, "请从当前会话下载视频", save(url, null));
    }
    assertEquals(0, server.requests());
    // A claim's material path with a query string is accepted, and the result is "saved" followed
    // by the content URI.
    assertTrue(save("https://publisher.example/api/claims/c-9/material?v=2", HttpsServer.video(HttpsServer.mp4(2048))).startsWith("saved content://"));
  }

  @Test
  public void serverAnswersThatAreNotAnMp4AreRejectedWithTheirMessages() throws Exception {
    // Each answer gets its own message: a 401, a redirect even back to the same address, a 500, an
    // HTML type, a body without "ftyp" at bytes 4 to 7, and a declared length over 50 MiB.
    assertEquals("登录已过期，请重新登录后下载", save(FILE, new MockResponse().setResponseCode(401)));
    assertEquals("该素材尚未提供视频文件，请联系派发员上传 MP4", save(FILE, new MockResponse().setResponseCode(302).setHeader("Location", FILE)));
    assertEquals("视频暂时无法下载，请稍后重试或联系派发员", save(FILE, new MockResponse().setResponseCode(500)));
    assertEquals("素材不是 MP4 视频文件，请联系派发员", save(FILE, HttpsServer.video(HttpsServer.mp4(2048)).setHeader("Content-Type", "text/html")));
    assertEquals("素材内容不是有效视频，请联系派发员", save(FILE, HttpsServer.video(new byte[2048])));
    assertEquals("视频文件过大，请联系派发员", save(FILE, HttpsServer.video(HttpsServer.mp4(2048)).setHeader("Content-Length", 50L * 1024 * 1024 + 1)));
    // The header promises 4096 bytes but only 2048 arrive before the socket closes, which gives
    // the generic failure.
    assertEquals(GENERIC, save(FILE, HttpsServer.video(HttpsServer.mp4(2048)).setHeader("Content-Length", 4096).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END)));
  }

  @Test
  public void oneSaveAtATimeAndCloseCancelsTheRunningOne() throws Exception {
    // At 16 KiB a second the 256 KiB body takes about 16 seconds, so the first save is still
    // running when the second one arrives and close is called.
    server.enqueue(HttpsServer.video(HttpsServer.mp4(256 * 1024)).throttleBody(16 * 1024, 1, TimeUnit.SECONDS));
    SaveOutcome running = new SaveOutcome();
    saver.save(FILE, "clip.mp4", null, running);
    SaveOutcome second = new SaveOutcome();
    saver.save(FILE, "clip.mp4", null, second);
    assertEquals("视频正在保存，请稍候", second.await());
    // Close cancels the running transfer; after that the saver refuses any new save with the
    // cancelled message and makes no request.
    saver.close();
    assertEquals(GENERIC, running.await());
    assertEquals("保存已取消，请重新打开页面", save(FILE, null));
  }
}

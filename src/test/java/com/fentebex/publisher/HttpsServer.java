package com.fentebex.publisher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.rules.ExternalResource;

/**
 * The publisher's HTTPS server on this machine: the JVM's proxy setting sends the code's own hosts
 * (notifications.example and the server.url host) here, and its certificate is trusted for them.
 */
final class HttpsServer extends ExternalResource {
  private final MockWebServer server = new MockWebServer();
  private ProxySelector proxy;
  private SSLSocketFactory sockets;

  @Override
  protected void before() throws IOException {
    HeldCertificate certificate = new HeldCertificate.Builder()
      .addSubjectAlternativeName("notifications.example").addSubjectAlternativeName("publisher.example").build();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
    server.start();
    proxy = ProxySelector.getDefault();
    sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
    ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", server.getPort())));
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
  }

  @Override
  protected void after() {
    ProxySelector.setDefault(proxy);
    HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
    try { server.shutdown(); } catch (IOException ignored) {}
  }

  /**
   * Answers the next HTTPS request; each connection first asks the proxy to CONNECT, and is closed
   * after its answer so that the next request opens another.
   */
  void enqueue(MockResponse response) {
    server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
    server.enqueue(response.setHeader("Connection", "close"));
  }

  /** The next request the code made, past its CONNECT. */
  RecordedRequest take() throws InterruptedException {
    for (RecordedRequest request; (request = server.takeRequest(10, TimeUnit.SECONDS)) != null;) {
      if (!"CONNECT".equals(request.getMethod())) return request;
    }
    throw new AssertionError("no request reached the server");
  }

  /** An MP4 file of the given length as the server sends it: "ftyp" at bytes 4 to 7. */
  static byte[] mp4(int length) {
    byte[] video = new byte[length];
    for (int i = 0; i < length; i++) video[i] = (byte) i;
    System.arraycopy("ftyp".getBytes(StandardCharsets.US_ASCII), 0, video, 4, 4);
    return video;
  }

  static MockResponse video(byte[] body) {
    return new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().write(body));
  }

  /** How many requests the code made, not counting CONNECTs. */
  int requests() { return server.getRequestCount() / 2; }
}

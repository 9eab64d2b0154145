package buzz.euridition.nexgen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The WordPress site on 127.0.0.1: https URLs (CONFIG_URL's host) are sent here, and the config
 * names local URLs for the device endpoint and the sound.
 */
final class TestSite {
  /**
   * Null until the first start; after that, the server and the handler factory last for the rest
   * of the JVM.
   */
  static HttpServer server;
  static int configStatus;
  static String config;
  /**
   * Concurrent because the server's handler thread appends while test threads read.
   */
  static final List<String> posts = new CopyOnWriteArrayList<>();
  static final AtomicInteger soundDownloads = new AtomicInteger();

  static String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Starts the site once, and gives each test a fresh config and a Firebase never initialized. */
  static void start() throws IOException {
    // URL.setURLStreamHandlerFactory throws an Error if called twice in one JVM, so the server and
    // factory are created only the first time.
    if (server == null) {
      // Port 0 lets the OS choose a free port.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", TestSite::answer);
      server.start();
      // Returning null for every protocol except https leaves http on its default handler, so the
      // rewritten URLs reach the server without being routed again.
      URL.setURLStreamHandlerFactory(
          protocol ->
              !"https".equals(protocol)
                  ? null
                  : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                      return new URL(url(u.getFile())).openConnection();
                    }
                  });
    }
    // Each test starts with no FirebaseApp initialized.
    FirebaseApp.clearInstancesForTest();
    posts.clear();
    soundDownloads.set(0);
    configStatus = 200;
    // The default config is enabled, with sender id "42".
    config = config("42");
  }

  /**
   * Only gcmSenderId varies; passing "" makes token creation fail. The device and sound URLs point
   * at this server, so start must have run first.
   */
  static String config(String sender) {
    return "{\"enabled\": true, \"firebase\": {\"applicationId\": \"1:42:android:nexgen\","
        + " \"apiKey\": \"key-42\", \"projectId\": \"brightlearn\", \"gcmSenderId\": \"" + sender
        + "\", \"storageBucket\": \"brightlearn.appspot.com\", \"webClientId\": \"web-42\"},"
        + " \"deviceEndpoint\": \"" + url("/device") + "\","
        + " \"sound\": {\"url\": \"" + url("/sound") + "\", \"version\": \"v1\"}}";
  }

  private static void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    int status = 200;
    String type = "application/json";
    byte[] body = new byte[0];
    if (path.equals("/wp-json/nexgen-native/v1/config")) {
      // The config body is sent even with a non-200 status such as 503.
      status = configStatus;
      body = config.getBytes(StandardCharsets.UTF_8);
    } else if (path.equals("/device")) {
      // Keeps the raw request body, which tests parse as JSON.
      posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    } else if (path.equals("/sound")) {
      soundDownloads.incrementAndGet();
      type = "audio/wav";
      // Relative path resolved from the working directory, which must be the module root.
      body = Files.readAllBytes(Paths.get("src/main/res/raw/study_chime.wav"));
    } else if (path.equals("/image")) {
      type = "image/png";
      body = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
    } else if (path.equals("/text")) {
      type = "text/plain";
      body = "not an image".getBytes(StandardCharsets.UTF_8);
    } else {
      // Unknown paths get a 404 with no body.
      status = 404;
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    // A length of -1 tells HttpServer that no body follows; 0 would mean a chunked body.
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }

  /** The service the host starts for the messaging action, as the manifest declares it. */
  static NexGenMessagingService service() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    List<ResolveInfo> found =
        app.getPackageManager()
            .queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()),
                0);
    // Exactly one service must answer the messaging action.
    assertEquals(1, found.size());
    // The class comes from the manifest; asSubclass throws ClassCastException if it is not a
    // NexGenMessagingService.
    Class<?> service = Class.forName(found.get(0).serviceInfo.name);
    return Robolectric.buildService(service.asSubclass(NexGenMessagingService.class)).create().get();
  }

  /** Waits for the app's background threads and runs what they post to the main thread. */
  static void settle() throws InterruptedException {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    while (true) {
      Thread busy = null;
      // Unnamed Java threads get "Thread-N" names, so this finds the app's background threads that
      // are still alive.
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        if (t.getName().startsWith("Thread-") && t.isAlive()) {
          busy = t;
        }
      }
      if (busy != null) {
        // Waits up to 20 s, then loops again, because a thread may start another thread or post
        // more work to the main looper.
        busy.join(20000);
      } else if (main.isIdle()) {
        return;
      } else {
        // Running main-thread tasks can start new threads, so the loop checks again before
        // returning.
        main.idle();
      }
    }
  }
}

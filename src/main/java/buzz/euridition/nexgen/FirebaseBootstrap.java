/*
 * Turns remote configuration into a working Firebase messaging setup and keeps it for later
 * launches. init fetches the config JSON, builds FirebaseOptions and stores the values in the
 * "native" preferences. It then initializes Firebase if no app exists and requests a messaging
 * token. The token is saved, posted with a per-install UUID to the config's "deviceEndpoint", and
 * CustomSound.sync is run. initializeSaved rebuilds Firebase from those stored values, and
 * refreshToken repeats the registration when the token changes.
 */
package buzz.euridition.nexgen;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

final class FirebaseBootstrap {
  /**
   * init and refreshToken both read this. Only an HTTP 200 response with a JSON body is accepted.
   */
  static final String CONFIG_URL = "https://brightlearn.example/wp-json/nexgen-native/v1/config";

  /**
   * Both callbacks run on background threads, so callers must switch to the main thread themselves
   * before touching UI.
   */
  interface Listener {
    void ready(String token, String webClientId);

    void error(String message);
  }

  /**
   * Creates a random UUID the first time and stores it, so later calls return the same value while
   * the preferences survive.
   */
  static String installationId(Context c) {
    SharedPreferences p = c.getSharedPreferences("native", Context.MODE_PRIVATE);
    String id = p.getString("installation_id", "");
    if (id.isEmpty()) {
      id = UUID.randomUUID().toString();
      p.edit().putString("installation_id", id).apply();
    }
    return id;
  }

  /**
   * Returns "" until init or refreshToken has stored a token.
   */
  static String savedToken(Context c) {
    return c.getSharedPreferences("native", Context.MODE_PRIVATE).getString("fcm_token", "");
  }

  /**
   * Does nothing when nothing is saved yet or a FirebaseApp already exists, so Firebase is never
   * initialized twice. Any failure is swallowed.
   */
  static void initializeSaved(Context c) {
    try {
      SharedPreferences p = c.getSharedPreferences("native", Context.MODE_PRIVATE);
      String app = p.getString("fb_app", "");
      if (app.isEmpty() || !FirebaseApp.getApps(c).isEmpty()) {
        return;
      }
      FirebaseOptions.Builder b = new FirebaseOptions.Builder()
          .setApplicationId(app)
          .setApiKey(p.getString("fb_api", ""))
          .setProjectId(p.getString("fb_project", ""))
          .setGcmSenderId(p.getString("fb_sender", ""));
      String bucket = p.getString("fb_bucket", "");
      // init stores "" when the config has no bucket, so an empty value means none was given.
      if (!bucket.isEmpty()) {
        b.setStorageBucket(bucket);
      }
      FirebaseApp.initializeApp(c, b.build());
    } catch (Exception ignored) {}
  }

  static void init(Context c, Listener listener) {
    new Thread(
            () -> {
              try {
                JSONObject config = getJson(CONFIG_URL);
                // optBoolean gives false for a missing key, so a config without "enabled" is
                // treated as disabled and reported through error.
                if (!config.optBoolean("enabled")) {
                  throw new Exception("Firebase is not configured in WordPress.");
                }
                // getJSONObject and getString throw on missing keys. The catch below passes the
                // exception's message to the listener, and that message may be null.
                JSONObject fb = config.getJSONObject("firebase");
                FirebaseOptions.Builder b = new FirebaseOptions.Builder()
                    .setApplicationId(fb.getString("applicationId"))
                    .setApiKey(fb.getString("apiKey"))
                    .setProjectId(fb.getString("projectId"))
                    .setGcmSenderId(fb.getString("gcmSenderId"));
                if (!fb.optString("storageBucket").isEmpty()) {
                  b.setStorageBucket(fb.optString("storageBucket"));
                }
                String webClientId = fb.optString("webClientId");
                // The options are saved before the token request, so a later launch can restore
                // Firebase even if getting a token fails.
                c.getSharedPreferences("native", Context.MODE_PRIVATE)
                    .edit()
                    .putString("fb_app", fb.getString("applicationId"))
                    .putString("fb_api", fb.getString("apiKey"))
                    .putString("fb_project", fb.getString("projectId"))
                    .putString("fb_sender", fb.getString("gcmSenderId"))
                    .putString("fb_bucket", fb.optString("storageBucket"))
                    .putString("web_client_id", webClientId)
                    .apply();
                // If an app already exists, for example from initializeSaved, it keeps its own
                // options and the freshly built ones are not used.
                if (FirebaseApp.getApps(c).isEmpty()) {
                  FirebaseApp.initializeApp(c, b.build());
                }
                // The listener runs on a new thread, not the main one, because registration
                // blocks on the network.
                FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnCompleteListener(
                        command -> new Thread(command).start(),
                        task -> {
                          if (!task.isSuccessful()) {
                            listener.error("Could not create notification token.");
                            return;
                          }
                          String token = task.getResult();
                          c.getSharedPreferences("native", Context.MODE_PRIVATE)
                              .edit()
                              .putString("fcm_token", token)
                              .putString("web_client_id", webClientId)
                              .apply();
                          // Registration failures are ignored, so ready is called whether or not
                          // the endpoint accepted the token.
                          registerAnonymous(
                              config.optString("deviceEndpoint"),
                              token,
                              installationId(c));
                          CustomSound.sync(c, config.optJSONObject("sound"));
                          listener.ready(token, webClientId);
                        });
              } catch (Exception ex) {
                listener.error(ex.getMessage());
              }
            })
        .start();
  }

  /**
   * The new token is stored at once, before any network work. If the config fetch fails, the token
   * is not registered and no error is reported.
   */
  static void refreshToken(Context c, String token) {
    c.getSharedPreferences("native", Context.MODE_PRIVATE)
        .edit()
        .putString("fcm_token", token)
        .apply();
    new Thread(
            () -> {
              try {
                JSONObject config = getJson(CONFIG_URL);
                registerAnonymous(
                    config.optString("deviceEndpoint"), token, installationId(c));
                CustomSound.sync(c, config.optJSONObject("sound"));
              } catch (Exception ignored) {}
            })
        .start();
  }

  /**
   * Unlike the other requests here, only status 200 counts as success, not every 2xx. Line breaks
   * are dropped while reading, which JSON allows because they can only be whitespace between
   * tokens.
   */
  private static JSONObject getJson(String rawUrl) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(rawUrl).openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(15000);
    connection.setRequestProperty("Accept", "application/json");
    if (connection.getResponseCode() != 200) {
      connection.disconnect();
      throw new Exception("Native configuration is unavailable.");
    }
    try (BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
      StringBuilder text = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        text.append(line);
      }
      return new JSONObject(text.toString());
    }
  }

  /**
   * optString returns "" for a missing "deviceEndpoint", so an absent endpoint skips registration.
   * All errors are swallowed.
   */
  private static void registerAnonymous(
      String endpoint, String token, String installationId) {
    if (endpoint == null || endpoint.isEmpty()) {
      return;
    }
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setConnectTimeout(12000);
      connection.setReadTimeout(12000);
      connection.setRequestProperty("Content-Type", "application/json");
      JSONObject body =
          new JSONObject()
              .put("token", token)
              .put("installation_id", installationId)
              .put("app_version", "1.2.0");
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      // Reading the status sends the request and waits for the reply, but the code is not checked.
      connection.getResponseCode();
      connection.disconnect();
    } catch (Exception ignored) {}
  }
}

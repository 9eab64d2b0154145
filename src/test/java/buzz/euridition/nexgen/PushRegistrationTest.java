/*
 * Exercises FirebaseBootstrap.init against the local site: fetching the config, initializing
 * Firebase, obtaining a token, posting the device registration and syncing the custom sound. The
 * init helper passes a listener that records each callback and tags any that run on the main
 * thread, so such callbacks fail the equality checks. Further tests cover the error messages when
 * the config returns 503 or names an empty sender id. They also cover token refresh through the
 * messaging service, where the stored sound version avoids a second download.
 */
package buzz.euridition.nexgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Callback records, cleared at the start of each init call.
   */
  private final List<String> heard = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    TestSite.start();
  }

  private List<String> init() throws Exception {
    heard.clear();
    FirebaseBootstrap.init(
        app,
        new FirebaseBootstrap.Listener() {
          @Override
          public void ready(String token, String webClientId) {
            hear("ready " + token + " " + webClientId);
          }

          @Override
          public void error(String message) {
            hear("error " + message);
          }
        });
    // Waits for the background work and drains the main looper, so every callback has arrived
    // before the list is returned.
    TestSite.settle();
    return heard;
  }

  private void hear(String s) {
    // The token's listener registers the device, which blocks on the network: never on main.
    heard.add(Looper.myLooper() == Looper.getMainLooper() ? "on main thread: " + s : s);
  }

  /**
   * Checks the expected number of posts and the fields in the latest one's JSON body.
   */
  private void assertRegistered(int posts, String token) throws Exception {
    assertEquals(posts, TestSite.posts.size());
    JSONObject body = new JSONObject(TestSite.posts.get(posts - 1));
    assertEquals(token, body.getString("token"));
    assertEquals(FirebaseBootstrap.installationId(app), body.getString("installation_id"));
    assertEquals("1.2.0", body.getString("app_version"));
  }

  @Test
  public void initRegistersDeviceAndSyncsSound() throws Exception {
    // Taken before init, so that the test can check init leaves the installation id unchanged.
    String installation = FirebaseBootstrap.installationId(app);
    // Exactly one callback, ready or error.
    assertEquals(1, init().size());
    String token = FirebaseBootstrap.savedToken(app);
    assertEquals("ready " + token + " web-42", heard.get(0));
    // The token begins with the config's sender id "42" and a colon.
    assertTrue(token.startsWith("42:"));
    assertRegistered(1, token);
    assertEquals(installation, FirebaseBootstrap.installationId(app));
    // One sound download, the version "v1" stored, and the file present on disk.
    assertEquals(1, TestSite.soundDownloads.get());
    assertEquals(
        "v1",
        app.getSharedPreferences("native", Context.MODE_PRIVATE).getString("sound_version", ""));
    assertTrue(CustomSound.file(app).exists());

    // The saved options are the ones initializeSaved restores at the next start.
    FirebaseOptions fetched = FirebaseApp.getInstance().getOptions();
    assertEquals("1:42:android:nexgen", fetched.getApplicationId());
    assertEquals("brightlearn.appspot.com", fetched.getStorageBucket());
    // Clearing the instances mimics a fresh process; initializeSaved must then rebuild identical
    // options, including the storage bucket.
    FirebaseApp.clearInstancesForTest();
    FirebaseBootstrap.initializeSaved(app);
    assertEquals(fetched, FirebaseApp.getInstance().getOptions());
  }

  @Test
  public void initReportsConfigAndTokenFailures() throws Exception {
    // A 503 from the config endpoint yields only the "unavailable" error.
    TestSite.configStatus = 503;
    assertEquals(List.of("error Native configuration is unavailable."), init());
    TestSite.configStatus = 200;
    // An empty gcmSenderId makes the token request fail, so no token is saved and no device post
    // is made.
    TestSite.config = TestSite.config("");
    assertEquals(List.of("error Could not create notification token."), init());
    assertEquals("", FirebaseBootstrap.savedToken(app));
    assertEquals(0, TestSite.posts.size());
  }

  @Test
  public void newTokenIsSavedRegisteredAndSyncsSound() throws Exception {
    NexGenMessagingService service = TestSite.service();
    service.onNewToken("token-2");
    // Asserted before settle, so the token must be saved synchronously inside onNewToken.
    assertEquals("token-2", FirebaseBootstrap.savedToken(app));
    TestSite.settle();
    assertRegistered(1, "token-2");
    assertEquals(1, TestSite.soundDownloads.get());
    // The stored version and file spare the next refresh a download.
    service.onNewToken("token-3");
    TestSite.settle();
    assertRegistered(2, "token-3");
    // Still 1, because the stored version matches the config's "v1" and the file exists.
    assertEquals(1, TestSite.soundDownloads.get());
  }
}

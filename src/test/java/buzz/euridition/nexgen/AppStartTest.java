/*
 * Checks under Robolectric what happens at process start. The application object must be a
 * NexGenApplication, and exactly five notification channels must exist with the expected sounds
 * and vibration settings. Firebase options saved in the "native" preferences must be restored into
 * the default FirebaseApp when the application's onCreate runs again.
 */
package buzz.euridition.nexgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void startCreatesChannelsAndRestoresSavedFirebase() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    assertTrue(app instanceof NexGenApplication);
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // The count is exact, so adding or removing a channel breaks this assertion.
    assertEquals(5, manager.getNotificationChannels().size());
    // Prefix of a raw-resource URI; a raw resource id is appended to form the sound URIs compared
    // below.
    String raw = "android.resource://buzz.euridition.nexgen/";
    // The default channel only needs to have some sound, not a particular one.
    assertNotNull(manager.getNotificationChannel("nexgen_default").getSound());
    assertEquals(
        Uri.parse(raw + R.raw.nexgen_bell), manager.getNotificationChannel("nexgen_bell").getSound());
    assertEquals(
        Uri.parse(raw + R.raw.study_chime),
        manager.getNotificationChannel("nexgen_chime").getSound());
    NotificationChannel silent = manager.getNotificationChannel("nexgen_silent");
    NotificationChannel custom = manager.getNotificationChannel("nexgen_custom");
    assertNull(silent.getSound());
    assertFalse(silent.shouldVibrate());
    // The custom channel carries no sound of its own but keeps vibration; IncomingPushTest shows
    // its sound being played through a MediaPlayer.
    assertNull(custom.getSound());
    assertTrue(custom.shouldVibrate());

    // Options saved by an earlier config fetch bring Firebase back at the next start.
    TestSite.start();
    // commit writes before returning, so the values are in place when onCreate reads them below.
    app.getSharedPreferences("native", Context.MODE_PRIVATE)
        .edit()
        .putString("fb_app", "1:42:android:nexgen")
        .putString("fb_api", "key-42")
        .putString("fb_project", "brightlearn")
        .putString("fb_sender", "42")
        .commit();
    // Runs the start logic a second time, now against the filled preferences; TestSite.start has
    // already cleared any FirebaseApp.
    app.onCreate();
    // FirebaseApp.getInstance throws IllegalStateException when no default app exists, so this
    // line also fails if nothing was restored.
    FirebaseOptions options = FirebaseApp.getInstance().getOptions();
    assertEquals("1:42:android:nexgen", options.getApplicationId());
    assertEquals("key-42", options.getApiKey());
    assertEquals("brightlearn", options.getProjectId());
    assertEquals("42", options.getGcmSenderId());
  }
}

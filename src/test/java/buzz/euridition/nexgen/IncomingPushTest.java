/*
 * Drives NexGenMessagingService.onMessageReceived with data maps and inspects what is posted
 * through Robolectric's NotificationManager shadow. Before each test, the local site is started,
 * POST_NOTIFICATIONS is granted and the service is obtained as the manifest resolves it. receive
 * clears earlier notifications, delivers one message and settles background threads, so image and
 * sound downloads finish before the checks. The cases cover the channel chosen from sound_key, the
 * URL that a tap opens, fallbacks for absent fields and bad images, and download of the custom
 * sound once per version.
 */
package buzz.euridition.nexgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class IncomingPushTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager manager = app.getSystemService(NotificationManager.class);
  private NexGenMessagingService service;

  @Before
  public void setUp() throws Exception {
    TestSite.start();
    // Granted for every test; the custom-sound test later denies it partway through.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    service = TestSite.service();
  }

  /** Delivers the message and returns what was posted for it. */
  private List<Notification> receive(Map<String, String> data) throws Exception {
    // Clears first so the returned list holds only this message's notifications.
    manager.cancelAll();
    service.onMessageReceived(new RemoteMessage(data));
    // Lets downloads on background threads finish and runs what they post to the main thread
    // before reading the notifications.
    TestSite.settle();
    return shadowOf(manager).getAllNotifications();
  }

  private static void assertShown(
      Notification n, String channel, String title, String text, String url) {
    assertEquals(channel, n.getChannelId());
    assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
    // getSavedIntent recovers the intent wrapped in the PendingIntent, so its target class and URL
    // extra can be checked.
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals(url, tap.getStringExtra("nexgen_url"));
  }

  @Test
  public void messageIsPostedAndOpensItsUrl() throws Exception {
    String url = "https://brightlearn.example/app/#lesson-3";
    List<Notification> posted =
        receive(Map.of("title", "Lesson 3", "body", "Ready", "url", url, "sound_key", "bell"));
    assertEquals(1, posted.size());
    Notification n = posted.get(0);
    assertShown(n, "nexgen_bell", "Lesson 3", "Ready", url);
    assertEquals(Notification.PRIORITY_HIGH, n.priority);
    // Auto-cancel means the notification is dismissed when tapped.
    assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
  }

  @Test
  public void missingFieldsAndImagesFallBack() throws Exception {
    // An empty map gives the default channel, title "Brightlearn", empty text and the home URL.
    Notification plain = receive(Map.of()).get(0);
    assertShown(
        plain, "nexgen_default", "Brightlearn", "", "https://brightlearn.example/app/#home");
    // "/image" serves a PNG, which becomes the large icon.
    assertNotNull(receive(Map.of("image_url", TestSite.url("/image"))).get(0).getLargeIcon());
    // "/text" serves plain text and "/missing" gets a 404; either way one notification is still
    // posted, without a large icon.
    for (String path : new String[] {"/text", "/missing"}) {
      List<Notification> posted = receive(Map.of("image_url", TestSite.url(path)));
      assertEquals(1, posted.size());
      assertNull(posted.get(0).getLargeIcon());
    }
  }

  @Test
  public void customSoundIsFetchedOncePerVersionAndPlayed() throws Exception {
    List<ShadowMediaPlayer> players = new ArrayList<>();
    // Records every MediaPlayer shadow that is created, so plays can be counted and their states
    // checked.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    // Registers a 1000 ms duration for the cached sound file's path so shadow players can prepare
    // and start that data source.
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(CustomSound.file(app).getAbsolutePath()),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    String sound = TestSite.url("/sound");
    Map<String, String> v1 = Map.of("sound_key", "custom", "sound_url", sound, "sound_version", "v1");
    // The first v1 message downloads the sound and posts on the custom channel.
    assertEquals("nexgen_custom", receive(v1).get(0).getChannelId());
    // Without the permission nothing is posted, but the sound still plays.
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The same version again: nothing is posted and the download count stays at 1.
    assertEquals(0, receive(v1).size());
    assertEquals(1, TestSite.soundDownloads.get());
    // v2 differs from the stored version, so the sound is fetched again and the count becomes 2.
    receive(Map.of("sound_key", "custom", "sound_url", sound, "sound_version", "v2"));
    assertEquals(2, TestSite.soundDownloads.get());
    // Three messages give three players, one per message, whether or not anything was posted.
    assertEquals(3, players.size());
    for (ShadowMediaPlayer player : players) {
      assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
  }
}

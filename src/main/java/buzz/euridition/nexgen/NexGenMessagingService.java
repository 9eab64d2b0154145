/*
 * Turns incoming push data into a notification. When "image_url" is set, a background thread first
 * fetches the image, and any failure falls back to a text-only notification. The channel and,
 * before Android O, the sound come from "sound_key". Tapping the notification opens MainActivity
 * with the message's "url". New tokens are handed to FirebaseBootstrap.refreshToken.
 */
package buzz.euridition.nexgen;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class NexGenMessagingService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    FirebaseBootstrap.refreshToken(this, token);
  }

  /**
   * Only the data payload is read. Without an image, the notification is shown at once on the
   * calling thread.
   */
  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    String imageUrl = data.get("image_url");
    if (imageUrl == null || imageUrl.isEmpty()) {
      show(data, null);
      return;
    }
    new Thread(
            () -> {
              HttpURLConnection connection = null;
              Bitmap bitmap = null;
              try {
                connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                connection.setInstanceFollowRedirects(true);
                connection.connect();
                String contentType = connection.getContentType();
                int length = connection.getContentLength();
                // Only decode image responses of at most 5 MB.
                if (connection.getResponseCode() >= 200
                    && connection.getResponseCode() < 300
                    && (contentType == null || contentType.startsWith("image/"))
                    && (length < 0 || length <= 5 * 1024 * 1024)) {
                  try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                  }
                }
              } catch (Exception ignored) {
              } finally {
                if (connection != null) {
                  connection.disconnect();
                }
              }
              // bitmap is still null if the request failed, was rejected, or could not be decoded.
              show(data, bitmap);
            })
        .start();
  }

  /**
   * Missing fields get defaults: a fixed title, an empty body, the home URL, and the "default"
   * sound key.
   */
  private void show(Map<String, String> data, Bitmap largeImage) {
    String title = data.get("title");
    String body = data.get("body");
    String url = data.get("url");
    String key = data.get("sound_key");
    if (title == null || title.isEmpty()) {
      title = "Brightlearn";
    }
    if (body == null) {
      body = "";
    }
    if (url == null || url.isEmpty()) {
      url = MainActivity.HOME_URL;
    }
    if (key == null) {
      key = "default";
    }
    String channel = NotificationChannels.create(this, key);
    Intent intent = new Intent(this, MainActivity.class)
        .putExtra("nexgen_url", url)
        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pending =
        PendingIntent.getActivity(
            this,
            (int) System.currentTimeMillis(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH);
    // This style replaces the BigTextStyle set above. A null bigLargeIcon hides the small
    // thumbnail when the notification is expanded.
    if (largeImage != null) {
      builder
          .setLargeIcon(largeImage)
          .setStyle(
              new NotificationCompat.BigPictureStyle()
                  .bigPicture(largeImage)
                  .bigLargeIcon((Bitmap) null)
                  .setSummaryText(body));
    }
    // From Android O onward, the channel decides the sound. Before that, unknown keys, including
    // "custom", are silent here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      if ("bell".equals(key)) {
        builder.setSound(
            Uri.parse(
                "android.resource://" + getPackageName() + "/" + R.raw.nexgen_bell));
      } else if ("chime".equals(key)) {
        builder.setSound(
            Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.study_chime));
      } else if ("default".equals(key)) {
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
      } else {
        builder.setSound(null);
      }
    }
    NotificationManager manager =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Before Android 13 no runtime permission exists. Without the permission, posting is skipped
    // and nothing is reported.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) {
      // The mask keeps only the low 28 bits, giving a non-negative id between 0 and 268435455.
      manager.notify((int) (System.currentTimeMillis() & 0xfffffff), builder.build());
    }
    // This runs even when the notification was not posted.
    if ("custom".equals(key)) {
      CustomSound.ensureAndPlay(this, data.get("sound_url"), data.get("sound_version"));
    }
  }
}

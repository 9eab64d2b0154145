/*
 * Keeps one downloaded notification sound in app storage and plays it. The version of that file is
 * kept under "sound_version" in the "native" preferences. sync only downloads, on a background
 * thread, when the file is missing or the version differs. ensureAndPlay downloads on its own
 * thread first if needed, then plays, so playback uses the new file. download writes to a
 * temporary file and renames it over the real one.
 */
package buzz.euridition.nexgen;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class CustomSound {
  static File file(Context c) {
    return new File(c.getFilesDir(), "notification-custom.bin");
  }

  /**
   * A null object or an empty "url" does nothing. For example, a cached "3" with version "4"
   * starts a download, while a matching version with the file present is skipped.
   */
  static void sync(Context c, JSONObject sound) {
    if (sound == null) {
      return;
    }
    String url = sound.optString("url");
    String version = sound.optString("version");
    if (url.isEmpty()) {
      return;
    }
    File f = file(c);
    String cached =
        c.getSharedPreferences("native", Context.MODE_PRIVATE).getString("sound_version", "");
    if (f.exists() && version.equals(cached)) {
      return;
    }
    new Thread(() -> download(c, url, version)).start();
  }

  static void ensureAndPlay(Context c, String url, String version) {
    new Thread(
            () -> {
              File f = file(c);
              String cached =
                  c.getSharedPreferences("native", Context.MODE_PRIVATE)
                      .getString("sound_version", "");
              // A null version is stored as "", so it matches the default of an unset preference.
              String wanted = version == null ? "" : version;
              if (url != null
                  && !url.isEmpty()
                  && (!f.exists() || !wanted.equals(cached))) {
                // This runs on the same worker thread before play, so the sound is replaced before
                // it is played.
                download(c, url, wanted);
              }
              play(c);
            })
        .start();
  }

  private static void download(Context c, String url, String version) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(12000);
      connection.setReadTimeout(12000);
      int status = connection.getResponseCode();
      // Any non-2xx status leaves the existing file and the recorded version as they are.
      if (status < 200 || status >= 300) {
        connection.disconnect();
        return;
      }
      // Copies to a separate file, so a dropped download leaves the sound already on disk.
      File part = new File(c.getFilesDir(), "notification-custom.part");
      try (InputStream input = connection.getInputStream();
          FileOutputStream output = new FileOutputStream(part)) {
        byte[] buffer = new byte[8192];
        int read;
        int total = 0;
        // Stop copying once about 5 MB have been written.
        while ((read = input.read(buffer)) > 0 && total < 5 * 1024 * 1024) {
          output.write(buffer, 0, read);
          total += read;
        }
      }
      if (!part.renameTo(file(c))) {
        return;
      }
      // Records the version only after the copy ends without an exception and replaces the file,
      // so a failed download is retried next time.
      c.getSharedPreferences("native", Context.MODE_PRIVATE)
          .edit()
          .putString("sound_version", version)
          .apply();
    } catch (Exception ignored) {}
  }

  /**
   * The player starts once asynchronous preparation finishes and releases itself when playback
   * completes. A missing file or any exception means no sound.
   */
  static void play(Context c) {
    try {
      File f = file(c);
      if (!f.exists()) {
        return;
      }
      MediaPlayer player = new MediaPlayer();
      player.setDataSource(f.getAbsolutePath());
      player.setOnPreparedListener(MediaPlayer::start);
      player.setOnCompletionListener(MediaPlayer::release);
      player.prepareAsync();
    } catch (Exception ignored) {}
  }
}

/*
 * Registers high-importance notification channels on API 26 and later, one per sound option, each
 * with the id "nexgen_" plus the sound name. createAll registers the five known options, while
 * create can be called alone and returns the id on every API level. An id that is already
 * registered is returned unchanged, so repeated calls keep the settings stored first.
 */
package buzz.euridition.nexgen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

final class NotificationChannels {
    static void createAll(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        create(context, "default");
        create(context, "bell");
        create(context, "chime");
        create(context, "silent");
        create(context, "custom");
    }

    static String create(Context context, String sound) {
        final String id = "nexgen_" + sound;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return id;
        final NotificationManager manager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returning here skips every setting below, so edits to sound or vibration never reach a
        // channel id that already exists.
        if (manager.getNotificationChannel(id) != null) return id;
        final NotificationChannel channel = new NotificationChannel(
            id, label(sound), NotificationManager.IMPORTANCE_HIGH
        );
        // Every option except "silent" vibrates.
        channel.enableVibration(!"silent".equals(sound));
        final AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build();
        if ("bell".equals(sound)) {
            channel.setSound(Uri.parse(
                "android.resource://" + context.getPackageName() + "/" + R.raw.nexgen_bell
            ), attrs);
        } else if ("chime".equals(sound)) {
            channel.setSound(Uri.parse(
                "android.resource://" + context.getPackageName() + "/" + R.raw.study_chime
            ), attrs);
        } else if ("silent".equals(sound) || "custom".equals(sound)) {
            // Here "silent" and "custom" get no sound, while "default" and any unrecognised name
            // skip all branches and keep the system default sound.
            channel.setSound(null, null);
        }
        manager.createNotificationChannel(channel);
        return id;
    }

    private static String label(String sound) {
        if ("bell".equals(sound)) return "Brightwell Bell";
        if ("chime".equals(sound)) return "Study Chime";
        if ("silent".equals(sound)) return "Silent";
        if ("custom".equals(sound)) return "Custom sound";
        // Used for "default" and for any unrecognised sound name.
        return "Brightwell notifications";
    }
}

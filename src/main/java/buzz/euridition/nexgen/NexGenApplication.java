/*
 * Creates the notification channels and restores any saved Firebase setup when the app process
 * starts.
 */
package buzz.euridition.nexgen;

import android.app.Application;

public class NexGenApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    NotificationChannels.createAll(this);
    FirebaseBootstrap.initializeSaved(this);
  }
}

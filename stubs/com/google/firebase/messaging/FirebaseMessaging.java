// Stand-in for Firebase Cloud Messaging, which can't be had here (see README): only what the app
// calls, built on the real FirebaseApp and Task.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {
  private final FirebaseApp app;

  private FirebaseMessaging(FirebaseApp app) {
    this.app = app;
  }

  /** Throws IllegalStateException when the default FirebaseApp is not initialized. */
  public static FirebaseMessaging getInstance() {
    // A new object on each call; the real library returns one shared instance.
    return new FirebaseMessaging(FirebaseApp.getInstance());
  }

  /**
   * Issues one token per install and sender id, kept in the app's preferences; its listeners run
   * on the main thread.
   */
  public Task<String> getToken() {
    TaskCompletionSource<String> source = new TaskCompletionSource<>();
    String sender = app.getOptions().getGcmSenderId();
    if (sender == null || sender.isEmpty()) {
      source.setException(new IOException("No sender id"));
      return source.getTask();
    }
    SharedPreferences p =
        app.getApplicationContext().getSharedPreferences("firebase_messaging", 0);
    String token = p.getString(sender, "");
    if (token.isEmpty()) {
      token = sender + ":" + UUID.randomUUID();
      p.edit().putString(sender, token).apply();
    }
    source.setResult(token);
    return source.getTask();
  }
}

/*
 * Hosts the web app in a full-screen WebView and loads either the URL a notification's intent
 * carries in the "nexgen_url" extra or the home page. On create it also asks for notification
 * permission on API 33 and later, and starts Firebase setup. Any setup error is shown as a long
 * toast on the UI thread, and the ready callback ignores its results. A later intent delivered to
 * the running activity is loaded into the same WebView through onNewIntent.
 */
package buzz.euridition.nexgen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class MainActivity extends Activity {
  /**
   * Page loaded when an intent has no "nexgen_url" extra or has an empty one.
   */
  static final String HOME_URL = "https://brightlearn.example/app/#home";

  private WebView web;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    // Keeps the site's own links and redirects inside the app.
    web.setWebViewClient(new WebViewClient());
    setContentView(web);
    // Must come after the WebView is created and set as content, since open loads into the web
    // field.
    open(getIntent());
    // NexGenMessagingService drops notifications without this permission from API 33.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
    FirebaseBootstrap.init(
        this,
        new FirebaseBootstrap.Listener() {
          @Override
          public void ready(String token, String webClientId) {}

          @Override
          public void error(String message) {
            // The listener can be called off the main thread (the registration tests check that
            // ready is), so the toast is posted to the UI thread.
            runOnUiThread(
                () -> Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show());
          }
        });
  }

  /** A notification tapped while the app is open arrives here, because of SINGLE_TOP. */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so that later getIntent calls return this one and not the launch
    // intent.
    setIntent(intent);
    open(intent);
  }

  private void open(Intent intent) {
    String url = intent.getStringExtra("nexgen_url");
    web.loadUrl(url == null || url.isEmpty() ? HOME_URL : url);
  }
}

/*
 * Launches MainActivity the way the launcher does. It checks the theme's splash background, the
 * home page load, the notification permission request, and the toast shown when the site's config
 * turns Firebase off. It then checks both notification paths: a new intent delivered to the
 * running activity, and a fresh launch that carries the URL extra.
 */
package buzz.euridition.nexgen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    TestSite.start();
    // With "enabled" false, Firebase setup ends in the error callback, whose toast text is
    // asserted later.
    TestSite.config = "{\"enabled\": false}";
  }

  private static String loaded(MainActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The WebView is the content view's only child, since setContentView was given it directly.
    return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
  }

  @Test
  public void launcherOpensWebAppAndNotificationUrls() throws Exception {
    // Resolves the manifest's launcher entry; the next line checks that it targets MainActivity.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, launch).setup();
    MainActivity activity = controller.get();
    TypedValue background = new TypedValue();
    activity.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
    // Reads windowBackground from the activity's theme, which must be the splash drawable.
    assertEquals(R.drawable.splash_background, background.resourceId);
    assertEquals("https://brightlearn.example/app/#home", loaded(activity));
    assertArrayEquals(
        new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // Runs the config fetch and the toast it posts to the main thread.
    TestSite.settle();
    assertEquals("Firebase is not configured in WordPress.", ShadowToast.getTextOfLatestToast());

    // newIntent reaches onNewIntent on the same instance, which loads the new URL into the
    // existing WebView.
    controller.newIntent(new Intent().putExtra("nexgen_url", "https://brightlearn.example/app/#quiz"));
    assertEquals("https://brightlearn.example/app/#quiz", loaded(activity));

    Intent tapped = new Intent(launch).putExtra("nexgen_url", "https://brightlearn.example/app/#news");
    // A separate instance built from the launch intent plus the extra loads that URL during
    // onCreate.
    MainActivity opened = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
    assertEquals("https://brightlearn.example/app/#news", loaded(opened));
    // Lets the second instance's Firebase setup finish before the test ends.
    TestSite.settle();
  }
}

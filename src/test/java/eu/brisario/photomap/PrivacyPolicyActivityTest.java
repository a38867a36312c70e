/*
 * Robolectric tests check that PrivacyPolicyActivity loads the English asset page by default and
 * the German page under a de locale qualifier, and that the home item finishes the activity.
 */
package eu.brisario.photomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {
    @Test
    public void showsEnglishPageAndUpFinishes() throws Exception {
        PrivacyPolicyActivity activity = Robolectric.setupActivity(PrivacyPolicyActivity.class);
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/privacy_en.html", shadowOf(webView).getLastLoadedUrl());
        // Reading the first byte shows that the asset exists and is not empty, which the URL check
        // alone does not prove.
        assertTrue(activity.getAssets().open("privacy_en.html").read() > 0);
        // android.R.id.home is the id of the action bar's up button.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "de")
    public void showsGermanPageForGerman() {
        PrivacyPolicyActivity activity = Robolectric.setupActivity(PrivacyPolicyActivity.class);
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/privacy_de.html", shadowOf(webView).getLastLoadedUrl());
    }
}

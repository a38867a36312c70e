/*
 * Shows the bundled privacy policy page in a WebView, in German for German-language devices and in
 * English for every other language, with an up button that closes the screen.
 */
package eu.brisario.photomap;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import ui.theme.Theming;

public class PrivacyPolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate( Bundle savedInstanceState){
        Theming.applyTheme(this);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_privacy_policy);
        WebView wv = (WebView) this.findViewById(R.id.webview);
        // Only the language part of the default locale is compared, so every German variant such
        // as de-AT gets the German page.
        if ( Locale.getDefault().getLanguage().equals(new Locale("de").getLanguage()) ){
            wv.loadUrl("file:///android_asset/privacy_de.html");
        } else {
            wv.loadUrl("file:///android_asset/privacy_en.html");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // finish activity
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected( item );
        }
    }
}

package biz.pelterix.android.commons.service;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import eu.brisario.photomap.R;
import ui.theme.Theming;

/**
 * Shows the counts, the time and the problems of one scan, as the scan notification's intent
 * carries them; the intent's action is the scan's name.
 */
public class ScanDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Theming.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_details);
        Intent intent = getIntent();
        setTitle(intent.getAction());
        StringBuilder text = new StringBuilder(getString(R.string.scan_details_counts,
                intent.getIntExtra("found", 0), intent.getIntExtra("added", 0),
                intent.getIntExtra("scanned", 0), intent.getIntExtra("notModified", 0),
                intent.getIntExtra("removed", 0)));
        // The time is in the extras once the scan has started.
        if (intent.hasExtra("scanTime")) {
            text.append('\n').append(getString(R.string.scan_details_time,
                    intent.getLongExtra("scanTime", 0) / 1000.0));
        }
        ArrayList<String> problems = intent.getStringArrayListExtra("problems");
        if (problems != null && !problems.isEmpty()) {
            text.append("\n\n").append(getString(R.string.scan_details_problems));
            for (String problem : problems) {
                text.append('\n').append(problem);
            }
        }
        ((TextView) findViewById(R.id.scan_details_text)).setText(text);
    }
}

/*
 * Provides a collapsible search box built from an inflated layout. Every edit to its text field is
 * forwarded as the full current query to one optional listener, and setQuery writes text into the
 * same field, which therefore also notifies that listener.
 */
package eu.brisario.photomap;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.CollapsibleActionView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.LinearLayoutCompat;

public class SearchView extends LinearLayoutCompat implements CollapsibleActionView {

    private final EditText editText;
    /**
     * This may be null, in which case text changes are simply not reported.
     */
    private OnQueryTextListener listener;

    public interface OnQueryTextListener {
        void onQueryTextChange(String query);
    }

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.searchViewStyle);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // attachToRoot is true, so the inflated views become children of this layout and
        // findViewById below can find the text field.
        LayoutInflater.from(context).inflate(R.layout.search_view, this, true);
        editText = (EditText) findViewById(R.id.search_src_text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    // The whole current text is sent, not just the changed range, so a listener
                    // always receives the complete query.
                    listener.onQueryTextChange(editText.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The field is exposed as a plain View, for example for focus or keyboard handling.
     */
    public View getEditText() {
        return editText;
    }

    @Override
    public void onActionViewCollapsed() {
        // Collapse and expand only log; neither clears nor focuses the field.
        Log.d("SearchView", "onActionViewCollapsed");
    }

    @Override
    public void onActionViewExpanded() {
        Log.d("SearchView", "onActionViewExpanded");
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.listener = listener;
    }

    public void setQuery(String query) {
        // Setting the text fires onTextChanged, so the listener also receives queries set in code.
        editText.setText(query);
    }
}

/*
 * Passes edited text through the object returned by androidx.emoji2.text.e_2.b(), chosen by the
 * int from its d(). For codes 0 and 3 it registers a TextRefresher callback and leaves the text
 * unchanged; for code 1 it returns p() applied to the changed span. When the callback's b() runs,
 * TextRefresher reprocesses the whole text of the TextView, provided the view still exists, still
 * has this filter and is attached. It then restores the selection.
 */
package app.emoji.widget;

import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.widget.TextView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class EmojiInputFilter implements InputFilter {
  private final TextView textView;
  /**
   * Created lazily and kept, so repeated filter calls register the same callback object.
   */
  private androidx.emoji2.text.e_2.e_3 processor;

  EmojiInputFilter(TextView textView) {
    this.textView = textView;
  }

  private androidx.emoji2.text.e_2.e_3 getProcessor() {
    if (processor == null) {
      processor = new TextRefresher(textView, this);
    }
    return processor;
  }

  /**
   * A negative position means that end is absent. With both present, the range is selected; with
   * one present, the cursor is placed there; with neither, nothing changes.
   */
  static void setSelectionSafe(Spannable text, int start, int end) {
    if (start >= 0 && end >= 0) {
      Selection.setSelection(text, start, end);
    } else if (start >= 0) {
      Selection.setSelection(text, start);
    } else if (end >= 0) {
      Selection.setSelection(text, end);
    }
  }

  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
      int dend) {
    // In edit mode the text is returned unprocessed.
    if (textView.isInEditMode()) {
      return source;
    }

    int result = androidx.emoji2.text.e_2.b().d();

    switch (result) {
      // In these states the text is reprocessed later through the registered callback.
      case 0:
      case 3:
        androidx.emoji2.text.e_2.b().s(getProcessor());
        return source;
      case 1:
        // Skipped when the whole current text of the view is being set into an empty destination,
        // or when there is no source.
        if ((dstart == 0 && dend == 0 && dest.length() == 0 && source == textView.getText())
            || source == null) {
          return source;
        }

        // Narrows to the changed part so only it is processed; for example, start 2 and end 5 give
        // a 3-character sequence.
        if (start != 0 || end != source.length()) {
          source = source.subSequence(start, end);
        }
        return androidx.emoji2.text.e_2.b().p(source, 0, source.length());
    }

    // Any other code leaves the text unchanged.
    return source;
  }

  private static class TextRefresher extends androidx.emoji2.text.e_2.e_3 {
    /**
     * Weak references, so the registered callback does not keep the view or the filter reachable.
     */
    private final Reference viewRef;
    private final Reference filterRef;

    TextRefresher(TextView textView, EmojiInputFilter filter) {
      viewRef = new WeakReference<>(textView);
      filterRef = new WeakReference<>(filter);
    }

    /**
     * Uses an identity check, so it returns false once the filter has been removed from the view
     * or either object has been collected.
     */
    private boolean hasFilter(TextView textView, InputFilter filter) {
      if (filter == null || textView == null) {
        return false;
      }
      InputFilter[] filters = textView.getFilters();
      if (filters == null) {
        return false;
      }
      for (int i = 0; i < filters.length; i++) {
        if (filters[i] == filter) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void b() {
      super.b();

      TextView textView = (TextView) viewRef.get();

      if (!hasFilter(textView, (InputFilter) filterRef.get())) {
        return;
      }
      if (!textView.isAttachedToWindow()) {
        return;
      }

      CharSequence oldText = textView.getText();
      CharSequence newText = androidx.emoji2.text.e_2.b().o(oldText);

      // The same instance coming back is taken to mean nothing changed, which avoids a needless
      // setText.
      if (oldText == newText) {
        return;
      }

      // The selection is read from newText before setText, and reapplied afterwards.
      int selStart = Selection.getSelectionStart(newText);
      int selEnd = Selection.getSelectionEnd(newText);

      textView.setText(newText);

      if (newText instanceof Spannable) {
        setSelectionSafe((Spannable) newText, selStart, selEnd);
      }
    }
  }
}

/*
 * Adds emoji handling to a TextView by keeping an EmojiInputFilter in its filter array and
 * wrapping its transformation method in an EmojiTransformation. Every public method forwards to
 * one HelperBase chosen at construction. EnabledHelper acts on the view directly. DisabledHelper
 * forwards to its own EnabledHelper only while androidx.emoji2.text.e_2.h() returns true;
 * otherwise it leaves filters and transformations as given. EnabledHelper's enabled flag decides
 * whether the filter and wrapper are added or removed.
 */
package app.emoji.widget;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

public final class EmojiTextViewHelper {
  private final HelperBase delegate;

  /**
   * A false interceptor selects the DisabledHelper, which is gated on e_2.h(); true selects
   * EnabledHelper.
   */
  public EmojiTextViewHelper(TextView textView, boolean interceptor) {
    androidx.core.util.g_2.g(textView, "textView cannot be null");
    if (!interceptor) {
      delegate = new DisabledHelper(textView);
    } else {
      delegate = new EnabledHelper(textView);
    }
  }

  public InputFilter[] applyFilters(InputFilter[] filters) {
    return delegate.applyFilters(filters);
  }

  public boolean isEnabled() {
    return delegate.isEnabled();
  }

  public void refreshTransformation(boolean interceptor) {
    delegate.refreshTransformation(interceptor);
  }

  public void setEnabled(boolean interceptor) {
    delegate.setEnabled(interceptor);
  }

  public TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
    return delegate.wrapTransformationMethod(transformationMethod);
  }

  private static class EnabledHelper extends HelperBase {
    private final TextView textView;
    /**
     * One filter instance per helper, which lets addFilter detect it by identity and append it at
     * most once.
     */
    private final EmojiInputFilter emojiFilter;
    private boolean enabled;

    EnabledHelper(TextView view) {
      textView = view;
      enabled = true;
      emojiFilter = new EmojiInputFilter(view);
    }

    /**
     * Returns the input array itself if this helper's filter is already in it. Otherwise it copies
     * the array with the filter appended; for example, two filters become a length-3 array with
     * the emoji filter at index 2.
     */
    private InputFilter[] addFilter(InputFilter[] filters) {
      int length = filters.length;
      for (int i = 0; i < length; i++) {
        if (filters[i] == emojiFilter) {
          return filters;
        }
      }
      InputFilter[] tmp = new InputFilter[(filters.length + 1)];
      System.arraycopy(filters, 0, tmp, 0, length);
      tmp[length] = emojiFilter;
      return tmp;
    }

    /**
     * Matches by type, so it finds every EmojiInputFilter, including ones from other helpers; the
     * results are keyed by array index.
     */
    private SparseArray findEmojiFilters(InputFilter[] filters) {
      SparseArray positions = new SparseArray(1);
      for (int i = 0; i < filters.length; i++) {
        InputFilter filter = filters[i];
        if (filter instanceof EmojiInputFilter) {
          positions.put(i, filter);
        }
      }
      return positions;
    }

    /**
     * Drops the indexed entries and keeps the order of the rest; for example, [A, emoji, B]
     * becomes [A, B]. With none present, the same array is returned.
     */
    private InputFilter[] removeEmojiFilters(InputFilter[] filters) {
      SparseArray emojiFilters = findEmojiFilters(filters);
      if (emojiFilters.size() == 0) {
        return filters;
      }
      int length = filters.length;
      InputFilter[] remaining = new InputFilter[(filters.length - emojiFilters.size())];
      int i = 0;
      for (int j = 0; j < length; j++) {
        if (emojiFilters.indexOfKey(j) < 0) {
          remaining[i] = filters[j];
          i++;
        }
      }
      return remaining;
    }

    private TransformationMethod unwrapTransformation(TransformationMethod transformationMethod) {
      return transformationMethod instanceof EmojiTransformation
          ? ((EmojiTransformation) transformationMethod).getOriginal()
          : transformationMethod;
    }

    private void updateFilters() {
      InputFilter[] filters = textView.getFilters();
      textView.setFilters(applyFilters(filters));
    }

    /**
     * Never wraps twice, and leaves a PasswordTransformationMethod unwrapped. Anything else,
     * including null, gets a new EmojiTransformation.
     */
    private TransformationMethod wrapTransformation(TransformationMethod transformationMethod) {
      return transformationMethod instanceof EmojiTransformation
          ? transformationMethod
          : transformationMethod instanceof PasswordTransformationMethod
              ? transformationMethod
              : new EmojiTransformation(transformationMethod);
    }

    @Override
    InputFilter[] applyFilters(InputFilter[] filters) {
      if (!enabled) {
        return removeEmojiFilters(filters);
      }
      return addFilter(filters);
    }

    @Override
    public boolean isEnabled() {
      return enabled;
    }

    @Override
    void refreshTransformation(boolean interceptor) {
      if (interceptor) {
        updateTransformation();
      }
    }

    @Override
    void setEnabled(boolean interceptor) {
      enabled = interceptor;
      updateTransformation();
      updateFilters();
    }

    @Override
    TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
      return enabled ? wrapTransformation(transformationMethod) : unwrapTransformation(transformationMethod);
    }

    /**
     * Changes only the flag, without touching the view; DisabledHelper uses this while e_2.h() is
     * false, and later calls act on the stored value.
     */
    void setEnabledFlag(boolean interceptor) {
      enabled = interceptor;
    }

    void updateTransformation() {
      textView.setTransformationMethod(
          wrapTransformationMethod(textView.getTransformationMethod()));
    }
  }

  private static class DisabledHelper extends HelperBase {
    /**
     * Checks e_2.h() on every call rather than once, so its behaviour follows that value as it
     * changes.
     */
    private final EnabledHelper delegate;

    DisabledHelper(TextView textView) {
      delegate = new EnabledHelper(textView);
    }

    private boolean isEmojiUnsupported() {
      return !androidx.emoji2.text.e_2.h();
    }

    @Override
    InputFilter[] applyFilters(InputFilter[] filters) {
      return isEmojiUnsupported() ? filters : delegate.applyFilters(filters);
    }

    @Override
    public boolean isEnabled() {
      // Not gated, so it reports the stored flag even while e_2.h() is false.
      return delegate.isEnabled();
    }

    @Override
    void refreshTransformation(boolean interceptor) {
      if (isEmojiUnsupported()) {
        return;
      }
      delegate.refreshTransformation(interceptor);
    }

    @Override
    void setEnabled(boolean interceptor) {
      if (isEmojiUnsupported()) {
        delegate.setEnabledFlag(interceptor);
      } else {
        delegate.setEnabled(interceptor);
      }
    }

    @Override
    TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
      return isEmojiUnsupported()
          ? transformationMethod
          : delegate.wrapTransformationMethod(transformationMethod);
    }
  }

  static abstract class HelperBase {
    abstract InputFilter[] applyFilters(InputFilter[] filters);

    public abstract boolean isEnabled();

    abstract void refreshTransformation(boolean interceptor);

    abstract void setEnabled(boolean interceptor);

    abstract TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod);
  }
}

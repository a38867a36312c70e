/*
 * Groups four lookup tables, one of them an Android SparseArray keyed by int, in one holder whose
 * references are final.
 */
package app.transition;

import android.util.SparseArray;

class TransitionValuesMaps {
    final androidx.collection.a_2 viewValues = new androidx.collection.a_2();
    final SparseArray idValues = new SparseArray();
    final androidx.collection.d_2 itemIdValues = new androidx.collection.d_2();
    final androidx.collection.a_2 nameValues = new androidx.collection.a_2();

    TransitionValuesMaps() {
    }
}

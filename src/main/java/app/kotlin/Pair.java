/*
 * Immutable pair of two values, either of which may be null. component1 and component2 return the
 * same values as getFirst and getSecond, and equality compares both members through w7.i_2.a.
 */
package app.kotlin;

import java.io.Serializable;

public final class Pair implements Serializable {
    private final Object first;
    private final Object second;

    public Pair(final Object first, final Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getFirst() {
        return this.first;
    }

    public final Object getSecond() {
        return this.second;
    }

    public final Object component1() {
        return this.first;
    }

    public final Object component2() {
        return this.second;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        final Pair pair = (Pair)obj;
        return w7.i_2.a(this.first, pair.first)
                && w7.i_2.a(this.second, pair.second);
    }

    @Override
    public int hashCode() {
        final Object first = this.first;
        int n = 0;
        int hashCode;
        if (first == null) {
            hashCode = 0;
        }
        else {
            hashCode = first.hashCode();
        }
        final Object second = this.second;
        if (second != null) {
            n = second.hashCode();
        }
        // Nulls hash as 0, and the result is first times 31 plus second: hashes 1 and 2 give 33,
        // and a null first with a second hashing to 5 gives 5.
        return hashCode * 31 + n;
    }

    @Override
    public String toString() {
        // Prints as (a, b), for example (1, null) when second is null.
        return "(" + this.first + ", " + this.second + ")";
    }
}

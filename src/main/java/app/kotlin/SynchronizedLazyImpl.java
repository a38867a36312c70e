/*
 * Computes a value on the first getValue and caches it, with the sentinel j7.o_2.a marking the
 * uncomputed state. A volatile read returns a cached value without locking. Otherwise the lock is
 * taken, the state is checked again, initializer.a() runs, and the initializer is then dropped. If
 * a() throws, the sentinel and the initializer stay, so the next call retries.
 */
package app.kotlin;

import java.io.Serializable;

final class SynchronizedLazyImpl implements j7.e_2, Serializable {
    private v7.a_2 initializer;
    private volatile Object _value;
    private final Object lock;

    public SynchronizedLazyImpl(final v7.a_2 initializer, final Object o, final int mask, final w7.g_2 marker) {
        // Bit 2 of mask discards o, so the lock becomes this.
        this(initializer, (mask & 2) != 0 ? null : o);
    }

    public SynchronizedLazyImpl(final v7.a_2 initializer, final Object o) {
        w7.i_2.e(initializer, "initializer");
        this.initializer = initializer;
        this._value = j7.o_2.a;
        this.lock = o == null ? this : o;
    }

    public boolean isInitialized() {
        return this._value != j7.o_2.a;
    }

    @Override
    public Object getValue() {
        final Object value = this._value;
        final j7.o_2 instance = j7.o_2.a;
        if (value != instance) {
            return value;
        }
        final Object lock = this.lock;
        synchronized (lock) {
            Object value2 = this._value;
            if (value2 == instance) {
                final v7.a_2 initializer = this.initializer;
                w7.i_2.b(initializer);
                value2 = initializer.a();
                this._value = value2;
                this.initializer = null;
            }
            return value2;
        }
    }

    @Override
    public String toString() {
        // Checks the state first, so printing never triggers initialization.
        if (this.isInitialized()) {
            return String.valueOf(this.getValue());
        }
        return "Lazy value not initialized yet.";
    }
}

/*
 * Returns a SynchronizedLazyImpl that locks on itself, because no lock is given.
 */
package app.kotlin;

abstract class LazyKt {
    public static j7.e_2 lazy(v7.a_2 initializer) {
        w7.i_2.e(initializer, "initializer");
        return new SynchronizedLazyImpl(initializer, null, 2, null);
    }
}

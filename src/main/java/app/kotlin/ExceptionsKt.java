/*
 * Passes both throwables to q7.b_2.a.a only when they are different objects by reference.
 */
package app.kotlin;

abstract class ExceptionsKt {
    public static void addSuppressed(Throwable throwable, Throwable exception) {
        w7.i_2.e(throwable, "<this>");
        w7.i_2.e(exception, "exception");
        if (throwable != exception) {
            q7.b_2.a.a(throwable, exception);
        }
    }
}

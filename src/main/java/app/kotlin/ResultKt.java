/*
 * Creates Failure values for Result and rethrows their exception unwrapped, whether it is checked
 * or not.
 */
package app.kotlin;

public abstract class ResultKt {
    public static final Object createFailure(Throwable exception) {
        w7.i_2.e(exception, "exception");
        return new Result.Failure(exception);
    }

    public static final void throwOnFailure(Object obj) {
        if (obj instanceof Result.Failure) {
            // sneakyThrow throws by itself; the throw here only tells the compiler that the branch
            // ends.
            throw sneakyThrow(((Result.Failure) obj).exception);
        }
    }

    // Rethrows any throwable without declaring it as a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Represents a success by the value itself and a failure by a Failure that wraps the exception, so
 * every check here is an instanceof Failure test. A null success is valid: isSuccess returns true
 * and exceptionOrNull returns null.
 */
package app.kotlin;

import java.io.Serializable;

public abstract class Result implements Serializable {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored and only selects this constructor.
         */
        public Companion(w7.g_2 marker) {
            this();
        }
    }


    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            w7.i_2.e(exception, "exception");
            this.exception = exception;
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof Failure) && w7.i_2.a(this.exception, ((Failure) obj).exception);
        }

        @Override
        public int hashCode() {
            return this.exception.hashCode();
        }

        @Override
        public String toString() {
            return "Failure(" + this.exception + ")";
        }
    }

    /**
     * Returns the value unchanged, so a value that is itself a Failure counts as a failure.
     */
    public static Object success(Object obj) {
        return obj;
    }

    public static final Throwable exceptionOrNull(Object obj) {
        if (obj instanceof Failure) {
            return ((Failure) obj).exception;
        }
        return null;
    }

    public static final boolean isFailure(Object obj) {
        return obj instanceof Failure;
    }

    public static final boolean isSuccess(Object obj) {
        return !(obj instanceof Failure);
    }
}

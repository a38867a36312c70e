/*
 * A request that checks the signature of its response and lets threads wait on it through the
 * object monitor. handleResponse optionally keeps a copy of the payload, verifies the signature
 * and then calls complete; complete, markCancelled and fail each change state and call notifyAll,
 * so waiters wake on completion, cancellation or error. copy and setParent act on the next message
 * in the chain rather than on this one.
 */
package smb.request;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.protocol.Message;
import app.protocol.Node;
import app.protocol.ProtocolException;
import smbapi.PacketContext;

public abstract class SignedRequest extends BaseRequest implements Message {
    private boolean done;
    private boolean pendingVerify;
    private Exception error;
    private Long deadline;
    private boolean signed;
    private boolean cancelled;

    public SignedRequest(@NonNull final PacketContext context) {
        super(context);
    }

    @Override
    public Message copy() {
        return (Message) getNext();
    }

    @Override
    protected void handleResponse(
            final byte[] buffer,
            final int start,
            final int length)
            throws ProtocolException {
        final byte[] byteCallbackBuffer;

        // The copy is taken before verification, so the payload is retained even when the check
        // then fails.
        if (isRetainPayload()) {
            byteCallbackBuffer = new byte[length];
            System.arraycopy(buffer, start, byteCallbackBuffer, 0, length);
            retainPayload(byteCallbackBuffer);
        }

        if (!verifySignature(buffer, start, length)) {
            throw new ProtocolException(
                    "Signature verification failed for " +
                            getClass().getName());
        }

        // Pending verify is cleared only on success; a failed check throws and leaves it and done
        // unchanged.
        setPendingVerify(false);
        complete();
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public final void complete() {
        // Status 259 wakes waiters without marking the request done
        if (isClosed() && getStatus() == 259) {
            synchronized (this) {
                notifyAll();
            }
        } else {
            done = true;

            synchronized (this) {
                notifyAll();
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public final void markCancelled() {
        cancelled = true;

        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void setParent(@NonNull final Node parent) {
        final Message copy;

        copy = copy();

        if (copy != null) {
            copy.setParent(parent);
        }
    }

    @Override
    public final boolean isSigned() {
        return signed;
    }

    @Override
    public final void resetDone() {
        done = false;
    }

    @Override
    public void setDeadline(final Long deadline) {
        this.deadline = deadline;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isPendingVerify() {
        return pendingVerify;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isSigningEnabled() {
        // Tests the bit with value 8 in getFlags().
        return (getFlags() & 8) != 0;
    }

    public void setPendingVerify(final boolean pendingVerify) {
        this.pendingVerify = pendingVerify;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean verifySignature(
            final byte[] buffer,
            final int start,
            final int length) {
        final SignatureVerifier signingKey;

        signingKey = getChannel();

        // Skips the check and reports success when there is no verifier, the request is closed, or
        // signing is not enforced and the status is nonzero.
        if (signingKey == null ||
                isClosed() || (
                !getContext().isSigningEnforced() &&
                        getErrorCode() != 0)) {
            return true;
        }

        // The verifier's result is kept in signed and read back by isSigned.
        signed = signingKey.verify(
                buffer,
                start,
                length,
                0,
                this);
        return !signed;
    }

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final int getErrorCode() {
        // The raw status, the same value complete compares with 259.
        return getStatus();
    }

    @Override
    public Long getDeadline() {
        return deadline;
    }

    @Override
    public final boolean isDone() {
        return done;
    }

    @Override
    public int getStatusCode() {
        return getCode();
    }

    @Override
    public Exception getError() {
        return error;
    }

    @CallSuper
    @Override
    public void reset() {
        super.reset();
        done = false;
    }

    @Override
    public final void fail(@Nullable final Exception error) {
        // Marks the request cancelled and done together before waking waiters; error may be null.
        this.cancelled = true;
        this.error = error;
        done = true;

        synchronized (this) {
            notifyAll();
        }
    }
}

/*
 * Request that passes 16 to its superclass. It encodes mode, option, a size limit, a 16-byte guid
 * and an optional payload. It expects a Smb2CreateContextResponse built from the same mode and
 * option.
 */
package smb2;

import d6.h_2;
import d6.n_2;

public class Smb2CreateContextRequest extends s6.c_2 implements s6.a_2 {
    private byte[] guid;
    private byte mode;
    private byte option;

    private int desiredAccess;
    private int nameLength;
    private int maxSize;

    private n_2 payload;



    public Smb2CreateContextRequest(h_2 context) {
        this(context, s6.e_2.a);
    }

    public Smb2CreateContextRequest(h_2 context, byte[] guid) {
        super(context, 16);

        // Takes the smaller of context.g() and context.l0(), subtracts 72, then clears the low
        // three bits to round down to a multiple of 8. For example, 1003 gives 931, which rounds
        // to 928.
        nameLength = Math.min(context.g(), context.l0()) - 72;
        nameLength &= ~(8 - 1);

        this.guid = guid;
    }



    @Override
    public void D(byte[] guid) {
        this.guid = guid;
    }



    @Override
    protected int L0(byte[] buffer, int offset) {
        return 0;
    }

    @Override
    protected int W0(byte[] buffer, int offset) {
        int originOffset = offset;

        // Layout: 41 at +0, mode +2, option +3, nameLength +4, payload offset slot +8, payload
        // length slot +12, maxSize +16, desiredAccess +20, guid +24 to +39, payload from +40.
        b7.a_2.f(41L, buffer, offset);

        buffer[offset + 2] = mode;
        buffer[offset + 3] = option;

        b7.a_2.g(nameLength, buffer, offset + 4);

        int offsetOffset = offset + 8;
        int lengthOffset = offset + 12;
        offset += 16;

        b7.a_2.g(maxSize, buffer, offset);
        offset += 4;
        b7.a_2.g(desiredAccess, buffer, offset);

        offset += 4;
        System.arraycopy(guid, 0, buffer, offset, 16);
        offset += 16;

        // Without a payload, both slots are written as zero so that no stale bytes remain in the
        // buffer.
        if (payload == null) {
            b7.a_2.f(0L, buffer, offsetOffset);
            b7.a_2.g(0L, buffer, lengthOffset);
        } else {
            b7.a_2.f(offset - z0(), buffer, offsetOffset);

            int length = payload.k(buffer, offset);
            b7.a_2.g(length, buffer, lengthOffset);

            offset += length;
        }

        return offset - originOffset;
    }

    @Override
    protected Smb2CreateContextResponse Y0(d6.c_2 session, s6.c_2 request) {
        return new Smb2CreateContextResponse(session.e(), mode, option);
    }



    /**
     * setOption also forces mode 2, so a later setMode call overrides that mode.
     */
    public final void setOption(byte option) {
        setMode((byte) 2);
        this.option = option;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }


    @Override
    public int size() {
        return s6.b_2.U0(104 +
                ((payload != null) ? payload.size() : 0));
    }
}

/*
 * Request that passes 17 to its superclass. It encodes kind, level, a 16-byte data block and a
 * variable body, and expects a Smb2EmptyResponse back. applyFrom fills kind, level and body from
 * one g_2 object. The body must be set before W0 or size() is called, since both dereference it;
 * data must hold at least 16 bytes.
 */
package smb2;

import d6.h_2;
import d6.n_2;

import m6.g_2;

public class Smb2AttributeRequest extends s6.c_2 implements s6.a_2 {
    private byte kind;

    private byte level;
    private int bufferLength;

    private byte[] data;

    private n_2 body;



    public Smb2AttributeRequest(h_2 context) {
        this(context, s6.e_2.a);
    }

    public Smb2AttributeRequest(h_2 context, byte[] data) {
        super(context, 17);

        this.data = data;
    }



    @Override
    public void D(byte[] data) {
        this.data = data;
    }



    @Override
    protected int L0(byte[] buffer, int offset) {
        return 0;
    }

    @Override
    protected int W0(byte[] buffer, int offset) {
        int originOffset = offset;

        // Fixed part: constant 33 at +0, kind at +2, level at +3, bufferLength at +12, data at +16
        // to +31. The body starts at +32.
        b7.a_2.f(33L, buffer, offset);

        offset += 2;
        buffer[offset] = kind;
        offset += 1;
        buffer[offset] = level;
        offset += 9;

        b7.a_2.g(bufferLength, buffer, offset);
        offset += 4;

        System.arraycopy(data, 0, buffer, offset, 16);
        offset += 16;

        // Back-fills +8 with the body start measured from z0(). Position +4 is filled with the
        // body length once the body is written.
        b7.a_2.f(offset - z0(), buffer, originOffset + 8);

        int length = body.k(buffer, offset);

        b7.a_2.g(length, buffer, originOffset + 4);
        offset += length;

        return offset - originOffset;
    }

    @Override
    protected Smb2EmptyResponse Y0(d6.c_2 session, s6.c_2 request) {
        return new Smb2EmptyResponse(session.e());
    }



    public void setLevel(byte level) {
        this.level = level;
    }

    public void applyFrom(g_2 securityLevel) {
        setKind((byte) 1);
        setLevel(securityLevel.d());

        setBody(securityLevel);
    }

    public void setBody(n_2 body) {
        this.body = body;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }



    @Override
    public int size() {
        return s6.b_2.U0(body.size() + 96);
    }
}

/*
 * Reply with nothing beyond its fixed part. Decoding accepts only a leading value of 2, throws g_2
 * otherwise, and reports 2 bytes consumed; encoding writes nothing.
 */
package smb2;

import d6.h_2;

import app.protocol.g_2;

public class Smb2EmptyResponse extends s6.d_2 {
    public Smb2EmptyResponse(h_2 context) {
        super(context);
    }



    @Override
    protected int L0(byte[] buffer, int offset) throws g_2 {
        int structureSize = b7.a_2.a(buffer, offset);
        if (structureSize != 2) {
            throw new g_2("Expected structureSize = 2");
        }

        return 2;
    }

    @Override
    protected int W0(byte[] buffer, int offset) {
        // Not needed.
        return 0;
    }
}

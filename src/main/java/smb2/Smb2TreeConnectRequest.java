/*
 * Request that passes 14 to its superclass. It encodes level, flags, a capacity, a 16-byte data
 * block, a size limit and an optional UTF-16LE path. It expects a Smb2ContextListResponse in
 * return.
 */
package smb2;

import d6.h_2;

import java.nio.charset.StandardCharsets;

public class Smb2TreeConnectRequest extends s6.c_2 implements s6.a_2 {
    private String path;
    private byte level;
    private byte option;
    private int size;
    private int maxSize;

    private byte[] data;
    {
        level = 3;
    }



    public Smb2TreeConnectRequest(h_2 context) {
        this(context, s6.e_2.a);
    }

    public Smb2TreeConnectRequest(h_2 context, byte[] data) {
        super(context, 14);

        // Same rule as Smb2CreateContextRequest: the smaller limit minus 72, rounded down to a
        // multiple of 8.
        maxSize = Math.min(context.g(), context.l0()) - 72;
        maxSize &= ~(8 - 1);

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

        // Layout: 33 at +0, level +2, option +3, size +4, data +8 to +23, path offset slot +24,
        // path length slot +26, maxSize +28, path bytes from +32.
        b7.a_2.f(33L, buffer, offset);

        buffer[offset + 2] = level;
        buffer[offset + 3] = option;

        b7.a_2.g(size, buffer, offset + 4);
        System.arraycopy(data, 0, buffer, offset + 8, 16);

        int offsetOffset = offset + 24;
        int lengthOffset = offset + 26;
        offset += 28;

        b7.a_2.g(maxSize, buffer, offset);
        offset += 4;

        if (path == null) {
            b7.a_2.f(0L, buffer, offsetOffset);
            b7.a_2.f(0L, buffer, lengthOffset);
        } else {
            // The length slot takes the byte count, two per char. For example, "share" gives 10
            // bytes, matching the path.length() * 2 that size() uses.
            byte[] pathBytes = path.getBytes(StandardCharsets.UTF_16LE);

            b7.a_2.f(offset - z0(), buffer, offsetOffset);
            b7.a_2.f(pathBytes.length, buffer, lengthOffset);

            System.arraycopy(pathBytes, 0, buffer, offset, pathBytes.length);
            offset += pathBytes.length;
        }

        return offset - originOffset;
    }

    @Override
    protected Smb2ContextListResponse Y0(d6.c_2 session, s6.c_2 request) {
        return new Smb2ContextListResponse(session.e(), level);
    }



    public void setCapacity(int capacity) {
        this.size = capacity;
    }

    public void setPath(String path) {
        this.path = path;
    }


    public void setFlags(byte flags) {
        this.option = flags;
    }



    @Override
    public int size() {
        return s6.b_2.U0(96 + ((path != null) ? path.length() * 2 : 0));
    }
}

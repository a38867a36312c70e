/*
 * Parses the fixed part of a response body: it requires a structure size of 17, then records the
 * data length and remaining-bytes fields. It writes nothing.
 */
package smb22;

import b7.ByteUtils;
import d6.PacketContext;
import app.protocol.ProtocolException;
import smb.request.SignedRequest;

public class Smb2ReadResponse extends SignedRequest {
    private int dataLength;
    private int dataRemaining;

    public Smb2ReadResponse(PacketContext packetContext) {
        super(packetContext);
    }

    @Override
    protected int readBytes(byte[] buffer, int offset) throws ProtocolException {
        if (ByteUtils.readShort(buffer, offset) != 17) {
            throw new ProtocolException("Expected structureSize = 17");
        }
        // The data length is read at +4 and the remaining count at +8. The other bytes of the
        // 16-byte block are skipped.
        dataLength = ByteUtils.readInt(buffer, offset + 4);
        dataRemaining = ByteUtils.readInt(buffer, offset + 8);

        // Always reports 16 bytes consumed, because the two offset terms cancel out.
        return offset + 16 - offset;
    }

    @Override
    protected int writeBytes(byte[] buffer, int offset) {
        return 0;
    }

    public final int getDataLength() {
        return dataLength;
    }

}

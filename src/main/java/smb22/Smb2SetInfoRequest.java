/*
 * Serializes a fixed 49-byte request body from the fields held here. The layout is structure size
 * 49, signing flags, security mode, channel sequence, session id, a 16-byte guid, capabilities,
 * dialect and flags, followed by zero padding. The guid comes from the constructor and can be
 * replaced through onBytes. The reply is built as a Transaction that receives the secret and its
 * length from construction. size() reports a fixed computeSize(113) whatever the field values are.
 */
package smb22;

import b7.ByteUtils;
import d6.PacketContext;
import d6.Session;
import smb.request.BaseRequest;
import smb.request.BytesCallback;
import smb.request.Smb2Packet;

public class Smb2SetInfoRequest extends Smb2Packet implements BytesCallback {
    private byte signingFlags;
    private byte securityMode;
    private int channelSequence;
    private long sessionId;
    private byte[] guid;
    private int capabilities;
    private int dialect;
    private int flags;
    private final byte[] secret;
    private final int secretLength;

    public Smb2SetInfoRequest(PacketContext context, byte[] clientGuid, byte[] secret, int secretLength) {
        super(context, 8);
        this.guid = clientGuid;
        this.secret = secret;
        this.secretLength = secretLength;
    }

    @Override
    public void onBytes(byte[] bytes) {
        this.guid = bytes;
    }

    @Override
    protected int writeBytes(byte[] buffer, int offset) {
        ByteUtils.writeShort(49L, buffer, offset);
        buffer[offset + 2] = signingFlags;
        buffer[offset + 3] = securityMode;
        ByteUtils.writeInt(channelSequence, buffer, offset + 4);
        ByteUtils.writeLong(sessionId, buffer, offset + 8);
        // guid must hold at least 16 bytes, and only the first 16 are copied.
        System.arraycopy(guid, 0, buffer, offset + 16, 16);
        ByteUtils.writeInt(capabilities, buffer, offset + 32);
        ByteUtils.writeInt(dialect, buffer, offset + 36);
        ByteUtils.writeInt(flags, buffer, offset + 40);
        ByteUtils.writeShort(0L, buffer, offset + 44);
        ByteUtils.writeShort(0L, buffer, offset + 46);
        buffer[offset + 48] = (byte) 0;
        // Always 49 bytes, since the offset cancels out.
        return offset + 49 - offset;
    }

    @Override
    protected int readBytes(byte[] buffer, int offset) {
        return 0;
    }

    @Override
    protected Transaction createResponse(Session session, Smb2Packet request) {
        // The secret array and secretLength are passed straight to the Transaction constructor.
        return new Transaction(session.getContext(), this.secret, this.secretLength);
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setChannelSequence(int channelSequence) {
        this.channelSequence = channelSequence;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public int size() {
        return BaseRequest.computeSize(113);
    }
}

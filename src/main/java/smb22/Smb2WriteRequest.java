/*
 * Serializes a write request body: a 48-byte fixed part, followed directly by the payload slice
 * given to setData. The fixed part carries the length, file offset, 16-byte file id, channel,
 * remaining bytes and flags. The data offset field is filled in relative to the packet header
 * start, and the payload is checked against the buffer bounds before it is copied. onBytes can
 * swap the file id after construction, and the reply is parsed by Smb2ReadResponse.
 */
package smb22;

import b7.ByteUtils;
import d6.PacketContext;
import d6.Session;
import smb.request.BaseRequest;
import smb.request.BytesCallback;
import smb.request.Smb2Packet;

public class Smb2WriteRequest extends Smb2Packet implements BytesCallback {
    /**
     * Must hold at least 16 bytes, because writeBytes copies exactly 16.
     */
    private byte[] fileId;
    private int channel;
    private int remainingBytes;
    private int writeFlags;
    private long offset;
    private byte[] data;
    private int dataOffset;
    private int dataLength;

    public Smb2WriteRequest(PacketContext packetContext, byte[] fileId) {
        super(packetContext, 9);
        this.fileId = fileId;
    }

    @Override
    public void onBytes(byte[] bytes) {
        this.fileId = bytes;
    }

    @Override
    protected int writeBytes(byte[] buffer, int offset) {
        ByteUtils.writeShort(49L, buffer, offset); // structureSize
        ByteUtils.writeInt(dataLength, buffer, offset + 4); // length
        ByteUtils.writeLong(this.offset, buffer, offset + 8);
        System.arraycopy(fileId, 0, buffer, offset + 16, 16);
        ByteUtils.writeInt(channel, buffer, offset + 32); // Channel
        ByteUtils.writeInt(remainingBytes, buffer, offset + 36); // RemainingBytes
        // Two zero shorts fill +40 and +42 between RemainingBytes and Flags.
        ByteUtils.writeShort(0L, buffer, offset + 40);
        ByteUtils.writeShort(0L, buffer, offset + 42);
        ByteUtils.writeInt(writeFlags, buffer, offset + 44); // Flags
        int dataStart = offset + 48;
        // Measured from getHeaderStart(). For example, with the header at 0 and this body at 64,
        // dataStart is 112 and 112 is written.
        ByteUtils.writeShort(dataStart - this.getHeaderStart(), buffer, offset + 2); // dataOffset
        // Checked before the copy so that an oversized payload fails with both sizes in the
        // message rather than partway through the copy.
        if (dataStart + dataLength > buffer.length) {
            throw new IllegalArgumentException(String.format("Data exceeds buffer size ( remain buffer: %d data length: %d)",
                    buffer.length - dataStart, dataLength));
        }
        System.arraycopy(this.data, dataOffset, buffer, dataStart, dataLength);
        // Bytes written are the 48 fixed bytes plus the payload, for example 148 for 100 data
        // bytes.
        return dataStart + dataLength - offset;
    }

    @Override
    protected int readBytes(byte[] buffer, int offset) {
        return 0;
    }

    @Override
    protected Smb2ReadResponse createResponse(Session session, Smb2Packet request) {
        return new Smb2ReadResponse(session.getContext());
    }

    /**
     * Must be called before writeBytes. Only the slice starting at offset for length bytes is
     * sent, and the array itself is kept, not copied, here.
     */
    public void setData(byte[] data, int offset, int length) {
        this.data = data;
        this.dataOffset = offset;
        this.dataLength = length;
    }

    @Override
    public int size() {
        // Grows with the payload: 100 data bytes gives computeSize(212).
        return BaseRequest.computeSize(dataLength + 112);
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}

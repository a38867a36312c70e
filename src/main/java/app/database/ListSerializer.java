package app.database;

import keys.ByteKey;

import app.util.Charsets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stateless helpers for reading and writing {@link ByteKey} and string lists
 * to byte arrays.
 */
public abstract class ListSerializer {

    /**
     * Serializes a list of {@link ByteKey} entries into bytes.
     * Format: [int count] followed by [short length][bytes] per entry.
     * <p>
     * ByteArrayOutputStream and DataOutputStream do not allocate OS resources,
     * so their close() methods are no-ops and can be safely ignored.
     */
    static byte[] writeBlobList(Collection keys) {
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        DataOutputStream out=new DataOutputStream(bytes);
        try {
            // The count comes first so a reader knows how many entries follow. Two keys of 3 and 1
            // bytes give 4 + (2+3) + (2+1) = 12 bytes.
            out.writeInt(keys.size());
            // noinspection Convert2streamapi
            for(Object o: keys) {
                ByteKey key=(ByteKey)o;
                // The length takes two bytes, and writeShort keeps only its low 16 bits.
                out.writeShort(key.getBytes().length);
                out.write(key.getBytes());
            }
        }
        catch(IOException e) {
        }
        try {
            out.close();
        }
        catch(IOException e) {
        }
        return bytes.toByteArray();
    }

    /**
     * Serializes a list of string entries into bytes.
     * Format: [int count] followed by each string as written by {@link Charsets#writeString}.
     * <p>
     * ByteArrayOutputStream and DataOutputStream do not allocate OS resources,
     * so their close() methods are no-ops and can be safely ignored.
     */
    static byte[] writeStringList(Collection values) {
        // readList() reads exactly this format back; it is byte for byte the blob format of
        // writeBlobList(), so either reader reads either list.
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        DataOutputStream out=new DataOutputStream(bytes);
        try {
            out.writeInt(values.size());
            // noinspection Convert2streamapi
            for(Object value: values) {
                String s=(String)value;
                Charsets.writeString(out, s);
            }
        }
        catch(IOException e) {
        }
        try {
            out.close();
        }
        catch(IOException e) {
        }
        return bytes.toByteArray();
    }

    /**
     * Reads a list of strings from serialized bytes.
     * On a read error the entries read so far are returned, or {@code null}
     * if the count could not be read.
     */
    public static List readList(byte[] bytes) {
        List result=null;
        try(DataInputStream in=new DataInputStream(new ByteArrayInputStream(bytes))) {
            // The count must match the number of strings that follow, each in the
            // Charsets.writeString layout.
            int count=in.readInt();
            result=new ArrayList(count);
            for(int i=0; i<count; ++i) {
                String s=Charsets.readString(in);
                result.add(s);
            }
        }
        catch(IOException e) {
        }
        // Null if even the count could not be read; a shorter list if the bytes ended early.
        return result;
    }
}

/*
 * Callback that receives a byte array through its single onBytes method.
 */
package smb.request;

public interface BytesCallback {
    void onBytes(byte[] b);
}

/*
 * Wraps a private key read from a PKCS#8 PrivateKeyInfo. The algorithm identifier and the
 * converted key live in transient fields, and load rebuilds them both at construction and on
 * deserialization. getEncoded passes those two fields to qd.b_2.a and returns its encoding, and
 * writeObject stores exactly those bytes, so readObject can feed them back through
 * PrivateKeyInfo.getInstance.
 */
package zaldanix;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.PrivateKey;

import la.d0_2;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import pd.f_2;

/**
 * ZALDANIX+ private key built from a PKCS#8 PrivateKeyInfo. Equality and hash both use only the
 * inner key's encoding, so the two agree.
 */
public class ZaldanixPrivateKey
    implements PrivateKey, Key
{
    private transient f_2 privateKey;
    private transient d0_2 algorithmIdentifier;

    public ZaldanixPrivateKey(PrivateKeyInfo keyInfo) throws IOException
    {
        load(keyInfo);
    }

    private void load(PrivateKeyInfo keyInfo)
        throws IOException
    {
        algorithmIdentifier = keyInfo.i();
        privateKey = (f_2)qd.a_2.b(keyInfo);
    }

    /**
     * Two keys are equal when le.a_2.c returns true for their inner keys' getEncoded bytes;
     * hashCode passes the same bytes to le.a_2.G.
     */
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (o instanceof ZaldanixPrivateKey)
        {
            ZaldanixPrivateKey other = (ZaldanixPrivateKey)o;

            return le.a_2.c(privateKey.getEncoded(), other.privateKey.getEncoded());
        }

        return false;
    }

    public final String getAlgorithm()
    {
        return "ZALDANIX+";
    }

    /**
     * Returns null instead of throwing when building the encoding raises an IOException.
     */
    public byte[] getEncoded()
    {
        try
        {
            return qd.b_2.a(privateKey, algorithmIdentifier).getEncoded();
        }
        catch (IOException ioe)
        {
            return null;
        }
    }

    public String getFormat()
    {
        return "PKCS#8";
    }

    public int hashCode()
    {
        return le.a_2.G(privateKey.getEncoded());
    }

    /**
     * Both fields are transient, so default reading restores no key data; the byte array that
     * writeObject appends is what rebuilds them.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        byte[] enc = (byte[])in.readObject();

        load(PrivateKeyInfo.getInstance(enc));
    }

    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        out.defaultWriteObject();

        out.writeObject(this.getEncoded());
    }
}

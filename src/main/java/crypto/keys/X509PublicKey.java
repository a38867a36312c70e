/*
 * Public key object built from an X.509 SubjectPublicKeyInfo. parse decodes the info into a key
 * object through qd.c_2.a, and the algorithm name is derived from that key. getEncoded rebuilds
 * the encoding from the key on first use and caches it. equals and hashCode both work on the
 * result of getEncoded. Serialization writes only that encoding and re-parses it on read.
 */
package crypto.keys;

import falcon.d_2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.PublicKey;

import le.m_2;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class X509PublicKey
	implements PublicKey, Key
{
	private transient d_2 params;
	
    private transient String algorithm;
    private transient byte[] encoded;

	public X509PublicKey(SubjectPublicKeyInfo info)
		throws IOException
	{
		parse(info);
	}

	private void initialize(d_2 publicKey)
    {
        this.params = publicKey;
        this.algorithm = m_2.j(publicKey.b().b());
    }

	private void parse(SubjectPublicKeyInfo info)
		throws IOException
	{
		// The cast throws ClassCastException if the info decodes to a key of another kind.
		d_2 key = (d_2)qd.c_2.a(info);
        initialize(key);
	}

	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}

		if (o instanceof X509PublicKey) {
			X509PublicKey other = (X509PublicKey)o;
			return le.a_2.c(this.getEncoded(), other.getEncoded());
		}

		return false;
	}

	public final String getAlgorithm()
	{
        return this.algorithm;
	}

    public byte[] getEncoded()
    {
        if (this.encoded == null)
        {
            this.encoded = fe.b_2.c(this.params);
        }

        return le.a_2.h(this.encoded);
    }

	public String getFormat()
	{
		return "X.509";
	}

	public int hashCode()
	{
		return le.a_2.G(getEncoded());
	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// All fields are transient, so the state is rebuilt only from the bytes written by
		// writeObject.
		parse(SubjectPublicKeyInfo.getInstance((byte[])in.readObject()));
	}

	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(this.getEncoded());
	}
}

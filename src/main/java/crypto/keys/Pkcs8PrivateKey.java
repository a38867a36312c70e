/*
 * Private key object built from a PKCS#8 PrivateKeyInfo. parse decodes the info into a key object
 * through qd.a_2.b and keeps its attributes, and the algorithm name is derived from that key.
 * getEncoded rebuilds the encoding from the key and attributes on first use and caches it. equals
 * and hashCode both work on the result of getEncoded. Serialization writes only that encoding and
 * re-parses it on read.
 */
package crypto.keys;

import falcon.c_2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.PrivateKey;

import la.d0_2;

import le.m_2;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

public class Pkcs8PrivateKey
	implements PrivateKey, Key
{
	private transient c_2 params;
	
    private transient String algorithm;
    private transient byte[] encoded;
	private transient d0_2 attributes;

	public Pkcs8PrivateKey(PrivateKeyInfo info)
		throws IOException
	{
		parse(info);
	}
	
	private void initialize(c_2 privateKey, d0_2 attributes) {
		this.attributes = attributes;
		this.params = privateKey;
		this.algorithm = m_2.j(privateKey.b().b());
	}

	private void parse(PrivateKeyInfo info) throws IOException
	{
		// The cast throws ClassCastException if the info decodes to a key of another kind.
		c_2 key = (c_2) qd.a_2.b(info);
		initialize(key, info.i());
	}

	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		
		if (o instanceof Pkcs8PrivateKey) {
			Pkcs8PrivateKey other = (Pkcs8PrivateKey)o;
			return le.a_2.c(this.getEncoded(), other.getEncoded());
		}

		return false;
	}

	public final String getAlgorithm()
	{
		return this.algorithm;
	}

	public byte[] getEncoded() {
		if (this.encoded == null) {
			this.encoded = fe.b_2.a(this.params, this.attributes);
		}

		return le.a_2.h(this.encoded);
	}

	public String getFormat()
	{
		return "PKCS#8";
	}

	public int hashCode()
	{
		return  le.a_2.G(getEncoded());
	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// All fields are transient, so the state is rebuilt only from the bytes written by
		// writeObject.
		parse(PrivateKeyInfo.getInstance((byte[])in.readObject()));
	}

	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(this.getEncoded());
	}
}

/*
 * Creates and converts keys of the two classes Pkcs8PrivateKey and X509PublicKey. The superclass
 * is given either a set built from na.a_2.a1 and na.a_2.b1 or one of those identifiers alone, and
 * the nested StandardKeyFactory and DefaultKeyFactory each pin one. a and b wrap decoded PKCS#8
 * and SubjectPublicKeyInfo structures in the matching key class. engineGetKeySpec exports a key's
 * encoding as a PKCS8 or X.509 encoded spec. engineTranslateKey accepts only keys that already
 * belong to these classes.
 */
package crypto.keys;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Set;

import la.u_2;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class KeyFactory
    extends fe.a_2
{
    /**
     * The set is shared by every no-arg instance and is filled once in the static block, before
     * any constructor can read it.
     */
    private static final Set algorithmOids = new HashSet();
    
    static
    {
        algorithmOids.add(na.a_2.a1);
        algorithmOids.add(na.a_2.b1);
    }

    public KeyFactory()
    {
        super(algorithmOids);
    }

    public KeyFactory(u_2 algorithmOid)
    {
        super(algorithmOid);
    }

	public PrivateKey a(PrivateKeyInfo keyInfo)
        throws IOException
	{
		return new Pkcs8PrivateKey(keyInfo);
	}

	public PublicKey b(SubjectPublicKeyInfo keyInfo)
        throws IOException
	{
        return new X509PublicKey(keyInfo);
	}

    public final KeySpec engineGetKeySpec(Key key, Class keySpec)
        throws InvalidKeySpecException
    {
        if (key instanceof Pkcs8PrivateKey)
        {
            if (PKCS8EncodedKeySpec.class.isAssignableFrom(keySpec))
            {
                return new PKCS8EncodedKeySpec(key.getEncoded());
            }
        }
        else if (key instanceof X509PublicKey)
        {
            if (X509EncodedKeySpec.class.isAssignableFrom(keySpec))
            {
                return new X509EncodedKeySpec(key.getEncoded());
            }
        }
        else
        {
            throw new InvalidKeySpecException("Unsupported key type: " + key.getClass() + ".");
        }

        // This is reached when the key class is supported but the requested spec is not, for
        // example when a Pkcs8PrivateKey is asked for an X509EncodedKeySpec.
        throw new InvalidKeySpecException("Unknown key specification: " + keySpec + ".");
    }

    public final Key engineTranslateKey(Key key)
        throws InvalidKeyException
    {
        if (key instanceof Pkcs8PrivateKey || key instanceof X509PublicKey)
        {
            // The key is returned unchanged; keys of any other class are rejected, even if they
            // are for the same algorithm.
            return key;
        }

        throw new InvalidKeyException("Unsupported key type");
    }

    public static class StandardKeyFactory
        extends KeyFactory
    {
        public StandardKeyFactory()
        {
            super(na.a_2.b1);
        }

    }

    public static class DefaultKeyFactory
        extends KeyFactory
    {
        public DefaultKeyFactory()
        {
            super(na.a_2.a1);
        }

    }
}

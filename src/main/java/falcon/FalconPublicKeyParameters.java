package falcon;

import org.bouncycastle.util.Arrays;

/**
 * Public Falcon key. The array passes through Arrays.clone when stored and when returned.
 */
public class FalconPublicKeyParameters
    extends FalconKeyParameters
{
    private byte[] publicKey;

    public FalconPublicKeyParameters(FalconParameters parameters, byte[] publicKey)
    {
        super(false, parameters);
        this.publicKey = Arrays.clone(publicKey);
    }

    public byte[] getPublicKey()
    {
        return Arrays.clone(publicKey);
    }
}

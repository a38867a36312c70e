package falcon;

/**
 * Public Falcon key. The array passes through le.a_2.h when stored and when returned.
 */
public class FalconPublicKeyParameters
    extends FalconKeyParameters
{
    private byte[] publicKey;

    public FalconPublicKeyParameters(FalconParameters parameters, byte[] publicKey)
    {
        super(false, parameters);
        this.publicKey = le.a_2.h(publicKey);
    }

    public byte[] getPublicKey()
    {
        return le.a_2.h(publicKey);
    }
}

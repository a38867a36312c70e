/*
 * Base for Falcon key parameters: the Bouncy Castle parent records whether the key is private, and
 * this class holds the shared FalconParameters.
 */
package falcon;

public abstract class FalconKeyParameters
    extends org.bouncycastle.crypto.params.AsymmetricKeyParameter
{
    private final FalconParameters parameters;

    public FalconKeyParameters(boolean isPrivate, FalconParameters parameters)
    {
        super(isPrivate);
        this.parameters = parameters;
    }

    public FalconParameters getParameters()
    {
        return parameters;
    }
}

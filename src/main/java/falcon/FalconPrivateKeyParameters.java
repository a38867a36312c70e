package falcon;

import org.bouncycastle.util.Arrays;

/**
 * Private key held as four byte arrays: smallF, smallG, bigF and bigG. Each passes through
 * Arrays.clone both when stored and when returned.
 */
public class FalconPrivateKeyParameters
    extends FalconKeyParameters
{
    private final byte[] smallF;
    private final byte[] smallG;
    private final byte[] bigF;
    private final byte[] bigG;

    public FalconPrivateKeyParameters(FalconParameters parameters, byte[] smallF, byte[] smallG, byte[] bigF, byte[] bigG) {
        super(true, parameters);
        this.smallF = Arrays.clone(smallF);
        this.smallG = Arrays.clone(smallG);
        this.bigF = Arrays.clone(bigF);
        this.bigG = Arrays.clone(bigG);
    }

    public byte[] getSmallG() {
        return Arrays.clone(smallG);
    }

    public byte[] getBigG() {
        return Arrays.clone(bigG);
    }

    public byte[] getBigF() {
        return Arrays.clone(bigF);
    }

    public byte[] getSmallF() {
        return Arrays.clone(smallF);
    }
}

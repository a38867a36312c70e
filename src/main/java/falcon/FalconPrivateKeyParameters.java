package falcon;

/**
 * Private key held as four byte arrays: smallF, smallG, bigF and bigG. Each passes through
 * le.a_2.h both when stored and when returned.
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
        this.smallF = le.a_2.h(smallF);
        this.smallG = le.a_2.h(smallG);
        this.bigF = le.a_2.h(bigF);
        this.bigG = le.a_2.h(bigG);
    }

    public byte[] getSmallG() {
        return le.a_2.h(smallG);
    }

    public byte[] getBigG() {
        return le.a_2.h(bigG);
    }

    public byte[] getBigF() {
        return le.a_2.h(bigF);
    }

    public byte[] getSmallF() {
        return le.a_2.h(smallF);
    }
}

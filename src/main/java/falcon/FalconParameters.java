/*
 * Named Falcon parameter sets. The constructor is private, so FALCON_512 and FALCON_1024 are the
 * only instances, with logN 9 and 10, that is, degree 2^logN of 512 and 1024.
 */
package falcon;

import org.bouncycastle.crypto.CipherParameters;

public class FalconParameters
    implements CipherParameters
{
    public static final FalconParameters FALCON_512 = new FalconParameters("falcon-512", 9, 40);
    public static final FalconParameters FALCON_1024 = new FalconParameters("falcon-1024", 10, 40);

    private final String name;
    private final int logN;
    private final int bitStrength;

    /**
     * Rejects logN outside 1 to 10 with IllegalArgumentException.
     */
    private FalconParameters(String name, int logN, int bitStrength) {
        if (logN < 1 || logN > 10)
        {
            throw new IllegalArgumentException("Log N degree should be between 1 and 10");
        }
        this.name = name;
        this.logN = logN;
        this.bitStrength = bitStrength;
    }



    public int getLogN()
    {
        return logN;
    }

    public String getName()
    {
        return name;
    }
}

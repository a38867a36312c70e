/*
 * Holds three integer resource id constants, inlined into any code that uses them.
 */
package app.resources2;

public abstract class ResourceIdsD {
    public static final int firstResourceId = 2131427359;

    public static final int secondResourceId = 2131427393;

    public static final int thirdResourceId = 2131427394;
}

/*
 * Holds one integer resource id as a compile-time constant, inlined wherever it is used.
 */
package app.resources2;

public abstract class ResourceIdsA {
    public static final int resourceId = 2131034587;
}

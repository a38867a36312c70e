/*
 * Fixed integer identifiers for three drawables, referenced by constant name.
 */
package app.resources;

public abstract class ResDrawables
{
	public static final int drawableOne = 2131230928;
	public static final int drawableTwo = 2131231219;
	public static final int drawableThree = 2131231326;
}

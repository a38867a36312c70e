/*
 * Groups integer constants: two bit-valued state flags with a zero "none", two alignment values,
 * and seven arrays of attribute identifiers. The arrays are final references, but their elements
 * can still be reassigned by any caller.
 */
package app.resources;

public abstract class ResStyleables
{
	public static final int stateNone = 0;
	/**
	 * The state values are distinct bits, so they combine by OR. For example, stateFirst |
	 * stateSecond is 3, and testing with & 0x1 detects stateFirst.
	 */
	public static final int stateFirst = 0x1;
	public static final int stateSecond = 0x2;
	
	/**
	 * The alignment values are plain 0 and 1, not bit flags.
	 */
	public static final int alignNone = 0;
	public static final int alignFirst = 1;
	
	public static final int[] attrSetOne = {
			16843173,
			16843551,
			16844359,
			2130903087,
			2130903283
	};
	
	public static final int[] attrSetTwo = {
			2130903248,
			2130903249,
			2130903250,
			2130903251,
			2130903252,
			2130903253,
			2130903254
	};
	
	public static final int[] attrSetThree = {
			16844082,
			16844083,
			16844095,
			16844143,
			16844144,
			2130903246,
			2130903255,
			2130903256,
			2130903257,
			2130903534
	};
	
	public static final int[] attrSetFour = {
			16842755,
			16842960,
			16842961,
	};
	
	/**
	 * This holds the first and last entries of attrSetFour.
	 */
	public static final int[] attrSetFive = {
			16842755,
			16842961
	};
	
	public static final int[] attrSetSix = {
			16843165,
			16843166,
			16843169,
			16843170,
			16843171,
			16843172,
			16843265,
			16843275,
			16844048,
			16844049,
			16844050,
			16844051
	};
	
	public static final int[] attrSetSeven = {
			16843173,
			16844052
	};
}

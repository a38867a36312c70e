/*
 * Formats floats with digit grouping and a fraction-digit count that is fixed once, at
 * construction.
 */
package format;

import java.text.DecimalFormat;

public class FixedDecimalFormatter extends FloatFormatter {

	protected DecimalFormat formatter;
	protected int digits;

	public FixedDecimalFormatter(int digits) {
		this.digits = digits;
		StringBuffer format = new StringBuffer();
		int i = 0;
		// With digits 2 the pattern ends in "0.00", so 1234.5 formats as 1,234.50 in an English
		// locale; with 0, no point appears.
		while (i < digits) {
			if (i == 0) format.append(".");
			format.append("0");
			i++;
		}
		formatter = new DecimalFormat("###,###,###,##0" + format.toString());
	}

	@Override
	public String format(float value) {
		return formatter.format(value);
	}

	public int getDigits() {
		return digits;
	}

}

/*
 * Formats floats with digit grouping and a fraction-digit count that setDigits can change later,
 * which rebuilds the DecimalFormat.
 */
package format;

import java.text.DecimalFormat;

public class PrecisionFormatter extends FloatFormatter {

	protected DecimalFormat formatter;
	protected int digits;

	public PrecisionFormatter(int digits) {
		setDigits(digits);
	}

	@Override
	public String format(float value) {
		return formatter.format(value);
	}

	public void setDigits(int digits) {
		this.digits = digits;

		StringBuffer format = new StringBuffer();
		int i = 0;
		// Each call replaces formatter, so after setDigits(3) the next format turns 2.5 into
		// 2.500.
		while (i < digits) {
			if (i == 0) format.append(".");
			format.append("0");
			i++;
		}

		formatter = new DecimalFormat("###,###,###,##0" + format.toString());
	}

}

/*
 * A TextWatcher that rewrites an EditText after each edit. It strips everything but digits, then
 * formats the number with the shared static DecimalFormat and prefixes the currency symbol.
 */
package com.quadaren.driverone.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Shows a whole amount as it is typed with the currency symbol and grouping, e.g. "$1,250" for
 * the separators '.' and ','. Removing the grouping separator of decimal_format and
 * currency_symbol from the text gives back the digits.
 */
public class NumberTextWatcher implements TextWatcher {

	/**
	 * Static and shared by every instance, so the separators set by the last constructed watcher
	 * apply to all of them.
	 */
	public static DecimalFormat decimal_format = new DecimalFormat("#,###");
	public static String currency_symbol = "$";

	private EditText editText;

	public NumberTextWatcher(EditText editText, char decimalSeparator, char groupingSeparator) {
		this.editText = editText;
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(decimalSeparator);
		symbols.setGroupingSeparator(groupingSeparator);
		// Changes the shared format, not a per-instance copy.
		decimal_format.setDecimalFormatSymbols(symbols);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Strips the symbol and separators along with any typed non-digits. Example: typing "5"
		// after "$1,250" gives "$1,2505", digits "12505", text "$12,505". BigInteger keeps long
		// inputs from overflowing.
		String digits = s.toString().replaceAll("[^0-9]", "");
		String text = digits.length() == 0 ? "" : currency_symbol + decimal_format.format(new BigInteger(digits));
		// Already formatted text is left alone. Without this check each setText would trigger the
		// watcher again.
		if (!text.equals(s.toString())) {
			// Removed around setText so the change made here does not call afterTextChanged again.
			editText.removeTextChangedListener(this);
			editText.setText(text);
			// Puts the cursor at the end, since the rewritten text may differ in length from what
			// was typed.
			editText.setSelection(text.length());
			editText.addTextChangedListener(this);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}

/*
 * Types an amount into a Robolectric EditText watched by NumberTextWatcher, then checks the
 * formatted text, the digits strip recovers, and how deletions regroup or empty the field.
 */
package com.quadaren.driverone.util;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberTextWatcherTest {

	/** EdocuentaActivity's watcher and its stripping of grouping separator and currency symbol. */
	private static String strip(EditText editAmount) {
		return editAmount.getText().toString().trim().replace(String.valueOf(NumberTextWatcher.decimal_format.getDecimalFormatSymbols().getGroupingSeparator()), "").replace(NumberTextWatcher.currency_symbol, "");
	}

	@Test
	public void typedAmountIsFormattedAndStrippedBack() {
		EditText editAmount = new EditText(RuntimeEnvironment.getApplication());
		editAmount.addTextChangedListener(new NumberTextWatcher(editAmount, '.', ','));
		for (char c : "1250".toCharArray())
			editAmount.append(String.valueOf(c));
		assertEquals("$1,250", editAmount.getText().toString());
		assertEquals("1250", strip(editAmount));
		// Index 5 of "$1,250" is the final 0; dropping it leaves "$1,25", which is expected back
		// regrouped as "$125".
		editAmount.getText().delete(5, 6);
		assertEquals("$125", editAmount.getText().toString());
		// Deleting all four characters must leave no lone currency symbol behind.
		editAmount.getText().delete(0, 4);
		assertEquals("", editAmount.getText().toString());
	}
}

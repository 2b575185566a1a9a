/*
 * Attaches ThousandsTextWatcher to a new EditText and checks that numeric input is regrouped with
 * dots while other text stays as typed.
 */
package de.pelnevan.comunio2018.content;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThousandsTextWatcherTest {

	private EditText field() {
		EditText e = new EditText(RuntimeEnvironment.getApplication());
		e.addTextChangedListener(new ThousandsTextWatcher());
		return e;
	}

	@Test
	public void groupsAmountWithGermanDots() {
		EditText e = field();
		// The dots are dropped and the digits 12345678 regrouped in threes from the right, giving
		// 12.345.678.
		e.setText("1.2345678");
		assertEquals("12.345.678", e.getText().toString());
	}

	@Test
	public void leavesTextThatIsNoNumber() {
		EditText e = field();
		// Text with no digits passes through unchanged.
		e.setText("abc");
		assertEquals("abc", e.getText().toString());
	}
}

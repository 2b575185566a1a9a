/*
 * Regroups the digits of an edit field with German thousands dots after each change, so typing
 * 1234567 turns it into 1.234.567.
 */
package de.pelnevan.comunio2018.content;

import android.text.Editable;
import android.text.TextWatcher;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class ThousandsTextWatcher implements TextWatcher {
	private boolean formatting = false;

		
	@Override
	public void afterTextChanged(Editable s) {
		if(formatting)  // without this check we enter an endless loop
			return;	
		
		formatting = true;
		try 
		{
			// The text is cut to 10 characters before the dots are removed.
			if(s.length() > 10)
			{
				s.delete(10, s.length());
			}
			
			String v = s.toString().replace(".", "");
			// Empty text, other characters or a value above the int range throw here, and the text
			// stays as typed.
			int num = Integer.parseInt(v);
			DecimalFormat fmt = (DecimalFormat)NumberFormat.getInstance(Locale.GERMAN);
			fmt.applyPattern("###,###.###");
			
            s.replace(0, s.length(), fmt.format(num));
		}
		catch(NumberFormatException e) { }

		
		formatting = false;
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) { }
}

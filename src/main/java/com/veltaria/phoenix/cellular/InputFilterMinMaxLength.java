/*
 * Caps a text field at max characters, trimming typed or pasted text to fit. It also refuses an
 * edit that shortens the field below min characters.
 */
package com.veltaria.phoenix.cellular;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMaxLength implements InputFilter {
	private final int min;
	private final int max;

	public InputFilterMinMaxLength(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// kept counts the characters of dest that survive the edit. For example, in "12345",
		// replacing two characters with a three-character insert gives kept 3 and length 6.
		int kept = dest.length() - (dend - dstart);
		int length = kept + (end - start);
		// Only edits that shorten the field are refused, by returning the replaced part of dest. A
		// field already below min can still be typed into.
		if (length < min && length < dest.length()) {
			// a deletion may not take the field below its minimum
			return dest.subSequence(dstart, dend);
		}
		int room = max - kept;
		if (room >= end - start) {
			return null;
		}
		// With max 10, kept 8 and a five-character paste, room is 2, so only the paste's first two
		// characters are inserted.
		return room <= 0 ? "" : source.subSequence(start, start + room);
	}
}

package com.veltaria.phoenix.cellular;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** The menu's rows in a spinner: its drop-down shows the same row as the spinner itself. */
public class CustomAdapter extends MenuArrayAdapter {

	public CustomAdapter(Context context, int layout, String[] values,
			Integer[] images) {
		super(context, layout, values, images);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

}

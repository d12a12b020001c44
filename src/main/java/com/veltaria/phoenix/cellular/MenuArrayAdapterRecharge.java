/*
 * Image-only grid adapter: each gridview_row row shows only the image for its position. The
 * strings passed to ArrayAdapter set the row count but are never displayed.
 */
package com.veltaria.phoenix.cellular;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

public class MenuArrayAdapterRecharge extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;
	private final Integer[] valuesimages;

	public MenuArrayAdapterRecharge(Context context, String[] values,
			Integer[] images) {
		super(context, R.layout.gridview_row, values);
		this.context = context;
		this.values = values;
		this.valuesimages = images;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.gridview_row, parent, false);
		ImageView imageview = (ImageView) rowView
				.findViewById(R.id.imageViewrecharge);

		// Indexes images by the position counted from values, so images must be at least as long.
		imageview.setImageResource(valuesimages[position]);

		return rowView;
	}

}

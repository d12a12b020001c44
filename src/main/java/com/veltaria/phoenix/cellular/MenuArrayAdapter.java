/*
 * Fills a grid from two parallel arrays, building each row from a layout that holds a textViewgrid
 * label and an imageViewrecharge image. The short constructor uses gridview_rowip. The row count
 * comes from values, passed to ArrayAdapter.
 */
package com.veltaria.phoenix.cellular;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MenuArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final int layout;
	private final String[] values;
	/**
	 * Parallel to values: image i goes with label i, so this array must be at least as long as
	 * values.
	 */
	private final Integer[] valuesimages;

	public MenuArrayAdapter(Context context, String[] values,
			Integer[] images) {
		this(context, R.layout.gridview_rowip, values, images);
	}

	/** The same rows, inflated from another layout with the same two views. */
	public MenuArrayAdapter(Context context, int layout, String[] values,
			Integer[] images) {
		super(context, layout, values);
		this.context = context;
		this.layout = layout;
		this.values = values;
		this.valuesimages = images;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call, and convertView is never reused.
		View rowView = inflater.inflate(layout, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.textViewgrid);
		ImageView imageview = (ImageView) rowView
				.findViewById(R.id.imageViewrecharge);

		textView.setText(values[position]);

		imageview.setImageResource(valuesimages[position]);

		return rowView;
	}

}

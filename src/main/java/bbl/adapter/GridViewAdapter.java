package bbl.adapter;

import android.content.Context;

/**
 * The home page grid: one icon over one label per cell, drawn the same way as SettingAdapter rows.
 */
public class GridViewAdapter extends SettingAdapter {

	public GridViewAdapter(Context context, String[] labels, int[] icons) {
		// SettingAdapter takes the icons before the labels.
		super(context, icons, labels);
	}
}

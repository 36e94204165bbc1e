package bbl.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the items of a wish list being previewed, with the same "pm" and "num" rows as
 * PreViewAdapter.
 */
public class PreviewwlAdapter extends PreViewAdapter {

	public PreviewwlAdapter(Context context,
			ArrayList<HashMap<String, String>> listItem) {
		// Adds nothing of its own; rows come out exactly as in PreViewAdapter.
		super(context, listItem);
	}
}

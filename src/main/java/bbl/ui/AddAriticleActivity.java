/*
 * Shows a list of article rows backed by AddArticleAdapter and lets the user append rows to it.
 * onCreate inflates the layout and wires the views. The add button pushes a new map with a fixed
 * "name" entry into the adapter's arrayList and calls notifyDataSetChanged. Row buttons call back
 * into onClick below through ListItemClickHelp, and each of those callbacks refreshes the list.
 */
package bbl.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import bbl.adapter.AddArticleAdapter;
import bbl.dao.Arititicle;

import java.util.HashMap;
import java.util.Map;

public class AddAriticleActivity extends Activity implements AddArticleAdapter.ListItemClickHelp {
	private Button btn_additem, btn_addsave;
	private ListView listview;
	private Arititicle arititicle;
	private AddArticleAdapter adapter;

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_additem:
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", "找刘");
				// The adapter's list is changed directly, so notifyDataSetChanged must follow, or
				// the ListView keeps drawing the old row count.
				adapter.arrayList.add(map);
				adapter.notifyDataSetChanged();
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_ariticle);
		finviewbyid();
	}

	private void finviewbyid() {
		listview = (ListView) findViewById(R.id.listview);
		btn_additem = (Button) findViewById(R.id.btn_additem);
		btn_addsave = (Button) findViewById(R.id.btn_addsave);
		btn_additem.setOnClickListener(clickListener);
		// The activity is passed as both constructor arguments; because it implements
		// ListItemClickHelp, row button presses come back to onClick below.
		adapter = new AddArticleAdapter(this, this);
		listview.setAdapter(adapter);
		arititicle = new Arititicle();

	}

	@Override
	public void onClick(View item, View widget, int position, int which) {
		switch (which) {
		case R.id.btn_delete:
			adapter.notifyDataSetChanged();
			listview.invalidate();
			listview.getChildAt(which);
			break;
		case R.id.btn_add:
			adapter.notifyDataSetChanged();
			listview.invalidate();
			break;
		}

	}
}

/*
 * Shows a list of rows, each with a name, a state icon and an optional image, from maps keyed
 * "pm", "state" and "imgurl". The constructor starts a background thread that downloads each row's
 * image with Util.getbitmap in row order, appends it to mlogos and posts runnable so the list
 * rebinds. If the loader meets a row with no "imgurl" key it clears mdispimg and stops, and
 * getView then hides images on every row. getView reads mlogos by position, so a row's image
 * appears only once the loader has reached it.
 */
package bbl.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bbl.ui.R;
import bbl.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ModifygiftAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, String>> listItem;
	private Bitmap mbitmap=null;
	private String imgfriengurl="";
	private Handler handler=new Handler();
	/**
	 * Once false it stays false, and getView hides every row's image.
	 */
	private Boolean mdispimg=true;
	Runnable runnable=new Runnable() {

		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};
	/**
	 * One single-entry map per row, keyed by the row index as a string, so index i belongs to row
	 * i.
	 */
	private List<HashMap<String,Bitmap>> mlogos;
	public ModifygiftAdapter(Context context,
			ArrayList<HashMap<String, String>> listItem) {
		this.context = context;
		this.listItem = listItem;
		layoutInflater = LayoutInflater.from(context);
		// Synchronized: the loader thread adds to it while getView reads it on the UI thread.
		mlogos=Collections.synchronizedList(new ArrayList<HashMap<String,Bitmap>>());
		// load the images in the background; items without an "imgurl" key turn images off
		new Thread(new Runnable()
		{

			@Override
			public void run() {
				// The row count is read once; rows added to listItem later get no entry and show
				// no image.
				int n=listItem.size();
				for(int i=0;i<n;i++){
				 
						String id=Integer.toString(i);
							
						imgfriengurl=listItem.get(i).get("imgurl");
						// Checked before equals, which would throw on null. Example: rows 0 and 1
						// have URLs and row 2 lacks the key, so mlogos ends with 2 entries, the
						// loop stops, and images are hidden on all rows, 0 and 1 included.
						if(imgfriengurl==null)
						{
							mdispimg=false;
							break;
						}
						if(imgfriengurl.equals("")==false)
						{
						HashMap<String,Bitmap> map=new HashMap<String, Bitmap>();
						mbitmap=Util.getbitmap(imgfriengurl);	
						map.put(id, mbitmap);
						mlogos.add(map);
						}
						else
						{
						HashMap<String,Bitmap> map=new HashMap<String, Bitmap>();
							mbitmap=null;
							map.put(id, mbitmap);
							mlogos.add(map);
						}
					// Runs on the thread that built the adapter, where notifyDataSetChanged must
					// be called.
					handler.post(runnable);
				}
					
			}
		}).start();
	}

	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// 新建view
			convertView = layoutInflater.inflate(
					R.layout.modifygift_list_item, null);
			ViewHolder viewHolder = new ViewHolder();

			viewHolder.modify_text_pm = (TextView) convertView
					.findViewById(R.id.modify_text_pm);
			viewHolder.imghead=(ImageView)convertView.findViewById(R.id.img_head);
			viewHolder.imageview_state = (ImageView) convertView
					.findViewById(R.id.imageview_state);

			convertView.setTag(viewHolder);
		}
		holder = (ViewHolder) convertView.getTag();

		holder.modify_text_pm.setText(listItem.get(position).get("pm"));

		// "state" must be an integer string or this throws NumberFormatException; 0 gives the
		// no_draw icon and any other value check_draw, set on each bind so reused rows never keep
		// another row's icon.
		int state = Integer.parseInt(listItem.get(position).get("state"));

		if (state == 0) {
			holder.imageview_state
					.setBackgroundResource(R.drawable.no_draw);

		} else {
			holder.imageview_state
					.setBackgroundResource(R.drawable.check_draw);
		}

		String imgurl=listItem.get(position).get("imgurl");
		 
		String	id=Integer.toString(position);
		// A row lacking "imgurl" is never in mlogos, since the loader stops before appending it,
		// so imgurl is non-null whenever equals runs.
		if(mlogos.size()>position&&mdispimg)
     	{
     		HashMap<String,Bitmap> map=mlogos.get(position);
     		Bitmap bm=map.get(id);
     		if(imgurl.equals("")!=true&&bm!=null)
     		{
     			holder.imghead.setVisibility(View.VISIBLE);
     		     holder.imghead.setBackgroundResource(R.drawable.friendlist_head1_bj);
     		     holder.imghead.setImageBitmap(bm);
     		}
     		else
     		{
     			// Hidden rather than cleared: a reused view may still hold an old bitmap, but it
     			// takes no space.
     			holder.imghead.setVisibility(View.GONE);
     		}
     	}else
     	{
     		holder.imghead.setVisibility(View.GONE);
     	}

		return convertView;
	}

	class ViewHolder {
		private TextView modify_text_pm;
		private ImageView imageview_state;
		private ImageView imghead;

	}
}

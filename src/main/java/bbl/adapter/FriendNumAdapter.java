/*
 * Shows a list of friends, each row with an avatar, a name, a text line and a count badge, taken
 * from maps keyed "imgurl", "uname", "ans" and "num". The constructor starts one background thread
 * that downloads each row's avatar with Util.getbitmap in row order, appends it to mlogos and
 * posts runnable, whose notifyDataSetChanged makes the list rebind. getView looks avatars up in
 * mlogos by row position, so a row shows its avatar only after the loader has reached it.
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

public class FriendNumAdapter extends BaseAdapter {
     
	private Context context;
	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, String>> listItem;
	
	/**
	 * Scratch values the loader thread overwrites for the row it is on; getView reads neither of
	 * them.
	 */
	private Bitmap mbitmap=null;
	/**
	 * Bound to the looper of the thread that constructs the adapter, so posted refreshes run
	 * there; that thread must have a looper, as the UI thread does.
	 */
	private Handler handler=new Handler();
	private String imgfriengurl="";
	/**
	 * One single-entry map per row, keyed by the row index as a string, so index i of this list
	 * belongs to row i. Synchronized: the loader thread adds to it while getView reads it.
	 */
	private List<HashMap<String,Bitmap>> mlogos;
	
	public FriendNumAdapter(Context context,ArrayList<HashMap<String, String>> listItem){
		this.context=context;
		this.listItem=listItem;
		layoutInflater=LayoutInflater.from(context);
		mlogos=Collections.synchronizedList(new ArrayList<HashMap<String,Bitmap>>());
		// load the avatars in the background and refresh the list after each one
		new Thread(new Runnable()
		{
			
			@Override
			public void run() {
				// The row count is read once, so rows added to listItem later never get an mlogos
				// entry and show no avatar.
				int n=listItem.size();
				for(int i=0;i<n;i++){
					
						String id=Integer.toString(i);
							
						imgfriengurl=listItem.get(i).get("imgurl");
						// Exactly one map is appended per row, loaded or not, which keeps mlogos
						// index i on row i; an empty URL stores a null bitmap.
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
					// Posted once per row, so visible rows refresh as each avatar arrives; the
					// refresh runs on the handler's thread because it leads to view work, which
					// Android allows only on the UI thread.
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
		// Returns the boxed position, not the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if(convertView==null)
		{
			convertView=layoutInflater.inflate(R.layout.friendnum_item, null);
			 
			holder=new ViewHolder();
			holder.friend_image_head=(ImageView)convertView.findViewById(R.id.friend_image_head);
			holder.friend_name=(TextView)convertView.findViewById(R.id.friend_name);
			holder.friend_info=(TextView)convertView.findViewById(R.id.friend_info);
			holder.text_info_num=(TextView)convertView.findViewById(R.id.text_info_num);
			convertView.setTag(holder);
			 
		}else
		{
			holder=(ViewHolder)convertView.getTag();
		}
		 
				String imgurl=listItem.get(position).get("imgurl");
				System.out.println("imgurl =i="+imgurl);
				String	id=Integer.toString(position);
				// Rows whose avatar has not loaded yet, or that have none, show no image, whatever a
				// recycled view last showed.
				holder.friend_image_head.setImageBitmap(null);
				// Example: with 3 avatars loaded, mlogos.size() is 3, so positions 0 to 2 are
				// looked up and position 3 waits for a later refresh.
				if(mlogos.size()>position)
		     	{
		     		HashMap<String,Bitmap> map=mlogos.get(position);
		     		// The key is the position as a string, the same id the loader stored for that
		     		// index.
		     		Bitmap bm=map.get(id);
		     		if(imgurl.equals("")!=true&&bm!=null)
		     		{
		     			 
		     			 holder.friend_image_head.setBackgroundResource(R.drawable.friendlist_head1_bj);
		     		    holder.friend_image_head.setImageBitmap(bm);
		     		} 
		     		 
		     	}
		holder.friend_name.setText(listItem.get(position).get("uname"));
		holder.friend_info.setText(listItem.get(position).get("ans"));
		// "num" must be an integer string or this throws NumberFormatException; zero hides the
		// badge and any other value, negatives included, shows it.
		int num=Integer.parseInt(listItem.get(position).get("num"));
		if(num==0)
		{
			holder.text_info_num.setVisibility(View.GONE);
		}
		else
		{
			holder.text_info_num.setVisibility(View.VISIBLE);
		}
		holder.text_info_num.setText(listItem.get(position).get("num"));
		return convertView;
	}
	/**
	 * Built with the other field initializers before the constructor body runs, so it exists when
	 * the loader first posts it.
	 */
	Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};
	/**
	 * Holds the row's four child views, found once when the row is inflated and kept as its tag,
	 * so reused rows skip findViewById.
	 */
	class ViewHolder
	{
		private TextView friend_info;
		private TextView friend_name;
		private TextView  text_info_num;
		private ImageView friend_image_head;
	}
}

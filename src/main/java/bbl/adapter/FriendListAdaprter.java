/*
 * Shows friends by name, with a head image that a background thread loads after construction. For
 * each row in order, the thread takes the image from IndexPage's cache by "fid", or fetches it
 * from "imgurl" with Util.getbitmap and caches it. It then appends a one-entry map to mlogos and
 * posts a refresh to the handler. getView matches rows to mlogos entries by position, so a row
 * gets its image once the loader has passed it.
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

import bbl.ui.IndexPage;
import bbl.ui.R;
import bbl.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FriendListAdaprter extends BaseAdapter {

	private Context context;//运行上下文
	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, String>> listItem;
	private List<HashMap<String,Bitmap>>  mlogos;
	private Bitmap mbitmap=null;
	/**
	 * Created on the constructor's thread, so the constructor needs a thread with a Looper, such
	 * as the UI thread, for the posted refresh to run there.
	 */
	private Handler handler=new Handler();
	/**
	 * Scratch value of the loader thread, like mbitmap, overwritten for each row.
	 */
	private  String imgfriengurl="";
	
	public FriendListAdaprter(Context context,ArrayList<HashMap<String, String>> listItem){
		this.listItem=listItem;
		this.context=context;
		this.layoutInflater=LayoutInflater.from(context);
		
		// Synchronized: the loader thread adds to it while getView reads it on the UI thread.
		mlogos=Collections.synchronizedList(new ArrayList<HashMap<String,Bitmap>>());
		
		Thread thread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The row count is read once; rows added to listItem later get no entry in mlogos.
				int n=listItem.size();
				
				for(int i=0;i<n;i++){
					// The map key is the row index as a string, e.g. "3" for the fourth row, which
					// getView looks up again.
					String position=Integer.toString(i);
					imgfriengurl=listItem.get(i).get("imgurl");
					
					// An empty URL still adds an entry holding null, so entry i stays aligned with
					// row i.
					if(imgfriengurl.equals("")){
						HashMap<String,Bitmap> bitmap_item=new HashMap<String,Bitmap>();
					     mbitmap=null;
						bitmap_item.put(position, mbitmap);
						mlogos.add(bitmap_item);

					}else{
					
					HashMap<String,Bitmap> bitmap_item=new HashMap<String,Bitmap>();
					String fid=listItem.get(i).get("fid");
					Bitmap tmpbmp=IndexPage.getinstance().getImgCache(fid);
					if(tmpbmp==null){
					     mbitmap=Util.getbitmap(imgfriengurl);
					     
					     IndexPage.getinstance().addImg(fid, mbitmap);
						
					}else{
						mbitmap=tmpbmp;
					}
					bitmap_item.put(position, mbitmap);
					mlogos.add(bitmap_item);
					}
					// Posted after every row, so images appear one by one rather than after the
					// whole list loads.
					handler.post(runnable);
				}
			}
		});
		
		thread.start();
	}
	
	Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};
	

	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; rows are reached only through listItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
    
	ViewHolder viewHolder=null;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
		convertView=	layoutInflater.inflate(R.layout.friend_lst_item, null);
			viewHolder=new ViewHolder();
			viewHolder.viewhead=(ImageView) convertView.findViewById(R.id.img_friend_head);
			viewHolder.friendname=(TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
	    	
		String tmpimgulr=listItem.get(position).get("imgurl");
	    String str_position=Integer.toString(position);
	    // The loader may not have reached this row yet, and then the row shows no image, only the
	    // head background, whatever a recycled view showed before.
	    viewHolder.viewhead.setImageBitmap(null);
	    // The size check is needed while the loader is still running; reading an entry beyond it
	    // would throw.
	    if(mlogos.size()>position){
	    	HashMap<String,Bitmap> tmpmaps=mlogos.get(position);
	    	Bitmap tmpbitmap=tmpmaps.get(str_position);
	    	
	    	// An image shows only when the row has a URL and the cache lookup or download gave a
	    	// bitmap.
	    	if(!tmpimgulr.equals("")&&tmpbitmap!=null){
	    	viewHolder.viewhead.setBackgroundResource(R.drawable.friendlist_head1_bj);
		    viewHolder.viewhead.setImageBitmap(tmpbitmap);
	    	}
	    	
	    }
	    viewHolder.friendname.setText(listItem.get(position).get("name"));
		
		return convertView;
	}

	class ViewHolder{
		private ImageView  viewhead;
		private TextView   friendname;
	}
}

/*
 * Shows one image per URL in list, each loaded by Universal Image Loader into a recycled
 * item_image_main row. The row count comes only from list, so the one-argument constructor leaves
 * list null and the adapter shows no rows. imgs and url are not read by any method shown.
 */
package com.ixmevan.zhaizhaiuser.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixmevan.zhaizhaiuser.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CertificationAdapter extends BaseAdapter {
	private int[] imgs = {
			R.drawable.img_main_01, R.drawable.img_main_02,
			R.drawable.img_main_03,
			R.drawable.img_main_01, R.drawable.img_main_02,
			R.drawable.img_main_03,
			R.drawable.img_main_01, R.drawable.img_main_02,
			R.drawable.img_main_03,
			R.drawable.img_main_01, R.drawable.img_main_02,
			R.drawable.img_main_03 
			};
	
	private String url = "http://img4.imgtn.bdimg.com/it/u=1852529583,4046647577&fm=21&gp=0.jpg";
	private Context context;
	private List<String> list;
	public CertificationAdapter(Context context){
		this.context = context;
	}
	public CertificationAdapter(Context context,List<String> list){
		this.context = context;
		this.list = list;
	}
	@Override
	public int getCount() {
		// A null or empty list yields zero rows, so getView never calls list.get on null.
		if(null!=list&&list.size()>0){			
			return list.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderMain holder = null;
		// A new row is inflated only when there is nothing to recycle; its holder rides on the tag
		// so later binds skip findViewById.
		if (convertView == null) {
			holder = new ViewHolderMain();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_image_main, null);
			holder.iv_main = (ImageView) convertView.findViewById(R.id.iv_main);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolderMain) convertView.getTag();
		}
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The shared ImageLoader must already be initialised before this call. Each bind
		// re-requests the image for the reused ImageView, replacing the previous row's picture.
		imageLoader.displayImage(list.get(position), holder.iv_main);
		return convertView;
	}
	
	static class ViewHolderMain{
		ImageView iv_main;
	}

}

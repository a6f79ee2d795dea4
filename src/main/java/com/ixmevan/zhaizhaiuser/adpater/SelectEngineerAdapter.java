/*
 * Lists engineers to choose from, binding each EngineerBean into a recycled item_select_engineer
 * row. Each row shows the photo, name, order count, distance and level label. The level labels
 * come from the array_engineer_level string array, loaded once by the two-argument constructor.
 * The one-argument constructor leaves both list and str_level null, so getCount returns 0 and
 * getView, which needs both, never runs.
 */
package com.ixmevan.zhaizhaiuser.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.domain.EngineerBean;
import com.ixmevan.zhaizhaiuser.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SelectEngineerAdapter extends BaseAdapter {
	private Context context;
	private List<EngineerBean> list;
	/**
	 * Labels indexed by EngineerBean.LevelNum.
	 */
	private String[] str_level;

	public SelectEngineerAdapter(Context context) {
		this.context = context;
	}
	
	public SelectEngineerAdapter(Context context, List<EngineerBean> list) {
		this.context = context;
		this.list = list;
		str_level = context.getResources().getStringArray(R.array.array_engineer_level);
	}

	@Override
	public int getCount() {
		// A null list yields zero rows.
		return list == null ? 0 : list.size();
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_select_engineer, null);
			holder.civ_engineer_img = (CircleImageView) convertView
					.findViewById(R.id.civ_engineer_img);
			holder.tv_engineer_name = (TextView) convertView
					.findViewById(R.id.tv_engineer_name);
			holder.tv_engineer_distance = (TextView) convertView.findViewById(R.id.tv_engineer_distance);
			holder.tv_engineer_level = (TextView) convertView.findViewById(R.id.tv_engineer_level);
			holder.tv_engineer_order_count = (TextView) convertView.findViewById(R.id.tv_engineer_order_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		EngineerBean bean = list.get(position);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(bean.ImgUrl, holder.civ_engineer_img);
		holder.tv_engineer_name.setText(bean.UserName);
		// Concatenating "" makes this a CharSequence, so setText shows the number instead of
		// treating it as a string resource id.
		holder.tv_engineer_order_count.setText(bean.OrderCount+"");
		// Distance is printed as-is with a unit, so 1.5 shows as "1.5 km".
		holder.tv_engineer_distance.setText(bean.Distance+" km");
		// LevelNum is used directly as an array index, so it must lie between 0 and
		// str_level.length-1, or this throws ArrayIndexOutOfBoundsException.
		holder.tv_engineer_level.setText(str_level[bean.LevelNum]);
		return convertView;
	}

	static class ViewHolder {
		CircleImageView civ_engineer_img;
		TextView tv_engineer_name;
		TextView tv_engineer_distance;
		TextView tv_engineer_level;
		TextView tv_engineer_order_count;
	}
}

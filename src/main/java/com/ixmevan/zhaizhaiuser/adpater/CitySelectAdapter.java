/*
 * Shows one city name per grid cell from the given list, reusing recycled cells and setting only
 * their text. A null list counts as empty. getItem and getView read the list directly, so they
 * rely on the grid asking only for positions below getCount.
 */
package com.ixmevan.zhaizhaiuser.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.domain.CityBean;

import java.util.List;

/**
 * 选择城市的 GridView 的 adapter，位置即 list 的下标
 */
public class CitySelectAdapter extends BaseAdapter {
	private Context context;
	private List<CityBean> list;

	public CitySelectAdapter(Context context, List<CityBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with a null parent means the layout params on item_city's root are not
			// applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_city, null);
		}
		TextView tv_city = (TextView) convertView.findViewById(R.id.tv_city);
		tv_city.setText(list.get(position).Name);
		return convertView;
	}
}

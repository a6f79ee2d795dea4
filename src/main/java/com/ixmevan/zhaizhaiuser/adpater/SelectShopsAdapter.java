/*
 * Binds a list of shop records to rows that show an image, title, introduction, order count and
 * distance, reusing rows through a view holder kept in each row's tag.
 */
package com.ixmevan.zhaizhaiuser.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.domain.ShopInfoBean;
import com.ixmevan.zhaizhaiuser.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 商家列表的adapter
 * 
 */
public class SelectShopsAdapter extends BaseAdapter {
	private Context context;
	private List<ShopInfoBean> list;

	/**
	 * Without a list, getCount reports 0, so no row is ever requested.
	 */
	public SelectShopsAdapter(Context context) {
		this.context = context;
	}

	public SelectShopsAdapter(Context context,
			List<ShopInfoBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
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

		ShopViewHolder holder = null;

		// A fresh row is inflated and its child views looked up once; recycled rows return the
		// holder from their tag, skipping findViewById.
		if (convertView == null) {

			holder = new ShopViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_main_shop, null);

			holder.civ_shop_img = (CircleImageView) convertView
					.findViewById(R.id.civ_shop_img);
			holder.tv_shop_name = (TextView) convertView
					.findViewById(R.id.tv_shop_name);
			holder.tv_distance = (TextView) convertView
					.findViewById(R.id.tv_distance);
			holder.tv_order_count = (TextView) convertView
					.findViewById(R.id.tv_order_count);
			holder.tv_detail_shop = (TextView) convertView
					.findViewById(R.id.tv_detail_shop);

			convertView.setTag(holder);

		} else {
			holder = (ShopViewHolder) convertView.getTag();
		}

		// Position maps straight to the list index, as there is no header row here.
		ShopInfoBean bean = list.get(position);

		// The image loader is the shared singleton, fetched on each bind; a recycled row gets a
		// new displayImage call for the current shop.
		ImageLoader loader = ImageLoader.getInstance();
		loader.displayImage(bean.ImgUrl, holder.civ_shop_img);

		holder.tv_shop_name.setText(bean.Title);
		holder.tv_detail_shop.setText(bean.Introduction);
		// Order count gets the 单 suffix and distance a km suffix with no space, unlike the
		// engineer list.
		holder.tv_order_count.setText(bean.OrderCount + "单");
		holder.tv_distance.setText(bean.Distance + "km");

		return convertView;
	}

	static class ShopViewHolder {
		CircleImageView civ_shop_img;
		TextView tv_shop_name, tv_detail_shop, tv_distance, tv_order_count;
	}
}

/*
 * Lays out the home-screen grid of service images. The three fixed entries always sit at positions
 * 1, 4 and 7, and the services from list fill the cells in between, in order. getCount, isEnabled
 * and getView all use the same position-to-service mapping and must change together. Service
 * images load through Universal Image Loader, and the fixed cells use drawables from imgs.
 */
package com.ixmevan.zhaizhaiuser.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.domain.MainServiceBean;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyGridAdapter extends BaseAdapter {
	private int[] imgs = { R.drawable.img_main_01, R.drawable.img_main_02,
			R.drawable.img_main_03, R.drawable.img_main_04,
			R.drawable.img_main_05, R.drawable.img_main_06,
			R.drawable.img_main_07, R.drawable.img_main_08,
			R.drawable.img_main_09 };
	private Context context;
	private List<MainServiceBean> list;

	public MyGridAdapter(Context context) {
		this.context = context;
	}

	public MyGridAdapter(Context context, List<MainServiceBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// Three extra cells are added for the fixed entries: 6 services give 9 cells and 2 give 5.
		// An empty list gives 0 cells, so the fixed entries are not shown. A null list is not
		// checked here.
		return list.size() > 0 ? (list.size() + 3) : list.size();
	}

	/** 位置1、4、7是固定入口；其余位置依次放服务，服务不足六个时空着的格子不能点。 */
	@Override
	public boolean isEnabled(int position) {
		// The service index is position - (position+2)/3; for example, 5 maps to 5-2 = 3 and 8
		// maps to 8-3 = 5. With 2 services, position 3 maps to index 2, which is not below 2, so
		// that cell is disabled.
		return position % 3 == 1 || position - (position + 2) / 3 < list.size();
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
		if (convertView == null) {
			holder = new ViewHolderMain();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_image_main, null);
			holder.iv_main = (ImageView) convertView
					.findViewById(R.id.iv_main);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderMain) convertView.getTag();
		}
		// 复用的格子先清掉上一格的背景和图片
		holder.iv_main.setBackgroundResource(0);
		holder.iv_main.setImageDrawable(null);
		// Each service case checks the list size before list.get, so a short list leaves that cell
		// blank instead of throwing. Positions above 8 fall into default and draw nothing.
		switch (position) {
		case 0:
			if (list.size() > 0) {
				ImageLoader.getInstance().displayImage(list.get(0).HotImg,
						holder.iv_main);
			}
			break;
		case 1:
			// The fixed cells use imgs[7], imgs[4] and imgs[8] at positions 1, 4 and 7, set as
			// backgrounds rather than image sources.
			holder.iv_main.setBackgroundResource(imgs[7]);
			break;
		case 2:
			if (list.size() > 1) {
				ImageLoader.getInstance().displayImage(list.get(1).HotImg,
						holder.iv_main);
			}
			break;
		case 3:
			if (list.size() > 2) {
				ImageLoader.getInstance().displayImage(list.get(2).HotImg,
						holder.iv_main);
			}
			break;

		case 4:
			holder.iv_main.setBackgroundResource(imgs[position]);
			break;
		case 5:
			if (list.size() > 3) {
				ImageLoader.getInstance().displayImage(list.get(3).HotImg,
						holder.iv_main);
			}
			break;
		case 6:
			if (list.size() > 4) {
				ImageLoader.getInstance().displayImage(list.get(4).HotImg,
						holder.iv_main);
			}
			break;
		case 7:
			holder.iv_main.setBackgroundResource(imgs[8]);// 第3个要显示的图片
			break;
		case 8:
			if (list.size() > 5) {
				ImageLoader.getInstance().displayImage(list.get(5).HotImg,
						holder.iv_main);
			}
			break;
		default:
			break;
		}
		return convertView;
	}

	static class ViewHolderMain {
		ImageView iv_main;
	}

}

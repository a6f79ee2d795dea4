/*
 * Fills a list of comments, one row each: the commenter, the formatted time, a five-star line and
 * the text. Rows are recycled through a ViewHolder kept in the view tag, so the view lookups run
 * only when a row is first inflated. getItem and getItemId don't map positions to data, so callers
 * must read from their own list.
 */
package com.ixmevan.zhaizhaiuser.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.domain.CommentBean;
import com.ixmevan.zhaizhaiuser.utils.CheckUtils;

import java.util.List;

/**
 * 技师、商家的评论列表
 */
public class ShopCommentAdapter extends BaseAdapter {
	private Context context;
	private List<CommentBean> list;

	public ShopCommentAdapter(Context context, List<CommentBean> list) {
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_shop_comment, null);
			holder.tv_comment_people = (TextView) convertView.findViewById(R.id.tv_comment_people);
			holder.tv_comment_time = (TextView) convertView.findViewById(R.id.tv_comment_time);
			holder.tv_comment_star = (TextView) convertView.findViewById(R.id.tv_comment_star);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			// The tag is what the else branch reads back when a row is reused.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CommentBean bean = list.get(position);
		holder.tv_comment_people.setText(bean.UserName);
		// transferDate gives an empty string if CommentTime is not in the "/Date(ms)/" form.
		holder.tv_comment_time.setText(CheckUtils.transferDate(bean.CommentTime));
		StringBuilder stars = new StringBuilder();
		// Always five symbols: StarLevel 3 gives ★★★☆☆, 0 gives five hollow stars, and any value
		// above 5 gives five filled.
		for (int i = 0; i < 5; i++) {
			stars.append(i < bean.StarLevel ? '★' : '☆');
		}
		holder.tv_comment_star.setText(stars);
		holder.tv_content.setText(bean.Comment);
		return convertView;
	}

	static class ViewHolder {
		TextView tv_comment_people, tv_comment_time, tv_comment_star, tv_content;
	}
}

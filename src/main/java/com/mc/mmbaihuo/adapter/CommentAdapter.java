/*
 * Binds Comment records to rows showing an avatar, a display name, the content and a date line
 * with the floor number. Views are cached in a ViewHolder on the row tag. Avatars load
 * asynchronously through the shared ImageLoader from a URL built from the commenter's uid.
 */
package com.mc.mmbaihuo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.mmbaihuo.MHApplication;
import com.mc.mmbaihuo.R;
import com.mc.mmbaihuo.domain.Comment;
import com.mc.mmbaihuo.utils.Utils;
import com.mc.mmbaihuo.widget.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class CommentAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	Context mContext;

	static class ViewHolder {
		CircularImageView ivAvatar;
		TextView tvName;
		TextView tvContent;
		TextView tvDate;
	}

	ViewHolder holder;

	ImageLoader imageLoader = ImageLoader.getInstance();

	List<Comment> mList;

	public CommentAdapter(Context context, List<Comment> list) {
		mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.mList = list;

		// The singleton loader is configured here before the first getView calls displayImage.
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.item_comment, null);

			ViewHolder holder = new ViewHolder();

			holder.ivAvatar = (CircularImageView) rowView
					.findViewById(R.id.iv_img);
			holder.tvName = (TextView) rowView.findViewById(R.id.tv_name);
			holder.tvContent = (TextView) rowView
					.findViewById(R.id.tv_content);
			holder.tvDate = (TextView) rowView.findViewById(R.id.tv_date);

			rowView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();

		Comment comment = mList.get(position);
		holder.tvContent.setText(comment.getContent());
		// The nickname is preferred. When it is null or empty, the telephone number is shown
		// instead.
		if (comment.getNickname() != null
				&& !comment.getNickname().equals("")) {
			holder.tvName.setText(comment.getNickname());
		}else{
			holder.tvName.setText(comment.getTelphone());
		}
		// The formatted time is followed by the floor number in full-width brackets with 楼, for
		// example "（3楼）" for the third comment floor.
		holder.tvDate.setText(Utils.transTime(comment.getCreated_time()) + " （"
				+ comment.getLouceng() + "楼）");

		// displayImage runs on every bind, so a recycled avatar view is repointed to the new uid's
		// image instead of keeping the previous one.
		imageLoader.displayImage(Utils.getAvatarUrl(comment.getUid()),
				holder.ivAvatar, MHApplication.options);

		return rowView;
	}
}

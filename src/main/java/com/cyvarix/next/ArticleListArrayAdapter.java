/*
 * Renders a list of articles as rows, and gives the first row a different look from the rest.
 * getView inflates articlelistrow once per recycled view and caches its four child views in a
 * ViewHolder stored as the view's tag. It then fills the row from the ArticleItem at that
 * position. Position 0 shows the brief and the lead thumbnail; every other position hides both and
 * shows the small thumbnail instead.
 */
package com.cyvarix.next;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class ArticleListArrayAdapter extends ArrayAdapter<ArticleItem> {

	/**
	 * Same list passed to super, so get(position) here indexes the same items the base adapter
	 * counts.
	 */
	private ArrayList<ArticleItem> items;
	private Context mContext;

	public ArticleListArrayAdapter(Context context, int textViewResourceId,
			ArrayList<ArticleItem> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		mContext = context;
	}

	/**
	 * Cached child lookups, kept as the row view's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView title;
		TextView brief;
		ImageView thumbnail;
		ImageView leadthumbnail;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.articlelistrow, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.articlelistrowtitle);
			holder.brief = (TextView) convertView
					.findViewById(R.id.articlelistrowbrief);
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.articlelistrowthumbnail);
			holder.leadthumbnail = (ImageView) convertView
					.findViewById(R.id.articlelistrowleadthumbnail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every branch below sets visibility explicitly, because a recycled view may still carry
		// the state of another position, such as a visible brief left over from row 0.
		final ArticleItem article = items.get(position);
		if (article != null) {
			holder.title.setText(article.get_title());
			if (position == 0) {
				holder.brief.setText(article.get_brief());
				holder.brief.setVisibility(View.VISIBLE);
			} else {
				holder.brief.setVisibility(View.GONE);
			}
			if (position == 0) {
				holder.thumbnail.setVisibility(View.GONE);
				// An empty lead thumbnail string hides the image; a set string with no bitmap yet
				// shows the ms_noimagelead placeholder.
				if (!article.get_lead_thumbnail().equalsIgnoreCase("")) {
					if (article.get_lead_thumbnailbitmap() != null) {
						holder.leadthumbnail.setImageBitmap(article
								.get_lead_thumbnailbitmap());
					} else {
						holder.leadthumbnail.setImageDrawable(mContext
								.getResources().getDrawable(
										R.drawable.ms_noimagelead));
					}
					holder.leadthumbnail.setVisibility(View.VISIBLE);

				} else {
					holder.leadthumbnail.setVisibility(View.GONE);
				}
			} else {
				holder.leadthumbnail.setVisibility(View.GONE);
				// Same rule as row 0 but with the small thumbnail and the ms_noimage placeholder.
				if (!article.get_thumbnail().equalsIgnoreCase("")) {
					if (article.get_thumbnailbitmap() != null) {
						holder.thumbnail.setImageBitmap(null);
						holder.thumbnail.setImageBitmap(article
								.get_thumbnailbitmap());
					} else {
						holder.thumbnail.setImageDrawable(mContext
								.getResources().getDrawable(
										R.drawable.ms_noimage));
					}
					holder.thumbnail.setVisibility(View.VISIBLE);
				} else {
					holder.thumbnail.setVisibility(View.GONE);
				}

			}
		}

		return convertView;
	}

}

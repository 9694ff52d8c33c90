/*
 * Feeds a list of comments to a list view, one comment_row per comment showing author, formatted
 * date, text and rating. The list is held by reference. setComments only swaps it, so the caller
 * must then notify the adapter for the view to refresh.
 */
package eu.dalvito.android.taxi.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import eu.dalvito.android.taxi.R;
import eu.dalvito.android.taxi.dto.Comment;
import eu.dalvito.android.taxi.helpers.Util;

import java.util.List;

public class CommentsAdapter extends BaseAdapter {
	
	private List<Comment> comments;
	private Activity activity;

	public CommentsAdapter(Activity activity, List<Comment> comments)
    {
      this.comments = comments;
      this.activity = activity;
    }
	
	public void setComments(List<Comment> comments)
	{
		this.comments = comments;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inf = activity.getLayoutInflater();
		View result;

		// Every row uses the same layout, so a recycled row is reused as is; all four fields are
		// rewritten below.
		if (convertView == null)
			result = inf.inflate(R.layout.comment_row, parent, false);
		else
			result = convertView;

		((TextView) result.findViewById(R.id.txtAuthor)).setText(comments.get(position).getAuthor());
		((TextView) result.findViewById(R.id.txtDate)).setText(Util.formatDate(comments.get(position).getDate()));
		((TextView) result.findViewById(R.id.txtComment)).setText(comments.get(position).getComment());
		((RatingBar) result.findViewById(R.id.rtnComment)).setRating(comments.get(position).getRating());
		
		return result;
	}

}

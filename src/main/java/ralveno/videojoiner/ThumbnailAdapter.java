/*
 * Shows each Thumbnail's bitmap in an ImageView inflated from the layout given to the constructor.
 */
package ralveno.videojoiner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/** The clip grid's adapter: one row layout, an ImageView, per thumbnail. */
public class ThumbnailAdapter extends ArrayAdapter<Thumbnail> {

	private int layoutId;

	public ThumbnailAdapter(Context context, int layoutId, ArrayList<Thumbnail> thumbnails) {
		super(context, layoutId, thumbnails);
		this.layoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is; the cast requires the layout's root to be an
		// ImageView, otherwise a ClassCastException is thrown.
		ImageView row = (ImageView) (convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layoutId, parent, false));
		row.setImageBitmap(getItem(position).getBitmap());
		return row;
	}
}

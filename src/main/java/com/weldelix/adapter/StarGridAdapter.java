/*
 * Adapter for a grid of twelve fixed cells, one per entry in the Astro tables, each showing a
 * name, the matching TIMES text and an icon. Rows reuse their views through a ViewHolder stored in
 * the view tag. Each icon comes from the shared image loader's local files or from a bundled
 * drawable.
 */
package com.weldelix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldelix.Duriel;
import com.weldelix.R;
import com.weldelix.api.Astro;

public class StarGridAdapter extends BaseAdapter {
	private static final String TAG = "SGA";

	public StarGridAdapter(Context ctx) {
		context = ctx;
	}

	private Context context;
	private String[] names = Astro.NAMES_ZH;
	private String[] times = Astro.TIMES;

	@Override
	public int getCount() {
		// Fixed at 12, so NAMES_ZH, TIMES, NAMES and IDS must each hold at least 12 entries,
		// because getView indexes them by position 0 to 11.
		return 12;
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
		// A null convertView means there is no recycled row, so the layout is inflated and its
		// child views are looked up once. Recycled rows skip findViewById by reading the holder
		// back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_star, null);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(names[position]);
		holder.date.setText(times[position]);

		String nameKey = Astro.NAMES[position] + ".jpg";
		// Index 11 is the last of the 12 cells. Its file name serves as the single marker for the
		// check below, and the other eleven files are not tested one by one.
		String lastKey = Astro.NAMES[11] + ".jpg";

		// use downloaded images only once the last one is available
		if (Duriel.getImageLoader(context).isLocalImageExists(lastKey)) {
			Duriel.getImageLoader(context).loadLocalImage(nameKey,
					holder.icon);
		} else {
			holder.icon.setImageResource(Astro.IDS[position]);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView date;
		TextView name;
		ImageView icon;
	}

}

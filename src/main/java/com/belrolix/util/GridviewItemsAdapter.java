/*
 * Backs a grid whose size is the labels array; each cell is inflated from the given layout, or
 * recycled, and gets the label and icon resource at its position. icons must have at least as many
 * entries as labels.
 */
package com.belrolix.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One grid cell per label, with the icon of the same index.
 */
public class GridviewItemsAdapter extends BaseAdapter {

	private Context context;
	private int layout;
	private int imageViewId;
	private int labelViewId;
	private Integer[] icons;
	private String[] labels;

	public GridviewItemsAdapter(Context context, int layout, int imageViewId, int labelViewId, Integer[] icons, String[] labels) {
		this.context = context;
		this.layout = layout;
		this.imageViewId = imageViewId;
		this.labelViewId = labelViewId;
		this.icons = icons;
		this.labels = labels;
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return labels[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so click handlers receive the index as id too.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as is; only its image and text are reset.
		View cell = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
		((ImageView) cell.findViewById(imageViewId)).setImageResource(icons[position]);
		((TextView) cell.findViewById(labelViewId)).setText(labels[position]);
		return cell;
	}
}

/*
 * Adapter that shows one drawable count times, each as a faint ImageView of fixed size.
 */
package com.dorroto.phototrap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ImageAdapter extends BaseAdapter{
    private Context context;
    private int count;
    int imageResId;
    int itemWidth;
    int itemHeight;

    public ImageAdapter(Context c, int image, int count, int width, int height) {
        context = c;
        this.count = count;
        imageResId = image;
        itemWidth = width;
        itemHeight = height;
    }

    public int getCount() {
        return count;
    }

    public Object getItem(int position) {
        // Returns a newly built view instead of data, so each call creates a new ImageView.
        return getView(position, null, null);
    }

    public long getItemId(int position) {
        // All items share id 0.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
            // Size and 0.1 alpha are set only on new views; a recycled view keeps what it already
            // has.
            imageView.setAlpha(0.1f);
        }
        else {
            imageView = (ImageView) convertView;
        }
        // Set on every call, so recycled views show the current image too.
        imageView.setImageResource(imageResId);
        return imageView;
    }
}

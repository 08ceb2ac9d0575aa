/*
 * Base list adapter for theme rows: it holds a list of ThemePojo and three view types, and
 * subclasses decide the type per position and create the item holder. Header and empty types both
 * inflate the same empty layout unless a subclass overrides that. ThemeItemViewHolder shows a
 * theme's name, thumbnail and download text and opens the theme's page on tap.
 */
package com.welrovan.smart.android.theme.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.theme.R;
import com.welrovan.smart.android.theme.utils.ImageLoader;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected static final int COLOR_NORMAL = 0xFF262626;
    protected static final int COLOR_NORMAL2 = 0xFF575757;

    /**
     * Public because the detail activity's span lookup compares against it.
     */
    public static final int TYPE_ITEM = 0;
    protected static final int TYPE_EMPTY = 1;
    protected static final int TYPE_HEADER = 2;
    protected final List<ThemePojo> mItemList = new ArrayList<>();

    protected final LayoutInflater inflater;
    protected final Activity mActivity;

    public BaseThemeAdapter(Activity activity) {
        this.mActivity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * Replaces the contents rather than appending: the list is cleared first, then the whole list
     * is redrawn.
     */
    public void addItems(List<ThemePojo> data) {
        mItemList.clear();
        mItemList.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_HEADER) {
            View view = inflater.inflate(R.layout.adapter_item_empty, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == TYPE_EMPTY) {
            View view = inflater.inflate(R.layout.adapter_item_empty, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            return onCreateItemViewHolder(parent);
        }
        // Any view type other than the three constants is rejected here.
        throw new RuntimeException("Invalid view type " + viewType);
    }

    protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent);

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ThemeItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView tvName;
        public final ImageView imImage;
        public final TextView tvDownloads;

        public ThemeItemViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_theme_name);
            imImage = itemView.findViewById(R.id.im_theme_thumb);
            tvDownloads = itemView.findViewById(R.id.theme_downloads);
        }

        /**
         * Colors and the click listener are set on every bind because holders are reused across
         * themes.
         */
        public void onBind(Activity activity, ThemePojo theme) {

            tvName.setText(theme.getName());
            ImageLoader.getInstance(activity.getApplicationContext()).displayImage(theme.getUrlThumb(), imImage);
            tvDownloads.setText(theme.getDownloadsText());
            tvName.setTextColor(COLOR_NORMAL);
            tvDownloads.setTextColor(COLOR_NORMAL2);
            itemView.setOnClickListener(v -> {
                ThemeUtils.openThemePage(activity, theme);
            });
        }


    }
}

/*
 * Fills the detail screen list: position 0 is a header for the current theme with an
 * auto-scrolling screenshot pager, and each later position is a related theme from the base list.
 * The activity calls setTheme and then addItems; disable stops auto-scroll and setPosition moves
 * the header pager, each by rebinding position 0. The header's page listener writes the selected
 * page into itemPos so a rebind keeps showing it. Tapping a header screenshot calls the activity's
 * onItemSelected to open its full-screen viewer.
 */
package com.welrovan.smart.android.theme.adapter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welrovan.smart.android.theme.BaseThemeDetailActivity;
import com.welrovan.smart.android.theme.R;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.ImageLoader;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import java.util.List;

import me.crosswall.lib.coverflow.core.PagerContainer;

public class DetailsThemesAdapter extends BaseThemeAdapter {


    private ThemePojo mTheme;
    private AppModel appModel;


    private boolean disable = false;
    private int itemPos = 0;

    public DetailsThemesAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Position 0 is the header; every other position is a related-theme item.
     */
    @Override
    public int getItemViewType(int position) {
        int size = mItemList.size();
        if (position == 0) {
            return TYPE_HEADER;
        } else if (size == 0) {
            return TYPE_EMPTY;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {

        if (!mItemList.isEmpty()) {
            return 1 + mItemList.size();
        }

        return 1;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.adapter_item_theme, parent, false);
        return new ThemeItemViewHolder(view);
    }

    /**
     * Here HeaderViewHolder resolves to the nested class below, which carries the header binding;
     * other types go to the base class.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = inflater.inflate(R.layout.adapter_item_detail, parent, false);
            return new HeaderViewHolder(view);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The header shifts items by one, so row p shows list element p - 1.
        if (position > 0 && holder instanceof ThemeItemViewHolder) {
            ThemeItemViewHolder vh = (ThemeItemViewHolder) holder;
            ThemePojo theme = mItemList.get(position - 1);
            vh.onBind(mActivity, theme);


        } else if (position == 0 && holder instanceof HeaderViewHolder) {
            // Until setTheme runs the header stays unbound.
            if (mTheme == null) return;

            HeaderViewHolder vh = (HeaderViewHolder) holder;
            vh.onBind(this, mTheme, appModel);
            // After a rebind the pager is moved back to the stored page without animation.
            vh.mViewPagerTop.setCurrentItem(itemPos, false);

        }

    }

    /**
     * Header pager pages; tapping one opens the full-screen viewer at that index.
     */
    private static class PromoPager extends PagerAdapter {

        private final List<String> themes;
        private final LayoutInflater mInflater;
        private final BaseThemeDetailActivity activity;

        PromoPager(BaseThemeDetailActivity activity, ThemePojo theme) {
            this.activity = activity;
            themes = theme.getScreenshots();
            this.mInflater = activity.getLayoutInflater();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            View view = mInflater.inflate(R.layout.item_pager_full_item, container, false);
            ImageView image = view.findViewById(R.id.image);
            ImageLoader.getInstance(activity.getApplicationContext()).displayImage(themes.get(i), image);
            view.setOnClickListener(v -> activity.onItemSelected(i));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return themes.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    public void setTheme(ThemePojo theme, AppModel appModel) {
        this.mTheme = theme;
        this.appModel = appModel;
    }


    /**
     * One-way switch: once set, each later header bind gives direction 0, so the running scroll
     * stops at its next tick; a second call does nothing.
     */
    public void disable() {
        if (disable) return;
        disable = true;
        notifyItemChanged(0);
    }

    /**
     * Stores the page and rebinds the header, whose bind moves the pager to it.
     */
    public void setPosition(int position) {
        itemPos = position;
        notifyItemChanged(0);
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private ViewPager mViewPagerTop;
        private final TextView tvName;
        private final TextView tvDownload;
        private final TextView tvRating;
        private final RatingBar ratingBar;
        final PagerContainer container;
        private final TextView tvAds;

        // Auto-scroll direction: 1 forward, -1 backward, 0 stopped
        int direction = 0;
        // Posted on the header itself: it waits while the header is off the window, and holds nothing once the screen is gone
        private final Runnable mAutoScroll = new Runnable() {
            @Override
            public void run() {
                // Posted runs stop here once direction is 0, which also ends the rescheduling
                // below.
                if (direction == 0) return;

                int count =  mViewPagerTop.getAdapter().getCount();
                if (count == 0) return;
                int curr = mViewPagerTop.getCurrentItem();

                // Bounces between the ends: with 3 pages the sequence is 0, 1, 2, 1, 0, 1 and so
                // on, flipping direction at the last and first page; the modulo keeps a single
                // page at index 0.
                if (curr >= count - 1) {
                    direction = -1;
                } else if (curr == 0) {
                    direction = 1;
                }
                int dest = (curr + direction) % count;
                mViewPagerTop.setCurrentItem(dest, true);
                // Reschedules itself every 2 seconds while direction is nonzero.
                itemView.postDelayed(mAutoScroll, 2000);
            }
        };

        public HeaderViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.item_theme_name);
            tvDownload = itemView.findViewById(R.id.item_theme_downloads);
            tvRating = itemView.findViewById(R.id.item_theme_rating);
            ratingBar = itemView.findViewById(R.id.item_theme_ratingbar);
            container = itemView.findViewById(R.id.pc_themes_detail);
            tvAds = itemView.findViewById(R.id.ads_label);
            try {
                // Tints layer 2 of the rating bar's drawable; if it is not a LayerDrawable or has
                // too few layers the error is ignored and the default colors stay.
                LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                stars.getDrawable(2).setColorFilter(0xFF009BD3, PorterDuff.Mode.SRC_ATOP);
            } catch (Exception ignore) {

            }

        }

        /**
         * Fills the header from the theme, rebuilds its screenshot pager, chooses the main
         * button's label and action, and restarts auto-scroll unless the adapter is disabled.
         */
        public void onBind(final DetailsThemesAdapter adapter, ThemePojo theme, final AppModel appModel) {

            tvName.setText(theme.getName());

            // Zero downloads hides the text; INVISIBLE keeps its space in the layout.
            if (theme.getDownloads() == 0) {
                tvDownload.setVisibility(View.INVISIBLE);
            } else {
                tvDownload.setText(theme.getDownloadsText());
            }
            float rating = theme.getRating();
            tvRating.setText(String.valueOf(rating));
            ratingBar.setRating(rating);

			mViewPagerTop = container.getViewPager();

            // Assumes the list lives in a BaseThemeDetailActivity; any other context fails this
            // cast.
            BaseThemeDetailActivity activity = (BaseThemeDetailActivity) itemView.getContext();


            mViewPagerTop.setAdapter(new PromoPager(activity, theme));
            mViewPagerTop.setClipChildren(true);
			// The offscreen limit equals the page count, so every screenshot page stays created.
			mViewPagerTop.setOffscreenPageLimit(mViewPagerTop.getAdapter().getCount());
            mViewPagerTop.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Writes itemPos directly without a notify, so user swipes are remembered
                    // without forcing a rebind.
                    adapter.itemPos = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Touching a page in the container stops auto-scroll for good.
            container.setPageItemClickListener(adapter::disable);


            TextView button = itemView.findViewById(R.id.item_btn);

            // With no launcher the apply label and ads label show; otherwise the label is update
            // when the theme's version exceeds the installed version code of its package, else
            // apply.
            boolean temp = false;

            if (ThemeUtils.get().isLauncherNotInstalled(activity)) {
                tvAds.setVisibility(View.VISIBLE);
                button.setText(R.string.btn_apply_theme);
            } else {
                tvAds.setVisibility(View.INVISIBLE);
                if (theme.getVersion() > ThemeUtils.get().getVersionCode(activity.getApplicationContext(), theme.getPackageName())) {
                    button.setText(R.string.btn_update_theme);
                    temp = true;
                } else {
                    button.setText(R.string.btn_apply_theme);
                }
            }

            final boolean needUpdate = temp;

            // Does nothing while LAUNCHER_PACKAGE is null; otherwise sends the user to the
            // launcher page if it is missing, to the theme page if an update is needed, or applies
            // the theme.
            button.setOnClickListener(v -> {
                if (ThemeUtils.LAUNCHER_PACKAGE == null) return;
                if (ThemeUtils.get().isLauncherNotInstalled(activity)) {
                    ThemeUtils.openLauncherPage(activity, appModel);
                } else if (needUpdate) {
                    ThemeUtils.openThemePage(activity, theme);
                } else {
                    ThemeUtils.applyTheme(activity);
                }
            });

            // Removing pending callbacks before posting keeps repeated binds from stacking several
            // scroll loops; the first move comes 2 seconds after binding.
            direction = adapter.disable ? 0 : 1;
            itemView.removeCallbacks(mAutoScroll);
            itemView.postDelayed(mAutoScroll, 2000);

        }
    }
}

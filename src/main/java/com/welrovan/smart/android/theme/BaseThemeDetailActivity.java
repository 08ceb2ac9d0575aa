/*
 * Shows a detail screen for one theme: a two-column grid whose first row is a header about the
 * theme and whose later rows are related themes, a full-screen screenshot pager laid over it, and
 * a circular menu for delete, rate and share. Subclasses supply the theme model, a hook run before
 * super.onCreate and a hook run once related themes arrive. onCreate registers a receiver that
 * recreates the screen on the package-change broadcast, then init builds the views, and onDestroy
 * unregisters it. A tap on a header screenshot calls onItemSelected to open the full-screen pager,
 * and a tap on a full-screen page or Back calls onHideItemSelected, which hands the page back to
 * the adapter. Opening or closing the menu animates an overlay over the content.
 */
package com.welrovan.smart.android.theme;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovan.smart.android.theme.adapter.BaseThemeAdapter;
import com.welrovan.smart.android.theme.adapter.DetailsThemesAdapter;
import com.welrovan.smart.android.theme.utils.ImageLoader;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import java.util.List;

public abstract class BaseThemeDetailActivity extends Activity {

    /**
     * Set in init; the span lookup, onHideItemSelected and disableAutoScroll all read it, so none
     * of them may run before init assigns it.
     */
    private DetailsThemesAdapter recyclerAdapter;

    /**
     * Full-screen frame holding mViewPagerFull; its visibility is the state onBackPressed checks
     * first.
     */
    private View fullView;
    private ViewPager mViewPagerFull;
    /**
     * Built in showOption; stays null if init finished early on a null theme, which onBackPressed
     * guards against.
     */
    private FloatingActionMenu circleMenu;

    // Another app was installed, removed or replaced (PackageChangedReceiver): show the new state
    private final BroadcastReceiver packageChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recreate();
        }
    };

    /**
     * Runs before super.onCreate and before setContentView, so no view exists yet.
     */
    protected abstract void onPreCreate(Bundle savedInstanceState);

    /**
     * Called from the related-theme callback, after the adapter has the theme and the list.
     */
    protected abstract void onLoaded();

    /**
     * May return null, in which case init shows a toast and finishes the activity.
     */
    protected abstract ThemePojo getThemeModel();

    private void showAboutDialog() {
        final Dialog dialog = new Dialog(this);
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = getLayoutInflater();
        // Inflating against a throwaway FrameLayout with attach set to false resolves the root's
        // layout params without adding the view anywhere.
        View view = inflater.inflate(R.layout.dialog_about_theme, new FrameLayout(this), false);
        dialog.setContentView(view);

        view.findViewById(R.id.dialog_positive).setOnClickListener(v -> {
            openWebPage(this);
            dialog.dismiss();
        });
        dialog.show();
    }


    /**
     * Any exception from startActivity, such as no app handling ACTION_VIEW, becomes a short toast
     * instead of a crash.
     */
    public static void openWebPage(Activity activity) {
        try {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy.example/policy/"));
            activity.startActivity(webIntent);
        } catch (Exception e) {
            Toast.makeText(activity, "No application found to open", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pages of the full-screen viewer, one per screenshot URL; tapping a page closes the viewer.
     */
    private static class PromoPager extends PagerAdapter {

        private List<String> themes;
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
            view.setOnClickListener(v -> {
                activity.onHideItemSelected();
            });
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

    protected void init() {
        ThemePojo theme = getThemeModel();
        if (theme == null) {
            Toast.makeText(getApplicationContext(), "Error Occurred", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        TextView title = findViewById(R.id.title_detail);
        title.setText(R.string.theme_name);

        findViewById(R.id.btn_info).setOnClickListener(v -> showAboutDialog());

        // The menu is built before the pager fields are set; it depends only on the theme.
        showOption(theme);

        fullView = findViewById(R.id.frame_fullview);
        mViewPagerFull = findViewById(R.id.vp_themes_detail);

        ImageView imageBlur = findViewById(R.id.image_blur);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        mViewPagerFull.setAdapter(new PromoPager(this, theme));
        // The viewer starts hidden; INVISIBLE keeps it laid out so showing it later needs no
        // relayout.
        fullView.setVisibility(View.INVISIBLE);

        GridLayoutManager lm = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(lm);
        // Item rows take one of the two columns, while header and empty rows take both; with 3
        // related themes, position 0 spans 2 and positions 1 to 3 span 1, giving rows [header],
        // [1, 2], [3].
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (recyclerAdapter.getItemViewType(position) == BaseThemeAdapter.TYPE_ITEM) {
                    return 1;
                }
                return 2;
            }
        });

        // The field is set before the async request so both the span lookup and the callback can
        // reach the adapter.
        recyclerView.setAdapter(recyclerAdapter = new DetailsThemesAdapter(this));
        ThemeUtils.get().getRelatedTheme(this, theme, (appModel, themePojoList) -> {
            // The blurred background uses the first screenshot, so the theme needs at least one.
            ImageLoader.getInstance(getApplicationContext()).displayImageBlur(theme.getScreenshots().get(0), imageBlur);
            // setTheme must come before addItems: addItems rebinds the header, which returns early
            // while the theme is still unset.
            recyclerAdapter.setTheme(theme, appModel);
            recyclerAdapter.addItems(themePojoList);
            onLoaded();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onPreCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_details);
        // Paired with the unregister in onDestroy; recreate rebuilds the whole screen so the apply
        // or update state reflects the new install state.
        registerReceiver(packageChanged, new IntentFilter(ThemeUtils.THEME_INTENT_PACKGE_CHANGED));
        init();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(packageChanged);
        super.onDestroy();
    }

    /**
     * Builds three labelled icons, each wrapped in a SubActionButton, fanned on an arc from 95 to
     * 150 degrees around btn_more.
     */
    private void showOption(ThemePojo theme) {

        View overlay = findViewById(R.id.overlay);


        TextView icon_delete = new TextView(this);
        TextView icon_rate = new TextView(this);
        TextView icon_share = new TextView(this);
        icon_delete.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_theme_delete, 0, 0);
        icon_rate.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_theme_rateus, 0, 0);
        icon_share.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_theme_share, 0, 0);
        icon_delete.setText(R.string.menu_delete);
        icon_rate.setText(R.string.menu_rate);
        icon_share.setText(R.string.menu_share);

        // 5 dp in pixels; at density 2.0 this gives 10.
        int dp = dip2px(this, 5);
        icon_delete.setPadding(dp, dp, dp, dp);
        icon_rate.setPadding(dp, dp, dp, dp);
        icon_share.setPadding(dp, dp, dp, dp);

        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(this);


        // One params object is shared by all three labels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        icon_delete.setLayoutParams(params);
        icon_rate.setLayoutParams(params);
        icon_share.setLayoutParams(params);


        circleMenu = new FloatingActionMenu.Builder(this)
                .setStartAngle(95)
                .setEndAngle(150)
                .setRadius(getResources().getDimensionPixelSize(R.dimen.action_menu_radius_))
                .addSubActionView(itemBuilder.setContentView(icon_delete).build())
                .addSubActionView(itemBuilder.setContentView(icon_rate).build())
                .addSubActionView(itemBuilder.setContentView(icon_share).build())

                .attachTo(findViewById(R.id.btn_more))
                .build();

        // The menu's open and close events drive the overlay animation in toggle.
        circleMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {

            @Override
            public void onMenuOpened(FloatingActionMenu menu) {
                toggle(true);
            }

            @Override
            public void onMenuClosed(FloatingActionMenu menu) {
                toggle(false);
            }
        });

        // A tap outside the menu closes it, and the close listener then hides the overlay.
        overlay.setOnClickListener(v -> circleMenu.close(true));


        // Each item closes the menu first so the overlay animates away before the action leaves
        // the screen.
        icon_delete.setOnClickListener(v -> {
            circleMenu.close(true);

            ThemeUtils.uninstall(this, theme.getPackageName());
        });

        icon_share.setOnClickListener(v -> {
            circleMenu.close(true);

            ThemeUtils.shareLauncherTheme(BaseThemeDetailActivity.this, theme.getName());

        });

        icon_rate.setOnClickListener(v -> {
            circleMenu.close(true);

            ThemeUtils.openMarketPackage(BaseThemeDetailActivity.this, theme.getPackageName());

        });


    }

    /**
     * Called with the tapped header page: stops the header auto-scroll, jumps to that page without
     * animation, shows the viewer and makes the window full screen.
     */
    public void onItemSelected(int position) {
        disableAutoScroll();
        mViewPagerFull.setCurrentItem(position, false);
        fullView.setVisibility(View.VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Passes the viewer's current page to the adapter so the header pager shows the same
     * screenshot after its rebind, then hides the viewer and leaves full screen.
     */
    public void onHideItemSelected() {
        recyclerAdapter.setPosition(mViewPagerFull.getCurrentItem());
        fullView.setVisibility(View.INVISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Back closes the viewer first, then an open menu, and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (fullView.getVisibility() == View.VISIBLE) {
            onHideItemSelected();
        } else if (circleMenu != null && circleMenu.isOpen()) {
            circleMenu.close(true);
        } else {
            super.onBackPressed();

        }
    }

    public void disableAutoScroll() {
        recyclerAdapter.disable();
    }

    /**
     * Below Lollipop the overlay fades by alpha; it is made VISIBLE before the fade-in and set
     * GONE only after the fade-out ends, so it stays visible while animating. On Lollipop and
     * later a circular reveal is used instead.
     */
    private void toggle(boolean open) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            if (open) {
                findViewById(R.id.overlay).setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(findViewById(R.id.overlay), "alpha", 0f, 1f).start();
            } else {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(findViewById(R.id.overlay), "alpha", 1f, 0f);
                objectAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        findViewById(R.id.overlay).setVisibility(View.GONE);
                    }
                });
                objectAnimator.start();


            }


        } else {

            View btn_more = findViewById(R.id.btn_more);
            View content = findViewById(R.id.content);
            View main = findViewById(R.id.main);
            View overlay = findViewById(R.id.overlay);
            Animator circularReveal;

            if (open) {
                // The circle centres near the top-right of content, left of it by the button
                // width, and grows from 0 to the diagonal of main; for a 1080 by 1920 main that
                // radius is about 2202, enough to cover all of it from a corner.
                circularReveal = ViewAnimationUtils.createCircularReveal(
                        overlay,
                        content.getRight() - btn_more.getWidth(),
                        content.getTop(),
                        0,
                        (int) Math.hypot(main.getWidth(), main.getHeight()));
                // The overlay must be visible before the reveal starts or nothing would be drawn.
                overlay.setVisibility(View.VISIBLE);
                circularReveal.start();
            } else {
                // Closing shrinks the circle from the larger side of content down to 0, and the
                // overlay is set GONE only when the animation ends.
                circularReveal = ViewAnimationUtils.createCircularReveal(
                        overlay,
                        overlay.getRight() - btn_more.getWidth(),
                        overlay.getTop(),
                        Math.max(content.getWidth(), content.getHeight()),
                        0);

                circularReveal.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        overlay.setVisibility(View.GONE);
                    }
                });
                circularReveal.start();
            }
        }
    }


    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel; 5 dp at density 1.5 gives 7.5 +
     * 0.5 = 8.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}

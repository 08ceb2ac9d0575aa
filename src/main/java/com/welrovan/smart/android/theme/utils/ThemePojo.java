/*
 * Holds one theme's catalogue entry. The name, package, thumbnail address, download address and
 * screenshot list are fixed at construction. Version, download count, rating and tags can be
 * changed afterwards. getDownloadsText turns the raw download count into a short label.
 */
package com.welrovan.smart.android.theme.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ThemePojo {

    private final String name;
    private final String packageName;
    private final String urlThumb;
    private final String urlDownload;
    /**
     * The list passed to the constructor is stored directly, so later changes made through that
     * list show up here.
     */
    private final List<String> screenshots;
    private int version;
    /**
     * Downloads and rating stay 0 until their setters are called.
     */
    private long downloads;
    private float rating;
    /**
     * Starts as an empty list, so getTag returns null only after setTags(null).
     */
    private List<String> tags = new ArrayList<>();

    public ThemePojo(String name, String packageName, String urlThumb, String urlDownload, List<String> screenshots, int version) {
        this.name = name;
        this.packageName = packageName;
        this.urlThumb = urlThumb;
        this.urlDownload = urlDownload;
        this.screenshots = screenshots;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUrlThumb() {
        return urlThumb;
    }

    public String getUrlDownload() {
        return urlDownload;
    }

    public List<String> getScreenshots() {
        return screenshots;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getDownloads() {
        return downloads;
    }

    public void setDownload(long downloads) {
        this.downloads = downloads;
    }

    /**
     * Millions are checked first, so 2,340,000 gives "2.3M" rather than a K value. 1,500 gives
     * "1.5K", and 999 gives "999". Locale.US keeps the decimal point as a dot in every device
     * language.
     */
    public String getDownloadsText() {
        if (downloads >= 1000000) {
            return String.format(Locale.US, "%.1fM", downloads / 1000000f);
        } else if (downloads >= 1000) {
            return String.format(Locale.US, "%.1fK", downloads / 1000f);
        }
        return String.valueOf(downloads);
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public List<String> getTag() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}

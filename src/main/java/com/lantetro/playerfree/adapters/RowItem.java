package com.lantetro.playerfree.adapters;

import android.graphics.drawable.Drawable;

/**
 * One list row: an icon, a title, a description line and a detail on the right.
 */
public class RowItem {
    private Drawable imageId;
    private String title;
    private String desc;
    private String detail;

    public RowItem(Drawable imageId, String title, String desc, String detail) {
        this.imageId = imageId;
        this.title = title;
        this.desc = desc;
        this.detail = detail;
    }

    public Drawable getImageId() {
        return imageId;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getDetail() {
        return detail;
    }
}

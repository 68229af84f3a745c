package com.rd.xpkuisdk.model;

/**
 * Icon, title and selected icon of a fixed list entry (ListItemView).
 */
public class ItemInfo {
    private int iconRes;
    private String title;
    private int selectedIconRes;

    public ItemInfo(int iconRes, String title, int selectedIconRes) {
        this.iconRes = iconRes;
        this.title = title;
        this.selectedIconRes = selectedIconRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public int getSelectedIconRes() {
        return selectedIconRes;
    }
}

/*
 * Process-wide holder that keeps one left and one right ItemListAdapter, so separate screens can
 * reach the same adapter instances. The single instance is created on the first getInstance call,
 * and each reference stays until its setter replaces it.
 */
package com.rd.xpkuisdk.model;

import android.annotation.SuppressLint;

import com.rd.xpkuisdk.adapter.ItemListAdapter;

public class AdapterHolder {

    @SuppressLint("UseSparseArrays")
    private AdapterHolder() {
    }

    private static AdapterHolder instance = null;

    public static AdapterHolder getInstance() {
        if (instance == null)
            instance = new AdapterHolder();
        return instance;
    }

    private ItemListAdapter leftAdapter;

    private ItemListAdapter rightAdapter;

    public ItemListAdapter getLeftAdapter() {
        return leftAdapter;
    }

    public void setLeftAdapter(ItemListAdapter adapter) {
        this.leftAdapter = adapter;
    }

    public ItemListAdapter getRightAdapter() {
        return rightAdapter;
    }

    public void setRightAdapter(ItemListAdapter adapter) {
        this.rightAdapter = adapter;
    }

}

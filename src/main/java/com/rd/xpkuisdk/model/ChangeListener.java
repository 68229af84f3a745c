/*
 * Callback that reports a change either as an int value or as a path.
 */
package com.rd.xpkuisdk.model;

public interface ChangeListener {

    void onChanged(int value);

    void onChanged(String path);
}

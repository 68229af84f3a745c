/*
 * Receives the list of rendered subtitle results when rendering completes.
 */
package com.rd.xpkuisdk.subtitle;

import com.rd.xpkuisdk.model.SpecialInfo;

import java.util.ArrayList;

public interface ResultCallback {
    void onResult(ArrayList<SpecialInfo> result);
}

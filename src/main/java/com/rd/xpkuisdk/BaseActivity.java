/*
 * Base activity for the SDK screens. It requests a screen orientation from a shared static mode
 * before the platform onCreate runs. On each resume and pause it reports page start and end to
 * AnalysisBridge under pageName, and it offers small helpers that find views by resource id.
 * Subclasses assign pageName before the first onResume so the analytics calls carry their own page
 * label.
 */
package com.rd.xpkuisdk;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.ianalysis.AnalysisBridge;

import java.util.HashMap;

public abstract class BaseActivity extends FragmentActivity {
    final int ASPECT_FREE = 0;
    final int ASPECT_SQUARE = 1;
    final int ASPECT_NORMAL = 2;
    protected void onCreate(Bundle arg0) {
        // 屏幕方向由 VideoEditActivity.orientationMode 决定
        if (VideoEditActivity.orientationMode==1){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else if (VideoEditActivity.orientationMode==2){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        }
        super.onCreate(arg0);
    }
    /**
     * Variant of onCreate with a portrait override. When portrait is true the shared
     * orientationMode is ignored; otherwise mode 1 maps to portrait, 2 to sensor landscape and any
     * other value to the orientation of the activity behind.
     */
    protected void onCreateOrientation(Bundle arg0 , boolean portrait) {
        if (portrait){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.onCreate(arg0);
            return;
        }
        if (VideoEditActivity.orientationMode==1){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else if (VideoEditActivity.orientationMode==2){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        }
        super.onCreate(arg0);
    }
    /**
     * Label sent to AnalysisBridge in onResume and onPause; subclasses replace it in onCreate.
     */
    protected String pageName="baseActivity";
    
    public void clickView(View v) {
    }
    protected void setText(int resId, String string) {
        TextView tv = (TextView) findViewById(resId);
        tv.setText(string);
    }
    /**
     * true maps to VISIBLE and false to GONE; anim 0 fails the anim > 0 test, so no animation
     * plays.
     */
    public void setVisible(int resId,boolean arg1){
        setVisibility(resId,arg1?View.VISIBLE:View.GONE,0);
    }
    protected void setImageRes(int resId,int resImg){
        ImageView imageView = (ImageView) findViewById(resId);
        imageView.setImageResource(resImg);
    }
    /**
     * Does nothing when the id has no view. Any running animation is cleared first. A new one is
     * loaded only when anim is positive and the visibility actually changes, so showing an already
     * visible view does not replay it.
     */
    protected void setVisibility(int resId, int state, int anim) {
        View view = findViewById(resId);

        if (null != view) {
            view.clearAnimation();
            if (anim > 0) {
                if (view.getVisibility() == state) {

                } else {
                    Animation ani = AnimationUtils.loadAnimation(this, anim);
                    view.setAnimation(ani);
                }
            }
            view.setVisibility(state);
        }
    }

    private HashMap<String, Object> extras = new HashMap<String, Object>();
    @Override
	protected void onResume() {
		super.onResume();
		AnalysisBridge.pageStart(this, pageName);
	}
	@Override
	protected void onPause() {
		super.onPause();
		AnalysisBridge.pageEnd(this, pageName);
	}
    protected void trackEvent(String key, String val) {
        AnalysisBridge.event(this, key, val);
    }
    /**
     * Resolves the string resource rec and sends it as the event value.
     */
    protected void trackEvent(String key, int rec) {
        trackEvent(key, getString(rec));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }
}

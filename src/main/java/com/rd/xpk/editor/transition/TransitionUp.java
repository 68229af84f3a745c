/*
 * Builds a vertical moving transition in the opposite direction to the downward one. prepare sets
 * both images to move animation and pairs each clip rectangle with a copy shifted vertically by
 * roughly a frame height. The outgoing rectangle is the first non-empty one of bounds, crop rect
 * and the image's own width and height; the incoming one is the crop rect or the full frame.
 */
package com.rd.xpk.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.Transition;

/**
 *
 * Up切换
 */
public class TransitionUp extends Transition  {
	/**
	 * @param fromImage 开始图片
	 * @param toImage 结束图片
	 * @param duration 时长
	 */
	public TransitionUp(ImageObject fromImage, ImageObject toImage, int duration) {
		super(fromImage, toImage);

    	setDuration9(duration);
		copyImages(fromImage, toImage);
		//保存参数，后续重新创建对象，用于拷贝
		setImages(fromImage, toImage);
	}

	private TransitionUp(){}
	
	public void setDuration9(int duration) {
		//重置时长
		this.duration = Math.max(duration, 300);
	}

	@Override
	public boolean prepare(EnhanceVideoEditor editor) {
		//更新开始图片遮罩信息
        getFromImage().setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
        
        ImageObject startImage = getFromImage(true);
        Rect rect = startImage.getBounds();
        // Unlike the other transitions, the last fallback uses the image's own size rather than
        // getWidth() by getHeight().
        if (rect.isEmpty()) {
        	rect = startImage.getCropRect();
        	if(rect.isEmpty())
        		rect.set(0, 0, startImage.getWidth(), startImage.getHeight());//源子不存在，则按原始尺寸处理遮罩
        }
        
        final int left = rect.top;
        Rect start = new Rect(rect);
        // Shifts by top - getHeight(); with top 0 and height 1280, the second rectangle sits 1280
        // above the first.
        int startX = 0, startY = -getHeight() + left;
        start.offset(startX, startY);
        getFromImage().setClipRects(rect, start, getWidth(), getHeight());
        
        //更新动画信息
        getToImage().setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
        
        Rect end = getToImage(true).getCropRect();
        Rect end2;
        if(end.isEmpty()) {
        	rect = new Rect(0, 0, getWidth(), getHeight());
        	end2 = new Rect(rect);
        	end = new Rect(rect);
        }
        else {
        	end2 = new Rect(end);
        }
        
        startX = 0;
        // The incoming rectangle moves down by getHeight() - top, so a crop rect with top 0 starts
        // one full frame height below end2.
        startY = getHeight() - left;
        end.offset(startX, startY);
        getToImage().setClipRects(end, end2, getWidth(), getHeight());
		
		return true;
	}

	@Override
	public Transition copy(ImageObject fromImage, ImageObject toImage) {
		return new TransitionUp(fromImage, toImage, duration);
	}

	public static final Parcelable.Creator<TransitionUp> CREATOR = new Parcelable.Creator<TransitionUp>() {

		@Override
		public TransitionUp createFromParcel(Parcel source) {
			TransitionUp r = new TransitionUp();
			r.readFromParcel(source);
			return r;
		}

		@Override
		public TransitionUp[] newArray(int size) {
			return new TransitionUp[size];
		}
	};
}

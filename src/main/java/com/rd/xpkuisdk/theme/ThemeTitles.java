/*
 * Keeps a theme's list of titles, each with bounds, timing and animation keyframes. findTitle
 * finds the title visible at a time and writes its area as fractions of TitleManager's default
 * size. toMediaObject turns every title's PNG into a timed subtitle overlay, animated when its
 * keyframes call for it, grouped as one MediaObject.
 */
package com.rd.xpkuisdk.theme;

import android.graphics.Rect;
import android.graphics.RectF;

import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.MediaObjectGroup;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;

import java.util.ArrayList;
import java.util.List;

public final class ThemeTitles {

	private int zoom;
	/**
	 * 字幕集合
	 */
	private ArrayList<TitleInfo> titles;

	/**
	 * @return the zoom
	 */
	public int getZoom() {
		return zoom;
	}

	/**
	 * @param zoom the zoom to set
	 */
	public void setZoom(int zoom) {
		this.zoom = zoom;
	}
	public ThemeTitles() {
		zoom = 1;
	}

	/**
	 * 添加字幕 <br>
	 * 同时会更新为字幕开始的时间
	 *
	 * @param title 字幕
	 */
	public void addTitle(TitleInfo title) {
		// Keeps the smallest begin time seen, starting from the field's initial 0, then appends
		// the title, creating the list on first use.
		beginTime = Math.min(beginTime, title.beginTime);
		getTitles().add(title);
	}

	private int beginTime;
	private int duration;
	/**
	 * 0 for the head (piantou) titles, 2 for the end titles.
	 */
	private int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the duration
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * @param duration the duration to set
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public String toString() {
		return "ThemeTitlesInfo [begintime=" + beginTime + ", duration="+ duration + "]";
	}

	/**
	 * 查找在给定时间显示的字幕; rect 不为空时写入字幕的相对区域
	 */
	public TitleInfo findTitle(int time, int lefttime, RectF rect) {
		if (null != titles) {
			int t = 0;
			int z = 0;
			for (TitleInfo title : titles) {
				// A title shows from lefttime plus its begin time through that plus its duration,
				// both ends inclusive, and the first match in list order wins.
				t = lefttime + title.beginTime;
				z = t + title.duration;
				if (time >= t && time <= z) {
					if (null == rect)
						return title;
					Rect cr = null;
					if (title.isMoving()) {
						// toRect hands back the start parameter's own cached Rect, so the clamping
						// below writes into it until its next toRect call.
						cr = title.getAnimations().get(0).getStart().toRect(true);
						Rect r1 = title.getAnimations().get(0).getEnd().toRect(true);
						// A moving title's area is the union of its start and end rects, clamped
						// to 0 through the default width and height.
						cr.left = Math.max(0, Math.min(cr.left, r1.left));
						cr.right = Math.min(TitleManager.defaultWidth,Math.max(cr.right, r1.right));
						cr.top = Math.max(0, Math.min(cr.top, r1.top));
						cr.bottom = Math.min(TitleManager.defaultHeight,Math.max(cr.bottom, r1.bottom));
					} else if (title.getAnimations() == null || title.getAnimations().isEmpty()) {
						cr = new Rect(title.getX(), title.getY(), title.getX() + title.getWidth(), title.getY() + title.getHeight());
					} else {
						cr = title.getAnimations().get(0).getStart().toRect(true);
					}

					// Divides by the default size, so a left edge at a quarter of
					// TitleManager.defaultWidth becomes 0.25.
					rect.left = cr.left / (float) TitleManager.defaultWidth;
					rect.right = cr.right / (float) TitleManager.defaultWidth;
					rect.top = cr.top / (float) TitleManager.defaultHeight;
					rect.bottom = cr.bottom / (float) TitleManager.defaultHeight;

					return title;
				}

			}
		}
		return null;
	}

	/**
	 * @return the titles
	 */

	private List<TitleInfo> getTitles() {
		if (null == titles)
			titles = new ArrayList<>();
		return titles;
	}

	/**
	 * 简单的点来划分动画的区域
	 */
	public static class AnimationParam {
		/**
		 * 中心X点
		 */
		public int x;
		/**
		 * 中心Y点
		 */
		public int y;
		/**
		 * 点的宽
		 */
		public int width;
		/**
		 * 点的高
		 */
		public int height;

		/**
		 * Compares only position and size; alpha, scale and anchor sizes are ignored.
		 */
		public boolean isSameAs(AnimationParam arg) {
			return x == arg.x && y == arg.y && width == arg.width && height == arg.height;
		}

		public int anchorWidth;
		public int anchorHeight;
		/**
		 * 透明度
		 */
		public int alpha;
		/**
		 * 缩放
		 */
		public int scale;

		/**
		 * Returns the same Rect instance on every call, refilled each time, so callers that keep
		 * it see later changes.
		 */
		public Rect toRect(boolean isLeftTopAnchor) {
			fillRect(isLeftTopAnchor, cachedRect);
			return cachedRect;
		}

		private Rect cachedRect = new Rect();

		/**
		 * 填充区域; isLeftTopAnchor 为 true 时以 x, y 为中心计算
		 */
		public void fillRect(boolean isLeftTopAnchor, Rect rect) {
			// In this mode x, y is the center, e.g. x 100 and width 40 give left 80 and right 120.
			if (isLeftTopAnchor) {
				rect.left = x - width / 2;
				rect.top = y - height / 2;
				int left = x - anchorWidth / 2;
				int top = y - anchorHeight / 2;
				// The anchor-based edge replaces the centered one only when it lies at or beyond
				// the default height or width.
				if (top >= TitleManager.defaultHeight) {
					rect.top = top;
				}
				if (left >= TitleManager.defaultWidth) {
					rect.left = left;
				}
				rect.right = rect.left + width;
				rect.bottom = rect.top + height;
			} else {
				// Otherwise x, y is the top-left corner.
				rect.set(x, y, x + width, y + height);
			}
		}

		@Override
		public String toString() {
			return String.format("AnimationParam [%d,%d,%d,%d],[a:%d,s:%d]", x, y, width, height, alpha, scale);
		}
	}

	/**
	 * 动画属性
	 */
	public static class AnimationsInfo {
		/**
		 * 开始时间
		 */
		public int beginTime;
		/**
		 * 该动画持续时间
		 */
		public int duration;

		@Override
		public String toString() {
			return String.format("AnimationsInfo [b:%d,d:%d],start:%s,end:%s", beginTime, duration, start, end);
		}

		/**
		 * Still means start and end share position and size, even if alpha or scale change.
		 */
		public boolean isStill() {
			return start.isSameAs(end);
		}

		/**
		 * @param beginTime the beginTime to set
		 */
		public void setBeginTime(int beginTime) {
			this.beginTime = beginTime;
		}

		/**
		 * @return the duration
		 */
		public int getDuration() {
			return duration;
		}

		/**
		 * @param duration the duration to set
		 */
		public void setDuration(int duration) {
			this.duration = duration;
		}

		private AnimationParam start;
		private AnimationParam end;

		/**
		 * @return the start
		 */
		public AnimationParam getStart() {
			return start;
		}

		/**
		 * @param start the start to set
		 */
		public void setStart(AnimationParam start) {
			this.start = start;
		}

		/**
		 * @return the end
		 */
		public AnimationParam getEnd() {
			return end;
		}

		/**
		 * @param end the end to set
		 */
		public void setEnd(AnimationParam end) {
			this.end = end;
		}

		/**
		 * Gives both keyframes the same size, skipping whichever is null.
		 */
		public void setSize(int width, int height) {
			if (getStart() != null) {
				getStart().width = width;
				getStart().height = height;
			}
			if (getEnd() != null) {
				getEnd().width = width;
				getEnd().height = height;
			}
		}
	}

	/**
	 * 一条字幕信息
	 */
	public static class TitleInfo {
		private String title;

		private int size;
		private String fontName;
		private String fontPath;
		/**
		 * 标题框X位置
		 */
		private int x;
		/**
		 * 标题框Y位置
		 */
		private int y;
		/**
		 * 标题框宽度
		 */
		private int width;
		/**
		 * 标题框高度
		 */
		private int height;
		private int duration;
		private List<AnimationsInfo> animations;
		private int beginTime;
		/**
		 * The PNG the title text is drawn into.
		 */
		private String path;

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		/**
		 * @param beginTime the beginTime to set
		 */
		public void setBeginTime(int beginTime) {
			this.beginTime = beginTime;
		}

		/**
		 * @param duration the duration to set
		 */
		public void setDuration(int duration) {
			this.duration = duration;
		}

		/**
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * @param title the title to set
		 */
		public void setTitle(String title) {
			this.title = title;
		}

		/**
		 * @return the fontName
		 */
		public String getFontName() {
			return fontName;
		}

		/**
		 * @param fontName the fontName to set
		 */
		public void setFontName(String fontName) {
			this.fontName = fontName;
		}

		/**
		 * @return the size
		 */
		public int getSize() {
			return size;
		}

		/**
		 * @param fontName 字体
		 * @param size     字体尺寸
		 */
		public void setFont(String fontName, int size) {
			// The font argument is stored as fontPath, which toString prints; getFontName reads
			// the separate field set by setFontName.
			this.fontPath = fontName;
			this.size = size;
		}

		/**
		 * @param x        X位置
		 * @param y        Y位置
		 * @param width    总宽
		 * @param height   总高
		 * @param isCenter 是否中心点对齐<br>
		 *                 false:左上角那个点为基准
		 */
		public void setBounds(int x, int y, int width, int height, boolean isCenter) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			// With isCenter, x and y are moved from the center to the top-left, e.g. x 200 and
			// width 100 give x 150.
			if (isCenter) {
				this.x -= this.width / 2;
				this.y -= this.height / 2;
			}
		}

		/**
		 * @return the x
		 */
		public int getX() {
			return x;
		}

		/**
		 * @return the y
		 */
		public int getY() {
			return y;
		}

		/**
		 * @return the width
		 */
		public int getWidth() {
			return width;
		}

		/**
		 * @return the height
		 */
		public int getHeight() {
			return height;
		}

		/**
		 * @return the animations
		 */
		public List<AnimationsInfo> getAnimations() {
			return animations;
		}

		public void setAnimations(List<AnimationsInfo> animations) {
			this.animations = animations;
		}

		/**
		 * True only for exactly three animations, all still and all starting at the same place,
		 * where the first fades alpha 0 to 1 and the third 1 to 0. The middle one's alpha is not
		 * checked.
		 */
		public boolean isTwoStep() {
			if (getAnimations() == null || getAnimations().size() < 3)
				return false;
			boolean isTwoStep = getAnimations().size() == 3;
			if (isTwoStep) {
				boolean isReady = getAnimations().get(0).isStill() && getAnimations().get(1).isStill() && getAnimations().get(2).isStill();
				isReady = isReady && getAnimations().get(0).getStart().isSameAs(getAnimations().get(1).getStart());
				isReady = isReady && getAnimations().get(0).getStart().isSameAs(getAnimations().get(2).getStart());
				isTwoStep = isTwoStep && isReady;
				isTwoStep = isTwoStep && getAnimations().get(0).getStart().alpha == 0;
				isTwoStep = isTwoStep && getAnimations().get(0).getEnd().alpha == 1;

				isTwoStep = isTwoStep && getAnimations().get(2).getStart().alpha == 1;
				isTwoStep = isTwoStep && getAnimations().get(2).getEnd().alpha == 0;
			}
			return isTwoStep;
		}

		/**
		 * Judged only by the first animation: moving when its start and end differ in position or
		 * size.
		 */
		public boolean isMoving() {
			if (getAnimations() == null || getAnimations().size() < 1)
				return false;
			return !getAnimations().get(0).isStill();
		}

		@Override
		public String toString() {
			return String.format("TitleInfo title:\"%s\"(%s,%d),[%d,%d,%d,%d],anim%s", title, fontPath, size, x, y, width, height, getAnimations());
		}
	}

	/**
	 * Each title becomes a flagged overlay showing its PNG at the title's size, on the timeline
	 * from its begin time for its duration.
	 */
	public MediaObject toMediaObject() {
		ArrayList<MediaObject> subs = new ArrayList<MediaObject>();
		SubtitleEffectsObject item = null;
		for (TitleInfo title : titles) {
			item = new SubtitleEffectsObject(title.getPath(), title.getWidth(), title.getHeight());
			item.setDuration(title.duration);
			item.setFlagged(true);
			if (title.getAnimations() != null) {
				// The fade-in and fade-out offsets come from the first and third animations'
				// durations. The clip rects come from the first animation.
				if (title.isTwoStep()) {
					item.setAnimationOffsets(title.getAnimations().get(0).getDuration(), title.getAnimations().get(2).getDuration());
					item.setClipRects(title.getAnimations().get(0).getStart().toRect(true), title.getAnimations().get(0).getEnd().toRect(true), title.getWidth(), title.getHeight());
					item.setRects(new Rect(0, 0, title.getWidth(), title.getHeight()), null);
				} else {
					// Titles whose animations are neither two-step nor moving get no animation
					// settings here.
					if (title.isMoving()) {
						item.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
						item.setClipRects(title.getAnimations().get(0).getStart().toRect(true), title.getAnimations().get(0).getEnd().toRect(true), title.getWidth(), title.getHeight());
						item.setRects(new Rect(0, 0, title.getWidth(), title.getHeight()), null);
					}
				}
			}
			item.setTimelineRange(title.beginTime, title.beginTime + title.duration);
			subs.add(item);
		}
		return new MediaObjectGroup(subs);
	}
}

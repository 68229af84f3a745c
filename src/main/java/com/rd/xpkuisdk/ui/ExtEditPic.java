package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Text field of the text picture screen. Its background colour, text colour, alignment side and
 * font file make up the picture, and its drawing becomes the saved image. Starts as white text on
 * black.
 */
public class ExtEditPic extends EditText {
	private int bgColor;
	private int side;
	private String ttfPath = "";
	private ArrayList<String> lines = new ArrayList<String>();

	public ExtEditPic(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextColor(Color.WHITE);
		setBgColor(Color.BLACK);
	}

	public void setBgColor(int color) {
		bgColor = color;
		setBackgroundColor(color);
	}

	public int getBgColor() {
		return bgColor;
	}

	public int getTxColor() {
		return getCurrentTextColor();
	}

	public void setSide(int side) {
		this.side = side;
	}

	public int getSide() {
		return side;
	}

	public void setTtfPath(String ttfPath) {
		this.ttfPath = ttfPath;
	}

	public String getTtfPath() {
		return ttfPath;
	}

	/**
	 * The complete lines of the text, those ended by a line break.
	 */
	public void setLines(ArrayList<String> lines) {
		this.lines = lines;
	}
}

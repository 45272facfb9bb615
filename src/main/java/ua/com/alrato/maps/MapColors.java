/*
 * Enumerates seven map drawing colors, each parsed once from an #AARRGGBB string, so the leading
 * byte of each string sets that color's transparency.
 */
package ua.com.alrato.maps;

import android.graphics.Color;

public enum MapColors {
	BLUE(Color.parseColor("#B00084FF")),
	GREEN(Color.parseColor("#FF44b549")),
	ORANGE(Color.parseColor("#90ee9f29")),
	GRAY(Color.parseColor("#B0707070")),
	PURPLE(Color.parseColor("#E0800080")),
	YELLOW(Color.parseColor("#B0ebf06f")),
	CYAN(Color.parseColor("#B000FFFF"));
	private int color;
	MapColors(int colorInit){
		this.color=colorInit;
	}
	public int getColor(){
		return color;
	}
	
}

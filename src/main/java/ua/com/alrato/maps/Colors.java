/*
 * Enumerates sixteen named colors, each holding an int color value taken from an
 * android.graphics.Color constant or given as a hex literal.
 */
package ua.com.alrato.maps;

import android.graphics.Color;

public enum Colors {
	BLUE(Color.BLUE),
	MAROON(0xFF800000),
	DARKGAY(Color.DKGRAY),
	MAGENTA(Color.MAGENTA),
	NAVY(0xFF000080),
	CYAN(Color.CYAN), 
	WHITE(Color.WHITE),
	OLIVE(0xFF808000), 
	GRAY(Color.GRAY),
	PURPLE(0xFF800080),
	TEAL(0xFF008080),
	LIGHTGRAY(Color.LTGRAY),  
	YELLOW(Color.YELLOW),
	GREEN(Color.GREEN),
	RED(Color.RED),
	BLACK(Color.BLACK);
	private int color;
	Colors(int color){
		this.color=color;
	}
	public int getColor(){
		return color;
	}
	/**
	 * Returns the color of the constant at the given ordinal. An out-of-range index such as 16 or
	 * -1 throws ArrayIndexOutOfBoundsException, and the catch turns that into this constant's own
	 * color.
	 */
	public int getColorByIndex(int index){
		int colorByIndex;
		Colors[] colors = Colors.values();
		try {
			colorByIndex = colors[index].getColor();
		} catch (IndexOutOfBoundsException e) {
			colorByIndex = this.color;
		}
		return colorByIndex;
	}
}

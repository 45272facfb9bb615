package ua.com.alrato.maps;

public enum Colors {
	BLUE(-16776961),
	MAROON(-8388608),
	DARKGAY(-12303292),
	MAGENTA(-65281),
	NAVY(-16777088),
	CYAN(-16711681), 
	WHITE(-1),
	OLIVE(-8355840), 
	GRAY(-7829368),
	PURPLE(-8388480),
	TEAL(-16744320),
	LIGHTGRAY(-3355444),  
	YELLOW(-256),
	GREEN(-16711936),
	RED(0xFFFF0000),
	BLACK(0xFF000000);;
	private int color;
	Colors(int color){
		this.color=color;
	}
	public int getColor(){
		return color;
	}
	/**
	 * Returns the color at that ordinal position; an index outside 0..15, negatives included,
	 * yields this constant's own color.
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

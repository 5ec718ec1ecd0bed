package com.tm.apps;

/**
 * A slice of {@link PieChartView}: its value, its angles and, where it has one, its own colour.
 */
class PieSlice {

	private final float value;
	private Integer color;
	private int start;
	private int end;

	PieSlice(float value) {
		this.value = value;
	}

	float getValue() {
		return value;
	}

	Integer getColor() {
		return color;
	}

	void setColor(int color) {
		this.color = color;
	}

	int getStart() {
		return start;
	}

	void setStart(int start) {
		this.start = start;
	}

	int getEnd() {
		return end;
	}

	void setEnd(int end) {
		this.end = end;
	}
}

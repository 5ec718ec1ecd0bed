/*
 * Pairs an integer id with a text label, both fixed at construction.
 */
package com.tm.ui;

public class IdLabel {
	private int id;
	private String label;

	public IdLabel(int id, String label) {
		this.id = id;
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public int getId() {
		return id;
	}
}

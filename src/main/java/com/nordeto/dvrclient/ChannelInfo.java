package com.nordeto.dvrclient;

/**
 * One channel of the connected device: its position and its video size.
 */
public class ChannelInfo {
	private int index;
	private String name;
	private int width;
	private int height;

	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
}

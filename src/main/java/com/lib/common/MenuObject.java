package com.lib.common;

/**
 * One menu entry, a town hall: its Name is the title its grid shows.
 */
public class MenuObject {
	public String Name;

	public MenuObject(String name) {
		Name = name;
	}
}

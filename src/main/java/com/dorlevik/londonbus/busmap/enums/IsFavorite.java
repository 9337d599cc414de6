/*
 * Favourite flag whose name string, "YES" or "NO", is what gets written to the favorite column.
 */
package com.dorlevik.londonbus.busmap.enums;

public enum IsFavorite {
	YES,
	NO;
}

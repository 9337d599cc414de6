/*
 * Journey modes, each carrying a number string that toString returns instead of the constant name;
 * for example BUS.toString() gives "5".
 */
package com.dorlevik.londonbus.busmap.enums;

public enum JourneyOptions {
	
	TUBE("2"), 
	DLR("1"), 
	BUS("5"),
	RAIL("0"),
	OVERGROUND("3");
	
	private String mOptionNumber;
	
	JourneyOptions(String number) {
		mOptionNumber = number;
	}
	
	
	@Override
	public String toString(){
		return mOptionNumber;
	}
	
}

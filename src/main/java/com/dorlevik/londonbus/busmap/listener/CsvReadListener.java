/*
 * Callback pair marking the start and end of reading CSV data.
 */
package com.dorlevik.londonbus.busmap.listener;

public interface CsvReadListener
{
	public void ReadingCsv();
	
	public void FinishReadCsv();
}

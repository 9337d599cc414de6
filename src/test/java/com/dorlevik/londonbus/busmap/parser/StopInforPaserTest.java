/*
 * Checks that StopInforPaser writes the stops BusStopParser read from the csv asset to bus.csv in
 * external storage. Setup starts StandInServer, parses the asset with a listener that does
 * nothing, and waits until the parser reports it has finished. build then runs StopInforPaser on
 * that parser and returns the lines it wrote.
 */
package com.dorlevik.londonbus.busmap.parser;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;

import com.dorlevik.londonbus.Host;
import com.dorlevik.londonbus.R;
import com.dorlevik.londonbus.busmap.listener.CsvReadListener;
import com.dorlevik.londonbus.busmap.parser.BusStopParser.BusStopData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StopInforPaserTest {
	BusStopParser mParser;

	@Before
	public void parseTheStopAsset() throws Exception {
		StandInServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mParser = new BusStopParser(activity, activity.getString(R.string.csv_name), new CsvReadListener() {
			@Override
			public void ReadingCsv() {
			}

			@Override
			public void FinishReadCsv() {
			}
		});
		mParser.execute();
		// StopInforPaser works from the parser's stop list, so parsing must be complete first.
		Host.waitFor(() -> mParser.isFinished());
	}

	List<String> build() throws Exception {
		final StopInforPaser builder = new StopInforPaser(mParser);
		builder.execute();
		// The written file is read only after the task has finished.
		Host.waitFor(() -> builder.getStatus() == AsyncTask.Status.FINISHED);
		return Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "bus.csv").toPath());
	}

	@Test
	public void theWrittenStopListEqualsTheAsset() throws Exception {
		// With every stop known, the written file equals the asset line by line.
		assertEquals(Files.readAllLines(Paths.get("src/main/assets/bus_stops.csv"), StandardCharsets.UTF_8), build());
	}

	@Test
	public void aStopTheServiceDoesNotKnowIsLeftOut() throws Exception {
		// An unknown code is put at the front of the list.
		mParser.getStopList().add(0, new BusStopData("10000", "Nowhere", "null", "Nowhere", "51.5", "-0.1", "-12-"));
		List<String> rows = build();

		// The unknown stop is left out, so the count stays at 10 and the first row is still the
		// asset's first stop. Fields are joined with ';' and the routes with '-'.
		assertEquals(10, rows.size());
		assertEquals("47520;Marble Arch Station;P;Oxford Circus;51.51357;-0.15862;-7-73-98-390-", rows.get(0));
	}
}

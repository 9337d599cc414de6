package com.dorlevik.londonbus;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts the map screen at a device location near Oxford Circus and saves its window as a PNG. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class Start {
	@Test
	public void start() throws Exception {
		Bitmap window = Host.frame(Host.startMap(Host.OXFORD_CIRCUS_LAT, Host.OXFORD_CIRCUS_LON));
		try (FileOutputStream out = new FileOutputStream("target/map-screen.png")) {
			window.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

/*
 * STAND-IN for the Moonlander library, which syncs a Processing sketch to the GNU Rocket sync
 * tracker. No registry serves Moonlander, so this small replacement holds only the members the
 * sketch calls. It rebuilds no Rocket editor connection and plays no audio (the audio device is a
 * stand-in): it plays back the sync data that Rocket exports, timed by the clock from start().
 */
package moonlander.library;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import processing.core.PApplet;
import processing.data.XML;

public class Moonlander {

	// Rocket's XML export, read from the sketch's data:
	// <tracks><track name="..."><key row="0" value="0" interpolation="1"/>...</track></tracks>
	static final String SYNC_FILE = "syncdata.rocket";

	int bpm;
	int rowsPerBeat;
	HashMap<String, XML[]> tracks = new HashMap<String, XML[]>();
	long startNanos;
	double row;

	public static Moonlander initWithSoundtrack(PApplet parent, String filename, int bpm, int rowsPerBeat) {
		InputStream soundtrack = parent.createInput(filename);
		if (soundtrack == null) {
			throw new RuntimeException("Could not open the soundtrack " + filename);
		}
		try {
			soundtrack.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		Moonlander moonlander = new Moonlander();
		moonlander.bpm = bpm;
		moonlander.rowsPerBeat = rowsPerBeat;
		for (XML track : parent.loadXML(SYNC_FILE).getChildren("track")) {
			moonlander.tracks.put(track.getString("name"), track.getChildren("key"));
		}
		return moonlander;
	}

	public void start() {
		startNanos = System.nanoTime();
	}

	public void update() {
		row = (System.nanoTime() - startNanos) / 1e9 * bpm / 60 * rowsPerBeat;
	}

	public double getValue(String trackName) {
		XML[] keys = tracks.get(trackName);
		if (keys == null || keys.length == 0) {
			return 0;
		}
		if (row < keys[0].getDouble("row")) {
			return keys[0].getDouble("value");
		}
		int k = 0;
		while (k + 1 < keys.length && keys[k + 1].getDouble("row") <= row) {
			k++;
		}
		double value = keys[k].getDouble("value");
		if (k + 1 == keys.length) {
			return value;
		}
		double t = (row - keys[k].getDouble("row")) / (keys[k + 1].getDouble("row") - keys[k].getDouble("row"));
		switch (keys[k].getInt("interpolation")) {
		case 0: // step
			t = 0;
			break;
		case 2: // smooth
			t = t * t * (3 - 2 * t);
			break;
		case 3: // ramp
			t = t * t;
			break;
		default: // linear
		}
		return value + (keys[k + 1].getDouble("value") - value) * t;
	}
}

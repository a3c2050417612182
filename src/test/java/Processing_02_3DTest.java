import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PMatrix3D;
import processing.core.PVector;
import processing.data.FloatList;
import processing.data.XML;
import processing.opengl.PGraphics3D;

/** Runs the sketch in a real P3D window (under Xvfb on a headless machine). */
class Processing_02_3DTest {

	/** The sketch as the program runs it; after three frames it keeps what it showed and stops. */
	static class Watched extends Processing_02_3D {
		Runnable scene; // set: a sketch that calls a public scene from draw()
		PVector firstParticle;
		float angle;
		volatile int[] shot;

		public void draw() {
			if (scene == null) {
				super.draw();
			} else {
				background(0);
				ortho();
				translate(width / 2, height / 2, 0);
				scene.run();
			}
			if (frameCount == 1) {
				firstParticle = particlePositions[0];
			}
			if (frameCount == 3) {
				PMatrix3D m = getMatrix((PMatrix3D) null);
				angle = atan2(m.m02, m.m00);
				loadPixels();
				noLoop();
				shot = pixels.clone();
			}
		}
	}

	static final Map<String, Watched> RUNS = new HashMap<String, Watched>();

	/** Runs the sketch with the shipped data, or with "rock" held at one value. */
	static Watched run(String rock) throws Exception {
		Watched sketch = RUNS.get(rock);
		if (sketch == null) {
			sketch = new Watched();
			String[] args = { "Processing_02_3D" };
			if (rock != null) {
				Path dir = Files.createTempDirectory("sketch");
				Files.createDirectories(dir.resolve("data"));
				Files.writeString(dir.resolve("data/syncdata.rocket"), "<tracks><track name=\"rock\"><key row=\"0\" value=\""
						+ rock + "\" interpolation=\"0\"/></track></tracks>");
				args = new String[] { "--sketch-path=" + dir, "Processing_02_3D" };
			}
			RUNS.put(rock, start(sketch, args));
		}
		return sketch;
	}

	static Watched start(Watched sketch, String... args) throws InterruptedException {
		PApplet.runSketch(args, sketch);
		for (int i = 0; sketch.shot == null; i++) {
			assertTrue(i < 600, "the sketch drew no frames");
			Thread.sleep(100);
		}
		return sketch;
	}

	static int lit(int[] shot) {
		int n = 0;
		for (int c : shot) {
			n += (c & 0xffffff) != 0 ? 1 : 0;
		}
		return n;
	}

	/** Bands of rows with something drawn, split by at least 20 empty rows. */
	static int bands(Watched sketch) {
		int bands = 0, empty = 20;
		for (int y = 0; y < sketch.height; y++) {
			boolean any = false;
			for (int x = 0; x < sketch.width; x++) {
				any |= (sketch.shot[y * sketch.width + x] & 0xffffff) != 0;
			}
			bands += any && empty >= 20 ? 1 : 0;
			empty = any ? 0 : empty + 1;
		}
		return bands;
	}

	/** Drawing n as the sketch reads it: each segment's start followed by its end. */
	static ArrayList<PVector> outline(Processing_02_3D sketch, int n) {
		ArrayList<PVector> starts = new ArrayList<PVector>(), ends = new ArrayList<PVector>();
		sketch.parsePointsFromXML(sketch.loadXML("drawing" + n + ".svg"), starts, ends);
		ArrayList<PVector> segments = new ArrayList<PVector>();
		for (int i = 0; i < starts.size(); i++) {
			segments.add(starts.get(i));
			segments.add(ends.get(i));
		}
		return segments;
	}

	/** Within one sphere of the outline: the crossing's epsilon stretches flat segments a little. */
	static boolean onOutline(float x, float y, ArrayList<PVector> segments) {
		PVector p = new PVector(x, y);
		for (int i = 0; i < segments.size(); i += 2) {
			PVector a = segments.get(i), ab = PVector.sub(segments.get(i + 1), a);
			float t = PApplet.constrain(PVector.sub(p, a).dot(ab) / ab.magSq(), 0, 1);
			if (PVector.dist(PVector.add(a, ab.mult(t)), p) < 1) {
				return true;
			}
		}
		return false;
	}

	/** Front view (x, y) traces drawing a, the quarter turn (z, y) traces drawing b. */
	static void assertFormation(Processing_02_3D sketch, int a, int b) {
		ArrayList<PVector> outlineA = outline(sketch, a), outlineB = outline(sketch, b);
		assertEquals(700, sketch.particlePositions.length);
		for (PVector p : sketch.particlePositions) {
			assertTrue(onOutline(p.x, p.y, outlineA), "front view off drawing " + a + ": " + p);
			assertTrue(onOutline(p.z, p.y, outlineB), "side view off drawing " + b + ": " + p);
		}
	}

	// Job 1
	@Test
	void startsTheDemo() throws Exception {
		Watched sketch = run(null);
		assertEquals(1920, sketch.width);
		assertEquals(1080, sketch.height);
		assertTrue(sketch.g instanceof PGraphics3D);
		assertNotNull(sketch.moonlander);
		assertEquals(0, sketch.rotCount);
		assertTrue(sketch.sevenSeg.hasKey("a"));
		assertTrue(lit(sketch.shot) > 1000, "no spheres on screen");
	}

	// Job 2
	@Test
	void formationTracesTheTwoDrawings() throws Exception {
		Watched sketch = run(null);
		assertFormation(sketch, 1, 2);
		// each half is 350 particles spread evenly along its own drawing, seen from its own side
		for (int half = 0; half < 2; half++) {
			ArrayList<PVector> segments = outline(sketch, half + 1);
			float length = 0, walked = 0;
			for (int i = 0; i < segments.size(); i += 2) {
				length += PVector.dist(segments.get(i), segments.get(i + 1));
			}
			for (int i = half * 350 + 1; i < half * 350 + 350; i++) {
				PVector p = sketch.particlePositions[i - 1], q = sketch.particlePositions[i];
				float step = half == 0 ? PApplet.dist(p.x, p.y, q.x, q.y) : PApplet.dist(p.z, p.y, q.z, q.y);
				assertTrue(step <= length / 349 + 1e-3f, "uneven step " + step);
				walked += step;
			}
			assertTrue(walked > 0.95f * length, "particles cover " + walked + " of " + length);
		}
	}

	// Job 3: the rock value folded into 0..2..0 turns the formation 0..90 degrees
	@Test
	void swingFollowsRock() throws Exception {
		assertEquals(1.5f / 4 * PApplet.PI, run("2.5").angle, 1e-4f);
		assertEquals(0.5f / 4 * PApplet.PI, run("4.5").angle, 1e-4f);
		assertEquals(PApplet.QUARTER_PI, run("33").angle, 1e-4f);
	}

	// Job 4
	@Test
	void formationRefreshesEveryTwoRockUnits() throws Exception {
		Watched sketch = run("2.5");
		assertEquals(1, sketch.rotCount);
		assertFormation(sketch, 3, 2);
		assertSame(sketch.firstParticle, sketch.particlePositions[0], "reloaded while floor(rock / 2) stood still");

		sketch = run("4.5");
		assertEquals(2, sketch.rotCount);
		assertFormation(sketch, 3, 4);
	}

	// Job 5
	@Test
	void closingTextReplacesParticlesAfterRotCount15() throws Exception {
		Watched particles = run("31");
		assertEquals(15, particles.rotCount);
		assertFormation(particles, 17, 16);
		assertEquals(1, bands(particles));

		Watched text = run("33");
		assertEquals(16, text.rotCount);
		assertFormation(text, 17, 18);
		assertEquals(5, bands(text), "five story lines");
	}

	// Job 6
	@Test
	void weHaveBallsDrawsBoxAndWords() throws Exception {
		Watched sketch = new Watched();
		sketch.scene = sketch::weHaveBalls;
		int[] shot = start(sketch, "Processing_02_3D").shot;
		int white = 0;
		for (int c : shot) {
			white += (c & 0xffffff) == 0xffffff ? 1 : 0;
		}
		assertTrue(white > 100, "no box outline");
		assertTrue(lit(shot) - white > 1000, "no letters");
	}

	// Job 7
	@Test
	void checkTicksDrawLettersAndMarks() throws Exception {
		Watched sketch = new Watched();
		sketch.scene = () -> sketch.vedranCheckTicks(255, 0);
		assertTrue(lit(start(sketch, "Processing_02_3D").shot) > 1000);
	}

	@Test
	void particlesSpreadEvenlyAlongSegments() {
		Processing_02_3D sketch = new Processing_02_3D();
		sketch.PARTICLE_COUNT = 5;
		ArrayList<PVector> starts = new ArrayList<PVector>(), ends = new ArrayList<PVector>();
		// the step carries over from one segment into the next; one shorter than the step gets none
		starts.add(new PVector(0, 0));
		ends.add(new PVector(10, 0));
		starts.add(new PVector(10, 0));
		ends.add(new PVector(12, 0));
		starts.add(new PVector(12, 0));
		ends.add(new PVector(20, 0));
		PVector[] positions = sketch.particlePositionsForSegments(starts, ends);
		for (int i = 0; i < 5; i++) {
			assertEquals(new PVector(5 * i, 0), positions[i]);
		}

		// slots that rounding leaves empty repeat the last point
		sketch.PARTICLE_COUNT = 8;
		starts.clear();
		ends.clear();
		starts.add(new PVector(0, 0));
		ends.add(new PVector(1, 0));
		positions = sketch.particlePositionsForSegments(starts, ends);
		assertSame(positions[6], positions[7]);
	}

	@Test
	void pathsAreReadAndScaled() throws Exception {
		Processing_02_3D sketch = new Processing_02_3D();
		for (String svg : new String[] { "<svg><path d=\"M0 0L10 20C1 2 3 4L0 40\"/><path d=\"M20 0L30 40\"/></svg>",
				"<svg><g><path d=\"M0 0L10 20C1 2 3 4L0 40\"/><path d=\"M20 0L30 40\"/></g><path d=\"M0 0L99 9\"/></svg>" }) {
			ArrayList<PVector> starts = new ArrayList<PVector>(), ends = new ArrayList<PVector>();
			sketch.parsePointsFromXML(XML.parse(svg), starts, ends);
			// the curve element is dropped, each path's own points pair up, x is centred and scaled by y's factor
			assertEquals(2, starts.size());
			assertEquals(2, ends.size());
			assertEquals(new PVector(-52.5f, -70), starts.get(0));
			assertEquals(new PVector(-52.5f, 70), ends.get(0));
			assertEquals(new PVector(17.5f, -70), starts.get(1));
			assertEquals(new PVector(52.5f, 70), ends.get(1));
		}
	}

	@Test
	void crossingsInEitherDirectionAndAtEndpoints() {
		Processing_02_3D sketch = new Processing_02_3D();
		ArrayList<PVector> starts = new ArrayList<PVector>(), ends = new ArrayList<PVector>();
		starts.add(new PVector(0, -70));
		ends.add(new PVector(10, 70));
		starts.add(new PVector(40, 70));
		ends.add(new PVector(20, -70));
		FloatList crossings = sketch.getCrossingX(0, starts, ends);
		crossings.sort();
		assertArrayEquals(new float[] { 5, 30 }, crossings.array(), 1e-4f);
		crossings = sketch.getCrossingX(70, starts, ends);
		crossings.sort();
		assertArrayEquals(new float[] { 10, 40 }, crossings.array(), 1e-4f);
		assertEquals(0, sketch.getCrossingX(71, starts, ends).size());
		// A horizontal segment at that height gives a point on it, not NaN or infinity.
		starts.add(new PVector(10, 70));
		ends.add(new PVector(40, 70));
		for (float x : sketch.getCrossingX(70, starts, ends).array()) {
			assertTrue(x >= 10 && x <= 40, "crossing " + x);
		}
	}
}

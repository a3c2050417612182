/*
 * Builds a music-synced 3D particle show in Processing. Two SVG line drawings are sampled into
 * evenly spaced particles, and each drawing's points take their depth from where the other drawing
 * crosses the same height, so one drawing faces the viewer and the other appears after a quarter
 * turn about the vertical axis. Each frame, draw reads the Moonlander "rock" value, folds it into
 * a back-and-forth rotation and colour, and reloads a new drawing pair whenever floor(rock/2)
 * grows. From the sixteenth reload on, the particles are dropped and text lines are spelled out in
 * sphere letters read from 7seg.json. setup must run before draw because it fills
 * particlePositions and sevenSeg.
 */
import java.util.ArrayList;

import moonlander.library.Moonlander;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.FloatList;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.data.XML;

@SuppressWarnings("serial")
public class Processing_02_3D extends PApplet {

	/**
	 * Created in setup; draw calls update on it every frame before reading the "rock" track.
	 */
	Moonlander moonlander;

	// SPHERE_DIAMETER is used as scaling factor for position of spheres

	float SPHERE_DIAMETER = 5;
	int CANVAS_WIDTH = 1920;
	int CANVAS_HEIGHT = 1080;
	/**
	 * Particles per drawing; the shared position array holds two such halves.
	 */
	int PARTICLE_COUNT = 350;
	/**
	 * Every drawing's y range is scaled to exactly MIN_Y..MAX_Y, so both drawings of a pair share
	 * one height and their crossings can be matched by y.
	 */
	float MIN_Y = -70;
	float MAX_Y = 70;
	

	/**
	 * Indices 0..PARTICLE_COUNT-1 hold the first drawing, and PARTICLE_COUNT..2*PARTICLE_COUNT-1
	 * hold the second.
	 */
	PVector[] particlePositions = new PVector[PARTICLE_COUNT *2];

	PImage backgroundImg;
	
	// LETTERS
	JSONObject sevenSeg;
	
	// ROTATION COUNTER
	int rotCount = 0;

	public void settings() {
		// P3D is required for sphere, lights and rotateY used in drawing.
		size(CANVAS_WIDTH, CANVAS_HEIGHT, P3D);
	}

	public void setup() {
		rectMode(CENTER);

		// Initialize Moonlander
		moonlander = Moonlander.initWithSoundtrack(this, "soundtrack.mp3", 60, 1);

		// Start the playback
		moonlander.start();
	
		// Starts with drawing1.svg and drawing2.svg; draw later swaps in other pairs.
		setParticlePositions(1, 2);		
		
		// Each key maps to 7 strings of at least 5 characters, where '1' marks a sphere (see
		// threeDeeLetter).
		sevenSeg = loadJSONObject("7seg.json");

	}

	/**
	 * Loads drawing<img1>.svg and drawing<img2>.svg, samples both, and writes all 2*PARTICLE_COUNT
	 * entries of particlePositions.
	 */
	public void setParticlePositions(int img1, int img2) {

		XML file1 = loadXML("drawing" + str(img1) + ".svg");
		XML file2 = loadXML("drawing" + str(img2) + ".svg");

		ArrayList<PVector> lineStartPoints1 = new ArrayList<PVector>();
		ArrayList<PVector> lineEndPoints1 = new ArrayList<PVector>();
		ArrayList<PVector> lineStartPoints2 = new ArrayList<PVector>();
		ArrayList<PVector> lineEndPoints2 = new ArrayList<PVector>();

		parsePointsFromXML(file1, lineStartPoints1, lineEndPoints1);
		parsePointsFromXML(file2, lineStartPoints2, lineEndPoints2);

		PVector[] positions1 = particlePositionsForSegments(lineStartPoints1, lineEndPoints1);
		PVector[] positions2 = particlePositionsForSegments(lineStartPoints2, lineEndPoints2);

		// Drawing 1 keeps its own x and y, and its z is the x where drawing 2 crosses that same y;
		// the list is shuffled, so get(0) is a random crossing.
		for (int i = 0; i < positions1.length; i++) {
			PVector pos1 = positions1[i];
			FloatList crossingX = getCrossingX(pos1.y, lineStartPoints2, lineEndPoints2);
			particlePositions[i] = new PVector(pos1.x, pos1.y, crossingX.get(0));
		}

		for (int i = 0; i < positions2.length; i++) {
			PVector pos2 = positions2[i];
			FloatList crossingX = getCrossingX(pos2.y, lineStartPoints1, lineEndPoints1);
			// Mirror of the loop above: drawing 2's own x goes to z, and drawing 1's crossing x
			// becomes the particle's x.
			particlePositions[PARTICLE_COUNT + i] = new PVector(crossingX.get(0), pos2.y, pos2.x);
		}

	}

	// Places PARTICLE_COUNT particles evenly along the segments,
	// relative to their length
	public PVector[] particlePositionsForSegments(ArrayList<PVector> lineStartPoints, ArrayList<PVector> lineEndPoints) {

		// Walks the segments in order, and r carries how far into the next segment the following
		// sample falls. Example with stepSize 10: a 25-long segment at r=0 gives k=2 and samples
		// at 0, 10 and 20, then r=0+20+10-25=5, so the next segment starts sampling 5 units in.
		PVector[] retArr = new PVector[PARTICLE_COUNT];
		int particlePositionStepper = 0;
		float totalLength = 0;

		// Calculate full length of line
		for (int i = 0; i < lineStartPoints.size(); i++) {
			totalLength += PVector.dist(lineStartPoints.get(i), lineEndPoints.get(i));
		}
		// Dividing by PARTICLE_COUNT-1 puts the first sample at the start of the line and the last
		// near its end, for example a total length of 349 gives a step of 1.
		float stepSize = totalLength / (PARTICLE_COUNT - 1);

		float r = 0;
		for (int i = 0; i < lineStartPoints.size(); i++) {

			float l = PVector.dist(lineEndPoints.get(i), lineStartPoints.get(i));
			int k = floor((l - r) / stepSize);
			for (int k_i = 0; k_i <= k; k_i++) {
				PVector direction = PVector.sub(lineEndPoints.get(i), lineStartPoints.get(i)).normalize();
				PVector p = PVector.add(PVector.add(lineStartPoints.get(i), PVector.mult(direction, r)),
						PVector.mult(direction, (k_i) * stepSize));
				retArr[particlePositionStepper] = p;
				particlePositionStepper++;
			}
			// Starting value for segments starting within gap
			r = r + k * stepSize + stepSize - l;
		}

		// When float rounding yields fewer than PARTICLE_COUNT samples, the remaining slots repeat
		// the last point.
		while (particlePositionStepper < PARTICLE_COUNT) {
			retArr[particlePositionStepper] = retArr[particlePositionStepper - 1];
			particlePositionStepper++;
		}

		return retArr;
	}

	/**
	 * Reads each path's "d" attribute as "M x y L x y ..." and fills the two lists so that index i
	 * is one segment. The same PVector objects are shared by both lists and allPoints, so the
	 * normalisation at the end rescales the segments in place.
	 */
	public void parsePointsFromXML(XML file, ArrayList<PVector> lineStartPoints,
			ArrayList<PVector> lineEndPoints) {
		float minY = 1000000;
		float maxY = -1000000;
		float minX = 1000000;
		float maxX = -1000000;
		ArrayList<PVector> allPoints = new ArrayList<PVector>();
		
		// Only the first <g> child is searched; otherwise paths are taken straight from the root.
		XML potentialG = file.getChild("g");
		XML[] paths;
		if(potentialG == null){// if there's no g node, find paths from root node
			paths = file.getChildren("path");
		}else{
			paths = potentialG.getChildren("path");
		}
		for (int i = 0; i < paths.length; i++) {
			XML path = paths[i];

			String pathStr = path.getString("d");

			String[] pathElements = split(pathStr, "L");

			PVector previousPoint = null;

			for (int j = 0; j < pathElements.length; j++) {
				String pathElem = pathElements[j];
				if (pathElem.charAt(0) == 'M') {
					pathElem = pathElem.substring(1);
				}
				String[] pointCoords = split(pathElem, " ");
				// Elements that do not split into exactly two space-separated numbers are skipped.
				if (pointCoords.length == 2) {
					PVector newPoint = new PVector(parseFloat(pointCoords[0]), parseFloat(pointCoords[1]));
					if (previousPoint != null) {
						lineEndPoints.add(newPoint);
					}
					lineStartPoints.add(newPoint);
					allPoints.add(newPoint);
					previousPoint = newPoint;
					minY = min(minY, newPoint.y);
					maxY = max(maxY, newPoint.y);
					minX = min(minX, newPoint.x);
					maxX = max(maxX, newPoint.x);
				}
			}
			// Every point was added as a start, but a path's last point starts no segment.
			// Example: "M0 0L10 0L10 5" leaves starts (0,0),(10,0) and ends (10,0),(10,5).
			lineStartPoints.remove(lineStartPoints.size() - 1);
		}

		// Center wrt x coordinate
		float xOffset = (maxX + minX) / 2;

		// Scale Y coordinate from MIN to MAX
		float yScalar = (MAX_Y - MIN_Y) / (maxY - minY);

		// y maps minY to MIN_Y and maxY to MAX_Y; x is centred, then scaled by the same factor to
		// keep proportions. Example: y spanning 0..200 gives yScalar 0.7, and y=100 becomes 0.
		for (PVector v : allPoints) {
			v.y = MIN_Y + (MAX_Y - MIN_Y) * (v.y - minY) / (maxY - minY);
			v.x = v.x - xOffset;
			v.x = v.x * yScalar;
		}

	}

	// Returns list of x coordinates which y crosses in that point
	public FloatList getCrossingX(float y, ArrayList<PVector> segmentStartPoints,
			ArrayList<PVector> segmentEndPoints) {
		FloatList crossingX = new FloatList();
		for (int i = 0; i < segmentStartPoints.size(); i++) {
			float x1 = segmentStartPoints.get(i).x;
			float y1 = segmentStartPoints.get(i).y;
			float x2 = segmentEndPoints.get(i).x;
			float y2 = segmentEndPoints.get(i).y;

			float epsilon = 0.01f;
			// The test accepts either segment direction. Epsilon lets a y that lands on an
			// endpoint count. A horizontal segment has no single crossing, so a random point on it
			// is taken.
			if ((y > (y1 - epsilon) && y < (y2 + epsilon)) || (y < (y1 + epsilon) && y > (y2 - epsilon))) {
				// Linear interpolation along the segment, for example (0,0)-(10,20) at y=5 gives
				// x=2.5.
				float x = y1 == y2 ? lerp(x1, x2, random(1)) : (y - y1) * (x2 - x1) / (y2 - y1) + x1;
				crossingX.append(x);
			}
		}

		// Shuffled so callers taking the first entry get a random crossing.
		crossingX.shuffle();

		return crossingX;
	}

	public void draw() {
		// Update the controller each draw cycle
		moonlander.update();

		ortho();
		background(0);

		// Drives rotation, colour, formation reloads and the switch to text.
		float rockValue = (float) moonlander.getValue("rock");

		// GRAPHICS FROM HERE

		ambientLight(255, 255, 255);
		translate(width / 2, height / 2, 0);

		// Fold the rock value into a 0 -> 2 -> 0 ping-pong
		float pingPongRock = rockValue % 2;
		// Odd halves run backwards, for example rock 3.5 gives 1.5 then 2-1.5=0.5, while rock 1.5
		// stays 1.5.
		if (floor((rockValue / 2) % 2) == 1) {
			pingPongRock = 2 - pingPongRock;
		}

		// 0..2 maps to a rotation of 0..HALF_PI
		rotateY((pingPongRock / 4) * PI);

		// As the ping-pong value goes from 0 to 2, red fades from 255 to 0 and green rises from 0
		// to 255.
		float r = map(pingPongRock, 0, 2, 255, 0);
		float g = map(pingPongRock, 0, 2, 0, 255);

		fill(r, g, 128);

		// REFRESH FORMATION EVERY 2 ROCK UNITS
		
		int newRotCount = floor(rockValue/2);
		if(newRotCount > rotCount){
			// Picks consecutive drawing numbers in alternating order, for example newRotCount 1
			// loads 3 and 2, and 2 loads 3 and 4. A falling rock value never reloads because only
			// increases pass the test.
			setParticlePositions(newRotCount + 1 + newRotCount % 2, newRotCount + 1 + (newRotCount - 1) % 2);
			rotCount = newRotCount;
		}
		
		// Particles are drawn only before the text phase begins.
		if(rotCount < 16){
			for (int i = 0; i < PARTICLE_COUNT * 2; i++) {
				PVector pos = particlePositions[i];
				drawSphere(pos);
			}
		}

		translate(-400, -200, -400);
		
		// Each line is drawn inside push/pop so writeSentence's per-letter translations don't
		// accumulate, then the origin moves 100 down for the next line.
		if(rotCount > 15){
			String[] story = {"nelli the storymaster", "tina the plotter", "rover the ball painter", "sara the runaway", "m a g m a"};
			for(int i = 0; i < 5; i++){
				pushMatrix();
				writeSentence(story[i]);
				popMatrix();
				translate(0,100,0);
			}
			
			return;
		}

	}
	
	/**
	 * Draws a white wireframe box, then yellow letters stepped 60 along x and z each, with 120
	 * marking a word gap.
	 */
	public void weHaveBalls(){
		pushMatrix();
		noFill();
		stroke(255);
		box(100, 100, 300.0f);
		popMatrix();
		translate(0,100,0);
		noStroke();
		fill(255,255,0);
		pushMatrix();
		threeDeeLetter("w");
		popMatrix();
		translate(60,0,60);
		pushMatrix();
		threeDeeLetter("e");
		popMatrix();
		translate(120,0,120);
		pushMatrix();
		threeDeeLetter("h");
		popMatrix();
		translate(60,0,60);
		pushMatrix();
		threeDeeLetter("a");
		popMatrix();
		translate(60,0,60);
		pushMatrix();
		threeDeeLetter("v");
		popMatrix();
		translate(60,0,60);
		pushMatrix();
		threeDeeLetter("e");
		popMatrix();
		translate(120,0,120);
		pushMatrix();
		threeDeeLetter("b");
		popMatrix();
		translate(60,0,60);
		pushMatrix();
		threeDeeLetter("a");
		popMatrix();
		translate(60,0,60);
		pushMatrix();
		threeDeeLetter("l");
		popMatrix();
		translate(60,0,60);
		pushMatrix();
		threeDeeLetter("l");
		popMatrix();
		translate(60,0,60);
		pushMatrix();
		threeDeeLetter("s");
		popMatrix();
	}
	
	/**
	 * Spells letters diagonally, stacks three sideways letters downward, then places six tick
	 * patterns, switching the fill between (r,g) and (g,r).
	 */
	public void vedranCheckTicks(float r, float g){

		pushMatrix();
		threeDeeLetter("g");
		popMatrix();
		translate(60,0,60);
		pushMatrix();
		threeDeeLetter("d");
		popMatrix();
		translate(60,0,60);
		pushMatrix();
		threeDeeLetter("p");
		popMatrix();
		translate(60,0,60);
		pushMatrix();
		threeDeeLetter("r");
		popMatrix();
		translate(60,0,60);
		pushMatrix();
		threeDeeLetterSideways("p");
		popMatrix();
		translate(0,60,0);
		pushMatrix();
		threeDeeLetterSideways("g");
		popMatrix();
		translate(0,60,0);
		pushMatrix();
		threeDeeLetterSideways("p");
		popMatrix();
		pushMatrix();
		drawCheckTick(false);
		popMatrix();
		translate(-200,0,-200);
		fill(g, r, 128);
		pushMatrix();
		drawCheckTick(true);
		popMatrix();
		translate(-200,0,-200);
		pushMatrix();
		fill(r, g, 128);
		drawCheckTick(true);
		popMatrix();
		fill(g, r, 128);
		translate(200,200,200);
		pushMatrix();
		drawCheckTick(false);
		popMatrix();
		translate(-200,200,-200);
		pushMatrix();
		drawCheckTick(true);
		popMatrix();
		fill(r, g, 128);
		translate(200,0,200);
		pushMatrix();
		drawCheckTick(false);
		popMatrix();
		translate(200,0,200);
		pushMatrix();
		drawCheckTick(true);
		popMatrix();
	}
	
	/**
	 * Coordinates are sphere-grid units that drawSphere scales by SPHERE_DIAMETER; both variants
	 * lay two diagonals meeting at the middle row, true spreading mainly across x and false across
	 * z.
	 */
	public void drawCheckTick(boolean truth){
		//pixel art tick
		if(truth){
			drawSphere(0,0,14);
			drawSphere(12,0,14);
			drawSphere(1,1,13);
			drawSphere(11,1,13);
			drawSphere(2,2,12);
			drawSphere(10,2,12);
			drawSphere(3,3,11);
			drawSphere(9,3,11);
			drawSphere(4,4,10);
			drawSphere(8,4,10);
			drawSphere(5,5,9);
			drawSphere(7,5,9);
			drawSphere(6,6,8);
			drawSphere(6,6,8);
			drawSphere(7,7,7);
			drawSphere(5,7,7);
			drawSphere(8,8,6);
			drawSphere(4,8,6);
			drawSphere(9,9,5);
			drawSphere(3,9,5);
			drawSphere(10,10,4);
			drawSphere(2,10,0);
			drawSphere(11,11,3);
			drawSphere(1,11,1);
			drawSphere(12,12,2);
			drawSphere(0,12,2);
		}else{
			drawSphere(14,0,0);
			drawSphere(14,0,12);
			drawSphere(13,1,1);
			drawSphere(13,1,11);
			drawSphere(12,2,2);
			drawSphere(12,2,10);
			drawSphere(11,3,3);
			drawSphere(11,3,9);
			drawSphere(10,4,4);
			drawSphere(10,4,8);
			drawSphere(9,5,5);
			drawSphere(9,5,7);
			drawSphere(8,6,6);
			drawSphere(8,6,6);
			drawSphere(7,7,7);
			drawSphere(7,7,5);
			drawSphere(6,8,8);
			drawSphere(6,8,4);
			drawSphere(5,9,9);
			drawSphere(5,9,3);
			drawSphere(4,10,10);
			drawSphere(0,10,2);
			drawSphere(3,11,11);
			drawSphere(1,11,1);
			drawSphere(2,12,12);
			drawSphere(2,12,0);
		}
	}

	public void drawSphere(PVector position) {
		drawSphere(position.x, position.y, position.z);
	}

	/**
	 * Grid units are multiplied by SPHERE_DIAMETER, so neighbouring units make touching spheres.
	 * Roughly 3% of calls switch the fill to blue and 3% to yellow, and that fill stays for later
	 * spheres until draw sets the fill again.
	 */
	public void drawSphere(float sphereX, float sphereY, float sphereZ) {
		pushMatrix();
		lights();
		shininess(0.7f);
		float n = random(100);
		if (n < 3) {
			fill(0, 0, 255);
		}
		if (n > 97) {
			fill(255, 255, 0);
		}
		emissive(100 + random(50), 100, 0);
		specular(200 + random(55), 200 + random(55), 128 + random(100));
		noStroke();
		translate(sphereX * SPHERE_DIAMETER, sphereY * SPHERE_DIAMETER, sphereZ * SPHERE_DIAMETER);
		sphere(SPHERE_DIAMETER / 2);
		
		popMatrix();
	}
	
	public JSONArray sevenSegArray(String ch){	
		return sevenSeg.getJSONArray(ch);
	}

	
	/**
	 * Row i and column j of the pattern go to (j, i, j), so a letter slants in depth along the
	 * same x/z diagonal that the letter spacing follows.
	 */
	public void threeDeeLetter(String letter){
		
		JSONArray m = sevenSegArray(letter);
		
		int i,j;
		for(i = 0; i < 7; i++){
			for(j = 0; j < 5; j++){
				String s = m.getString(i);
				if(s.charAt(j) == '1'){
					drawSphere(j, i, j);
				}
			}
		}
	}
	
	/**
	 * Transposed placement at (i, j, 0): rows run along x and the letter lies flat in the x-y
	 * plane.
	 */
	public void threeDeeLetterSideways(String letter){
		
		JSONArray m = sevenSegArray(letter);
		
		int i,j;
		for(i = 0; i < 7; i++){
			for(j = 0; j < 5; j++){
				String s = m.getString(i);
				if(s.charAt(j) == '1'){
					drawSphere(i, j, 0);
				}
			}
		}
	}
	
	public void writeSentence(String sentence){
		int i;
		for(i = 0; i < sentence.length(); i++){
			// The advance of 5.2 grid units (26 pixels) happens before every character, including
			// spaces, so a space leaves an empty letter-width gap.
			translate(SPHERE_DIAMETER * 5.2f,0,SPHERE_DIAMETER * 5.2f);
			if(sentence.charAt(i) == ' '){
				continue;
			}
			pushMatrix();
			threeDeeLetter(str(sentence.charAt(i)));
			popMatrix();
		}
	}
	
	
	

	public static void main(String[] passedArgs) {
		// --present runs the sketch full screen; extra command-line arguments are appended after
		// the sketch name.
		String[] appletArgs = new String[] { "--present", "--window-color=#666666", "--stop-color=#cccccc",
				"Processing_02_3D" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}

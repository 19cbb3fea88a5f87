/*
 * Checks the game's rules directly on a fresh Terrain for each test, without going through the
 * screens. Phone.start runs only so the game screen exists for the constructors. Shells are
 * stepped by calling update on an offscreen Graphics until activeShots reaches zero. A step cap
 * makes a stuck shell fail the test instead of hanging it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on: shell flight, hits, damage and craters, falling cannons, the AI's aim, names, zoom. */
public class RulesTest {

	private Terrain t;
	private Graphics g;

	@BeforeClass
	public static void startMidlet() {
		Phone.start();
	}

	/** A flat world 1000 wide at height 50, gravity 50, no wind, armor 100. */
	@Before
	public void flatWorld() {
		t = new Terrain(Phone.screen(), 10);
		t.setSize(1000, 100);
		t.setGrav(50);
		t.setArmor(100);
		// A larger y is higher: a y of 50 meets this ground, and 51 clears it.
		for (int x = 0; x < 1000; x++) t.ground[x] = 50;
		t.setRenderDimensions(176, 208);
		g = Image.createImage(176, 208).getGraphics();
	}

	private Cannon cannon(int index, int x, int armor) {
		// Each cannon stands on the ground at x and is registered at its index, so hits and
		// explosions can find it.
		Cannon c = new LocalPlayerCannon(Phone.screen(), t, 0, index, null);
		c.x = x;
		c.y = t.getTankHeight(x);
		c.armor = armor;
		t.setCannon(c, index);
		return c;
	}

	@Test
	public void shellFlightUnderGravityAndWind() {
		int x0 = FP.intToFP(500), y0 = FP.intToFP(51), v = FP.intToFP(2);
		assertEquals("straight up comes down where it left", 500, t.traceShot(x0, y0, 0, v));
		// A launch to the left mirrors one to the right: 660 on the right and 340 on the left add
		// up to 1000.
		int right = t.traceShot(x0, y0, v, v), left = t.traceShot(x0, y0, -v, v);
		assertEquals("range 2 vx vy / g = 160", 660, right, 5);
		assertEquals(1000, right + left, 1);
		t.setGrav(100);
		assertEquals("twice the gravity, half the range", 580, t.traceShot(x0, y0, v, v), 5);
		t.wind = FP.intToFP(2) / 100;
		assertTrue("wind pushes the shell", t.traceShot(x0, y0, 0, v) > 510);
		// A shell leaving the terrain reports the border column, 0 or 999.
		assertEquals("off the left border", 0, t.traceShot(x0, y0, -4 * v, 2 * v));
		assertEquals("off the right border", 999, t.traceShot(x0, y0, 4 * v, 2 * v));
	}

	@Test
	public void hitsTheGroundAndACannonOnceTheShellIsClear() {
		Cannon c = cannon(0, 300, 100);
		assertTrue(t.hits(100, 50, 0));
		assertFalse(t.hits(100, 51, 0));
		assertTrue(t.hits(305, c.y + 4, 8));
		// Cannons ignore a shell younger than 8 steps, so a fresh shell does not hit its own
		// cannon.
		assertFalse("a shell younger than 8 steps passes", t.hits(305, c.y + 4, 7));
		assertFalse(t.hits(307, c.y, 8));
		c.alive = false;
		assertFalse("a dead cannon is not hit", t.hits(305, c.y, 8));
	}

	@Test
	public void explosionDamagesByDistanceAndArmorAndCarvesACrater() {
		Cannon thick = cannon(0, 300, 100), thin = cannon(1, 300, 50), far = cannon(2, 700, 100), near = cannon(3, 340, 100);
		// Worked numbers from a start of 1000: thick loses 100 and thin, at half the armor, loses
		// 200. Far, 400 away, loses nothing. The crater takes ground[300] from 50 to 41 and leaves
		// ground[316] alone.
		t.clusterExplode(300, 57, null);
		assertEquals(900, thick.hits);
		assertEquals("half the armor, twice the damage", 800, thin.hits);
		assertEquals(1000, far.hits);
		assertTrue("less damage further away", near.hits > thick.hits && near.hits < 1000);
		assertEquals(41, t.ground[300]);
		assertEquals(50, t.ground[316]);
		thin.hit(1000);
		assertFalse(thin.alive);
		// Thin's burst takes another 100 from thick, which stands at the same x.
		assertEquals("a destroyed cannon bursts", 900 - 100, thick.hits);
	}

	@Test
	public void aShotgunShellThatSplitsInTheGroundIsCountedOnce() {
		// A y of 45 lies inside the ground at 50, so the shell splits at once, and activeShots
		// must still return to zero.
		t.addShot(FP.intToFP(500), FP.intToFP(45), 0, 0, Terrain.SHOT_SHOTGUN, 0, 0, null);
		for (int step = 0; step < 2000 && t.activeShots > 0; step++) t.update(g, false);
		assertEquals(0, t.activeShots);
	}

	@Test
	public void aCannonThatFallsIntoACraterTakesDamage() {
		Cannon c = cannon(0, 300, 50);
		for (int x = 280; x < 320; x++) t.ground[x] = 40;
		c.update();
		// A 10 deep crater drops the cannon from 57 to 47. The fall costs 10 * 10 * 100 / 50 = 200
		// at armor 50, leaving 800.
		assertEquals(47, c.y);
		assertEquals(1000 - 10 * 10 * 100 / 50, c.hits);
	}

	@Test
	public void anUnearthlyAiHitsATargetItCanReach() {
		AICannon ai = new AICannon(t, 0, 1, 4, 0, null);
		ai.x = 300;
		ai.y = t.getTankHeight(300);
		ai.armor = 100;
		t.setCannon(ai, 0);
		Cannon target = cannon(1, 600, 100);
		// Turns stop early once the target is down to 500 or less.
		for (int turn = 0; turn < 10 && target.hits > 500; turn++) {
			ai.doTurn();
			for (int step = 0; step < 2000 && t.activeShots > 0; step++) t.update(g, false);
		}
		assertTrue("a direct hit within ten turns", target.hits <= 500);
		assertEquals("its own shells spare it", 1000, ai.hits);
	}

	@Test
	public void playerNamesAreCutAtTenAndEmptyTakesABuiltInName() {
		GameManager gm = new GameManager(Phone.screen(), t);
		Cannon a = cannon(0, 100, 100), b = cannon(1, 200, 100), c = cannon(2, 300, 100);
		gm.addPlayer(a, "Maximilian Jr");
		// The name is cut to its first ten characters.
		assertEquals("Maximilian", a.name);
		gm.addPlayer(b, "");
		gm.addPlayer(c, "");
		assertTrue(java.util.Arrays.asList(gm.playerNames).contains(b.name));
		// Two empty names take different built-in names.
		assertNotEquals(b.name, c.name);
		assertEquals(3, gm.numPlayers);
	}

	@Test
	public void zoomOnlyOnTerrainAtLeastTwiceTheScreen() {
		t.changeScale();
		assertEquals(2, t.scale);
		t.changeScale();
		assertEquals(1, t.scale);
		t.setSize(200, 100);
		// At 200 wide, the terrain is less than twice the 176 wide screen, so the zoom stays at 1.
		t.changeScale();
		assertEquals(1, t.scale);
	}
}

/*
 * Drives the running MIDlet through the jobs in method-name order. The order matters: each job
 * starts at the menu where the previous one left it, and job09 quits the MIDlet, so it has to sort
 * last. All input goes through Phone: commands are pressed by label, keys are sent by code, and
 * changes to lcdui items are wrapped in Phone.serially so they run on the display's thread. The
 * helpers settings, choose, applySettings, newGame, humansTurn, endAsDraw and goOnToMenu are
 * combined into the jobs. After each step they check the screen's state byte to confirm the step
 * took effect.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The jobs of shared/JOBS.md, each from the MIDlet's start, driven as a player would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	@BeforeClass
	public static void startMidlet() {
		// Phone.start boots the emulator only when no MIDlet instance exists yet, so the test
		// classes in one JVM share a single running MIDlet.
		Phone.start();
	}

	private static void toMenu() {
		// Being at the menu means state 0, with the game screen current and its aboutCommand
		// attached. The command check waits until the menu's commands are in place, not just until
		// the state byte has changed.
		Phone.waitFor("the menu", () -> Phone.state() == 0 && Phone.current() == Phone.screen()
				&& Phone.commands(Phone.screen()).contains(Phone.get(Phone.screen(), "aboutCommand")));
	}

	@Test
	public void job01StartShowsTheMenuAndFireStartsPlay() {
		// As the first job, this sees the screen the MIDlet opens with.
		assertSame(Phone.screen(), Phone.current());
		assertTrue(Phone.access().isFullScreenMode());
		assertTrue(Phone.labels(Phone.screen()).containsAll(Arrays.asList("PLAY", "SETTINGS", "INSTRUCTIONS", "ABOUT", "QUIT")));
		Phone.fire();
		Form form = Phone.playerForm();
		assertEquals("Your name", form.get(0).getLabel());
		assertEquals("Player Type", form.get(1).getLabel());
		// OK adds a player with the form's defaults, and BACK leaves the player list for the menu.
		Phone.press("OK");
		Phone.press("BACK");
		toMenu();
	}

	@Test
	public void job02Instructions() {
		Phone.press("INSTRUCTIONS");
		Form form = Phone.shown(Form.class);
		assertEquals("INSTRUCTIONS", form.getTitle());
		assertEquals(6, form.size());
		// These are indices into the screen's text table, so reordering that table breaks these
		// checks.
		assertTrue(((StringItem) form.get(0)).getText().startsWith(Phone.screen().Texts[27]));
		assertTrue(((StringItem) form.get(5)).getText().contains(Phone.screen().Texts[41]));
		Phone.press("OK");
		toMenu();
	}

	@Test
	public void job03About() {
		Phone.press("ABOUT");
		Form form = Phone.shown(Form.class);
		String text = ((StringItem) form.get(0)).getText();
		assertTrue(text.contains("Version") && text.contains("Copyright"));
		Phone.press("BACK");
		toMenu();
	}

	/** Opens SETTINGS, sets each option (pairs of option and value index) with CHANGE and OK, and applies them with OK. */
	static List settings(int... choices) {
		Phone.press("SETTINGS");
		// The list is fetched only once state 1 is reached, so an earlier screen is not taken by
		// mistake.
		Phone.waitFor("the settings", () -> Phone.state() == 1);
		List list = Phone.shown(List.class);
		choose(list, choices);
		return list;
	}

	/**
	 * The choices come in option and value pairs, so an odd count reads past the end. CHANGE fills
	 * the same List with the option's values (state 9), which is why the value index is also set
	 * on list. OK then restores the options (state 1).
	 */
	private static void choose(List list, int... choices) {
		for (int i = 0; i < choices.length; i += 2) {
			int option = choices[i], value = choices[i + 1];
			Phone.serially(() -> list.setSelectedIndex(option, true));
			Phone.press("CHANGE");
			assertEquals(9, Phone.state());
			Phone.serially(() -> list.setSelectedIndex(value, true));
			Phone.press("OK");
			assertEquals(1, Phone.state());
		}
	}

	static void applySettings() {
		// OK on the settings list applies every chosen option at once. Terrain and manager fields
		// reflect the choices only after this.
		Phone.press("OK");
		toMenu();
	}

	/** PLAY, then one player of each type (0 human, 1 to 5 the AI levels) with the built-in names, then the start. */
	static void newGame(int... types) {
		Phone.press("PLAY");
		for (int i = 0; i < types.length; i++) {
			// The first player form comes from PLAY. Each further form needs ADD PLAYER on the
			// players list, which is state 6.
			if (i > 0) Phone.press("ADD PLAYER");
			Phone.playerForm();
			int type = types[i];
			// Only the type is set: the empty name makes the game pick a built-in name.
			Phone.serially(() -> Phone.screen().playerTypeChoice.setSelectedIndex(type, true));
			Phone.press("OK");
			assertEquals(6, Phone.state());
		}
		Phone.press("PLAY");
		// State 3 is the round in play. A start with one player is refused (see job05), so types
		// needs at least two entries.
		Phone.waitFor("the round", () -> Phone.state() == 3);
	}

	static LocalPlayerCannon humansTurn() {
		// The condition is polled because turns advance on the game's own thread, not on the
		// test's.
		Phone.waitFor("a human's turn", () -> Phone.screen().lpc != null && Phone.screen().lpc.myTurn);
		return Phone.screen().lpc;
	}

	static int code(int gameAction) {
		// Key codes for game actions can differ between devices, so the screen maps them.
		return Phone.screen().getKeyCode(gameAction);
	}

	/** On a human's turn, destroys every cannon and fires: the round ends with no cannon left. */
	static void endAsDraw() {
		humansTurn();
		Phone.serially(() -> {
			// This runs on the display's thread, so the cannons are not changed halfway through
			// one of its callbacks.
			for (Cannon c : Phone.manager().players) if (c != null) c.hit(100000);
		});
		// The shell then lands with no cannon alive, which ends the round in state 4 with no
		// winner.
		Phone.fire();
		Phone.waitFor("the round's end", () -> Phone.state() == 4);
	}

	/** Any key on the round-over and game-over screens until the menu. */
	static void goOnToMenu() {
		// For each screen in state 4 or 11, the loop fires once and then waits for the state to
		// change, so a single screen never takes two presses. State 0 is also accepted because the
		// last press can lead straight to the menu.
		while (Phone.state() != 0) {
			Phone.waitFor("a screen that any key passes", () -> Phone.state() == 4 || Phone.state() == 11 || Phone.state() == 0);
			byte state = Phone.state();
			if (state == 0) break;
			Phone.fire();
			Phone.waitFor("the next screen", () -> Phone.state() != state);
		}
		toMenu();
	}

	@Test
	public void job04Settings() {
		List list = settings();
		// These are the defaults, since no earlier job has applied any change.
		String[] defaults = {"Rounds 1", "Terrain Size 500", "Terrain Slope 100", "Max Wind 200", "Wind Change 40", "Gravity 50", "Tank Armor 100"};
		for (int i = 0; i < 7; i++) assertEquals(defaults[i], list.getString(i));
		Phone.serially(() -> list.setSelectedIndex(1, true));
		Phone.press("CHANGE");
		// CHANGE on Terrain Size shows the six size values in the same list, with 200 first.
		assertEquals(6, list.size());
		assertEquals("200", list.getString(0));
		Phone.serially(() -> list.setSelectedIndex(0, true));
		Phone.press("OK");
		assertEquals("Terrain Size 200", list.getString(1));
		// Rounds value 8 gives 30 rounds, slope value 0 gives grain 20, wind value 0 gives maxWind
		// 0, and wind change value 5 gives 100. Gravity value 0 gives 25, kept as intToFP(25)/1000
		// = 1638400/1000 = 1638. Armor value 6 gives 500.
		choose(list, 0, 8, 2, 0, 3, 0, 4, 5, 5, 0, 6, 6);
		applySettings();
		Terrain t = Phone.terrain();
		assertEquals(200, t.width);
		assertEquals(20, t.grain);
		assertEquals(0, t.maxWind);
		assertEquals(100, t.windChange);
		assertEquals(FP.intToFP(25) / 1000, t.grav);
		assertEquals(500, t.armor);
		assertEquals(30, Phone.manager().rounds);
		// Reopening the settings shows the defaults again, and applying them restores width 500,
		// so later jobs do not play on a 200 wide terrain.
		assertEquals(defaults[1], settings().getString(1));
		applySettings();
		assertEquals(500, Phone.terrain().width);
	}

	@Test
	public void job05Players() {
		Phone.press("PLAY");
		Phone.playerForm();
		GameScreen gs = Phone.screen();
		assertEquals(6, gs.playerTypeChoice.size());
		assertEquals("AI/computer opponent - Unearthly", gs.playerTypeChoice.getString(5));
		// Both items are changed in one serial call, before OK reads them.
		Phone.serially(() -> { gs.nameField.setString("Alice"); gs.playerTypeChoice.setSelectedIndex(5, true); });
		Phone.press("OK");
		Form players = Phone.shown(Form.class);
		assertEquals("Players", players.getTitle());
		assertEquals("Alice\n", ((StringItem) players.get(0)).getText());
		assertTrue(Phone.manager().players[0] instanceof AICannon);
		Phone.press("PLAY");
		// With one player, PLAY leaves the game on the players list.
		assertEquals("the start is refused with one player", 6, Phone.state());
		Phone.press("ADD PLAYER");
		assertEquals(2, Phone.state());
		Phone.serially(() -> gs.playerTypeChoice.setSelectedIndex(0, true));
		Phone.press("OK");
		Cannon second = Phone.manager().players[1];
		assertTrue(second instanceof LocalPlayerCannon);
		assertTrue("an empty name takes a built-in name", Arrays.asList(Phone.manager().playerNames).contains(second.name));
		assertEquals(2, players.size());
		// Ten players are accepted. The last pass adds an eleventh: the form still returns to
		// state 6, but numPlayers stays at 10.
		for (int added = 2; added <= 10; added++) {
			Phone.press("ADD PLAYER");
			Phone.playerForm();
			Phone.press("OK");
			assertEquals("an eleventh player back on the list", 6, Phone.state());
		}
		assertEquals(10, Phone.manager().numPlayers);
		Phone.press("BACK");
		toMenu();
	}

	@Test
	public void job06RoundBetweenAisAndADrawBetweenHumans() {
		// flat terrain, no wind and the lowest armor: two Unearthly AIs that repeat a shot passing just over the
		// other one can go on for ever on steep terrain; the default 500 wide terrain seldom places the two
		// closer than the 30 px an AI needs to aim
		settings(2, 0, 3, 0, 6, 0);
		applySettings();
		newGame(5, 5);
		// Two AIs may need many turns, hence the 300 second limit.
		Phone.waitFor("the round's end", () -> Phone.state() == 4, 300);
		Cannon winner = (Cannon) Phone.get(Phone.screen(), "roundWinner");
		// a shot's kill can take the shooter with it in the burst: then no one is left and the round is a draw
		for (Cannon c : Phone.manager().players) if (c != null) assertEquals(c == winner, c.alive);
		goOnToMenu();
		// Wins are counted by the time the menu is back, and a draw leaves winner null.
		if (winner != null) assertEquals(1, winner.wins);

		newGame(0, 0);
		LocalPlayerCannon human = humansTurn();
		// Power starts at 300, and UP in the normal mode adds 100.
		Phone.key(code(Canvas.UP));
		Phone.waitFor("power up by 100", () -> human.power == 400);
		// The 9 key switches to the fine mode, where DOWN takes 10 off power and RIGHT adds 1 to
		// the angle of 70.
		Phone.key('9');
		Phone.key(code(Canvas.DOWN));
		Phone.waitFor("power down by 10 in the fine mode", () -> human.power == 390);
		Phone.key(code(Canvas.RIGHT));
		Phone.waitFor("angle up by 1 in the fine mode", () -> human.angle == 71);
		Phone.key('3');
		Phone.waitFor("the cluster shell", () -> human.getSelectedWeapon() == Cannon.SHOT_CLUSTER);
		endAsDraw();
		assertNull("the round was a draw", Phone.get(Phone.screen(), "roundWinner"));
		goOnToMenu();
		// A draw credits no cannon with a win.
		for (Cannon c : Phone.manager().players) if (c != null) assertEquals(0, c.wins);
	}

	@Test
	public void job07GameOfRoundsBetweenAHumanAndAnAi() {
		// Rounds value 1 gives the 3 rounds checked below, and size value 0 gives a 200 wide
		// terrain. Wind and armor go to their first values.
		settings(0, 1, 1, 0, 3, 0, 6, 0);
		applySettings();
		newGame(0, 5);
		int rounds = 0, draws = 0;
		while (Phone.state() != 11) {
			Phone.waitFor("a human's turn or a round's end", () -> Phone.state() == 4 || Phone.screen().lpc != null && Phone.screen().lpc.myTurn, 300);
			if (Phone.state() != 4) {
				// straight up onto itself: an AI less than 30 px away never aims, so the human ends the round
				LocalPlayerCannon human = Phone.screen().lpc;
				// Each RIGHT waits for the angle to change before the next one, so no key press is
				// lost while the game thread is busy.
				while (human.angle < 90) {
					int angle = human.angle;
					Phone.key(code(Canvas.RIGHT));
					Phone.waitFor("the angle", () -> human.angle != angle);
				}
				Phone.fire();
				Phone.waitFor("the shot", () -> !Phone.screen().lpc.myTurn);
				continue;
			}
			// The round's turn thread must end before FIRE starts the next round, or the old
			// thread could still act on the new one.
			Thread turns = (Thread) Phone.get(Phone.terrain(), "turnThread");
			Phone.waitFor("the round's turn thread ends", () -> !turns.isAlive(), 10);
			rounds++;
			if (Phone.get(Phone.screen(), "roundWinner") == null) draws++;
			Phone.fire();
			Phone.waitFor("the next round or GAME OVER", () -> Phone.state() == 3 || Phone.state() == 11);
		}
		assertEquals(3, rounds);
		Cannon[] players = Phone.manager().players;
		// Each round that is not a draw gives exactly one win.
		assertEquals(rounds - draws, players[0].wins + players[1].wins);
		goOnToMenu();
		Phone.press("PLAY");
		Phone.playerForm();
		// A new game starts without the players of the previous one.
		assertEquals(0, Phone.manager().numPlayers);
		Phone.press("OK");
		Phone.press("BACK");
		toMenu();
	}

	@Test
	public void job08View() {
		settings();
		applySettings();
		newGame(0, 0);
		LocalPlayerCannon human = humansTurn();
		Terrain t = Phone.terrain();
		Phone.key('1');
		// The 1 key turns on free view, with the arrows moving the view.
		Phone.waitFor("free view moving the view", () -> (Boolean) Phone.get(Phone.screen(), "freeViewMode") && Phone.screen().moveView);
		// The step points toward the middle so the view is not blocked by a border. For example,
		// freeViewCX 100 on width 500 gives step +10 and RIGHT, which expects 110.
		int x = t.freeViewCX, step = x < t.width / 2 ? 10 : -10;
		Phone.key(code(step > 0 ? Canvas.RIGHT : Canvas.LEFT));
		Phone.waitFor("the view moves", () -> t.freeViewCX == x + step);
		assertEquals(70, human.angle);
		// The * key hands the arrows back to aiming, where RIGHT adds 10 to the angle.
		Phone.key('*');
		Phone.key(code(Canvas.RIGHT));
		Phone.waitFor("the arrows aim", () -> human.angle == 80);
		assertEquals(x + step, t.freeViewCX);
		Phone.key('7');
		// The 7 key toggles the zoom. The default 500 wide terrain is at least twice the screen,
		// so 2x is allowed.
		Phone.waitFor("2x zoom", () -> t.scale == 2);
		Phone.key('7');
		Phone.waitFor("no zoom", () -> t.scale == 1);
		endAsDraw();
		goOnToMenu();
	}

	@Test
	public void job09Quit() {
		Cannons midlet = Cannons.instance;
		Phone.press("QUIT");
		// After QUIT the MIDlet instance and its emulator context are gone, so no test that uses
		// Phone can run after this one.
		assertNull(Cannons.instance);
		assertNull(org.microemu.MIDletBridge.getMIDletContext(midlet));
	}
}

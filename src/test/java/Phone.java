/*
 * Boots MicroEmulator headless with the Cannons MIDlet once per JVM, then lets tests act on it as
 * a phone would. They can read the current Displayable and its commands by label, send key presses
 * and releases through DisplayAccess, and read the game screen's private state, gameManager and
 * terrain fields by reflection. Work on lcdui objects is posted with callSerially and awaited, so
 * it runs in order with the display's own events. Every accessor goes through Cannons.instance, so
 * start must have run first.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Starts the MIDlet in MicroEmulator once for the test JVM and drives it as a phone does. */
final class Phone {

	private Phone() {
	}

	static synchronized Cannons start() {
		if (Cannons.instance == null) {
			// The system application class loader makes the MIDlet's classes the same ones the
			// tests reference, so Cannons.instance and the casts reach the live objects.
			org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Cannons"});
			waitFor("the MIDlet is shown", () -> Cannons.instance != null && current() == Cannons.instance.gameScreen);
			// The empty call returns only after the display's thread has handled everything queued
			// before it.
			serially(() -> { });
		}
		return Cannons.instance;
	}

	static GameScreen screen() {
		return Cannons.instance.gameScreen;
	}

	static Displayable current() {
		return Display.getDisplay(Cannons.instance).getCurrent();
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(Cannons.instance).getDisplayAccess();
	}

	@SuppressWarnings("unchecked")
	static Vector<Command> commands(Displayable d) {
		// getCommands is not public, so it is called reflectively on Displayable.
		return (Vector<Command>) call(d, Displayable.class, "getCommands");
	}

	static java.util.List<String> labels(Displayable d) {
		java.util.List<String> r = new java.util.ArrayList<>();
		for (Command c : commands(d)) r.add(c.getLabel());
		return r;
	}

	static Command command(String label) {
		for (Command c : commands(current()))
			if (c.getLabel().equals(label)) return c;
		fail("no command " + label + " on " + current());
		return null;
	}

	/** Invokes the command on the current screen on the display's thread, as the phone does. */
	static void press(String label) {
		Command c = command(label);
		// The screen is captured here so the command goes to the screen it was found on, even if
		// the display changes before the queued call runs.
		Displayable d = current();
		serially(() -> access().commandAction(c, d));
	}

	/** Waits until the display shows a screen of the given class, and returns it. */
	static <T> T shown(Class<T> type) {
		waitFor("a " + type.getSimpleName() + " on the display", () -> type.isInstance(current()));
		return type.cast(current());
	}

	/** Waits until the player form asks for a name and a type. */
	static javax.microedition.lcdui.Form playerForm() {
		waitFor("the player form", () -> state() == 2 && current() instanceof javax.microedition.lcdui.Form);
		return (javax.microedition.lcdui.Form) current();
	}

	static void serially(Runnable r) {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(Cannons.instance).callSerially(() -> { r.run(); done.countDown(); });
		try {
			// If r throws, the latch is never counted down, and the assertion fails after 10
			// seconds.
			assertTrue("the display ran the call", done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void key(int code) {
		access().keyPressed(code);
		access().keyReleased(code);
	}

	static void fire() {
		key(screen().getKeyCode(Canvas.FIRE));
	}

	static byte state() {
		return (Byte) get(screen(), "state");
	}

	static GameManager manager() {
		return (GameManager) get(screen(), "gameManager");
	}

	static Terrain terrain() {
		return (Terrain) get(screen(), "terrain");
	}

	static void waitFor(String what, java.util.function.BooleanSupplier condition) {
		waitFor(what, condition, 60);
	}

	static void waitFor(String what, java.util.function.BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			// The deadline is checked only after a false result, so a condition that becomes true
			// late still passes.
			if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static Object get(Object o, String name) {
		try {
			// Only the runtime class's own fields are searched, so a field declared in a
			// superclass ends in an AssertionError.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object call(Object o, Class<?> type, String name) {
		try {
			Method m = type.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}

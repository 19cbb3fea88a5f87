/*
 * Starts the MIDlet with a German language file on the classpath and checks the texts on the menu
 * commands, the instructions form and the player form. Phone.start boots only once per JVM, so
 * this needs a JVM of its own.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import static org.junit.Assert.*;

/** Runs with src/test/lang/utf8.txt at the classpath root (its own surefire execution, see pom.xml). */
public class TranslationTest {

	@Test
	public void job10ALanguageFileReplacesTheTextsOnScreensAndCommands() {
		Phone.start();
		assertTrue(Phone.labels(Phone.screen()).containsAll(Arrays.asList("SPIELEN", "EINSTELLUNGEN", "ANLEITUNG", "ÜBER", "BEENDEN")));
		Phone.press("ANLEITUNG");
		Form form = Phone.shown(Form.class);
		assertEquals("ANLEITUNG", form.getTitle());
		// The last instructions item joins texts 39 to 41 and ends with a newline.
		assertEquals(Phone.screen().Texts[39] + Phone.screen().Texts[40] + Phone.screen().Texts[41] + "\n", ((StringItem) form.get(5)).getText());
		assertTrue(((StringItem) form.get(5)).getText().startsWith("Wind lenkt die Granaten ab."));
		Phone.press("OK");
		Phone.waitFor("the menu", () -> Phone.current() == Phone.screen());
		Phone.press("SPIELEN");
		Phone.playerForm();
		assertEquals("Dein Name", Phone.screen().nameField.getLabel());
		assertEquals("KI-Gegner - Überirdisch", Phone.screen().playerTypeChoice.getString(5));
		Phone.press("OK");
		// BACK also comes from the language file, as ZURÜCK.
		Phone.press("ZURÜCK");
		Phone.waitFor("the menu", () -> Phone.state() == 0);
	}
}

import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The start: splash, login form, its commands and the screens they open before any connection.
 */
public class StartTest {

	private Colibry app;

	@Before
	public void start() {
		Emulator.clearStores();
		app = (Colibry) Emulator.start("Colibry");
	}

	@After
	public void stop() {
		Emulator.stop();
	}

	@Test
	public void splashThenLoginForm() {
		Emulator.paint(app.loginScreen);
		Form form = (Form) Emulator.waitForTitle("Colibry IM 5.0", 5000);
		assertEquals("User *", form.get(0).getLabel());
		assertEquals("Pass *", form.get(1).getLabel());
		assertEquals("Server", form.get(2).getLabel());
		assertEquals("PollGate: ", form.get(3).getLabel());
		assertEquals("Save password?", form.get(4).getLabel());
		String commands = Emulator.describe(form);
		for (String label : new String[] { "Login", "Settings", "About", "History", "Exit" }) {
			assertTrue(commands, commands.contains(label));
		}
	}

	@Test
	public void splashProgressFillsItsShareOfTheWidth() {
		app.loginScreen.setNotice("Login ...");
		app.loginScreen.setProgress(100);
		Emulator.Shot shot = Emulator.paint(app.loginScreen);
		assertEquals(0xffffff, shot.rgb(app.loginScreen.getWidth() - 2, app.loginScreen.getHeight() - 2));
	}

	@Test
	public void loginWithoutPasswordIsRefused() {
		Emulator.setField("User *", "alice");
		Emulator.command("Login");
		assertEquals("Error: Insert username and password!", Emulator.alertText());
	}

	@Test
	public void aboutShowsItsAlert() {
		Emulator.command("About");
		assertTrue(Emulator.alertText().startsWith("Colibry IM 5.0: Design for Mobile Phone"));
	}

	@Test
	public void settingsAreSavedAndBackAfterRestart() {
		Emulator.command("Settings");
		assertEquals("Settings", Emulator.current().getTitle());
		Emulator.choose("View", "Online contacts");
		Emulator.choose("Use Content", "Yes");
		Emulator.choose("Auto Login?", "No");
		Emulator.choose("Sound Type:", "WAV file");
		Emulator.choose("Using Vibra:", "No");
		Emulator.setField("Server Port:", "5223");
		Emulator.setField("GMT+ :", "3");
		Emulator.setField("LocGMT+ :", "2");
		Emulator.setField("ChatServer:", "conference.example.org");
		Emulator.setField("ChatNick:", "ally");
		Emulator.setField("JPriority :", "5");
		Emulator.command("Save");
		assertEquals("Colibry IM 5.0", Emulator.current().getTitle());
		assertEquals(5, app.priority);

		app = (Colibry) Emulator.start("Colibry");
		Emulator.command("Settings");
		assertEquals("Online contacts", Emulator.text("View"));
		assertEquals("Yes", Emulator.text("Use Content"));
		assertEquals("No", Emulator.text("Auto Login?"));
		assertEquals("WAV file", Emulator.text("Sound Type:"));
		assertEquals("No", Emulator.text("Using Vibra:"));
		assertEquals("5223", Emulator.text("Server Port:"));
		assertEquals("3", Emulator.text("GMT+ :"));
		assertEquals("2", Emulator.text("LocGMT+ :"));
		assertEquals("conference.example.org", Emulator.text("ChatServer:"));
		assertEquals("ally", Emulator.text("ChatNick:"));
		assertEquals("5", Emulator.text("JPriority :"));
	}

	@Test
	public void settingsCancelReturnsToTheScreenBefore() {
		Emulator.command("Settings");
		Emulator.setField("GMT+ :", "7");
		Emulator.command("Cancel");
		assertEquals("Colibry IM 5.0", Emulator.current().getTitle());
		assertEquals(0, app.gmt);
	}

	@Test
	public void historyOpensEmptyAndBackKeyReturns() {
		Emulator.command("History");
		Displayable history = Emulator.current();
		assertTrue(history instanceof HistoryScreen);
		assertEquals(-1, ((HistoryScreen) history).getSelectedRow());
		Emulator.paint(history);
		Emulator.key(-12);
		assertEquals("Colibry IM 5.0", Emulator.current().getTitle());
	}

	@Test
	public void exitEndsTheMidletWithoutConnection() {
		Emulator.command("Exit");
		assertFalse(Emulator.running());
	}
}

/*
 * Runs the console browser end to end. For each test, a fresh JVM is started with a temp directory
 * as its working directory and fed commands on standard input, followed by Q. Its standard output
 * is cut into fixed-height screens, whose last line is the status. Settings files and the cache
 * land in the temp directory. Anything handed to the desktop is checked through a log file that
 * the tests poll. One test drives the navigation classes in-process instead.
 */
package com.galrolin.geminiconsolebrowser;

import static org.junit.jupiter.api.Assertions.*;

import com.galrolin.geminiclient.GeminiDocument;
import com.galrolin.geminiclient.LocalServer;
import com.galrolin.geminiconsolebrowser.screen.GeminiScreen;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
Runs Titan as its own process, one command a line on its standard input, against the local capsule.
*/
class TitanTest {
	static final String CAPSULE = "gemini://gemini.circumlunar.space/";
	static final String WELCOME = "| Titan | Enter a command...";
	/**
	 * Deleted before the tests so that a path logged by an earlier run cannot satisfy awaitOpened.
	 */
	static final Path OPENED = Path.of("stubs/desktop/opened.log");

	@TempDir
	Path dir;

	@BeforeAll
	static void startServer() throws Exception {
		LocalServer.start();
		Files.deleteIfExists(OPENED);
	}

	/** Runs Titan in dir with these commands then Q, and returns what it printed. */
	String titan(String... commands) throws Exception {
		// The child runs with this JVM's own java binary and the compiled classes. Its host
		// lookups come from stubs/hosts, and stderr is passed straight through.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djdk.net.hosts.file=" + Path.of("stubs/hosts").toAbsolutePath(),
				"-cp", Path.of("target/classes").toAbsolutePath().toString(), GeminiConsoleMain.class.getName())
				.directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Closing stdin after the commands gives the child end of input, and the trailing Q makes
		// it exit so that readAllBytes and waitFor return.
		try(OutputStream in = p.getOutputStream()) {
			in.write((String.join("\n", commands) + "\nQ\n").getBytes());
		}
		String out = new String(p.getInputStream().readAllBytes());
		// A non-zero exit fails the test and shows everything that was printed.
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	/** Each screen printed: height-2 lines, then the status line. */
	static List<List<String>> screens(String out, int height) {
		List<String> lines = List.of(out.split("\n"));
		List<List<String>> screens = new ArrayList<>();
		for(int top = 0; top + height - 1 <= lines.size(); top += height - 1)
			screens.add(lines.subList(top, top + height - 1));
		return screens;
	}

	static List<String> statuses(String out) {
		// With the default height of 25, index 23 is the status line.
		return screens(out, 25).stream().map(screen -> screen.get(23)).toList();
	}

	static void awaitOpened(String expected) throws Exception {
		// Polls for up to about ten seconds, because the desktop helper writes the log
		// asynchronously.
		for(int tries = 0; tries < 100; tries++) {
			if(Files.exists(OPENED) && Files.readAllLines(OPENED).contains(expected))
				return;
			Thread.sleep(100);
		}
		fail(expected + " was not handed to the desktop");
	}

	@Test
	void welcomeListsTheCommandsAndHBringsItBack() throws Exception {
		String out = titan("L", "H");
		// The screens are the start screen, the prompt for the URL after L, and the start screen
		// again after H; Q adds no screen.
		assertEquals(List.of(WELCOME, "| Titan", WELCOME), statuses(out));
		assertEquals("Q - quit the program", screens(out, 25).get(2).get(12));
	}

	@Test
	void typedUrlShowsNumberedFoldedLinesAndSameSiteLinksByName() throws Exception {
		String out = titan("L", "gemini.circumlunar.space/", "L", CAPSULE + "sub/page.gmi");
		assertEquals(List.of(WELCOME, "| Titan", "| Titan | " + CAPSULE, "| Titan", "| Titan | " + CAPSULE + "sub/page.gmi"),
				statuses(out));
		List<String> page = screens(out, 25).get(2);
		assertEquals(" 1 # Sample capsule", page.get(0));
		assertEquals(" 3 tests.", page.get(2));
		// A link on the same host is shown only by its label, while a link to another host keeps
		// its URL before the label.
		assertEquals(" 4 => A page in a subfolder", page.get(3));
		assertEquals(" 6 => An old address that redirects", page.get(5));
		assertEquals(" 7 => gemini://pubnix.example/~member/spacewalk.gmi Spacewalk on another host", page.get(6));
		assertEquals("13   | box  |   preformatted, kept as it is", page.get(12));
		assertEquals("18 one as well.", page.get(17));
		for(String line : page)
			assertTrue(line.stripTrailing().length() <= 80, line);
	}

	@Test
	void linkNumberFollowsEachKindOfLinkOrSaysWhyNot() throws Exception {
		String out = titan("L", CAPSULE, "4N", "2N", "<", "3N", "5N", "<", "6N", "xN", "0N", "99N", "1N");
		assertEquals(List.of(WELCOME, "| Titan", "| Titan | " + CAPSULE,
				"| Titan | " + CAPSULE + "sub/page.gmi", "| Titan | " + CAPSULE + "sub/other.gmi",
				"| Titan | " + CAPSULE + "sub/page.gmi", "| Titan | " + CAPSULE + "index.gmi",
				"| Titan | " + CAPSULE + "sub/", "| Titan | " + CAPSULE + "index.gmi",
				"| Titan | " + CAPSULE + "sub/page.gmi",
				"| x is not a number", "| Line number must be greater than zero",
				"| The document is fewer than 99 lines long", "| Line 1 is not a link!"), statuses(out));
	}

	@Test
	void relativeLinkOnAHostWithoutPathGoesUnderTheRoot() {
		GeminiDocument doc = new GeminiDocument("gemini://gemini.circumlunar.space");
		doc.setHeaders("20 text/gemini\r\n");
		// This runs in this JVM through static calls, placing a screen whose URL has no path
		// before navigating relatively.
		History.navigateToNewScreen(new GeminiScreen(doc.getURL(), 1965, doc));
		Navigation.navigate("sub/page.gmi", new ConsoleBuffer(), History.currentScreen());
		assertEquals(CAPSULE + "sub/page.gmi", ((GeminiScreen) History.currentScreen()).getURL());
	}

	@Test
	void pagingJumpsAndSearchMoveThroughThePage() throws Exception {
		Files.writeString(dir.resolve("titan.ini"), "console.height=8\n");
		// With a height of 8, each screen shows 6 page lines. D moves the top from 1 to 5, d to 8,
		// u back to 5, U to 1, G to 15, gg to 1 and 12G to 12. The three searches leave the top at
		// 12 and only report in the status line.
		String out = titan("L", CAPSULE, "D", "d", "u", "U", "G", "gg", "12G", "/needle", "/capsule", "/nothing");
		List<List<String>> screens = screens(out, 8);
		List<String> tops = screens.stream().skip(2).map(screen -> screen.get(0).substring(0, 2)).toList();
		assertEquals(List.of(" 1", " 5", " 8", " 5", " 1", "15", " 1", "12", "12", "12", "12"), tops);
		// skip(10) reaches the three search screens; with a height of 8, index 6 is the status
		// line.
		assertEquals(List.of("Found match on line 19", "Found match on line 1", "No matches found for 'nothing'"),
				screens.stream().skip(10).map(screen -> screen.get(6)).toList());
	}

	@Test
	void historyGoesBackAndForwardToItsEnds() throws Exception {
		// After > runs past the newest page, the run of < stops at the oldest entry, which is the
		// start screen.
		String out = titan("L", CAPSULE, "4N", "<", ">", ">", "<<<<<<<<");
		assertEquals(List.of(WELCOME, "| Titan", "| Titan | " + CAPSULE, "| Titan | " + CAPSULE + "sub/page.gmi",
				"| Titan | " + CAPSULE, "| Titan | " + CAPSULE + "sub/page.gmi",
				"| Cannot navigate forwards in history", WELCOME), statuses(out));
	}

	@Test
	void bookmarksAreListedAndLoadedByNumber() throws Exception {
		// x is rejected as a choice, then 1 loads the first bookmark.
		String out = titan("B", "x", "1");
		assertEquals(List.of("You have the following bookmarks:", "1 Circumlunar Space", "2 Spacewalk"),
				screens(out, 25).get(1).subList(0, 3));
		assertEquals(List.of(WELCOME, "| Enter the number corresponding to your choice",
				"| You didn't enter a valid number", "| Titan | " + CAPSULE), statuses(out));
	}

	@Test
	void settingsRefuseWrongValuesAndAreReadBackAtTheNextStart() throws Exception {
		String saved = "| Titan | Setting saved.  Enter number of setting to modify or another command to switch screens.";
		// 7 is refused as well as abc, X is refused as a link style, and the valid answers 100 and
		// F are saved.
		String out = titan("S", "abc", "7", "1", "100", "4", "X", "F");
		assertEquals(List.of(WELCOME, "| Titan | Enter Setting Number to Modify", "| Unrecognized command abc",
				"| Unrecognized command 7", "| Titan | Enter new terminal width", saved, saved,
				"| Titan | Enter 'Full' or 'External', or 'F' or 'E' as your choice", "| Unrecognized command X",
				saved, saved), statuses(out));

		List<List<String>> screens = screens(titan("S", "L", CAPSULE), 25);
		assertEquals(List.of("1: Terminal width: 100", "2: Terminal height: 25", "3: Page down margin: 2",
				"4: Link Style: Full"), screens.get(1).subList(2, 6));
		assertEquals(" 3 => sub/page.gmi A page in a subfolder", screens.get(3).get(2));
	}

	@Test
	void inputStatusAsksForTheQueryAndShowsTheAnswer() throws Exception {
		// an empty query gets asked again, the next one is sent percent-encoded in its place
		String out = titan("L", CAPSULE + "cgi-bin/search", "", "hello world");
		assertEquals(List.of(WELCOME, "| Titan", "| Please enter the Search term", "| Please enter the Search term",
				"| Titan | " + CAPSULE + "cgi-bin/search?hello%20world"), statuses(out));
		assertEquals(" 2 You searched for: hello world", screens(out, 25).get(4).get(1));
	}

	@Test
	void redirectsAreFollowedAndLinksResolveOnTheTarget() throws Exception {
		// Ending on sub/ checks that 5N resolves against the redirect's target rather than the
		// typed address.
		String out = titan("L", CAPSULE + "old.gmi", "L", "gemini.circumlunar.space/sub", "5N");
		assertEquals(List.of(WELCOME, "| Titan", "| Titan | " + CAPSULE + "sub/page.gmi", "| Titan",
				"| Titan | " + CAPSULE + "sub/", "| Titan | " + CAPSULE + "sub/page.gmi"), statuses(out));
	}

	@Test
	void failuresShowTheirOwnMessages() throws Exception {
		Map<Integer, String> names = Map.of(40, "Temporary Failure", 41, "Server Unavailable", 42, "CGI Error",
				43, "Proxy Error", 44, "Slow Down", 50, "Permanent Failure", 51, "Not Found", 52, "Gone",
				53, "Proxy Request Refused", 59, "Bad Request");
		List<String> commands = new ArrayList<>();
		// Both loops iterate the same map instance, so the commands and the expected statuses stay
		// in the same order, whatever order Map.of gives.
		for(int status : names.keySet())
			commands.addAll(List.of("L", CAPSULE + "cgi-bin/status?" + status));
		commands.addAll(List.of("L", CAPSULE + "cgi-bin/status?61", "L", "nowhere.invalid/"));
		List<String> statuses = statuses(titan(commands.toArray(new String[0])));
		// Each load adds a prompt screen and a result screen, so results start at index 2 and step
		// by two.
		int screen = 2;
		for(int status : names.keySet()) {
			assertTrue(statuses.get(screen).startsWith("| Gemini status " + status + " - " + names.get(status)),
					statuses.get(screen));
			screen += 2;
		}
		assertEquals("| This URL requires client certificates, which Titan does not yet support", statuses.get(screen));
		assertEquals("| Could not locate site gemini://nowhere.invalid/", statuses.get(screen + 2));

		// With the server down, the load must report a timeout. The server is restarted in finally
		// so that later tests still have it.
		LocalServer.stop();
		try {
			assertEquals("| Connection timed out when loading " + CAPSULE, statuses(titan("L", CAPSULE)).get(2));
		} finally {
			LocalServer.start();
		}
	}

	@Test
	void nonTextAnswerIsSavedInTheCacheAndOpenedOnTheDesktop() throws Exception {
		String out = titan("L", CAPSULE + "tiny.png");
		assertEquals("| Titan | Resource of type image/png opened externally", statuses(out).get(2));
		// The cache directory is under the child's working directory, the temp dir.
		Path saved = dir.resolve("cache/tiny.png");
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/capsule/tiny.png")), Files.readAllBytes(saved));
		awaitOpened(saved.toString());
	}

	@Test
	void nonGeminiLinkIsHandedToTheDesktopBrowser() throws Exception {
		String out = titan("L", CAPSULE, "8N");
		// Link 8 on the capsule page is an https URL, so it goes to the desktop instead of being
		// fetched.
		assertEquals("| Opened non-Gemini URL in external browser", statuses(out).get(3));
		awaitOpened("https://example.org/");
	}

	@Test
	void unknownCommandIsReported() throws Exception {
		assertEquals(List.of(WELCOME, "| Unrecognized command xyz"), statuses(titan("xyz")));
	}
}

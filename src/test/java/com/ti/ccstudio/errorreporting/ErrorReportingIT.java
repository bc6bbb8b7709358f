/*
 * Runs the built plug-in inside a launched IDE process against a local upload server and checks
 * the end-to-end behaviour through files alone: process logs, the shared ini file and the uploaded
 * zip. Before each test, a temp folder gets three dump files with fixed timestamps, a trace
 * options file that turns on the plug-in's errorreporting trace, and a server on a free port.
 * startIde then points the IDE at these folders through system properties. Keys reach the dialog
 * through xdotool, and await polls files until the expected text appears.
 */
package com.ti.ccstudio.errorreporting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the IDE stand-in (stubs/ide.sh) with the built plug-in and drives it with xdotool. */
class ErrorReportingIT {

	@TempDir
	Path dir;
	Process server, ide;
	String url;

	@BeforeEach
	void createDumpsAndStartServer() throws Exception {
		// Times are in milliseconds. b.dmp is the newest, at 1000000005000, the number later
		// awaited in the shared ini file.
		dump("dumps/a.dmp", 1_000_000_000_000L);
		dump("dumps/b.dmp", 1_000_000_005_000L);
		dump("unresponsive/c.txt", 1_000_000_001_000L);
		Files.writeString(dir.resolve("trace.options"), ErrorReportingPlugin.PLUGIN_ID + "/errorreporting=true\n");
		int port;
		// Binding port 0 and closing the socket picks a port that is free at that moment, for the
		// server to reuse.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		url = "http://127.0.0.1:" + port + "/fupload.php";
		server = start("server.log", "java", "stubs/UploadServer.java", "" + port, dir.resolve("upload").toString());
		// Waiting for the server's "listening" line means the IDE is only started once the server
		// can answer.
		await("server.log", "listening");
	}

	@AfterEach
	void stop() throws Exception {
		ide.destroyForcibly().waitFor();
		server.destroyForcibly().waitFor();
	}

	@Test
	void startsInTheIdeAndTracesTheCheckUnlessDisabled() throws Exception {
		startIde();
		// The trace line names the dump folder, which shows the plug-in ran with tracing on. The
		// same log must also report the configured URL.
		String log = await("ide.log", "check for dumpfile in " + dir.resolve("dumps"));
		assertTrue(log.contains("URL =" + url), log);
		ide.destroyForcibly().waitFor();

		// The second run sets disableErrorReporting through a plug-in customization file. requests
		// marks how much of server.log already exists, so only new lines are searched for a GET
		// such as ping's.
		Files.writeString(dir.resolve("custom.ini"), ErrorReportingPlugin.PLUGIN_ID + "/disableErrorReporting=true\n");
		int requests = read("server.log").length();
		startIde("-Declipse.pluginCustomization=" + dir.resolve("custom.ini"));
		// Waiting for the workspace window, plus 5 seconds, gives the plug-in time to log or call
		// the server if it were enabled.
		xdotool("search", "--sync", "--onlyvisible", "--name", "workspace");
		Thread.sleep(5000);
		assertFalse(read("ide.log").contains(ErrorReportingPlugin.PLUGIN_ID), read("ide.log"));
		assertFalse(read("server.log").substring(requests).contains("GET"), read("server.log"));
	}

	@Test
	void submitsTheDumpsWithTheDescriptionOnceOnly() throws Exception {
		startIde();
		// Two Tabs reach the comment box. ctrl+Tab moves on from the multi-line text, a further
		// Tab reaches the email field, and Return submits.
		typeInDialog("Tab", "Tab", "type:It crashed", "ctrl+Tab", "Tab", "type:dev@example.com", "Return");
		// The ini must hold the newest dump time, 1000000005000 from b.dmp, and the quoted email.
		String ini = await("shared/ErrorReportToolver2.ini", "\"1000000005000\"");
		assertTrue(ini.contains("\"dev@example.com\""), ini);
		TreeMap<String, String> zip = uploadedZip();
		// The TreeMap sorts entries by name, so the three dumps come first and the description is
		// the last entry. Each dump's content is its relative path, as written by dump.
		assertEquals(List.of("a.dmp", "b.dmp", "c.txt"), new ArrayList<>(zip.keySet()).subList(0, 3));
		assertEquals("dumps/b.dmp", zip.get("b.dmp"));
		assertEquals("Description = It crashed\nEmail = dev@example.com\nVersion = 12.8.0\nOS =linux\n",
				zip.lastEntry().getValue());
		ide.destroyForcibly().waitFor();

		// A restart with the same dumps must report nothing new, which shows the ini's stored time
		// suppresses a second report.
		startIde();
		await("ide.log", "check for dumpfile in");
		Thread.sleep(3000);
		assertFalse(read("ide.log").contains("New dump files found"), read("ide.log"));
	}

	@Test
	void sendsNoEmailWithoutContactNothingOnCancelAndNoDialogWithoutServer() throws Exception {
		startIde();
		// Here space toggles the control that ctrl+Tab lands on. The description then has no Email
		// line, and the ini records "false".
		typeInDialog("Tab", "Tab", "type:No contact", "ctrl+Tab", "space", "Return");
		await("shared/ErrorReportToolver2.ini", "\"false\"");
		String description = uploadedZip().lastEntry().getValue();
		assertTrue(description.startsWith("Description = No contact\nVersion = "), description);
		ide.destroyForcibly().waitFor();

		// Deleting the ini makes the same dumps count as new again on the next start.
		Files.delete(dir.resolve("shared/ErrorReportToolver2.ini"));
		startIde();
		// Escape cancels the dialog. The ini is still written with the newest dump time, but
		// nothing reaches the upload folder.
		typeInDialog("Escape");
		await("shared/ErrorReportToolver2.ini", "\"1000000005000\"");
		assertEquals(0, dir.resolve("upload").toFile().list().length);
		ide.destroyForcibly().waitFor();

		Files.delete(dir.resolve("shared/ErrorReportToolver2.ini"));
		// With the server stopped, the availability message must not be logged and no ini may be
		// written.
		server.destroyForcibly().waitFor();
		startIde();
		await("ide.log", "URL =" + url);
		Thread.sleep(3000);
		assertFalse(read("ide.log").contains("URL is avaliable"), read("ide.log"));
		assertFalse(Files.exists(dir.resolve("shared/ErrorReportToolver2.ini")));
	}

	/** The entries of the one uploaded zip by name, which is then deleted. */
	private TreeMap<String, String> uploadedZip() throws Exception {
		File[] uploads = dir.resolve("upload").toFile().listFiles();
		assertEquals(1, uploads.length);
		TreeMap<String, String> entries = new TreeMap<>();
		try (ZipFile zip = new ZipFile(uploads[0])) {
			for (ZipEntry entry : Collections.list(zip.entries()))
				entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes()));
		}
		// Three dumps plus one description entry.
		assertEquals(4, entries.size());
		// Deleting the zip leaves the upload folder empty, so a later call again finds exactly one
		// file.
		uploads[0].delete();
		return entries;
	}

	private void dump(String name, long time) throws Exception {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		Files.writeString(file, name);
		Files.setLastModifiedTime(file, FileTime.fromMillis(time));
	}

	private void startIde(String... options) throws Exception {
		List<String> command = new ArrayList<>(List.of("stubs/ide.sh", "-Dosgi.debug=" + dir.resolve("trace.options"),
				"-DerrorreportURL=" + url, "-DdumpFileDir=" + dir.resolve("dumps"),
				"-DunresponsiveFileDir=" + dir.resolve("unresponsive"), "-DsharedTemporaryFileDir=" + dir.resolve("shared"),
				"-Dosgi.configuration.area=" + dir.resolve("configuration"), "-Dosgi.instance.area=" + dir.resolve("workspace")));
		command.addAll(List.of(options));
		ide = start("ide.log", command.toArray(new String[0]));
	}

	/** Waits for the crash report dialog, focuses it and presses the given keys or types "type:" text. */
	private void typeInDialog(String... keys) throws Exception {
		String window = xdotool("search", "--sync", "--onlyvisible", "--name", ErrorReportJob.ERROR_DIALOGUE_TITLE).trim();
		xdotool("windowfocus", "--sync", window);
		for (String key : keys) {
			// Entries starting with "type:" are typed as text, and the rest are sent as key names.
			// The 300 ms pause lets the dialog handle each key before the next.
			xdotool(key.startsWith("type:") ? "type" : "key", key.replaceFirst("^type:", ""));
			Thread.sleep(300);
		}
	}

	private String xdotool(String... args) throws Exception {
		// timeout 90 bounds each call, so a window that never appears ends xdotool with a non-zero
		// code and fails the assert instead of hanging the test.
		List<String> command = new ArrayList<>(List.of("timeout", "90", "xdotool"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).start();
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), "xdotool " + String.join(" ", args));
		return out;
	}

	private Process start(String log, String... command) throws Exception {
		// Output and errors go to one log file in the temp folder, which read and await poll.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve(log).toFile()).start();
	}

	private String read(String name) throws Exception {
		Path file = dir.resolve(name);
		// A missing file reads as empty, so await can start polling before the process has created
		// the file.
		return Files.exists(file) ? Files.readString(file) : "";
	}

	private String await(String name, String text) throws Exception {
		// Up to 180 tries, 500 ms apart, about 90 seconds in total, before failing with the file's
		// current content.
		for (int i = 0; i < 180; i++, Thread.sleep(500)) {
			if (read(name).contains(text))
				return read(name);
		}
		return fail("no \"" + text + "\" in " + name + ":\n" + read(name));
	}
}

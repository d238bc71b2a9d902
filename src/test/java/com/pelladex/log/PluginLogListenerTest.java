/*
 * Tests the log plug-in end to end. Each test launches a real OSGi framework found through
 * ServiceLoader and installs the host's bundles. It then starts the plug-in straight from
 * target/classes and checks the log file it writes in the temporary folder. The tests cover
 * redirected console output, archiving of an oversized log, the line format and the behaviour
 * after stop. restore puts back the console streams and user.home, which some tests change.
 */
package com.pelladex.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.zip.GZIPInputStream;

import org.eclipse.equinox.log.ExtendedLogService;
import org.eclipse.osgi.framework.log.FrameworkLogEntry;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class PluginLogListenerTest {
	/**
	 * Matches the date, a "T", the time digits with colons and dots, then the plug-in name that
	 * starts every log line.
	 */
	private static final String TIME = "[-\\d]+T[:.\\d]+ - com.pelladex.log - ";
	private static final String BOOM = "java.lang.RuntimeException: boom";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * Saved when the test is constructed, because the plug-in sends println output into its log,
	 * so restore must reinstate these streams.
	 */
	private final PrintStream out = System.out, err = System.err;
	private final String home = System.getProperty("user.home");
	private Framework framework;
	private Bundle plugin;

	/** Starts Equinox with the host's bundles and the plug-in; returns its log file. */
	private File start(String area) throws Exception {
		// Must be set before the framework starts, because the log location is derived from it;
		// instanceAreaThatIsNoUrlKeepsUserHome passes a value that is not a URL.
		System.setProperty("osgi.instance.area.default", area);
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of("org.osgi.framework.storage", dir.newFolder().getPath()));
		framework.start();
		BundleContext context = framework.getBundleContext();
		for (File jar : new File("target/plugins").listFiles()) {
			// Skips the framework jar and the packaged plug-in, because the plug-in is installed
			// from target/classes on the next line instead.
			if (!jar.getName().matches("org.eclipse.osgi.jar|com.pelladex.log.jar")) {
				context.installBundle(jar.toURI().toString());
			}
		}
		plugin = context.installBundle("reference:" + new File("target/classes").toURI());
		plugin.start();
		// The tests pass the temporary root as the instance area, so the log is expected directly
		// inside it.
		return new File(dir.getRoot(), "com.pelladex.log.log");
	}

	private void log(String statusPlugin, String message) {
		BundleContext context = framework.getBundleContext();
		// The entry carries code 7, which shows up in the expected lines as "- 7 -". Its message
		// is also the logger's message.
		context.getService(context.getServiceReference(ExtendedLogService.class))
				.getLogger(plugin, "org.eclipse.equinox.logger")
				.log(new FrameworkLogEntry(statusPlugin, 4, 7, message, 0, new RuntimeException("boom"), null), 1, message, null);
	}

	private static boolean hasLine(File file, String regex) throws Exception {
		return Files.readAllLines(file.toPath()).stream().anyMatch(line -> line.matches(regex));
	}

	@After
	public void restore() throws Exception {
		framework.stop();
		// Waits up to ten seconds so that one test's framework is fully stopped before the next
		// test starts.
		framework.waitForStop(10000);
		System.setOut(out);
		System.setErr(err);
		System.setProperty("user.home", home);
	}

	@Test
	public void startSendsOutputToTheLogInTheInstanceArea() throws Exception {
		File file = start(dir.getRoot().toURI().toString());
		System.out.println("to out");
		System.err.println("to err");
		assertTrue(hasLine(file, "to out") && hasLine(file, "to err"));
	}

	@Test
	public void instanceAreaThatIsNoUrlKeepsUserHome() throws Exception {
		// With a non-URL instance area the log is expected under user.home, which here is the
		// temporary root.
		System.setProperty("user.home", dir.getRoot().getPath());
		assertTrue(start("no url").exists());
	}

	@Test
	public void startArchivesALogLargerThan5MB() throws Exception {
		// 5 * 1024 * 1024 + 1 = 5242881 bytes, one byte over the 5 MB limit.
		Files.write(dir.getRoot().toPath().resolve("com.pelladex.log.log"), new byte[5 * 1024 * 1024 + 1]);
		File file = start(dir.getRoot().toURI().toString());
		// The archive name is the log name followed by thirteen digits and ".gz".
		File[] gz = dir.getRoot().listFiles((d, name) -> name.matches("com.pelladex.log.log\\d{13}.gz"));
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(gz[0]))) {
			assertEquals(5 * 1024 * 1024 + 1, in.readAllBytes().length);
		}
		assertTrue(file.length() < 5 * 1024 * 1024);
	}

	@Test
	public void eachLoggedStatusIsOneLine() throws Exception {
		File file = start(dir.getRoot().toURI().toString());
		log("other.plugin", "disk full");
		// The expected layout is time, status plug-in, code, message, and then the exception text
		// with no separator in between.
		assertTrue(hasLine(file, TIME + "other.plugin - 7 - disk full" + BOOM));
	}

	@Test
	public void samePluginIsPrintedOnceAndBlankMessageNot() throws Exception {
		File file = start(dir.getRoot().toURI().toString());
		log("com.pelladex.log", "same");
		log("other.plugin", "  ");
		// A status plug-in that equals the logging bundle's own name is left out, and so is a
		// blank message.
		assertTrue(hasLine(file, TIME + "7 - same" + BOOM));
		assertTrue(hasLine(file, TIME + "other.plugin - 7" + BOOM));
	}

	@Test
	public void stopLeavesTheLogsAndClosesTheFile() throws Exception {
		File file = start(dir.getRoot().toURI().toString());
		plugin.stop();
		log("other.plugin", "after stop");
		System.out.println("after stop");
		// After stop, neither logged statuses nor console output may reach the file.
		assertFalse(hasLine(file, ".*after stop.*"));
	}
}

/*
 * Sends standard output and error into an append-mode log file named after the application and
 * writes one timestamped line for each status reported by the Eclipse logs it has been added to.
 * The file goes in the resolved default instance area when that property is set and resolvable,
 * otherwise in the user's home. A file over 5 MB is first gzipped to a side copy and deleted.
 * addLog registers the listener, and dispose unregisters it from every added log and closes the
 * file.
 */
package com.pelladex.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.zip.GZIPOutputStream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;

class PluginLogListener implements ILogListener {
	// ----------------------------------------------------------------------
	// OBJECT DATA
	// ----------------------------------------------------------------------

	private List<ILog> logs = new ArrayList<>();
	/**
	 * Stays null if the constructor fails, which makes logging a no-op.
	 */
	private PrintStream logFile = null;

	// ----------------------------------------------------------------------
	// CONSTRUCTORS
	// ----------------------------------------------------------------------

	@SuppressWarnings("resource")
	PluginLogListener(String appname) {
		try {
			String location = System.getProperty("user.home");
			String area = System.getProperty("osgi.instance.area.default");
			if ((area != null) && !area.isEmpty()) {
				try {
					// Any resolution failure is swallowed, so the home directory stays the
					// location.
					URL urlArea = FileLocator.resolve(new URI(area).toURL());
					location = new File(urlArea.toURI()).toString();
				} catch (Exception ex) {
				}
			}
			// archive the log once it is larger than 5MB
			File outFile = new File(location + File.separator + appname + ".log");
			if (outFile.exists() && (outFile.length() > (5L * 1024 * 1024))) {
				try (GZIPOutputStream out = new GZIPOutputStream(
						new FileOutputStream(outFile.getPath() + Calendar.getInstance().getTimeInMillis() + ".gz"))) {
					try (FileInputStream in = new FileInputStream(outFile)) {
						byte[] buffer = new byte[10240];
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					}
				}
				outFile.delete();
			}
			logFile = new PrintStream(new FileOutputStream(outFile, true));
			// After this, stack traces printed by this class land in the same log file.
			System.setOut(logFile);
			System.setErr(logFile);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// ----------------------------------------------------------------------
	// METHODS
	// ----------------------------------------------------------------------

	void dispose() {
		for (Iterator<ILog> i = logs.iterator(); i.hasNext();) {
			i.next().removeLogListener(this);
			// Removing through the iterator avoids a ConcurrentModificationException while the
			// list is being emptied.
			i.remove();
		}
		if (logFile != null) {
			try {
				logFile.flush();
				logFile.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void logging(IStatus status, String plugin) {
		if ((logFile == null) || (status == null)) {
			return;
		}

		plugin = trimToNull(plugin);
		String statusPlugin = trimToNull(status.getPlugin());
		String statusMessage = trimToNull(status.getMessage());

		StringBuffer message = new StringBuffer();
		if (plugin != null) {
			message.append(plugin);
			message.append(" - ");
		}
		// The status plugin is skipped when it repeats the given plugin. For example, "a" and "a"
		// with code 4 gives "a - 4 - msg", while "a" and "b" gives "a - b - 4 - msg".
		if ((statusPlugin != null) && ((plugin == null) || !statusPlugin.equals(plugin))) {
			message.append(statusPlugin);
			message.append(" - ");
		}
		message.append(status.getCode());
		if (statusMessage != null) {
			message.append(" - ");
			message.append(statusMessage);
		}

		try {
			logFile.append(LocalDateTime.now().toString());
			logFile.append(" - ");
			logFile.append(message.toString());
			// The exception text follows the message with no separator.
			logFile.append(Optional.ofNullable(status.getException()).map(t -> t.toString()).orElse(""));
			logFile.append("\n");
			logFile.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Null and whitespace-only text both become null.
	 */
	private static String trimToNull(String text) {
		if (text != null) {
			text = text.trim();
			if (text.length() == 0) {
				return null;
			}
		}
		return text;
	}

	/**
	 * Adding the same log twice stores it twice, and dispose removes each entry.
	 */
	public void addLog(ILog log) {
		log.addLogListener(this);
		logs.add(log);
	}
}

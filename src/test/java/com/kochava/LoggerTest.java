/*
 * Tests Logger settings and output. The first test checks that settings read back, that entries
 * below the level stay out of Logger2's history, that turning console logging off keeps entries
 * out of the Android log, and that source tracking adds the calling class and method. The second
 * test covers how tags are cleaned and how LogLevel falls back to a default for unknown input.
 */
package com.kochava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.kochava.internal.logging.LogConfig;
import com.kochava.internal.logging.Logger2;
import com.kochava.logger.LogLevel;
import com.kochava.logger.Logger;
import com.kochava.logger.Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest extends SdkTestBase
{
	@Test
	public void settingsReadBackAndFilterTheEntriesLogged()
	{
		initialize();
		final Logger logger = Logger.getInstance("LoggerTest");
		logger.setLogLevel(LogLevel.WARN);
		logger.setConsoleLogging(false);
		logger.setLogSourceTracking(true);
		assertEquals(LogLevel.WARN, logger.getLogLevel());
		assertFalse(logger.getConsoleLogging());
		assertTrue(logger.getLogSourceTracking());

		// A warning with two parts is recorded as "Warn/LoggerTest: " and ends with class.method:
		// kept: detail. info is below WARN, so it is dropped.
		logger.warn("kept", "detail");
		logger.info("dropped");
		final List<String> history = Logger2.getInstance().getHistory();
		assertTrue(history.toString(), history.stream().anyMatch(entry -> entry.contains(" Warn/LoggerTest: ")
				&& entry.endsWith(": com.kochava.LoggerTest.settingsReadBackAndFilterTheEntriesLogged: kept: detail")));
		assertFalse(history.stream().anyMatch(entry -> entry.contains("dropped")));
		// Robolectric's ShadowLog captures the Android log; nothing appears under the tag because
		// console logging is off.
		assertTrue(ShadowLog.getLogsForTag("LoggerTest").isEmpty());
	}

	@Test
	public void tagsAreSanitizedAndUnknownLevelsFallBackToTheDefault()
	{
		// An empty tag becomes "App", and getInstance("") returns the same logger as Module.APP.
		assertEquals("App", LogConfig.sanitizeTag(""));
		assertSame(Logger.getInstance(Module.APP), Logger.getInstance(""));
		// A 26-letter name is cut to its first 23 letters.
		assertEquals("abcdefghijklmnopqrstuvw", Logger.getInstance("abcdefghijklmnopqrstuvwxyz").getModuleName());

		// 2 maps to WARN; -1 and 6 are out of range and give the default. The lowercase "debug"
		// matches DEBUG, while "verbose" and null give the default.
		assertEquals(LogLevel.WARN, LogLevel.fromInt(2, LogLevel.INFO));
		assertEquals(LogLevel.INFO, LogLevel.fromInt(-1, LogLevel.INFO));
		assertEquals(LogLevel.INFO, LogLevel.fromInt(6, LogLevel.INFO));
		assertEquals(LogLevel.DEBUG, LogLevel.fromString("debug", LogLevel.INFO));
		assertEquals(LogLevel.WARN, LogLevel.fromString("verbose", LogLevel.WARN));
		assertEquals(LogLevel.ERROR, LogLevel.fromString(null, LogLevel.ERROR));
	}
}

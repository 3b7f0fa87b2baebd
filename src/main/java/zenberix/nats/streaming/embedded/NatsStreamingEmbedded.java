/*
 * JUnit rule that wraps each test with an external streaming server process. It gets the
 * executable path from CommandFactory, starts it asynchronously and waits until its output
 * contains "Channels Limits" while the process is still running. It then runs the test, kills the
 * process and waits for the exit. Output lines are pumped into a list that the readiness check
 * polls.
 */
package zenberix.nats.streaming.embedded;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.exec.PumpStreamHandler;
import org.awaitility.Awaitility;
import org.hamcrest.core.IsCollectionContaining;
import org.hamcrest.core.StringContains;
import org.junit.Assert;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NatsStreamingEmbedded implements TestRule {
	private static final Logger logger = LoggerFactory.getLogger(NatsStreamingEmbedded.class);

	private final CommandFactory commandFactory = new CommandFactory();

	@Override
	public Statement apply(final Statement statement, final Description description) {
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				final Executor executor = new DefaultExecutor();

				// With an infinite timeout the process is never killed on a timer; the watchdog only
				// serves the kill in the finally block.
				final ExecuteWatchdog executeWatchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
				executor.setWatchdog(executeWatchdog);

				// A CopyOnWriteArrayList, because the pump thread appends lines while the
				// Awaitility poll reads the list from another thread.
				final List<String> logLines = new CopyOnWriteArrayList<>();
				executor.setStreamHandler(new PumpStreamHandler(new LogOutputStream() {
					@Override
					protected void processLine(final String line, final int logLevel) {
						logger.debug(line);
						logLines.add(line);
					}
				}));

				final String command = commandFactory.createCommand();

				logger.debug("calling {}", command);
				final DefaultExecuteResultHandler defaultExecuteResultHandler = new DefaultExecuteResultHandler();
				// The call does not block; the result handler records the exit value once the
				// process ends, and hasResult then turns true.
				executor.execute(CommandLine.parse(command), defaultExecuteResultHandler);

				try {
					// Both assertions are retried until Awaitility's default timeout. If the
					// process has exited, or the line never appears in that time, the await
					// throws, the test body is skipped and the finally block still runs.
					Awaitility.await("NATS Streaming Server started").untilAsserted(() -> {
						Assert.assertFalse("NATS Streaming Server is not terminated", defaultExecuteResultHandler.hasResult());
						Assert.assertThat(logLines, IsCollectionContaining.hasItem(StringContains.containsString("Channels Limits")));
					});

					statement.evaluate();
				} finally {
					logger.debug("shutting down NATS Streaming Server");
					// Runs even when the test fails or the server never gets ready. Waiting for the exit
					// keeps the next test from finding the old process still alive.
					executeWatchdog.destroyProcess();
					Awaitility.await().until(defaultExecuteResultHandler::hasResult);
					logger.debug("NATS Streaming Server exit value: {}", defaultExecuteResultHandler.getExitValue());
				}
			}
		};
	}
}

/*
 * Checks the NatsStreamingEmbedded rule by applying it to small statements and calling evaluate
 * directly, outside JUnit's own rule chain. The two rules give each test an empty java.io.tmpdir
 * and a local release server. The first two tests start the served archive and probe port 4222
 * while the statement runs and after it ends. The third plants a script under the release folder
 * name with the download URL pointed at port 1. It then checks that a server that never becomes
 * ready makes the rule time out, skip the statement and kill the process.
 */
package zenberix.nats.streaming.embedded;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.awaitility.core.ConditionTimeoutException;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import releases.ReleaseServer;

public class NatsStreamingEmbeddedTest {
	@Rule
	public final TemporaryJavaIoTmpDir temporaryFolder = new TemporaryJavaIoTmpDir();

	@Rule
	public final ReleaseServer releaseServer = new ReleaseServer();

	@Test
	public void runsTheTestBesideADownloadedServer() throws Throwable {
		final AtomicReference<String> greeting = new AtomicReference<>();
		new NatsStreamingEmbedded().apply(new Statement() {
			@Override
			public void evaluate() throws Throwable {
				// This runs while the rule holds the server up, and it reads only the first line
				// the server sends on connect.
				try (Socket socket = new Socket("127.0.0.1", 4222)) {
					greeting.set(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
				}
			}
		}, Description.EMPTY).evaluate();

		// The greeting doubles as the failure message, so an unexpected first line shows up in the
		// report.
		Assert.assertTrue(greeting.get(), greeting.get().startsWith("INFO "));
		// Once evaluate returns, the rule must have stopped the server, so a new connection to the
		// port is refused.
		Assert.assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 4222));
	}

	@Test
	public void passesTheTestsFailureOnAndStopsTheServer() {
		final AssertionError failure = new AssertionError("the test failed");
		final Throwable thrown = Assert.assertThrows(Throwable.class, () -> new NatsStreamingEmbedded().apply(new Statement() {
			@Override
			public void evaluate() {
				throw failure;
			}
		}, Description.EMPTY).evaluate());

		// This must be the very same object, not a wrapped or copied error.
		Assert.assertSame(failure, thrown);
		Assert.assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 4222));
	}

	@Test
	public void runsTheCachedServerAndKillsItWhenNeverReady() throws Exception {
		// This overrides the URL that ReleaseServer set in its before step, which runs ahead of
		// the test body.
		System.setProperty("nats.streaming.download.url", "http://127.0.0.1:1/");
		// The folder is named after the archive without .zip, which is where the downloader puts
		// the extracted executable.
		final Path executable = temporaryFolder.newFolder("nats-streaming-server-v0.16.0-linux-amd64").toPath().resolve("nats-streaming-server");
		// The script records its own process id beside itself, then exec replaces the shell with
		// sleep under that same id, so the recorded id is the process the rule started.
		Files.writeString(executable, "#!/bin/sh\necho $$ > \"$0.pid\"\nexec sleep 60\n");
		Assert.assertTrue(executable.toFile().setExecutable(true));
		final AtomicBoolean evaluated = new AtomicBoolean();

		Assert.assertThrows(ConditionTimeoutException.class, () -> new NatsStreamingEmbedded().apply(new Statement() {
			@Override
			public void evaluate() {
				evaluated.set(true);
			}
		}, Description.EMPTY).evaluate());

		// The statement must not run when the server never became ready.
		Assert.assertFalse(evaluated.get());
		final long pid = Long.parseLong(Files.readString(Path.of(executable + ".pid")).trim());
		// A process id that no longer exists gives an empty Optional, which is counted as not
		// alive.
		Assert.assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
	}
}

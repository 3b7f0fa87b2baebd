package zenberix.nats.streaming.embedded;

import org.junit.rules.TemporaryFolder;

/**
 * A temporary folder that java.io.tmpdir points at during each test, so that each test starts with no cached server.
 */
public class TemporaryJavaIoTmpDir extends TemporaryFolder {
	@Override
	protected void before() throws Throwable {
		super.before();
		System.setProperty("java.io.tmpdir", getRoot().getPath());
	}
}

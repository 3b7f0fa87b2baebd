/*
 * Builds the release archive name from the fixed version and the current OS. For example, v0.16.0
 * on Linux gives nats-streaming-server-v0.16.0-linux-amd64.zip.
 */
package zenberix.nats.streaming.embedded.download;

import org.apache.commons.lang3.SystemUtils;

public class FilenameFactory {
	private final VersionHelper versionHelper = new VersionHelper();

	public String getFilename() {
		final String systemPostfix;
		if (SystemUtils.IS_OS_LINUX) {
			systemPostfix = "linux-amd64";
		} else if (SystemUtils.IS_OS_MAC) {
			systemPostfix = "darwin-amd64";
		} else if (SystemUtils.IS_OS_WINDOWS) {
			systemPostfix = "windows-amd64";
		} else {
			// Any other OS throws with its name as the message, and only amd64 builds are chosen
			// whatever the CPU.
			throw new IllegalStateException(SystemUtils.OS_NAME);
		}

		return "nats-streaming-server-" + versionHelper.getVersion() + "-" + systemPostfix + ".zip";
	}
}

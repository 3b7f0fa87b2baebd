/*
 * Supplies the single fixed release tag used in both archive names and download paths.
 */
package zenberix.nats.streaming.embedded.download;

class VersionHelper {
	String getVersion() {
		return "v0.16.0";
	}
}

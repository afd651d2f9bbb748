package com.briteBex;

/**
 * What a finished download of a track hands its listener.
 */
final class DownloadResult {
	final String uri;
	/**
	 * The local file, or empty when the download failed.
	 */
	final String path;
	final boolean success;

	DownloadResult(String uri, String path, boolean success) {
		this.uri = uri;
		this.path = path;
		this.success = success;
	}
}

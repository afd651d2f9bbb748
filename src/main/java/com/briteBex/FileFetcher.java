package com.briteBex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies the body of an HTTP response into a file, reporting progress to a callback.
 */
final class FileFetcher {

	/**
	 * Told the total size, then the bytes written after each chunk. onProgress returns true to
	 * stop the transfer.
	 */
	interface TransferCallback {
		int getChunkSize();

		void setTotalBytes(long totalBytes);

		boolean onProgress(long progressBytes);
	}

	private FileFetcher() {
	}

	static void fetch(String fromUri, File toFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, TransferCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			// The MIME type is compared without its parameters, e.g. "text/html; charset=utf-8".
			String contentType = connection.getContentType();
			String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
			}
			callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
			boolean stopped = false;
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[64 * 1024];
				long progressBytes = 0;
				long chunkBytes = 0;
				int count;
				while (!stopped && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					chunkBytes += count;
					if (chunkBytes >= callback.getChunkSize()) {
						chunkBytes = 0;
						stopped = callback.onProgress(progressBytes);
					}
				}
				// The last, shorter chunk is reported too.
				if (!stopped && chunkBytes > 0) {
					stopped = callback.onProgress(progressBytes);
				}
			} catch (IOException e) {
				toFile.delete();
				throw e;
			}
			// A stopped transfer leaves no partial file behind.
			if (stopped) {
				toFile.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}

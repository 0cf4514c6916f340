/*
 * Fetches URL content through URLConnection, either as text in a given charset or streamed into a
 * file with progress reported to a NetworkUtilCallback. It also checks whether the active network
 * is Wi-Fi.
 */
package com.welnemex.crm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtil {

	private static final Logger log = LoggerFactory
			.getLogger(NetworkUtil.class);

	public static String get(String urlString, String charset)
			throws IOException {
		StringBuffer sb = new StringBuffer();
		URLConnection connection = new URL(urlString).openConnection();
		Reader reader = null;
		try {
			// Uses a ten-second connect timeout, then reads the whole body into memory in
			// 1024-char chunks.
			connection.setConnectTimeout(10000);
			connection.connect();
			char[] charValues = new char[1024];
			int length = 0;
			reader = new InputStreamReader(connection.getInputStream(), charset);
			while ((length = reader.read(charValues)) != -1) {
				sb.append(charValues, 0, length);
			}
		} finally {
			// closeQuietly tolerates the null reader that is left when connecting fails.
			IOUtils.closeQuietly(reader);
		}
		return sb.toString();
	}

	public static void save(String urlString, File file) throws IOException {
		// The default callback only logs progress.
		save(urlString, file, new NetworkUtilCallback() {

			@Override
			public void onProgress(int position, int total) {
				log.warn("downloading {}/{}", position, total);
			}
		});
	}

	public static void save(String urlString, File file,
			NetworkUtilCallback callback) throws IOException {
		log.warn("saving {} to {} ...", urlString, file.getAbsolutePath());

		// Missing parent directories are created before FileOutputStream opens the file.
		file.getParentFile().mkdirs();
		InputStream is = null;
		OutputStream os = null;
		URLConnection connection = new URL(urlString).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.connect();
			// getContentLength returns -1 when the server omits the length, so total can be -1 in
			// progress calls.
			int total = connection.getContentLength();
			is = connection.getInputStream();
			os = new FileOutputStream(file);
			int length = 0;
			int download = 0;
			byte[] bs = new byte[1024];
			while ((length = is.read(bs)) != -1) {
				os.write(bs, 0, length);
				// The callback receives the cumulative byte count, e.g. 1024, then 2048.
				download += length;
				if (callback != null) {
					callback.onProgress(download, total);
				}
			}
		} finally {
			// Both streams are closed even when the copy throws, and a partially written file
			// stays on disk.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}

		log.warn("saving done. url: {}, file: {}, length: {}", urlString, file,
				file.length());
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives false rather than an error.
		return activeInfo != null
				&& activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
}

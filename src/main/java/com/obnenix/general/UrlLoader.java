/*
 * Downloads a URL into a per-URL cache file and reports the outcome through UrlLoaderCallback,
 * handing back the cached copy when the connection fails. Loading and every callback run on a
 * fresh background thread. showNoConnectionDialog moves to the UI thread for its dialog, whose
 * buttons can drive the TryAgain given to onNoConnection.
 */
package com.obnenix.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlLoader {

	public interface UrlLoaderCallback {
		void onNoConnection(String url, InputStream cachedInputStream, TryAgain tryAgain);
		void onNewContent(String url, InputStream cachedInputStream);
		void onMalformedUrl(String url);
		void onContentLoaded(String url, InputStream cachedInputStream);
	}

	public interface TryAgain {
		void tryAgain();
	}

	/** Fetches url into its cache file on a background thread, which runs the callback too. */
	public static void loadUrlSync(final Context context, final String url, final UrlLoaderCallback callback) {
		new Thread() {

			@Override
			public void run() {
				// The name is the URL's hashCode in hex, e.g. hashCode -1 gives "ffffffff", so
				// URLs with equal hashes share a file.
				File cache = new File(context.getCacheDir(), Integer.toHexString(url.hashCode()));
				try {
					// The connection opens before the cache file is opened for writing, so a
					// failed connect leaves the previous cache untouched.
					InputStream stream = new URL(url).openStream();
					OutputStream out = new FileOutputStream(cache);
					try {
						Util.copyStream(stream, out);
					} finally {
						out.close();
						stream.close();
					}
					// The stream is reopened on the new file and left open for the callback.
					callback.onNewContent(url, new FileInputStream(cache));
				} catch (MalformedURLException e) {
					callback.onMalformedUrl(url);
				} catch (IOException e) {
					// cachedInputStream is null when no cache file exists; tryAgain starts a new
					// thread for the same URL and callback.
					callback.onNoConnection(url, openCache(cache), new TryAgain() {

						@Override
						public void tryAgain() {
							loadUrlSync(context, url, callback);
						}
					});
				}
			}
		}.start();
	}

	private static InputStream openCache(File cache) {
		try {
			return new FileInputStream(cache);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * Both buttons share the listener, which tells them apart by its which argument; the dialog
	 * cannot be cancelled, so one must be pressed.
	 */
	public static void showNoConnectionDialog(final Activity activity, final DialogInterface.OnClickListener listener) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setMessage(R.string.no_connection)
						.setPositiveButton(R.string.try_again, listener)
						.setNegativeButton(R.string.close, listener)
						.setCancelable(false)
						.show();
			}
		});
	}
}

/*
 * Static helpers for the app's HTTP networking: opening connections with fixed timeouts and no
 * automatic redirects, managing the platform HTTP response cache and the app cache directory, and
 * building service URLs from a server address the user can override in preferences.
 * initCustomKeyStore loads a bundled BKS trust store into a TLS context and makes it the default
 * for HTTPS connections created afterwards. The static fields keep that store and context for the
 * life of the process. initCustomKeyStore should therefore run before getHttpURLConnection opens
 * HTTPS connections that must trust the bundled certificates.
 */
package fi.lanrovia.hbx.api.client.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.displaybitmaps.util.Utils;

import fi.lanrovia.hbx.api.client.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HttpClientHelper {
	private static String logTag = HttpClientHelper.class.getSimpleName();
	/**
	 * Filled by initCustomKeyStore and then used to initialise its trust manager factory.
	 */
	private static KeyStore trustStore = null;
	private static KeyStore keyStore = null;
	/**
	 * Built by initCustomKeyStore; its socket factory becomes the process-wide HTTPS default.
	 */
	private static SSLContext sslContext = null;
	private static final Field methodField;

	static {
		// Reflective access to the connection's request method, used when
		// setRequestMethod rejects a method name.
		try {
			methodField = HttpURLConnection.class.getDeclaredField("method");
			methodField.setAccessible(true);
		}
		catch (NoSuchFieldException e) {
			// A missing field fails class initialisation, so no helper in this class can be used
			// on such a runtime.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the connection's request method even when setRequestMethod rejects the name. It tries
	 * the normal setter first, and only on ProtocolException writes the field directly, which
	 * skips the setter's validation. Call it before the connection is connected.
	 */
	public static void setMethod(HttpURLConnection connection, String method) {
		try {
			connection.setRequestMethod(method);
		}
		catch (ProtocolException protocolException) {
			try {
				methodField.set(connection, method);
			}
			catch (IllegalAccessException illegalAccessException) {
				// On failure the connection keeps its previous method and the caller is not told.
				Log.w(logTag, illegalAccessException);
			}
		}
	}

	/**
	 * Deletes depth first, because File.delete cannot remove a directory that still has entries.
	 * It stops at the first child that fails and returns false, leaving the tree partly deleted.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (String child : children) {
				boolean success = deleteDir(new File(dir, child));
				if (!success) {
					return false;
				}
			}
		}

		// A plain file skips the loop and is deleted directly. A directory reaches this point only
		// after all its children are gone.
		return dir.delete();
	}

	/**
	 * Writes buffered response-cache data to disk, and does nothing when no cache is installed.
	 */
	public static void flushCache() {
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		if (cache != null) {
			cache.flush();
		}
	}

	/**
	 * Uninstalls the installed response cache and deletes its stored files. An IOException is only
	 * printed.
	 */
	public static void deleteCache() {
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		if (cache != null) {
			try {
				cache.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes the entire app cache directory, including the "http" subdirectory that initHttpCache
	 * installs into, so cached responses go as well. Every exception is swallowed.
	 */
	public static void trimCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception ignored) {
		}
	}

	public static void initHttpCache(Context context) {
		try {
			// 10 * 1024 * 1024 = 10,485,760 bytes; the int product fits before it is widened to
			// long.
			long maxSize = 10 * 1024 * 1024;
			File httpCacheDir = new File(context.getCacheDir(), "http");
			// If install fails, only a log line is written and connections run without a response
			// cache.
			HttpResponseCache.install(httpCacheDir, maxSize);
		} catch (IOException e) {
			Log.i(logTag, "HTTP response cache installation failed:" + e);
		}
	}

	public static HttpURLConnection getHttpURLConnection(URL url) throws IOException {
		HttpURLConnection urlc;

		// matches needs the whole protocol to equal "https". Any protocol other than http or https
		// fails the cast in the else branch.
		if (url.getProtocol().matches("https")) {
			urlc = (HttpsURLConnection) url.openConnection();
		}
		else {
			urlc = (HttpURLConnection) url.openConnection();
		}
		// Read timeout is 30 s and connect timeout 10 s, both in milliseconds.
		urlc.setReadTimeout(30 * 1000);
		urlc.setConnectTimeout(10 * 1000);
		// Redirects are not followed, so callers receive 3xx responses and must handle them
		// themselves.
		urlc.setInstanceFollowRedirects(false);

		// Caching is disabled before Jelly Bean
		if (!Utils.hasJellyBean()) {
			urlc.setUseCaches(false);
		}

		return urlc;
	}

	public static void initCustomKeyStore(Context context) {
		InputStream inputStream = context.getResources().openRawResource(R.raw.hiboxtruststore);
		try {
			// A load failure is only printed, and the code still goes on to build the trust
			// manager from this store.
			trustStore = KeyStore.getInstance("BKS");
			trustStore.load(inputStream, "secret".toCharArray());
		} catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The raw resource stream is closed whether or not the load succeeded.
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		TrustManagerFactory trustManagerFactory;
		KeyManagerFactory keyManagerFactory;
		try {
			trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The trust managers come only from the bundled store, so servers must present
			// certificates that chain to it.
			trustManagerFactory.init(trustStore);

			keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, "".toCharArray());

			sslContext = SSLContext.getInstance("TLS");
			// A null SecureRandom makes the context use the default source.
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

			// Affects only HttpsURLConnection instances created after this call. If any earlier
			// step throws, this line is never reached and the previous default stays.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

		} catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The base address is read from default shared preferences on every call, falling back to the
	 * service_url resource, so a changed preference takes effect on the next call. The path
	 * resources are joined by plain concatenation, so they must carry their own separators.
	 */
	public static String getMediaQueryUrl(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String serverUrl = prefs.getString(context.getString(R.string.server_preference_key), context.getString(R.string.service_url));

		return serverUrl + context.getString(R.string.hbx_api_path) + context.getString(R.string.hbx_api_query_path);
	}

	/**
	 * Get the service base url.
	 */
	public static String getServiceUrl(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String serviceUrl = prefs.getString(context.getString(R.string.server_preference_key), context.getString(R.string.service_url));

		return serviceUrl + context.getString(R.string.hbx_api_path);
	}

	/**
	 * Get the service base uri.
	 */
	public static Uri getServiceUri(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String serviceUrl = prefs.getString(context.getString(R.string.server_preference_key), context.getString(R.string.service_url));

		Uri baseUri = Uri.parse(serviceUrl + context.getString(R.string.hbx_api_path));

		return baseUri.buildUpon().build();
	}
}

/*
 * Fetches and sends HAL+JSON resources over HTTP(S), attaching a per-host auth token taken from a
 * static in-memory cache that is backed by SharedPreferences for regular tokens. getHal and
 * postHal each open a connection through HttpClientHelper, add default headers, call
 * applyAuthToken, then branch on the status code to parse the body, parse an error body into
 * lastRepresentation, follow a POST redirect with a GET, or retry once after dropping elevated
 * tokens. Each call overwrites per-instance fields such as responseCode, redirectLocation, host
 * and lastRepresentation, which callers read through the getters afterwards. The token cache and
 * token name are static and shared by all instances, and initHal or setAuthorizationTokenName must
 * set a non-empty name before any token is sent.
 */
package fi.lanrovia.hbx.api.hal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.displaybitmaps.util.Utils;
import com.google.common.base.Strings;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;
import com.theoryinpractise.halbuilder.api.RepresentationException;
import com.theoryinpractise.halbuilder.json.JsonRepresentationFactory;

import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.datastructures.IntentForm;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

/**
 * Also serves as a HostnameVerifier whose verify defers entirely to the platform default and only
 * adds a log line.
 */
public class HalReader implements HostnameVerifier {

	/**
	 * Also used as the SharedPreferences file name for persisted tokens, so renaming the class
	 * changes which stored tokens are found.
	 */
	private static final String logTag = HalReader.class.getSimpleName();

	public static final String ACCEPT_LANGUAGE                = "Accept-Language";
	public static final String XRTV_REALM                     = "xrtv";
	public static final String REQUIRED_GRANT_REGEXP          = "\\(GrantedApplicationAccess for HBX valid.*\\)";
	public static final String MESSAGE_ATTRIB                 = "message";
	public static final String HAL_SELF_LINK                  = "self";
	public static final String HAL_DESCRIBES_LINK             = "describes";

	/**
	 * Static and shared by every instance; while it is empty, applyAuthToken sends no
	 * Authorization header, and every cache and preference key starts with this value.
	 */
	private static String authTokenName = "";
	/**
	 * Keys come from buildTokenKey and values are raw tokens; every read and write is done inside
	 * synchronized(tokenCache) because all instances and threads share it.
	 */
	private static final Map tokenCache = new HashMap<String, String>();
	/**
	 * Records which tokenCache keys hold elevated tokens, so clearElevatedAuthTokens can remove
	 * exactly those without scanning key names.
	 */
	private static final Set elevatedTokenKeys = new CopyOnWriteArraySet<String>();

	private Context context;
	private final String namespace;
	private String redirectLocation;
	private ReadableRepresentation lastRepresentation;
	/**
	 * Stays -1 until the first response arrives; each request, including a nested retry or
	 * redirect GET, overwrites it.
	 */
	private int responseCode = -1;
	/**
	 * Set only when an SSL handshake fails, and nothing in this class resets it, so hasException
	 * stays true for the rest of this instance's life.
	 */
	private Exception lastException;
	private String host;
	/**
	 * Hand-off slot that downgradeAndRetry fills and the 401/403 branches copy into their own
	 * return value.
	 */
	private ReadableRepresentation retriedRepresentation;

	public HalReader( @NonNull Context context, String namespace ) {
		this.context = context;
		// The namespace becomes the realm in the Authorization header and the prefix that
		// getNamespaceRelLinkString puts on rel names.
		this.namespace = namespace;
	}

	public HalReader( @NonNull Context context ) {
		this.context = context;
		// With no namespace, rel links are looked up unprefixed, and StringBuilder.append writes
		// the text null as the header realm.
		this.namespace = null;
	}

	// token for current connection-info
	// <key-name>-<hostname>
	// if elevated, there is also elevated-token for the host
	private static String buildTokenKey( final String hostname, final boolean elevated ) {
		// Example with name N and host h: the regular key is "N-h" and the elevated key is
		// "N-elevated-h", so both begin with the prefix "N-".
		return elevated
			? authTokenName + "-elevated-" + hostname
			: authTokenName + "-" + hostname;
	}

	/**
	 * Only GET and DELETE exist; downgradeAndRetry rebuilds the value with valueOf, which works
	 * because each constant's name equals its method string.
	 */
	public enum RequestMethod {

		GET( "GET" ),
		DELETE( "DELETE" );

		private final String method;

		RequestMethod( String _method ) {
			method = _method;
		}

		@Override
		public final String toString() {
			return method;
		}

	}

	@Override
	public boolean verify( String hostname, SSLSession session ) {
		// The result is the platform default verifier's decision; this method only logs when a
		// host is approved.
		boolean approved = HttpsURLConnection.getDefaultHostnameVerifier().verify( hostname, session );
		if ( approved ) {
			Log.i( "RestUtilImpl", "Approving certificate for " + hostname );
		}
		return approved;
	}

	private static void logElapsed( final String message, long startMs ) {
		long elapsed = System.currentTimeMillis() - startMs;
		// Calls under 5000 ms log at verbose level; for example, 6200 ms logs as a warning
		// instead.
		if ( elapsed < 5000 ) {
			Log.v( logTag, message + " @ [" + elapsed + "ms]" );
		} else {
			Log.w( logTag, message + " @ [" + elapsed + "ms]" );
		}
	}

	/**
	 * Clears elevated tokens for every host, not just this one, so the retry can only get a
	 * regular token or none. That means it cannot come back here again unless an elevated token is
	 * stored in between. A POST is repeated only when both type and body are non-null; otherwise a
	 * request with the given method, or GET when none is given, is sent. The retried
	 * representation is kept in retriedRepresentation for the caller to return.
	 */
	private void downgradeAndRetry( final String urlString, final String namespace, final String type, final String body, final String method ) {
		Log.w( logTag, "Elevated token expired. Downgrading and retrying request." );
		// Clearing first means the retry's applyAuthToken can return only LOADED or NO_TOKEN, so a
		// second 401/403 reads the error body instead of recursing again.
		clearElevatedAuthTokens();
		if ( type != null && body != null ) {
			retriedRepresentation = this.postHal( urlString, namespace, type, body, method );
		} else {
			// A null method falls back to GET; any other value must be exactly "GET" or "DELETE",
			// or valueOf throws IllegalArgumentException.
			retriedRepresentation = this.getHal( method != null ? RequestMethod.valueOf( method ) : RequestMethod.GET, urlString, namespace );
		}
	}

	// adds relevant request headers
	@TargetApi( 21 )
	private void addDefaultHeaders( HttpURLConnection con ) {
		con.addRequestProperty( "Accept", "application/hal+json, application/json" );
		// From API 21 on, only the language code is sent (for example "fi"); older releases send
		// the full locale with '_' turned into '-', so "fi_FI" becomes "fi-FI".
		if ( Utils.hasLollipop() ) {
			con.addRequestProperty( ACCEPT_LANGUAGE, Locale.getDefault().getLanguage() );
		} else {
			con.addRequestProperty( ACCEPT_LANGUAGE, context.getResources().getConfiguration().locale.toString().replace( '_', '-' ) );
		}
		if ( con instanceof HttpsURLConnection ) {
			// Sent on HTTPS connections only.
			con.addRequestProperty("X-Forwarded-Ssl", "on");
		}
	}

	// reads the error body into lastRepresentation
	private void readErrorRepresentation( HttpURLConnection httpCon, JsonRepresentationFactory factory ) {
		// load error properties
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream( httpCon.getErrorStream() );
			// The error stream is parsed as HAL JSON in UTF-8, whatever Content-Type the server
			// returned.
			lastRepresentation = factory.readRepresentation( "application/hal+json", new InputStreamReader( bis, "UTF-8" ) );
		} catch ( RepresentationException | UnsupportedEncodingException e ) {
			// On a parse failure, a stand-alone representation with a fixed message property is
			// stored, so callers that read MESSAGE_ATTRIB still get a value.
			lastRepresentation = new JsonRepresentationFactory()
				.newRepresentation().withProperty( MESSAGE_ATTRIB, "Unable to parse response properties" );
			Log.w( logTag, e.getMessage() );
		} finally {
			if ( bis != null ) {
				try {
					bis.close();
				} catch ( IOException ioe ) {
					Log.w( logTag, ioe );
				}
			}
		}
	}

	@TargetApi( 21 )
	private static boolean isNetworkAvailable( Context context ) {
		// Starts as true and is recomputed only when the active network is missing or not
		// connecting; then any other network that is connecting or connected and also available
		// sets it back to true.
		boolean status = true;
		ConnectivityManager connMgr = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		if ( activeInfo == null || !activeInfo.isConnectedOrConnecting() ) {
			status = false;
			if ( Utils.hasLollipop() ) {
				Network[] netArr = connMgr.getAllNetworks();
				for ( Network net : netArr ) {
					NetworkInfo ni = connMgr.getNetworkInfo( net );
					if ( ni.isConnectedOrConnecting() && ni.isAvailable() ) {
						status = true;
					}
				}
			} else {
				NetworkInfo[] netArr = connMgr.getAllNetworkInfo();
				for ( NetworkInfo ni : netArr ) {
					if ( ni.isConnectedOrConnecting() && ni.isAvailable() ) {
						status = true;
					}
				}
			}
		}

		// Logs an error whenever the active network is not fully connected, even when the scan
		// above has already found another usable network and the method returns true.
		if ( activeInfo != null && activeInfo.isConnected() ) {
			checkNetworkType( context );
		} else {
			Log.e( logTag, "checkConnection - no connection found!" );
		}

		return status;
	}

	/**
	 * @return the kind of token applied to the request
	 */
	private AuthTokenStatus applyAuthToken( HttpURLConnection httpCon ) {
		URL con = httpCon.getURL();
		String host = con.getHost();
		// Precedence is elevated cache entry, then regular cache entry, then the regular entry in
		// preferences; an empty cached string counts as missing and falls through.
		AuthTokenStatus status = AuthTokenStatus.NO_TOKEN;
		String authTokenValue = new String();

		// Without a host, a token name or a context, no header is set and NO_TOKEN is returned.
		if ( host != null && !authTokenName.isEmpty() && context != null ) {
			// setup key names
			final String elevatedToken = buildTokenKey( host, true );
			// try default (memory token cache)
			synchronized( tokenCache ) {
				if ( tokenCache.containsKey( elevatedToken ) ) {
					authTokenValue = ( String ) tokenCache.get( elevatedToken );
					status = AuthTokenStatus.ELEVATED;
				}
			}

			// try regular auth token
			final String authToken = buildTokenKey( host, false );
			synchronized( tokenCache ) {
				if ( Strings.isNullOrEmpty( authTokenValue ) && tokenCache.containsKey( authToken ) ) {
					authTokenValue = ( String ) tokenCache.get( authToken );
					status = AuthTokenStatus.LOADED;
				}
			}

			// fallback to preference store
			if ( Strings.isNullOrEmpty( authTokenValue ) ) {
				SharedPreferences prefs = context.getSharedPreferences( logTag, Context.MODE_PRIVATE );
				authTokenValue = prefs.getString( authToken, null );
				if ( authTokenValue != null ) {
					// A token found only in preferences is put back into the memory cache (and
					// written to preferences again) so later lookups skip the disk.
					storeContextToken( host, authTokenValue, false );
					status = AuthTokenStatus.LOADED;
				} else {
					// no token - bail early
					return AuthTokenStatus.NO_TOKEN;
				}
			}

			// Header value form: N apikey="<token>", realm="<namespace>"; the token is masked in
			// the log line below.
			String authStr = new StringBuilder()
				.append( authTokenName + " " )
				.append( "apikey=" ).append( "\"" )
				.append( authTokenValue ).append( "\"" )
				.append( ", realm=\"" ).append( namespace )
				.append( "\"" ).toString();
			Log.v( logTag, authTokenName + " apikey=\"***\", realm=\"" + namespace + "\"" );
			httpCon.setRequestProperty( "Authorization", authStr );
			httpCon.setRequestProperty( "Accept-Encoding", "UTF-8" );
		}

		return status;
	}

	private void recordHost( HttpURLConnection httpCon ) {
		URL con = httpCon.getURL();
		// getHal calls this only on 200, 300 or 303, while postHal calls it on every response, so
		// getHost reflects the last such call.
		host = con.getHost();
	}

	public static int checkNetworkType( Context context ) {
		ConnectivityManager cm = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		TelephonyManager mTelephonyManager = ( TelephonyManager ) context.getSystemService( Context.TELEPHONY_SERVICE );

		NetworkInfo info = cm.getActiveNetworkInfo();
		if ( info == null ) {
			// TYPE_DUMMY stands for no active network; otherwise the ConnectivityManager type
			// constant of the active network is returned.
			return ConnectivityManager.TYPE_DUMMY;
		}

		switch ( info.getType() ) {
			case ConnectivityManager.TYPE_MOBILE:
				mTelephonyManager.getNetworkType();
				break;
			default:
				break;
		}

		return info.getType();
	}

	/**
	 * Removes every recorded elevated key for every host and counts only the keys still present in
	 * the cache; elevated tokens are never written to preferences, so memory is the only place to
	 * clear.
	 */
	public static int clearElevatedAuthTokens() {
		int tidyAmount = 0;
		synchronized( tokenCache ) {
			Iterator<String> taI = elevatedTokenKeys.iterator();
			while ( taI.hasNext() ) {
				String key = taI.next();
				String tag = ( String ) tokenCache.remove( key );
				if ( tag != null ) tidyAmount++;
			}
			elevatedTokenKeys.clear();
		}
		new StringBuilder().append( "Cleared " ).append( tidyAmount ).append( " elevated tokens" );
		return tidyAmount;
	}


	public static void initHal( String authTokenNameParam ) {
		// Changing the name changes every key, so tokens stored under an earlier name are no
		// longer found by lookups.
		authTokenName = authTokenNameParam;
	}

	public static void setAuthorizationTokenName( String authTokenNameParam ) {
		authTokenName = authTokenNameParam;
	}

	public String getAuthToken() {
		// The host comes from the service URI that HttpClientHelper provides for this context.
		final String host = HttpClientHelper.getServiceUri( context ).getHost();
		return getAuthToken( host );
	}

	/**
	 * Uses the same precedence as applyAuthToken but returns the raw token, or null when none is
	 * found in memory or in preferences.
	 */
	public String getAuthToken( String host ) {
		String value = null;
		// check elevated tokens
		final String authToken = buildTokenKey( host, true );
		synchronized( tokenCache ) {
			if ( tokenCache.containsKey( authToken ) ) {
				value = ( String ) tokenCache.get( authToken );
			}
		}
		// check regular tokens
		final String token = buildTokenKey( host, false );
		synchronized( tokenCache ) {
			if ( Strings.isNullOrEmpty( value ) && tokenCache.containsKey( token ) ) {
				value = ( String ) tokenCache.get( token );
			}
		}

		// fallback to preference store
		if ( Strings.isNullOrEmpty( value ) ) {
			SharedPreferences prefs = context.getSharedPreferences( logTag, Context.MODE_PRIVATE );
			value = prefs.getString( token, null );
			if ( value != null ) {
				storeContextToken( host, value, false );
			}
		}

		return value;
	}

	public ReadableRepresentation getErrorResponseRR() {
		// Holds the error body of the latest 400, 401, 403 or 500 response; successful calls leave
		// it as it was, so check getResponseCode before trusting it.
		return lastRepresentation;
	}

	public ReadableRepresentation getHal( Link elink ) {
		return getHal( elink.getHref(), namespace );
	}

	public ReadableRepresentation getHal( RequestMethod method, String urlString ) {
		return getHal( method, urlString, namespace );
	}

	public ReadableRepresentation getHal( RequestMethod method, String urlString, String namespace ) {
		ReadableRepresentation propRep = null;

		if ( urlString == null ) {
			throw new IllegalStateException( "urlString can not be null" );
		}

		// check if network is available
		final boolean isNetworkAvailable = isNetworkAvailable( context );
		if ( !isNetworkAvailable ) {
			// Returns null without touching responseCode, so the code still shows the previous
			// request's result.
			return propRep;
		}

		JsonRepresentationFactory factory = new JsonRepresentationFactory();

		URL url = null;
        HttpURLConnection con = null;

		final long startMs = System.currentTimeMillis();

		try {
			// Characters in the allowed list stay as they are, and all others are percent-encoded;
			// for example a space becomes %20, and '%' is kept so already-encoded sequences are
			// not encoded twice.
			url = new URL( Uri.encode( urlString, "@#&=*+_.,:!?()/~'%" ) );
			con = HttpClientHelper.getHttpURLConnection( url );

			con.setRequestMethod( method.toString() );
			con.setDoInput( true );
			con.setDoOutput( false );
			addDefaultHeaders( con );

			AuthTokenStatus authTokenStatus = applyAuthToken( con );
			con.getRequestProperties();

			// read the response
			responseCode = con.getResponseCode();
			switch ( responseCode ) {
				case 303:
					// redirectLocation is set only on 303 and is never cleared, so it can hold a
					// value from an earlier call.
					redirectLocation = con.getHeaderField( "Location" );
					// the body is read as for 200 and 300
				case 200:
				case 300:
					recordHost( con );
					InputStream inputStream = con.getInputStream();
					propRep = factory.readRepresentation( "application/hal+json", new InputStreamReader( inputStream, "UTF-8" ) );
					// ensure all data is read
					if ( inputStream.available() > 0 ) {
						Log.w( logTag, "All data was not read" );
					}

					inputStream.close();

					break;

				// A 204 returns null just like a failure, so callers must use getResponseCode to
				// tell them apart.
				case 204:
					// nothing more to do
					break;

				case 400:
				case 500:
					// load error properties
					readErrorRepresentation( con, factory );
					String error = ( String ) lastRepresentation.getValue( MESSAGE_ATTRIB );
					Log.w( logTag, "Server error: " + url.toExternalForm() + " (" + responseCode + ")\n" + Strings.nullToEmpty( error ) );
					break;

				case 401:
				case 403:
					// load error properties
					if ( authTokenStatus == AuthTokenStatus.ELEVATED ) {
						// try with older token
						downgradeAndRetry( urlString, namespace, null, null, method.toString() );
						propRep = retriedRepresentation;
					} else {
						readErrorRepresentation( con, factory );
						Log.w( logTag, "Unauthorized " + url.toExternalForm() + " (" + responseCode + ")" );
					}
					break;

				default:
					Log.w( logTag, "Unexpected status code (" + responseCode + ")" );
			}
		} catch ( MalformedURLException me ) {
			Log.e( logTag, me.getMessage() );
		} catch ( SocketTimeoutException toe ) {
			Log.w( logTag, toe );
		} catch ( RepresentationException re ) {
			Log.w( logTag, "Error parsing response: \n", re );
		} catch ( SSLHandshakeException she ) {
			lastException = she;
			Log.w( logTag, she );
		} catch ( IOException ioe ) {
			Log.w( logTag, ioe );
		} catch ( IllegalStateException ise ) {
			Log.w( logTag, ise );
			ise.printStackTrace();
		} finally {
			if ( con != null ) {
				// The connection is disconnected on every path, including after a nested retry has
				// finished.
				con.disconnect();
			}
		}

		logElapsed( "HTTPResponse parsed", startMs );
		return propRep;
	}

	public ReadableRepresentation getHal( String urlString ) {
		return getHal( urlString, namespace );
	}

	public ReadableRepresentation getHal( String urlString, String namespace ) {
		return getHal( RequestMethod.GET, urlString, namespace );
	}

	public ReadableRepresentation getHalFromRelLink( ReadableRepresentation rr, String linkString ) {
		ReadableRepresentation propRep = null;

		if ( rr == null ) {
			Log.w( logTag, "Readable representation was null" );
		} else {
			if ( linkString == null ) {
				Log.w( logTag, "Link was null" );
			} else {
				linkString = getNamespaceRelLinkString( linkString );
				Link resourceLink = rr.getLinkByRel( linkString );
				if ( resourceLink == null ) {
					Log.w( logTag, "No such resource: " + linkString );
				} else {

					String resourceNamespace = namespace;
					String rel = resourceLink.getRel();
					// The namespace used to fetch is the rel's text before the first colon, so rel
					// "ns:items" fetches with namespace "ns"; a rel without a colon keeps this
					// instance's namespace.
					int sep = rel.indexOf( ":" );
					if ( sep != -1 ) {
						resourceNamespace = rel.substring( 0, sep );
					}

					StringBuilder sb = new StringBuilder();
					sb.append( "Opening link " ).append( resourceLink.getRel() ).append( ": " ).append( resourceLink.getHref() );
					propRep = getHal( resourceLink.getHref(), resourceNamespace );
					if ( propRep == null ) {
						Log.w( logTag, "Unable to fetch readable representation for :" + resourceLink.getHref() );
					}
				}
			}
		}

		return propRep;
	}

	public String getHost() {
		return host;
	}

	public Exception getLastException() {
		return lastException;
	}

	public String getNamespaceRelLinkString( String linkString ) {
		String newString = linkString;

		// matches needs the whole string to equal one of the five reserved rels; with namespace
		// "ns", "items" becomes "ns:items", while "self" stays "self" and "selfie" becomes
		// "ns:selfie".
		if ( !linkString.matches( "index|self|next|last|first" ) ) {
			// is content type (hal) link or out-of-band
			if ( namespace != null ) {
				newString = namespace + ":" + linkString;
			}
		}

		return newString;
	}

	public String getRedirectLocation() {
		return redirectLocation;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public boolean hasException() {
		return ( lastException != null );
	}

	public ReadableRepresentation postHal( Link link, MediaQueryFilter mediaQueryFilter ) {
		return postHal( link.getHref(), namespace, "application/json", mediaQueryFilter.toString(), "POST" );
	}

	public ReadableRepresentation postHal( Link link, String body ) {
		return postHal( link.getHref(), namespace, "application/json", body, "POST" );
	}

	public ReadableRepresentation postHal( String urlString, String body ) {
		return postHal( urlString, namespace, "application/json", body, "POST" );
	}

	/**
	 * Unlike getHal, this sends the request without checking network availability first.
	 */
	public ReadableRepresentation postHal( String urlString, String namespace, String type, String body, String method ) {
        HttpURLConnection con = null;
		JsonRepresentationFactory factory = new JsonRepresentationFactory();

		final long startMs = System.currentTimeMillis();
		ReadableRepresentation propRep = null;

		try {

			// This static setter changes redirect handling for every HttpURLConnection created
			// afterwards in the process; here redirects are handled by the 301/302/303 branch.
			HttpURLConnection.setFollowRedirects( false );

			URL url = new URL( Uri.encode( urlString, "@#&=*+_.,:!?()/~'%" ) );
            con = HttpClientHelper.getHttpURLConnection( url );

			// With a null or empty method, the connection keeps the method that HttpClientHelper
			// gave it.
			if ( !Strings.isNullOrEmpty( method ) ) HttpClientHelper.setMethod( con, method );

			con.setDoOutput( true );
			con.setUseCaches( false );
			// The chunk length is the body's character count; for an empty body it is zero, and
			// HttpURLConnection then uses its default chunk length.
			con.setChunkedStreamingMode( body.length() );

			addDefaultHeaders( con );

			con.setRequestProperty( "Content-Type", type );

			AuthTokenStatus authTokenStatus = applyAuthToken( con );
			con.getRequestProperties();

			BufferedWriter writr;
			writr = new BufferedWriter( new OutputStreamWriter( con.getOutputStream(), "UTF-8" ) );
			writr.write( body );
			// An empty body is sent as a single newline, so the request always carries at least
			// one byte.
			if ( body.isEmpty() ) writr.write('\n');
			writr.flush();
			writr.close();

			// read the response
			responseCode = con.getResponseCode();
			recordHost( con );
			switch ( responseCode ) {
				case 200:
				case 201:
				case 202:
					recordHost( con );
					InputStream inputStream = con.getInputStream();
					propRep = factory.readRepresentation( "application/hal+json", new InputStreamReader( inputStream, "UTF-8" ) );

					inputStream.close();

					break;

				case 204:
					// nothing more to do
					break;

				case 301:
				case 302:
				case 303:
					{
						String hHeader = con.getHeaderField( "Location" );
						URL connectionUrl = con.getURL();
						String recUrl = connectionUrl.toString();
						redirectLocation = hHeader;
						// switch to get-request by using given URL
						if ( hHeader != null ) recUrl = new URL( connectionUrl, hHeader ).toString();
						propRep = getHal( recUrl, namespace );
					}
					break;

				case 400:
				case 500:
					// load error properties
					readErrorRepresentation( con, factory );
					String error = ( String ) lastRepresentation.getValue( MESSAGE_ATTRIB );
					Log.w( logTag, "Server error: " + url.toExternalForm() + " (" + responseCode + ")\n" + Strings.nullToEmpty( error ) );
					break;

				case 401:
				case 403:
					// load error properties
					if ( authTokenStatus == AuthTokenStatus.ELEVATED ) {
						// try with last token
						downgradeAndRetry( urlString, namespace, type, body, method );
						propRep = retriedRepresentation;
					} else {
						readErrorRepresentation( con, factory );
						Log.w( logTag, "Unauthorized " + url.toExternalForm() + " (" + responseCode + ")" );
					}
					break;

				default:
					Log.w( logTag, "Unexpected status code (" + con.getResponseCode() + ")" );
				}
			} catch ( RepresentationException re ) {
				Log.w( logTag, "Error parsing response: \n" + re );
			} catch ( SocketTimeoutException toe ) {
				Log.w( logTag, toe );
			} catch ( SSLHandshakeException she ) {
				lastException = she;
				Log.w( logTag, she );
			} catch ( IOException ioe ) {
				Log.w( logTag, ioe );
			} catch ( IllegalStateException ise ) {
				Log.e( logTag, ise.getMessage() );
				ise.printStackTrace();
			} finally {
				if ( con != null ) con.disconnect();
			}

		logElapsed( "HTTPResponse parsed", startMs );
		return propRep;
	}

	public ReadableRepresentation putHal( String urlString, String body ) {
		// PUT shares the whole POST path, including its redirect and retry handling.
		return postHal( urlString, namespace, "application/json", body, "PUT" );
	}

	public void removeContextToken( String token ) {
		// Tokens are kept per host under "<authTokenName>-<host>" (see buildTokenKey).
		final String tokenPrefix = authTokenName + "-";
		synchronized( tokenCache ) {
			for ( Iterator it = tokenCache.keySet().iterator(); it.hasNext(); ) {
				if ( ( ( String ) it.next() ).startsWith( tokenPrefix ) ) {
					it.remove();
				}
			}
			// The elevated key set is emptied because all of its keys were removed from the cache
			// above.
			elevatedTokenKeys.clear();
		}

		// persistent storage
		if ( context == null ) {
			Log.w( logTag, "Halreader has not been setup correctly" );
		} else {
			SharedPreferences prefs = context.getSharedPreferences( logTag, Context.MODE_PRIVATE );
			SharedPreferences.Editor editor = prefs.edit();
			for ( String key : prefs.getAll().keySet() ) {
				if ( key.startsWith( tokenPrefix ) ) {
					editor.remove( key );
				}
			}
			// apply writes the removals to disk in the background; the in-memory preference view
			// changes at once.
			editor.apply();
		}
	}

	public ReadableRepresentation sendForm( IntentForm intentForm ) {
		// The form supplies the target href, the content type, the body (through toString) and the
		// HTTP method.
		return postHal( intentForm.getHref(), namespace, intentForm.getType(), intentForm.toString(), intentForm.getMethod() );
	}

	// key: <auth-token-name>-<host>
	public void storeContextToken( final String host, final String token, final boolean elevate ) {

		// persistent storage - regular tokens only
		if ( token != null && host != null && context != null ) {
			final String authKey = buildTokenKey( host, elevate );
			synchronized( tokenCache ) {
				tokenCache.put( authKey, token );
				if ( elevate ) {
					// Only elevated keys are recorded here, so clearElevatedAuthTokens can drop
					// them later without touching regular tokens.
					elevatedTokenKeys.add( authKey );
				}
			}
			if ( !elevate ) {
				SharedPreferences prefs = context.getSharedPreferences( logTag, Context.MODE_PRIVATE );
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString( authKey, token );
				editor.apply();
			}
		}
	}

	/**
	 * Tells which token applyAuthToken attached to a request; only ELEVATED makes a 401/403
	 * response trigger the downgrade retry.
	 */
	public enum AuthTokenStatus {
		NO_TOKEN, LOADED, ELEVATED
	}

}

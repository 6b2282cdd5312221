/*
 * Sends an HttpRequest through HttpURLConnection as a POST and adapts the reply into an Apache
 * HttpResponse. execute appends the request's params to the URL as an encoded query and copies its
 * headers onto a connection from openConnection. It then writes the body and builds the status
 * line, entity and headers from the connection. toHttpEntity leaves the response stream open for
 * the caller to consume. The only instance state is the SSL socket factory fixed at construction.
 */
package com.cmcc.aoe.http;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.BasicStatusLine;

/**
 * An HTTP client built on {@link HttpURLConnection} that returns Apache
 * {@link HttpResponse} objects.
 */
public final class HttpClient {
    /**
     * Consulted only for https URLs; when null, the platform's default factory applies.
     */
    private final SSLSocketFactory sslSocketFactory;

    /**
     * Delegates with a null factory.
     */
    public HttpClient() {
        this(null);
    }

	/**
	 * Creates a new HttpClient.
	 *
	 * @param sslSocketFactory
	 *            an {@link SSLSocketFactory} used to set up SSL connections.
	 *            If null, a default factory is used.
	 */
	private HttpClient(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

    /**
     * Create {@link HttpEntity} with response from {@link HttpURLConnection}.
     */
    private static HttpEntity toHttpEntity(HttpURLConnection connection) {
        BasicHttpEntity entity = new BasicHttpEntity();
        InputStream inputStream;
        try {
            // getInputStream throws for error statuses such as 404 or 500, so the error stream is
            // used instead and callers can still read the error body.
            inputStream = connection.getInputStream();
        } catch (IOException ioe) {
            inputStream = connection.getErrorStream();
        }
        entity.setContent(inputStream);
        // -1 when the server sends no length.
        entity.setContentLength(connection.getContentLength());
        entity.setContentEncoding(connection.getContentEncoding());
        entity.setContentType(connection.getContentType());
        return entity;
    }

    /**
     * Create {@link HttpURLConnection} for given {@link URL}.
     */
    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 30 seconds for connecting and for each read; a timeout surfaces as
        // SocketTimeoutException, which RequestTask does not retry.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        // use caller-provided custom SslSocketFactory, if any, for HTTPS
        if ("https".equals(url.getProtocol()) && sslSocketFactory != null) {
        	if (sslSocketFactory != null) {
            	((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            } else {
				try {
					SSLContext sslContext = SSLContext.getInstance("TLS");
					((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
        }
        return connection;
    }

    /**
     * Sends the request as a POST and wraps the connection's response in an
     * {@link HttpResponse}.
     *
     * @throws IOException
     *             if there was an error reading or writing to the streams.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final HttpResponse execute(HttpRequest request) throws IOException {
        String url = request.url;
        // The raw ConcurrentHashMap fields are assigned to typed maps here, which is what the
        // unchecked warning suppression covers.
        Map<String, String> additionalHeaders = request.headers;
        Map<String, String> parameters = request.params;
        if (parameters != null && parameters.size() > 0) {
	        List<NameValuePair> lstNVP = new LinkedList<NameValuePair>();
	        for (Map.Entry<String, String> entry : parameters.entrySet()) {
	            String key = entry.getKey();
	            String val = entry.getValue();
	            lstNVP.add(new BasicNameValuePair(key, val));
	        }
	
	        // Params go in the query string even though the method is POST. For a URL ending in /p
	        // with {a:"1 2"}, the result is /p?a=1+2, and a URL already holding "?" gets "&"
	        // instead. Pair order follows the map's iteration order.
	        String paramString = URLEncodedUtils.format(lstNVP, "UTF-8");
	        if (url.indexOf("?") == -1) {
	            url = url + "?" + paramString;
	        } else {
	            url = url + "&" + paramString;
	        }
        }

        HttpURLConnection connection = openConnection(new URL(url));
        if (additionalHeaders != null) {
            for (String key : additionalHeaders.keySet()) {
                // addRequestProperty adds to any existing value rather than replacing it.
                connection.addRequestProperty(key, additionalHeaders.get(key));
            }
        }

        // Must be set before getOutputStream, which commits the request.
        connection.setRequestMethod("POST");
        // Encoded with the platform default charset.
        byte[] body = request.getBody().getBytes();
        if (body != null) {
            connection.setDoOutput(true);
            // Set on every request, including ones with an empty body.
            connection.addRequestProperty("Content-Type", "application/xml; charset=utf-8");
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write(body);
            out.close();
        }

        // Initialize HttpResponse with data from the HttpURLConnection.
        ProtocolVersion protocolVersion = new ProtocolVersion("HTTP", 1, 1);
        // -1 means the reply was not valid HTTP, so no status line can be built.
        if (connection.getResponseCode() == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        StatusLine responseStatus = new BasicStatusLine(protocolVersion, connection.getResponseCode(), connection.getResponseMessage());
        BasicHttpResponse response = new BasicHttpResponse(responseStatus);
        // The entity wraps the open stream; RequestTask reads it fully with EntityUtils.
        response.setEntity(toHttpEntity(connection));
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection files the status line under a null key, which is skipped here.
            if (header.getKey() != null) {
                // Only the first value of each header is copied, so repeated headers collapse to
                // one.
                Header h = new BasicHeader(header.getKey(), header.getValue().get(0));
                response.addHeader(h);
            }
        }
        
        return response;
    }

}

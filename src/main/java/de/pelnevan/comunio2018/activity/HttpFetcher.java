/*
 * Fetches a URL over HTTP in one of two ways: execute reads the whole body into a string for
 * getResponse, and openStream hands back the raw stream, which the caller closes with disconnect.
 * Both paths store their connection in one shared field, so disconnect acts on whichever was
 * opened last. Failures are logged and reported as 0 from execute or null from openStream instead
 * of being thrown. A static SHA-1 helper turns text into a lowercase hex digest.
 */
package de.pelnevan.comunio2018.activity;

import de.pelnevan.comunio2018.FileLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpFetcher {
    
    private final String                  url;
    /**
     * Stays null until execute gets as far as reading; getResponse turns null into an empty
     * string.
     */
    private        StringBuilder          response;
    private        HttpURLConnection      connection;
    private final  String                 encoding;
    private static final char[]           HEX_DIGITS   = "0123456789abcdef".toCharArray();
    
    public HttpFetcher(String url) {
	this.url = url;
	this.response = null;
	this.connection = null;
	// An empty encoding makes execute build its reader with the platform default charset.
	this.encoding = "";
    }
    
    public HttpFetcher(String url, String encoding) {
	this.url = url;
	this.response = null;
	this.connection = null;
	this.encoding = encoding;
    }
    
    /**
     * Hashes the UTF-8 bytes of the text; the 20-byte digest becomes 40 hex characters, or null if
     * SHA-1 or UTF-8 is unavailable.
     */
    public static String sha1(String text) {
	try {
	    MessageDigest md = MessageDigest.getInstance("SHA-1");
	    byte[]        bytes = text.getBytes("UTF-8");
	    md.update(bytes, 0, bytes.length);
	    byte[] sha1hash = md.digest();
	    
	    return toHex(sha1hash);
	}
	catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
	    e.printStackTrace();
	    return null;
	}
    }
    
    private static String toHex(byte[] buf) {
	char[] result = new char[2 * buf.length];
	int    j = 0;
	
	for (int i = 0; i < buf.length; i++) {
	    // Masking with 0xFF stops negative bytes from giving negative indexes; for example, byte
	    // -86 becomes 170, so 170>>>4 = 10 and 170&0xF = 10, which gives "aa".
	    int v = buf[i] & 0xFF;
	    
	    result[j++] = HEX_DIGITS[v >>> 4];
	    result[j++] = HEX_DIGITS[v & 0xF];
	}
	return new String(result);
    }
    
    /**
     * Returns the HTTP status code, or 0 on any failure. Error statuses make getInputStream throw
     * before the status is read, so they also end as 0.
     */
    public int execute() {
	try {
	    connection = (HttpURLConnection) (new URL(url)).openConnection();
	    
	    BufferedReader rd   = null;
	    String         line = null;
	    
	    if (encoding.length() > 0) {
		rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), encoding));
	    }
	    else {
		rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	    }
	    
	    response = new StringBuilder();
	    
	    int responseCode = connection.getResponseCode();
	    
	    // A failed read is logged and ends the fetch with 0
	    while (true) {
		try {
		    // readLine drops line terminators, so the stored body has its lines joined without
		    // newlines.
		    while ((line = rd.readLine()) != null) {
			response.append(line);
		    }
		    break;
		}
		catch (IOException e) {
		    FileLogger.log("httpget", e.getMessage());
		    return 0;
		}
	    }
	    
	    return responseCode;
	}
	catch (MalformedURLException e) {
	    FileLogger.log("httpget", "MalformedURLException error");
	}
	catch (IOException e) {
	    FileLogger.log("httpget", "IOException error");
	}
	finally {
	    if (null != connection) {
		connection.disconnect();
	    }
	}
	return 0;
    }
    
    public String getResponse() {
	if (response == null) { return ""; }
	return response.toString();
    }
    
    /**
     * Returns the stream only for status 200; other statuses give null. On success the connection
     * stays open until disconnect is called.
     */
    public InputStream openStream() {
	
	InputStream in = null;
	
	try {
	    connection = (HttpURLConnection) (new URL(url)).openConnection();
	    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
		in = connection.getInputStream();
	    }
	    return in;
	}
	catch (MalformedURLException e) {
	    FileLogger.log("httpget", "MalformedURLException error");
	}
	catch (IOException e) {
	    FileLogger.log("httpget", "IOException error");
	}
	if (null != connection) {
	    connection.disconnect();
	}
	// Clearing the field makes a later disconnect call a no-op after a failed open.
	connection = null;
	return null;
    }
    
    public void disconnect() {
	if (null != connection) {
	    connection.disconnect();
	}
    }
}

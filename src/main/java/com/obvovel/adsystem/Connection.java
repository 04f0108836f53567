/*
 * Builds POST connections to one of several endpoint URLs and hashes each request body with a key.
 * The SHA-1 hex of key plus query goes in the Content-Hash header, and Validate recomputes it on
 * returned text. Requests and sessions are created with this instance as their connection.
 */
package com.obvovel.adsystem;

import android.util.Pair;

import androidx.annotation.Keep;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Keep public class Connection
{
	/**
	 * Shared defaults copied into each instance at construction; later changes do not affect
	 * existing instances.
	 */
	static URL[] _urls = new URL[0];
	static String _key = "";

	private final URL[] urls;
	private final String key;

	/**
	 * Passed to requests started through RequestStartWithListener and SyncRequest; Request(data)
	 * does not set it.
	 */
	private int retryCount = -1;

	@Keep public void SetRetryCount(int value) { retryCount = value; }

	@Keep public Connection()
	{
		urls = Connection._urls;
		key = Connection._key;
	}

	@Keep public Connection(URL[] url)
	{
		urls = url;
		key = _key;
	}

	@Keep public Connection(String key)
	{
		urls = Connection._urls;
		this.key = key;
	}

	@Keep public Connection(URL[] url, String key)
	{
		urls = url;
		this.key = key;
	}

	@Keep public Request Request(Request.Data data)
	{
		return new Request(data, this);
	}

	@Keep public Request RequestStartWithListener(Request.Data data, Request.Listener listener)
	{
		Request request = new Request(data, this);
		request.SetRetryCount(retryCount);
		request.SetListener(listener);
		request.Start();
		return request;
	}

	@Keep public String SyncRequest(Request.Data data)
	{
		Request request = new Request(data, this);
		request.SetRetryCount(retryCount);
		return request.Sync();
	}

	@Keep public Pair<String, String> SyncRequestWithoutValidation(Request.Data data)
	{
		return new Request(data, this).SyncWithoutValidation();
	}

	@Keep public String Validate(Pair<String, String> data)
	{
		// Returns the body only when the hash of data.first equals data.second, otherwise null.
		if(GetHash(data.first).compareTo(data.second) != 0) return null;
		return data.first;
	}

	@Keep public HttpURLConnection BuildUrlConnection(String query, int index) throws IOException
	{
		// An out-of-range index gives null rather than an exception, so callers can step through
		// indices until they run past the end.
		if(index < 0 || index >= urls.length) return null;
		String hash = GetHash(query);
		HttpURLConnection connection = (HttpURLConnection)this.urls[index].openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setRequestProperty("Content-Hash", hash);
		return connection;
	}

	@Keep public String GetHash(String query)
	{
		MessageDigest messageDigest;
		try
		{
			// If SHA1 is unavailable the hash is the empty string, which Validate then compares
			// like any other value.
			messageDigest = MessageDigest.getInstance("SHA1");
		} catch(NoSuchAlgorithmException e)
		{
			return "";
		}

		// The key is prepended to the query, and the text is encoded with the platform default
		// charset before hashing.
		String signature = key + query;
		messageDigest.update(signature.getBytes());
		return Utils.AsHex(messageDigest.digest());
	}

	@Keep public Session OpenSession()
	{
		return new Session(this);
	}
}

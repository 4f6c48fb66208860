/*
 * Serves decrypted audio over local HTTP by turning each range into a start and an exclusive end,
 * seeking the resolver's stream to the start and wrapping it as a response entity of end minus
 * start bytes. Plain requests go through the same path as the range from 0 to the end.
 */
package com.norleno.audioengine.io;

import com.norleno.audioengine.util.FindawayLog;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;

public class SimpleStreamingWebServer extends SimpleWebServer {
	
	private static final String TAG = "SimpleStreamingWebServer";
	protected FileResolver resolver ;

	public SimpleStreamingWebServer(int localPort, FileResolver resolver) {
		super(localPort);
		this.resolver = resolver;
	}

	@Override
	public long handleRangeRequest(HttpRequest request, HttpResponse response,
			HttpContext context, long rangeStart, long rangeEnd) {
		long length = 0;
		// A start of -1 marks a suffix range: with length 1000 and rangeEnd 200 the start becomes
		// 800, then rangeEnd is reset so the next block sets it to the full length.
		if (rangeStart == -1) {
			// Suffix range: the last rangeEnd bytes, to the end.
			rangeStart = resolver.getLength(request.getRequestLine().getUri()) - rangeEnd;
			rangeEnd = -1;
		}
		if (rangeEnd == -1) {
			try {
				rangeEnd = resolver.getLength(request.getRequestLine().getUri());
			} catch (Exception e) {
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
				return length;
			}
		}
		else {
			// Making the end exclusive lets rangeEnd - rangeStart be the byte count, so bytes=0-99
			// sends 100 bytes.
			rangeEnd +=1; // Inclusive range end
		}
		// Set before opening the stream; the catch blocks below replace it with 404 or 500.
		response.setStatusCode(HttpStatus.SC_OK);

		try {
			SeekableInputStream stream = resolver.getSeekableInputStream(request
					.getRequestLine().getUri());
			// Seeking before the entity is built means the body begins at rangeStart.
			stream.seekTo(rangeStart);
			response.setEntity(new InputStreamEntity((InputStream) stream, (rangeEnd - rangeStart)));

		} catch (UnsupportedEncodingException e) {
			FindawayLog.e(TAG, "UnsupportedEncodingException: "
					+ e.getMessage());
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		} catch (FileNotFoundException e) {
			FindawayLog.e(TAG, "FileNotFound " + "returing 404");
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
		} catch (Exception e){
			FindawayLog.e(TAG, "Unexpected exception "  + "returing 500. " + e.getMessage());
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}

		try {
			// The return value is the full resource length, not the range length, and stays 0 if
			// the lookup throws.
			length = resolver.getLength(request.getRequestLine().getUri());
		} catch (Exception e) {
		}

		return length;
	}

	@Override
	public long handleRequest(HttpRequest request, HttpResponse response,
			HttpContext context) {
		FindawayLog.i(TAG, "Got regular request, calling range request " + "with entire content length");
		// An end of -1 is replaced with the full length in handleRangeRequest.
		return handleRangeRequest(request, response, context, 0, -1);
	}

}

/*
 * Reads single JPEG frames from a multipart MJPEG HTTP response. retrieveInputStreamFromURI opens
 * the GET with timeouts and credentials and wraps the body when the status is 200. retrieveMJPEG
 * then marks the stream, scans to the start-of-image marker, rereads the part header before it,
 * and takes the frame length from Content-Length or, failing that, from a scan to the end-of-image
 * marker. It rewinds, skips the header, reads exactly one frame and decodes it, leaving the stream
 * positioned just after that frame for the next call.
 */
package com.mivarex.securview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MotionJPEGStream extends DataInputStream {
	private static final String CONTENT_LENGTH = "Content-Length";
	// JPEG start-of-image and end-of-image markers
	private static final byte[] START_MARKER = { (byte) 0xFF, (byte) 0xD8 };
	private static final byte[] END_MARKER = { (byte) 0xFF, (byte) 0xD9 };
	private static final int MAX_BUFFER_SIZE = 80000;
	private static final String TAG = "MotionJPEGStream";//for debug
	private static final int SOCKET_TIMEOUT = 35000;
	private static final int HTTP_REQUEST_TIMEOUT = 30000;
	
	public MotionJPEGStream(InputStream in) {
		super(new BufferedInputStream(in, MAX_BUFFER_SIZE));
	}

	/**
	 * Credentials are scoped to the URL's host and port; a URL without a port gives -1, which
	 * AuthScope treats as any port. Connection setup may take up to 30 s and each read may wait up
	 * to 35 s. A status other than 200, a protocol error or an I/O error yields null.
	 */
	public static MotionJPEGStream retrieveInputStreamFromURI(String url, String userName, String userPw){
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,HTTP_REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
		
		android.util.Log.e(TAG, "MotionJPEGStream retrieveInputStreamFromURI");
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		URI uri = URI.create(url);
		client.getCredentialsProvider().setCredentials(
                new AuthScope(uri.getHost(), uri.getPort()),
                new UsernamePasswordCredentials(userName, userPw));

		try {
			HttpResponse response = client.execute(new HttpGet(uri));
			int httpRequestStatus = response.getStatusLine().getStatusCode();
			android.util.Log.e(TAG, "[httpRequestStatus] = ["+httpRequestStatus + "]");
			if (httpRequestStatus != HttpStatus.SC_OK)
				return null;
			return new MotionJPEGStream(response.getEntity().getContent());
		} catch (ClientProtocolException e) {
			android.util.Log.e(TAG, "retrieveInputStreamFromURI got ClientProtocolException");
		} catch (IOException e) {
			android.util.Log.e(TAG, "retrieveInputStreamFromURI got IOException");
		}
		return null;
	}
		
	
	public Bitmap retrieveMJPEG() throws IOException {
		int startOfMarker = -1;
		int endOfMarker = -1;

		mark(2 * MAX_BUFFER_SIZE); // the start search, then the end search, each up to MAX_BUFFER_SIZE
		
		try {
			startOfMarker = findStartOfMJPEGStream();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		
		reset();
		
		// startOfMarker bytes precede the marker, so this rereads exactly the part header; a
		// header of zero bytes parses to nothing and falls through to the end-marker scan.
		byte[] header = new byte[startOfMarker];
		readFully(header);

		try {
			endOfMarker = parseContentLengthFromHeader(header);
		} catch (NumberFormatException e) {
			endOfMarker = findEndOfMJPEGStream();
		}
		
		reset();
		
		// Both length sources count from the start-of-image byte: Content-Length gives the body
		// length, and the scan returns the offset just past the end-of-image marker.
		byte[] frame = new byte[endOfMarker];
		skipBytes(startOfMarker);
		readFully(frame);
		
		return BitmapFactory.decodeStream(new ByteArrayInputStream(frame));
	}

	/**
	 * Properties.load accepts "Content-Length: 1234" lines because a colon separates key from
	 * value. A missing header makes getProperty return null, and Integer.parseInt then throws
	 * NumberFormatException, which retrieveMJPEG handles by scanning instead.
	 */
	private int parseContentLengthFromHeader(byte[] header)
			throws NumberFormatException {
		ByteArrayInputStream headerIn = new ByteArrayInputStream(header);
		Properties props = new Properties();

		try {
			props.load(headerIn);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
	}

	private int findStartOfMJPEGStream() throws IOException {
		int seenBytes = 0;
		byte data;

		for (int i = 0; i < MAX_BUFFER_SIZE; i++) {
			data = (byte) readUnsignedByte();
			// On a mismatch a byte equal to the marker's first byte restarts the count at 1, so FF
			// FF D8 still matches. For bytes 41 FF D8 the match completes at i = 2 and the result
			// is 2 + 1 - 2 = 1, the marker's offset.
			seenBytes = (data == START_MARKER[seenBytes]) ? seenBytes + 1 : (data == START_MARKER[0] ? 1 : 0);

			if (seenBytes == START_MARKER.length)
				return i + 1 - START_MARKER.length;
		}

		// readUnsignedByte throws EOFException if the stream ends first; this exception covers a
		// full buffer's worth of bytes with no marker.
		throw new IOException("no start of image in " + MAX_BUFFER_SIZE + " bytes");
	}

	private int findEndOfMJPEGStream() throws IOException {
		int seenBytes = 0;
		byte data;

		for (int i = 0; i < MAX_BUFFER_SIZE; i++) {
			data = (byte) readUnsignedByte();
			seenBytes = (data == END_MARKER[seenBytes]) ? seenBytes + 1 : (data == END_MARKER[0] ? 1 : 0);

			// Returns a length that includes both end-marker bytes, measured from the current
			// position, which is the start-of-image marker.
			if (seenBytes == END_MARKER.length)
				return i + 1;
		}

		throw new IOException("no end of image in " + MAX_BUFFER_SIZE + " bytes");
	}
}

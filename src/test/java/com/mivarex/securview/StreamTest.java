/*
 * Feeds MotionJPEGStream hand-built multipart MJPEG and a live camera stream, and checks
 * MjpegCameraView's u-law decoder. part writes one multipart part, with or without a
 * Content-Length header. sizes reads exactly two frames and names their dimensions, or "none" for
 * a null Bitmap. The JPEG builders place marker bytes and padding where a reader that cut frames
 * at the first end-of-image bytes, or searched too few bytes, would get a frame wrong.
 */
package com.mivarex.securview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StreamTest extends AppTest {

	/** a JPEG of that size, with a comment holding an end-of-image marker's bytes */
	static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO writes a JPEG that starts with the SOI marker FF D8, so the first two bytes of
		// plain are that marker.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpeg", out);
		byte[] plain = out.toByteArray();
		// A COM segment (FF FE) whose length field, 4, counts its own two bytes plus FF D9;
		// placing it right after the SOI keeps the file a valid JPEG.
		byte[] comment = { (byte) 0xFF, (byte) 0xFE, 0, 4, (byte) 0xFF, (byte) 0xD9 };
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		jpeg.write(plain, 0, 2);
		jpeg.write(comment);
		jpeg.write(plain, 2, plain.length - 2);
		return jpeg.toByteArray();
	}

	/** a JPEG `size` bytes long by two comments inside it, with a fill byte 0xFF before its start and its end marker */
	static byte[] filled(int width, int height, int size) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpeg", out);
		byte[] plain = out.toByteArray();
		// Everything but the comment payloads adds up to plain.length + 10: 1 leading fill byte, 2
		// SOI bytes, two 4-byte comment headers, plain.length - 4 copied bytes and 3 trailing
		// bytes. So the total comes out at exactly size.
		int space = size - plain.length - 10;
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		jpeg.write(0xFF);
		jpeg.write(plain, 0, 2);
		for (int comment : new int[] { space / 2, space - space / 2 }) {
			// The length field is big-endian and counts its own two bytes, hence comment + 2;
			// splitting space in two keeps each field under 65535 for sizes near 80000.
			jpeg.write(new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) ((comment + 2) >> 8), (byte) (comment + 2) });
			jpeg.write(new byte[comment]);
		}
		// Copies all but the SOI, already written, and the last two bytes, the FF D9, which is
		// written again below with a fill 0xFF ahead of it.
		jpeg.write(plain, 2, plain.length - 4);
		jpeg.write(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xD9 });
		return jpeg.toByteArray();
	}

	static void part(ByteArrayOutputStream stream, byte[] jpeg, boolean contentLength) throws Exception {
		stream.write(("--frame\r\nContent-Type: image/jpeg\r\n"
				+ (contentLength ? "Content-Length: " + jpeg.length + "\r\n" : "") + "\r\n").getBytes("US-ASCII"));
		stream.write(jpeg);
		stream.write("\r\n".getBytes("US-ASCII"));
	}

	static String sizes(ByteArrayOutputStream stream) throws Exception {
		MotionJPEGStream in = new MotionJPEGStream(new ByteArrayInputStream(stream.toByteArray()));
		StringBuilder sizes = new StringBuilder();
		for (int i = 0; i < 2; i++) {
			Bitmap frame = in.retrieveMJPEG();
			sizes.append(frame == null ? "none" : frame.getWidth() + "x" + frame.getHeight()).append(' ');
		}
		return sizes.toString().trim();
	}

	@Test
	public void framesEndWhereContentLengthSays() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		part(stream, jpeg(32, 24), true);
		part(stream, jpeg(64, 48), true);
		assertEquals("32x24 64x48", sizes(stream));
	}

	@Test
	public void withoutContentLengthTheEndMarkerEndsTheFrame() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpeg", plain);
		part(stream, plain.toByteArray(), false);
		part(stream, plain.toByteArray(), false);
		assertEquals("32x24 32x24", sizes(stream));
	}

	@Test
	public void aFrameFoundByItsEndMarkerMayHaveFillBytesAndEndPastTheFirst80000Bytes() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// With no Content-Length, the first frame must be found by its end marker. The part header
		// "--frame\r\nContent-Type: image/jpeg\r\n\r\n" is 37 bytes, so the 79990-byte frame ends
		// at byte 80027 of the stream.
		part(stream, filled(32, 24, 79990), false);
		part(stream, jpeg(64, 48), true);
		assertEquals("32x24 64x48", sizes(stream));
	}

	@Test
	public void noMarkerWithin80000BytesIsAnIOError() throws Exception {
		ByteArrayOutputStream noStart = new ByteArrayOutputStream();
		// noStart is 90000 zero bytes with no start marker; noEnd has an SOI (FF D8) followed by
		// 90000 zeros and no end marker. In both cases retrieveMJPEG must throw IOException rather
		// than return.
		noStart.write(new byte[90000]);
		ByteArrayOutputStream noEnd = new ByteArrayOutputStream();
		part(noEnd, new byte[] { (byte) 0xFF, (byte) 0xD8 }, false);
		noEnd.write(new byte[90000]);
		for (ByteArrayOutputStream stream : new ByteArrayOutputStream[] { noStart, noEnd })
			assertThrows(IOException.class, () -> sizes(stream));
	}

	@Test
	public void aStreamOpenedWithTheCamerasAccountGivesItsFrames() throws Exception {
		String url = "http://" + hostPort(0) + com.mivarex.securview.common.NIPCA.getHttpUrlEntry("TV-IP450P");
		MotionJPEGStream in = MotionJPEGStream.retrieveInputStreamFromURI(url, "admin", "secret");
		assertEquals(320, in.retrieveMJPEG().getWidth());
		assertNull(MotionJPEGStream.retrieveInputStreamFromURI(url, "admin", "wrong")); // 401: no stream
	}

	@Test
	public void ulawDecodesToLinearPcm() {
		MjpegCameraView view = Robolectric.buildActivity(MjpegCameraView.class).get();
		short[] pcm = new short[5];
		// By G.711 u-law decoding, 0x80 inverts to 0x7F: sign clear, exponent 7, mantissa 15. That
		// gives ((15 << 3) + 0x84) << 7, minus 0x84, which is 32124. 0x00 is the same value with
		// the sign set. 0xFF and 0x7F both decode to 0. 0xEF inverts to 0x10: exponent 1, mantissa
		// 0, giving (0x84 << 1) - 0x84, which is 132.
		view.mulaw2pcm(pcm, new byte[] { (byte) 0xFF, 0x7F, (byte) 0x80, 0x00, (byte) 0xEF }, 5);
		assertEquals(0, pcm[0]);
		assertEquals(0, pcm[1]);
		assertEquals(32124, pcm[2]);
		assertEquals(-32124, pcm[3]);
		assertEquals(132, pcm[4]);
	}
}

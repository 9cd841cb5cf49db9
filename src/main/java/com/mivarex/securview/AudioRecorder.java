/*
 * Records mono 16-bit PCM into a temporary raw file and turns it into a WAV file when recording
 * stops. A session runs startAudioInRecording, then any number of writeAudioInDataToFile calls,
 * then stopAudioInRecording. The caller supplies the audio bytes, and only writeAudioInDataToFile
 * puts them into the open stream. startMicRecording and stopMicRecording open and release a
 * microphone AudioRecord at the shared static sample rate, which also fills in the WAV header.
 */
package com.mivarex.securview;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder{
	
	/**
	 * Bits per sample. It feeds byteRate and the header's block-align field, so it must agree with
	 * ENCODING_PCM_16BIT below.
	 */
	private static final int RECORDER_BPP = 16;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Static and changeable through setRECORDER_SAMPLERATE, so the value is shared by every
     * instance. bufferSize is fixed from the rate in force when the constructor runs, while the
     * header and AudioRecord use the rate in force when they are built.
     */
    private static int RECORDER_SAMPLERATE = 8000;
    String audioInRecordingFilePath;
    private AudioRecord audioRecord = null;
    private int bufferSize = 0;
    private final String TAG = "Recorder";
    FileOutputStream audioInFileOutputStream;
    
	public AudioRecorder(){
		// getMinBufferSize returns a negative error code when the rate, channel and encoding
		// combination is not supported. In that case a fixed 1536 bytes is used, so the
		// AudioRecord and the copy buffer still get a positive size.
		bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
		if (bufferSize < 0) {
			Log.e(TAG, "bufferSize = " + bufferSize + ", reAssign bufferSize = " + 1536);
			bufferSize = 1536;
	    }
	    Log.d(TAG, "----------------> Min buffer size= " + bufferSize);
	}
	
	public void startAudioInRecording(String audioRecordingFilePath){
		audioInRecordingFilePath = audioRecordingFilePath;
		try {
			// Raw PCM goes to "<path>.tmp" and the final file becomes "<path>.wav", so callers
			// pass the path without an extension. If the open fails, the stream stays null (or
			// keeps the previous session's closed stream).
			audioInFileOutputStream = new FileOutputStream(audioRecordingFilePath + ".tmp");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void stopAudioInRecording(){
		try {
			if (audioInFileOutputStream != null) {
				audioInFileOutputStream.flush();
				audioInFileOutputStream.close();

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The stream is closed before copying so all buffered bytes are on disk when the file size
		// is measured. The temporary file is deleted afterwards, even if the copy failed.
		copyWaveFile(audioInRecordingFilePath + ".tmp", audioInRecordingFilePath + ".wav");
		File temporaryFile = new File(audioInRecordingFilePath + ".tmp");
		temporaryFile.delete();
	}
	
	public void writeAudioInDataToFile(byte[] buffer, int startIndex, int readSize) {
		// Writes are dropped silently when no recording file is open.
		if (audioInFileOutputStream != null) {
			
			try {
				audioInFileOutputStream.write(buffer, startIndex, readSize);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public void startMicRecording() {
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				RECORDER_SAMPLERATE, RECORDER_CHANNELS,
				RECORDER_AUDIO_ENCODING, bufferSize);
		audioRecord.startRecording();
	}

	public void stopMicRecording() {
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
	}
	
	/**
	 * Writes the 44-byte header first, then streams the raw file through in bufferSize chunks. If
	 * the input cannot be opened, no output file is created. Both streams are closed in finally
	 * whatever happens.
	 */
	private void copyWaveFile(String inFilename, String outFilename) {
	    FileInputStream in = null;
	    FileOutputStream out = null;

	    long totalAudioLen = 0;
	    // RIFF chunk size is the audio length plus 36, which is the 44-byte header minus the 8
	    // bytes of the "RIFF" id and the size field itself.
	    long totalDataLen = totalAudioLen + 36;
	    long longSampleRate = RECORDER_SAMPLERATE;
	    // Hard-coded to match CHANNEL_IN_MONO.
	    int channels = 1;

	    // At 8000 Hz this is 16 * 8000 * 1 / 8 = 16000 bytes per second.
	    long byteRate = RECORDER_BPP * RECORDER_SAMPLERATE * channels / 8;
	    byte[] data = new byte[bufferSize];

	    try {
	        in = new FileInputStream(inFilename);
	        out = new FileOutputStream(outFilename);
	        // The file size is read before any copying, so the header lengths describe the whole
	        // temporary file.
	        totalAudioLen = in.getChannel().size();
	        totalDataLen = totalAudioLen + 36;
	        WriteWaveFileHeader(out, totalAudioLen, totalDataLen,
	                longSampleRate, channels, byteRate);

	        int bytesRead;
	        while ((bytesRead = in.read(data)) != -1) {
	            out.write(data, 0, bytesRead);
	        }
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            if (in != null) in.close();
	            if (out != null) out.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	}

	private void WriteWaveFileHeader(FileOutputStream out, long totalAudioLen, long totalDataLen, long longSampleRate,
			int channels, long byteRate) throws IOException {
		// Lengths and rates are stored little-endian in four bytes, so only their low 32 bits are
		// kept. Example: 32000 audio bytes (2 s at 8000 Hz) give a RIFF size of 32036 = 0x7D24,
		// written as 0x24, 0x7D, 0, 0. Block align is 1 * 16 / 8 = 2.
		byte[] header = { 'R', 'I', 'F', 'F', (byte) (totalDataLen & 0xff), (byte) ((totalDataLen >> 8) & 0xff),
				(byte) ((totalDataLen >> 16) & 0xff), (byte) ((totalDataLen >> 24) & 0xff), 'W', 'A', 'V', 'E', 'f',
				'm', 't', ' ',
				16, 0, 0, 0, // Sub-chunk size, 16 for PCM
				1, 0, // AudioFormat, PCM = 1
				(byte) channels, 0, // Number of channels, 1 for mono, 2 for stereo
				(byte) (longSampleRate & 0xff), (byte) ((longSampleRate >> 8) & 0xff),
				(byte) ((longSampleRate >> 16) & 0xff), (byte) ((longSampleRate >> 24) & 0xff), (byte) (byteRate & 0xff),
				(byte) ((byteRate >> 8) & 0xff), (byte) ((byteRate >> 16) & 0xff), (byte) ((byteRate >> 24) & 0xff),
				(byte) (channels * RECORDER_BPP / 8), 0, // Block align
				16, 0, // Bits per sample
				'd', 'a', 't', 'a', (byte) (totalAudioLen & 0xff), (byte) ((totalAudioLen >> 8) & 0xff),
				(byte) ((totalAudioLen >> 16) & 0xff), (byte) ((totalAudioLen >> 24) & 0xff) };

		out.write(header, 0, 44);
	}

	public static void setRECORDER_SAMPLERATE(int sampleRate) {
		RECORDER_SAMPLERATE = sampleRate;
	}

}

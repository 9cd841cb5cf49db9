/*
 * Holds one row of the camera table, read by column position when constructed. Name, IP, MAC,
 * port, user name and password are kept as stored and passed through IPCamCipher.decrypt on every
 * get; the other getters return the stored text unchanged.
 */
package com.mivarex.securview;

import android.database.Cursor;

import com.mivarex.securview.common.IPCamCipher;

public class CameraInfoTable {
	private int ID;
	private String cameraName;
	private String cameraIP;
	private String cameraMac;
	private String cameraPort;
	private String cameraRtspUrl;
	private String cameraHttpUrl;
	private String cameraAudioWavUrl;
	private String cameraImageUrl;
	private String cameraModelName;
	private String cameraBrandName;
	private String userName;
	private String userPw;
	private String lastView;
	
	
	/**
	 * Reads the cursor's current row, so the caller must have moved it onto a row. The columns
	 * must be in DBHelper.columns order, with _id at 0 and lastView at 13.
	 */
	public CameraInfoTable(Cursor cursor) {
		ID = cursor.getInt(0);
		cameraName = cursor.getString(1);
		cameraIP = cursor.getString(2);
		cameraMac = cursor.getString(3);
		// The port column is declared INTEGER but is read as a string, since its getter decrypts
		// it.
		cameraPort = cursor.getString(4);
		cameraRtspUrl = cursor.getString(5);
		cameraHttpUrl = cursor.getString(6);
		cameraAudioWavUrl = cursor.getString(7);
		cameraImageUrl = cursor.getString(8);
		cameraModelName = cursor.getString(9);
		cameraBrandName = cursor.getString(10);
		userName = cursor.getString(11);
		userPw = cursor.getString(12);
		lastView = cursor.getString(13);
	}
	public int getID() {
		return ID;
	}
	public String getCameraName() {
		return IPCamCipher.decrypt(cameraName);
	}
	public String getCameraIP() {
		return IPCamCipher.decrypt(cameraIP);
	}
	public String getCameraMac() {
		return IPCamCipher.decrypt(cameraMac);
	}
	public String getCameraPort() {
		return IPCamCipher.decrypt(cameraPort);
	}
	public String getCameraRtspUrl() {
		return cameraRtspUrl;
	}
	
	public String getCameraHttpUrl() {
		return cameraHttpUrl;
	}
	
	public String getCameraAudioWavUrl() {
		return cameraAudioWavUrl;
	}
	public String getCameraImageUrl() {
		return cameraImageUrl;
	}
	public String getCameraModelName() {
		return cameraModelName;
	}
	public String getCameraBrandName() {
		return cameraBrandName;
	}
	
	public String getUserName() {
		return IPCamCipher.decrypt(userName);
	}
	public String getUserPw() {
		return IPCamCipher.decrypt(userPw);
	}
	public String getLastView() {
		return lastView;
	}
}

/*
 * Holds one cameraInfo row, copied from a cursor by fixed column position, and hands its values
 * back through getters. The name, IP, MAC, port, user name and password getters pass the stored
 * value through IPCamCipher.decrypt on every call, while the other getters return the value as
 * stored.
 */
package com.mivarex.securview.common;

import android.database.Cursor;

public class CameraInfoTable {
	private int ID; // [0] _id

	private String cameraName; // [1] cameraName
	private String cameraIP; // [2] cameraIp
	private String cameraMac; // [3] cameraMac
	private String cameraPort; // [4] cameraPort
	private String cameraRtspUrl; // [5] cameraRtspUrl
	private String cameraHttpUrl; // [6] cameraHttpUrl
	private String cameraAudioWavUrl; // [7] cameraAudioWavUrl
	private String cameraImageUrl; // [8] cameraImageUrl
	private String cameraModelName; // [9] cameraModelName
	private String cameraBrandName; // [10] cameraBrandName
	private String userName; // [11] userName (login ID)
	private String userPw; // [12] userPw (login password)
	private String lastView; // [13] lastView

	/**
	 * The cursor must already sit on a row and use the DBHelper.columns projection, because
	 * indices 0 to 13 are read in that order; any other projection shifts every field.
	 */
	public CameraInfoTable(Cursor cursor) {
		this.ID = cursor.getInt(0);
		this.cameraName = cursor.getString(1);
		this.cameraIP = cursor.getString(2);
		this.cameraMac = cursor.getString(3);
		this.cameraPort = cursor.getString(4);
		this.cameraRtspUrl = cursor.getString(5);
		this.cameraHttpUrl = cursor.getString(6);
		this.cameraAudioWavUrl = cursor.getString(7);
		this.cameraImageUrl = cursor.getString(8);
		this.cameraModelName = cursor.getString(9);
		this.cameraBrandName = cursor.getString(10);
		this.userName = cursor.getString(11);
		this.userPw = cursor.getString(12);
		this.lastView = cursor.getString(13);
	}

	public int getID() { // [0] _id
		return ID;
	}

	public String getCameraName() { // [1] cameraName
		// Decrypts again on every call, since nothing is cached, so repeated calls repeat the
		// work.
		return IPCamCipher.decrypt(cameraName);
	}

	public String getCameraIP() { // [2] cameraIp
		return IPCamCipher.decrypt(cameraIP);
	}

	public String getCameraMac() { // [3] cameraMac
		return IPCamCipher.decrypt(cameraMac);
	}

	public String getCameraPort() { // [4] cameraPort
		return IPCamCipher.decrypt(cameraPort);
	}
	
	public String getCameraRtspUrl() { // [5] cameraRtspUrl
		return cameraRtspUrl;
	}

	public String getCameraHttpUrl() { // [6] cameraHttpUrl
		return cameraHttpUrl;
	}

	public String getCameraAudioWavUrl() { // [7] cameraAudioWavUrl
		return cameraAudioWavUrl;
	}

	public String getCameraImageUrl() { // [8] cameraImageUrl
		return cameraImageUrl;
	}

	public String getCameraModelName() { // [9] cameraModelName
		// Returns the value as stored, and CameraFW compares it directly with the model names in
		// the downloaded firmware list.
		return cameraModelName;
	}

	public String getCameraBrandName() { // [10] cameraBrandName
		return cameraBrandName;
	}

	public String getUserName() { // [11] userName
		return IPCamCipher.decrypt(userName);
	}

	public String getUserPw() { // [12] userPw
		return  IPCamCipher.decrypt(userPw);
	}

	public String getLastView() { // [13] lastView
		return lastView;
	}
}

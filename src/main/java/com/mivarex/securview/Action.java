package com.mivarex.securview;

public class Action {
	// set by Utility's screen-off receiver, read by the camera views on resume
	public static volatile boolean ACTION_SCREEN_OFF = false;
}

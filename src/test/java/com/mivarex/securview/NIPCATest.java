/*
 * Checks NIPCA's camera queries against the cameras at hostPort(0) and hostPort(1), using the
 * account admin/secret, and also checks its static lookups by model name. The assertions fix the
 * return conventions. A successful getIPCamInfo gives a tab-separated record. A failed one gives
 * an HTTP status code as text, or "600" when nothing answers. The capability and firmware getters
 * give an empty string on any failure.
 */
package com.mivarex.securview;

import static org.junit.Assert.assertEquals;

import com.mivarex.securview.common.NIPCA;

import org.junit.Test;

public class NIPCATest extends AppTest {

	@Test
	public void cameraInfoIsTheRecordTheCallersSplit() throws Exception {
		String[] record = new NIPCA().getIPCamInfo("", hostPort(1), "admin", "secret").split("\t");
		assertEquals(5, record.length);
		assertEquals("Garage", record[0]);
		assertEquals(hostPort(1), record[1]);
		assertEquals("00:0A:0B:0C:0D:02", record[2]);
		assertEquals("TV-IP110", record[4]);
	}

	@Test
	public void errorsComeBackAsStatusCodesOrEmpty() throws Exception {
		NIPCA nipca = new NIPCA();
		// A wrong password makes the camera answer 401, which getIPCamInfo returns as its text,
		// while getFWVersion gives an empty string instead.
		assertEquals("401", nipca.getIPCamInfo("", hostPort(0), "admin", "wrong"));
		assertEquals("", nipca.getFWVersion("TV-IP450P", hostPort(0), "admin", "wrong"));
		String port = hostPort(0);
		// After stop() nothing listens on port, so the calls below take the unreachable-host path:
		// "600" from getIPCamInfo and empty strings from the other getters.
		cameras().stop();
		cameras = null;
		assertEquals("600", nipca.getIPCamInfo("", port, "admin", "secret"));
		assertEquals("", nipca.getPTZSupport("TV-IP450P", port, "admin", "secret"));
		assertEquals("", nipca.getAudioSupport("TV-IP450P", port, "admin", "secret"));
	}

	@Test
	public void capabilitiesAndEntriesFollowTheModel() throws Exception {
		NIPCA nipca = new NIPCA();
		assertEquals("111", nipca.getPTZSupport("TV-IP450P", hostPort(0), "admin", "secret"));
		assertEquals("000", nipca.getPTZSupport("TV-IP110", hostPort(1), "admin", "secret"));
		assertEquals("11", nipca.getAudioSupport("TV-IP450P", hostPort(0), "admin", "secret"));
		assertEquals("10", nipca.getAudioSupport("TV-IP110", hostPort(1), "admin", "secret"));
		assertEquals("1.0.2", nipca.getFWVersion("TV-IP450P", hostPort(0), "admin", "secret"));
		assertEquals("HIKVISIONwithPTZ", NIPCA.getIPCamVendor("TV-IP430PI"));
		assertEquals("/audio/ulaw.cgi", NIPCA.getAudioWavEntry("TV-IP450P"));
		assertEquals("/audio/ACAS.cgi", NIPCA.getAudioWavEntry("TV-IP110"));
		assertEquals("", NIPCA.getIPCamVendor("TV-IP110"));
	}
}

/*
 * Checks that a cloned audio profile keeps its own support table and baud rate, and that device
 * types never set report UNSUPPORTED. It also checks that ErrorCodeInfo gives a fallback text for
 * unknown codes and distinct texts for known ones.
 */
package com.zallatia.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ReaderInfo.SupportStatus;

import org.junit.Test;

/** The audio profile copy that CommManagerAudio keeps, its support query, and the code texts. */
public class ProfileAndCodesTest {

	@Test
	public void profileCopyIsIndependentAndSupportDefaultsToUnsupported() {
		StructConfigParameters profile = new StructConfigParameters();
		assertEquals(SupportStatus.UNSUPPORTED, profile.querySupportStatus(DEVICE_TYPE.DEVICE_UNIPAY));
		profile.setSupportStatus(DEVICE_TYPE.DEVICE_UNIPAY, SupportStatus.SUPPORTED);
		profile.setBaudRate(4800);

		// The changes to the copy's support entries and baud rate must not reach the original, so
		// the two must not share the support table.
		StructConfigParameters copy = profile.clone();
		copy.setSupportStatus(DEVICE_TYPE.DEVICE_UNIPAY, SupportStatus.UNSUPPORTED);
		copy.setSupportStatus(DEVICE_TYPE.DEVICE_UNIMAG, SupportStatus.SUPPORTED);
		copy.setBaudRate(2400);

		assertEquals(SupportStatus.SUPPORTED, profile.querySupportStatus(DEVICE_TYPE.DEVICE_UNIPAY));
		assertEquals(SupportStatus.UNSUPPORTED, profile.querySupportStatus(DEVICE_TYPE.DEVICE_UNIMAG));
		assertEquals(4800, profile.getBaudRate());
		assertEquals(2400, copy.getBaudRate());
	}

	@Test
	public void codeTextsCoverTheReaderStatusRange() {
		String busy = ErrorCodeInfo.getErrorCodeDescription(0x7400);
		String unknown = ErrorCodeInfo.getErrorCodeDescription(0x1234);
		assertEquals("Unknown Error Code", unknown);
		assertNotEquals(unknown, busy);
		// The text for 0xEE42 includes the code in hex.
		assertTrue(ErrorCodeInfo.getErrorCodeDescription(0xEE42).contains("EE42"));
		assertNotEquals(ErrorCodeInfo.getErrorCodeDescription(0xEE60), ErrorCodeInfo.getErrorCodeDescription(0xEE42));
	}
}

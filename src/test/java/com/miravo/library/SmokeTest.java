package com.miravo.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void appStarts() {
		assertEquals("Clip Radio", LocalModel.getAppName());
		assertEquals(36, LocalModel.getDeviceId_2().length());
	}
}

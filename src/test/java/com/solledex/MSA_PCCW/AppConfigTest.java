/*
 * Checks that AppConfig.parseXmlDateTime reads plain local date-times, fractions of a second, UTC
 * offsets and bare dates. It also checks that the method returns null for invalid text and for
 * null.
 */
package com.solledex.MSA_PCCW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

	@Test
	public void parseXmlDateTimeReadsTheFormsTheServiceSends() {
		AppConfig config = AppConfig.getInstance();
		// Built in the default time zone, matching how a string without an offset is read.
		long local = new GregorianCalendar(2014, Calendar.MARCH, 5, 10, 20, 30).getTimeInMillis();
		long utc = 1393986030000L; // 2014-03-05T02:20:30Z

		assertEquals(local, config.parseXmlDateTime("2014-03-05T10:20:30").getTime());
		assertEquals(local + 123, config.parseXmlDateTime("2014-03-05T10:20:30.123").getTime());
		// The +08:00 offset moves the instant back eight hours to the UTC value. Digits past
		// milliseconds are dropped, so .1234567 gives 123 ms.
		assertEquals(utc + 123, config.parseXmlDateTime("2014-03-05T10:20:30.1234567+08:00").getTime());
		assertEquals(utc, config.parseXmlDateTime("2014-03-05T02:20:30Z").getTime());
		assertEquals(new GregorianCalendar(2014, Calendar.MARCH, 5).getTimeInMillis(),
				config.parseXmlDateTime("2014-03-05").getTime());

		assertNull(config.parseXmlDateTime("not a date"));
		assertNull(config.parseXmlDateTime("2014-13-45T10:20:30"));
		assertNull(config.parseXmlDateTime(null));
	}
}

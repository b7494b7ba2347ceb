package com.solledex.MSA_PCCW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

	@Test
	public void savedConfigIsReadBack() {
		Context ctx = RuntimeEnvironment.getApplication();
		AppConfig config = AppConfig.getInstance();

		config.loadConfig(ctx);
		assertEquals("", config.getGuid());
		assertEquals(0, config.freeTrialCount);
		assertEquals(0, config.freeTrialQuotationCount);
		assertEquals(ctx.getString(R.string.web_service_url), config.getWebServiceUrl());

		config.setGuid("G1");
		config.setAppComId("C1");
		config.setCompanyName("Co");
		config.userName = "Ann";
		config.setAppOffLineMode(true);
		config.freeTrialCount = 3;
		config.freeTrialQuotationCount = 1;
		config.stopPopupContactUs = true;
		config.language = "HK";
		config.companyProfile = "<CompanyProfile/>";
		config.saveConfig(ctx);

		config.setGuid("");
		config.setAppComId(null);
		config.freeTrialQuotationCount = 0;
		config.setAppOffLineMode(false);
		config.loadConfig(ctx);

		assertEquals("G1", config.getGuid());
		assertEquals("C1", config.getAppComId());
		assertEquals("Co", config.getCompanyName());
		assertEquals("Ann", config.userName);
		assertTrue(config.getAppOffLineMode());
		assertEquals(3, config.freeTrialCount);
		assertEquals(1, config.freeTrialQuotationCount);
		assertTrue(config.stopPopupContactUs);
		assertEquals("HK", config.language);
		assertEquals("<CompanyProfile/>", config.companyProfile);
		assertTrue(config.getItemFolder().endsWith("items/C1/"));
	}

	@Test
	public void parseXmlDateTimeReadsTheFormsTheServiceSends() {
		AppConfig config = AppConfig.getInstance();
		long local = new GregorianCalendar(2014, Calendar.MARCH, 5, 10, 20, 30).getTimeInMillis();
		long utc = 1393986030000L; // 2014-03-05T02:20:30Z

		assertEquals(local, config.parseXmlDateTime("2014-03-05T10:20:30").getTime());
		assertEquals(local + 123, config.parseXmlDateTime("2014-03-05T10:20:30.123").getTime());
		assertEquals(utc + 123, config.parseXmlDateTime("2014-03-05T10:20:30.1234567+08:00").getTime());
		assertEquals(utc, config.parseXmlDateTime("2014-03-05T02:20:30Z").getTime());
		assertEquals(new GregorianCalendar(2014, Calendar.MARCH, 5).getTimeInMillis(),
				config.parseXmlDateTime("2014-03-05").getTime());

		assertNull(config.parseXmlDateTime("not a date"));
		assertNull(config.parseXmlDateTime("2014-13-45T10:20:30"));
		assertNull(config.parseXmlDateTime(null));
	}
}

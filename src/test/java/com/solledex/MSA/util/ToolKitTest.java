/*
 * Robolectric tests of ToolKit's price rounding and quotation totals. They also check how ToolKit
 * decides whether a cached item file must be downloaded again, by comparing the file's length with
 * the size the server reports. Setup loads the app config and sets company C1 before reading the
 * item folder from it.
 */
package com.solledex.MSA.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solledex.MSA.bean.Item;
import com.solledex.MSA.bean.QuotationTotal;
import com.solledex.MSA_PCCW.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ToolKitTest {

	private Context ctx;
	private String folder;

	@Before
	public void setUp() {
		// Fixes the default locale so that the grouping comma in the formatted total "1,135.06"
		// does not depend on the machine.
		Locale.setDefault(Locale.US);
		ctx = RuntimeEnvironment.getApplication();
		AppConfig.getInstance().loadConfig(ctx);
		AppConfig.getInstance().setAppComId("C1");
		folder = AppConfig.getInstance().getItemFolder();
	}

	/**
	 * Builds an item that holds only the four pricing fields the totals read.
	 */
	private static Item item(float price, float quantity, float offerDiscount, float maxDiscount) {
		Item item = new Item();
		item.sellingPrice = price;
		item.quantity = quantity;
		item.offerDiscountRate = offerDiscount;
		item.discountRate = maxDiscount;
		return item;
	}

	@Test
	public void quotationTotalUsesOfferedDiscountThenTradeDiscount() {
		// 1.07 x 2.5 = 2.675 rounds half up to 2.68 (float arithmetic would give 2.67)
		assertEquals(2.68f, ToolKit.itemSubtotalRounding(1.07f, 0f, 2.5f), 0f);
		// 10 x 3 less the offered 20% = 24.00; the 50% maximum is not applied
		assertEquals(24f, ToolKit.itemSubtotalRounding(10f, 20f, 3f), 0f);

		ArrayList<Item> items = new ArrayList<Item>(Arrays.asList(item(10f, 3f, 20f, 50f), item(1.07f, 2.5f, 0f, 0f),
				item(1234.5f, 1f, 0f, 0f)));
		// (24.00 + 2.68 + 1234.50) less 10% = 1135.062 -> 1135.06
		QuotationTotal total = ToolKit.calculateQuotationTotalWithDiscount(items, 10f);
		assertEquals(3, total.count);
		assertEquals("1,135.06", total.totalMoney);
	}

	@Test
	public void checkFileSizeToUpdateComparesCachedFileWithServerSize() throws Exception {
		Item item = item(1f, 1f, 0f, 0f);
		item.itemNO = "A1";
		item.itemSpecSize = 5;
		// No spec file for A1 is cached yet, so an update is wanted.
		assertTrue(ToolKit.checkFileSizeToUpdate(item, ToolKit.FileType.PDF_File, ToolKit.DocumentType.Item_Spec));

		// The test expects the cached spec path to be the item folder plus the item number plus
		// "_Spec.pdf". Five bytes match itemSpecSize 5, so no update is wanted.
		ToolKit.saveFile(new byte[5], folder + "A1_Spec.pdf");
		assertFalse(ToolKit.checkFileSizeToUpdate(item, ToolKit.FileType.PDF_File, ToolKit.DocumentType.Item_Spec));

		// A server size of 6 no longer matches the 5-byte file, so the file counts as stale again.
		item.itemSpecSize = 6;
		assertTrue(ToolKit.checkFileSizeToUpdate(item, ToolKit.FileType.PDF_File, ToolKit.DocumentType.Item_Spec));
	}
}

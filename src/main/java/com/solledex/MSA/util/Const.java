/*
 * Holds the app's shared constants in one place: integer codes for results and status messages,
 * string keys, origin and item-type codes, menu ids and three pairs of size values. Nothing here
 * is computed or changed at run time, so the code that sends a code or key and the code that reads
 * it must use the same constant for the values to match. Most integer groups sit in their own
 * hundreds range (1xx, 2xx, 3xx, 5xx, 6xx, 7xx). The 0–3 message codes and the menu ids overlap,
 * so a value only has meaning together with where it is used.
 */
package com.solledex.MSA.util;

/**
 * 集中管理相關參數
 *
 */
public class Const {
	/**
	 * The basic outcome codes 1, 2 and 3 equal Menu_Remove, Menu_RemoveAll and
	 * Menu_AddItem2EBasket, so one switch must not handle both sets.
	 */
	public static final int MESSAGE_SUCCEED = 0;
	public static final int MESSAGE_EXCEPTION = 1;
	public static final int MESSAGE_EMPTY = 2;
	public static final int MESSAGE_REFRESH = 3;
	public static final int MESSAGE_WEB_EXCEPTION = 116;
	/**
	 * 107–110 give a found code and an empty code for each of two lookups; MESSAGE_WALLPAPER at
	 * 111 has no matching failure code.
	 */
	public static final int MESSAGE_DEFAULTITEMLIST_FIND = 107;
	public static final int MESSAGE_DEFAULTITEMLIST_EMPTY = 108;
	public static final int MESSAGE_CATEGORY_FIND = 109;
	public static final int MESSAGE_CATEGORY_EMPTY = 110;
	public static final int MESSAGE_WALLPAPER = 111;
	/**
	 * The 3xx group skips 302: only 301, 303 and 304 are taken, one success code and two exception
	 * codes.
	 */
	public static final int VIEW360_SUCCEED = 301;
	public static final int EXCEPTION_FILENOTFOUND = 303;
	public static final int EXCEPTION_IOEXCPETION = 304;
	/**
	 * 112–115 follow MESSAGE_WALLPAPER (111), and MESSAGE_WEB_EXCEPTION is 116. New 1xx codes must
	 * not reuse 101–116.
	 */
	public static final int COMPANYMAINBUTTON_SUCCEED1 = 112;
	public static final int COMPANYMAINBUTTON_SUCCEED2 = 113;
	public static final int COMPANYMAINBUTTON_SUCCEED3 = 114;
	public static final int COMPANYMAINBUTTON_SUCCEED4 = 115;
	
	/**
	 * 101–106 begin the 1xx range: banner and bottom ad each have a succeed code followed by its
	 * fail code, then come two menu caption codes.
	 */
	public static final int BANNER_SUCCEED = 101;
	public static final int BANNER_FAIL = 102;
	public static final int BOTTOMAD_SUCCEED = 103;
	public static final int BOTTOMAD_FAIL = 104;
	public static final int MENUCAPTION_SUCCEED1 = 105;
	public static final int MENUCAPTION_SUCCEED2 = 106;	
	/**
	 * 201–205 cover item results and the loading indicator, with ITEM_IMAGE_SUCCESS and
	 * ITEM_IMAGE_FAIL next to each other as a pair.
	 */
	public static final int ITEM_SUCCESS = 201;
	public static final int ITEM_IMAGE_SUCCESS = 202;
	public static final int ITEM_IMAGE_FAIL = 203;
	public static final int SHOW_LOADING = 204;
	public static final int HIDE_LOADING = 205;
	public static final int SERVICEIMAGE_SUCCESS = 701;
	public static final int SERVICEIMAGE_FAIL = 702;
	/**
	 * 1010 and 1011 differ from each other and from every other integer range in this class, so
	 * the two request codes cannot be confused.
	 */
	public static final int BarcodeScannerRequestCode = 1010;
	public static final int StampRequestCode = 1011;

	/**
	 * Keys match by exact, case-sensitive text, so readers and writers should both use these
	 * constants and not retype the literals; every value in this block is distinct.
	 */
	public static final String KEY_ITEM_NO = "Key_ItemNO";
	public static final String KEY_PAGE_TYPE = "Key_Page_Type";
	public static final String KEY_PAGE_DESCRIPTION = "Key_Page_Description";
	public static final String KEY_PAGE_CODE = "Key_Page_Code";
	public static final String KEY_LAST_PAGE_CODE = "Key_Last_Page_Code";
	public static final String KEY_TAG_NAME = "Key_Tag_Name";
	public static final String KEY_PRODUCT_CODE = "Key_Product_Code";
	public static final String KEY_CATEGORY_CODE = "Key_Category_CODE";
	public static final String KEY_CATEGORY_DESCRIPTION = "Key_Category_Description";
	public static final String KEY_CATEGORY_CHILD_COUNT = "Key_Category_Child_Count";
	public static final String KEY_SCREEN_WIDTH = "Key_Screen_Width";
	public static final String KEY_SCREEN_HEIGHT = "Key_Screen_Height";
	public static final String KEY_AD_LEVEL = "Key_Ad_Level";
	public static final String KEY_COM_ID = "Key_Com_Id";
	public static final String KEY_PARENT_TAG = "Key_Parent_Tag";
	public static final String KEY_TITLE_TEXT = "Key_TItle_Text";
	public static final String SEARCH_KEY = "Search_Key";
	public static final String KEY_BRAND_CODE = "Key_Brand_Code";
	public static final String KEY_ADD_ITEM = "Key_Add_Item";
	public static final String KEY_QUOTATION_STATUS = "Key_QuotationStatus";
	public static final String KEY_ITEM_NO_ARRAY = "Key_ItemNo_Array";
	public static final String KEY_Quotation_ID = "Key_QuotationID";
	public static final String KEY_ENTER_FROM = "Key_EnterFrom";
	public static final String KEY_FROM_TRANSACTION = "Key_From_Transaction";
	public static final String KEY_ITEM = "Key_Item";
	public static final String KEY_PRODUCT_CATEGORY = "Key_Product_Category";
	public static final String KEY_PAGE_LAYOUT = "Key_Page_Layout";
	public static final String KEY_IS_CAMPAIGN_ENABLED = "Key_Is_Campaign_Enabled";
	public static final String KEY_STAMP_PROCESS = "Key_Stamp_Process";
	public static final String KEY_ACTIVE_STAMP = "Key_Active_Stamp";
	
	public static final String SELECTED_ITEM = "selected_item";
	public static final String SELECTED_SERVICE = "selected_service";
	/**
	 * 501–506 record which screen a page was entered from, and 601–602 tell the two item kinds
	 * apart; the two ranges do not overlap.
	 */
	public static final int From_SearchItem=501;
	public static final int From_EBasket=502;
	public static final int From_Quotation=503;
	public static final int From_Search=504;
	public static final int From_ItemList=505;
	public static final int From_ItemDetail=506;
	public static final int ItemType_ItemDetail=601;
	public static final int ItemType_ItemDocument=602;	
	
	public static final String ProgramCategory="PROGRAM_CATEGORY";
	public static final String ItemCategory="ITEM_CATEGORY";
	
	/**
	 * Menu ids run from 1 to 38 with no gaps, so a new entry takes 39 to stay unique within this
	 * set.
	 */
	public static final int Menu_Remove=1;
	public static final int Menu_RemoveAll=2;
	public static final int Menu_AddItem2EBasket=3;
	public static final int Menu_AddItem2Quotation=4;
	public static final int Menu_AddItem=5;
	public static final int Menu_CreateQuotation=6;
	public static final int Menu_UploadQuotation=7;
	public static final int Menu_Sort=8;
	public static final int Menu_RemoveSelected=9;
	public static final int Menu_Edit=10;
	public static final int Menu_Home=11;
	public static final int Menu_EBasket=12;
	public static final int Menu_Quotation=13;
	public static final int Menu_LoginSetup=14;
	public static final int Menu_RemoveFavourite=15;
	public static final int Menu_Exit=16;
	public static final int Menu_About=17;
	public static final int Menu_Item_Remark=18;
	public static final int Menu_Item_Quantity=19;
	public static final int Menu_TransactionStageAll=20;
	public static final int Menu_TransactionStageQuotation=21;
	public static final int Menu_TransactionStageOrder=22;
	public static final int Menu_TransactionStageStatement=23;
	public static final int Menu_TransactionStatusAll=24;
	public static final int Menu_TransactionStatusPending=25;
	public static final int Menu_TransactionStatusDone=26;
	public static final int Menu_Item_Discount=27;
	public static final int Menu_Transaction_Sync=28;
	public static final int Menu_Transaction_Open=29;
	public static final int Menu_Transaction_Delete=30;
	public static final int Menu_Language_Default=31;
	public static final int Menu_Language_HK=32;
	public static final int Menu_Language_EN=33;
	public static final int Menu_Font_Small=34;
	public static final int Menu_Font_Medium=35;
	public static final int Menu_Font_Large=36;
	public static final int Menu_View_Product=37;
	public static final int Menu_Delete_Pending_Quotation=38;
	
	/**
	 * All three pairs hold the same two values, -1 and -2, which are the values Android's
	 * ViewGroup.LayoutParams uses for MATCH_PARENT and WRAP_CONTENT.
	 */
	public static final int GY_FP = -1;
	public static final int GY_WC = -2;
	public static final int VG_FP = -1;
	public static final int VG_WC = -2;
	public static final int LL_FP = -1;
	public static final int LL_WC = -2;

}

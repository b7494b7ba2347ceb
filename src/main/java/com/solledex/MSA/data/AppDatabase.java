/*
 * Provides the shared SQLite layer for the data classes. It names every table and column as string
 * constants, builds one database file per company name, and defines how the schema is created and
 * upgraded. A subclass passes a context and company name to the constructor, calls openDatabase to
 * fill the protected db field, then runs its own row operations against that field; closeDatabase
 * releases it through the helper. The nested helper creates all six tables on a fresh install. On
 * an older file it walks the version blocks in order, so each missing table or column is added
 * once, using GetColumns to test which columns exist.
 */
package com.solledex.MSA.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AppDatabase
{
    /**
     * Kept for subclasses; the same context is handed to the helper, which uses it to locate the
     * database file.
     */
    protected Context context;
    /**
     * Null until openDatabase runs, and every subclass query goes through this field, so row
     * methods called before openDatabase fail. After closeDatabase the field is not cleared and
     * still refers to the closed connection.
     */
    protected SQLiteDatabase db;
    /**
     * One helper per instance; it owns the connection returned into db and decides whether
     * onCreate or onUpgrade runs on first open.
     */
    private DatabaseHelper dbHelper;
    /**
     * Schema version the helper checks on open: a file at a lower version is passed to onUpgrade.
     * Raising this number needs a matching if (oldVersion < n) block there, and the new columns
     * must also be added to onCreate so fresh installs get them.
     */
    private static final int DB_VERSION = 6;
    /**
     * Prefix of the file name; the helper appends the company name and ".db", so each company name
     * gets a separate database file.
     */
    private static final String DB_NAME = "QuoteNOW_";

    /**
     * Column names for the Items table. Several values repeat across the groups below, such as
     * Item_No, Currency, Remarks, Quantity and ExchRate, because the same column name exists in
     * more than one table; constants with equal values are interchangeable in queries.
     */
    public final static String Column_ItemNo = "Item_No";
    public final static String Column_ItemIndex = "Item_Index";
    public final static String Column_ItemName = "Name";
    public final static String Column_ItemNameAlt = "Name_Alt";
    public final static String Column_ItemDesc = "Description";
    public final static String Column_ItemDescAlt = "Description_Alt";
    public final static String Column_ItemUnit = "Sales_Unit";
    public final static String Column_Item_Category = "Item_Category";
    public final static String Column_Item_Brand = "Item_Brand";
    public final static String Column_ItemPrice = "Price";
    public final static String Column_SRP = "SRP";
    public final static String Column_ItemDiscountRate = "Discount_Rate";
    public final static String Column_ItemMOQ = "MOQ";
    public final static String Column_ItemUnitCost = "Unit_Cost";
    public final static String Column_StockBalance1 = "Stock_Balance1";
    public final static String Column_StockBalance2 = "Stock_Balance2";
    /**
     * Only Image_0 is a column of Items, stored as a blob. Image_1 to Image_4 are text columns of
     * Items_Resources, and Image_1 is also a blob column of QtItems.
     */
    public final static String Column_ItemImage0 = "Image_0";
    public final static String Column_ItemImage1 = "Image_1";
    public final static String Column_ItemImage2 = "Image_2";
    public final static String Column_ItemImage3 = "Image_3";
    public final static String Column_ItemImage4 = "Image_4";
    public final static String Column_ImageTimeTicks = "Image_Time_Ticks";
    public final static String Column_ImageTimeTicks01 = "Image_Time_Ticks_01";
    public final static String Column_ImageTimeTicks02 = "Image_Time_Ticks_02";
    public final static String Column_ImageTimeTicks03 = "Image_Time_Ticks_03";
    public final static String Column_ImageTimeTicks04 = "Image_Time_Ticks_04";
    public final static String Column_ItemCatImage = "Category_Image";
    public final static String Column_ItemCatImageTimeTicks = "Category_Image_Time_ticks";
    public final static String Column_ItemCurrency = "Currency";
    public final static String Column_ItemDimension = "Dimension";
    public final static String Column_ItemRemarks = "Remarks";
    public final static String Column_ItemQtyInner = "Qty_Innerbox";
    public final static String Column_ItemQtyOuter = "Qty_Outerbox";
    public final static String Column_ItemQuantity = "Quantity";
    public final static String Column_ItemExchRate = "ExchRate";
    public final static String Column_ItemMainImageSize = "Item_Main_Image_Size";
    public final static String Column_Item360Size = "Item_360_Size";
    public final static String Column_ItemSpecSize = "Item_Spec_Size";
    public final static String Column_ItemSpecName = "Item_Spec_Name";
    public final static String Column_ItemCompName = "Item_Comp_Name";
    public final static String Column_ItemCompSize = "Item_Comp_Size";
    public final static String Column_ItemFactName = "Item_Fact_Name";
    public final static String Column_ItemFactSize = "Item_Fact_Size";
    public final static String Column_Item360Resources = "Item_360_Resources";
    public final static String Column_ItemSpecResources = "Item_Spec_Resources";
    public final static String Column_ItemCompResources = "Item_Comp_Resources";
    public final static String Column_ItemFactResources = "Item_Fact_Resources";

    /**
     * Items holds one row per item number. Items_Resources holds per-item resource text (images 1
     * to 4 and the 360, spec, fact and comp resources) under the same Item_No key.
     */
    public final static String Table_Items = "Items";
    public final static String Table_Items_Resources = "Items_Resources";

    /**
     * Quotation header columns. Quotation_ID is the primary key of Quotations and also the link
     * column in QtItems, where Column_ItemQtId has the same value.
     */
    public final static String Column_QuotationId = "Quotation_ID";
    public final static String Column_ItemId = "Item_Id";
    public final static String Column_QuotationNo = "Quotation_No";
    public final static String Column_QuotationDesc = "Description";
    public final static String Column_QuotationCompany = "Company";
    public final static String Column_QuotationCustomer = "Customer";
    public final static String Column_QuotationEmail = "Email";
    public final static String Column_QuotationFax = "Fax";
    public final static String Column_QuotationCurrency = "Currency";
    public final static String Column_QuotationUser = "User";
    public final static String Column_QuotationAddress = "Address";
    public final static String Column_QuotationCreateMillis = "Create_Millis";
    public final static String Column_QuotationRemarks = "Remarks";
    public final static String Column_QuotationExchRate = "ExchRate";
    public final static String Column_QuotationTradeDiscount = "Trade_Discount";
    public final static String Column_QuotationDate = "Date";
    public final static String Column_Quantity = "Quantity";
    public final static String Column_Unit_Price = "Unit_Price";
    public final static String Column_Line_Amount = "Line_Amount";
    public final static String Column_Total_Amount = "Total_Amount";
    public final static String Column_QuotationEmailContent = "Email_Content";
    public final static String Column_QuotationStatus = "Status";
    public final static String Column_QuotationStage = "Stage";

    public final static String Table_Quotation = "Quotations";

    /**
     * Categories columns. Parent_Category holds another row's Category_Code as text, with no
     * foreign key declared; Item_Index and Invisible share their names with columns in Items and
     * Brands.
     */
    public final static String Column_CategoryCode = "Category_Code";
    public final static String Column_CatComId = "Com_ID";
    public final static String Column_ItemCatDescription = "Category_Description";
    public final static String Column_ItemCatDescAlt = "Category_Description_Alt";
    public final static String Column_ItemCatParentCategory = "Parent_Category";
    public final static String Column_ItemCatCreateBy = "Create_By";
    public final static String Column_ItemCatCreateDate = "Create_Date";
    public final static String Column_ItemCatlastUpdateBy = "Last_Update_By";
    public final static String Column_ItemCatlastupdateDate = "Last_Update_Date";
    public final static String Column_ItemCatInvisible = "Invisible";
    public final static String Column_ItemCatItemIndex = "Item_Index";
    public final static String Column_ItemCatChildCount = "Child_Count";
    public final static String Column_ItemCatImageSize = "Category_Image_Size";
    public final static String Column_TableType = "Table_Type";

    public final static String Table_Categories = "Categories";

    /**
     * Brand columns; Brand_Code is the primary key that BrandData uses for every lookup, update
     * and delete.
     */
    public final static String Column_BrandCode = "Brand_Code";
    public final static String Column_BrandName = "Brand_Name";
    public final static String Column_BrandNameAlt = "Brand_Name_Alt";
    public final static String Column_BrandImage = "Brand_Image";

    /**
     * Existing files gain Brand_Image and this column in the version-3 upgrade block; a fresh
     * install gets both from onCreate.
     */
    public final static String Column_BrandImageTimeTicks = "Brand_Image_Time_ticks";
    public final static String Column_BrandInVisible = "Invisible";
    public final static String Table_Brands = "Brands";

    public final static String Column_ProgramCode = "Program_Code";
    public final static String Column_ProgramCategory = "Program_Category";
    public final static String Column_ProgramDesc = "Program_Desc";
    public final static String Column_ProgramDescAlt = "Program_DescAlt";
    public final static String Column_ProgramImage = "Program_Image";
    public final static String Column_ProgramPDFSize = "Program_PDFSize";

    public final static String Column_Branch_No = "Branch_No";
    public final static String Column_Line_No = "Line_No";
    public final static String Column_Item_No = "Item_No";
    public final static String Column_Item_Name = "Item_Name";
    public final static String Column_Delivery_Address = "Delivery_Address";
    public final static String Column_Takeaway_Time = "Takeaway_Time";
    public final static String Column_Contact_Person = "Contact_Person";
    public final static String Column_Contact_Tel = "Contact_Tel";
    public final static String Column_Remark = "Remark";

    /**
     * Integer column of Items; older files receive it from the version-6 upgrade block.
     */
    public final static String Column_Offline_Item = "Offline_Item";

    public final static String Table_Takeaway = "Takeaway";
    public final static String Table_TakeawayItems = "TakeawayItems";

    /**
     * QtItems stores one row per quoted line with its own autoincrement Id, so an Item_No can
     * appear many times, grouped by Quotation_ID.
     */
    public final static String Table_QtItems = "QtItems";
    public final static String Column_ItemQtId = "Quotation_ID";
    public final static String Column_ItemOfferDiscountRate = "Offer_Discount_Rate";

    /**
     * Integer column of Items; older files receive it in the version-3 upgrade together with
     * Item_Comp_Size.
     */
    public final static String Column_Favourite = "Favourite";

    /**
     * Only builds the helper; no file is opened or created until openDatabase is called. Instances
     * built with the same company name share one database file.
     */
    public AppDatabase(Context context, String AppCompanyName)
    {
        this.context = context;
        dbHelper = new DatabaseHelper(this.context, AppCompanyName);
    }

    public void openDatabase()
    {
        // The first call on a device creates or upgrades the file through the helper's callbacks;
        // later calls return the same connection while it stays open.
        db = dbHelper.getWritableDatabase();
    }

    public void closeDatabase()
    {
        // Closes the helper's connection, which is the one held in db; subclasses must call
        // openDatabase again before further row operations.
        dbHelper.close();
    }

    /**
     * Unlike the row methods, this opens, counts and closes on its own. Because the finally block
     * closes the helper, a caller that had already opened db finds it closed on return and must
     * reopen it. An empty table gives 0.
     */
    public int getRowCount(final String tableName)
    {
        int recordCount = 0;

        openDatabase();
        try
        {
            // Selects all rows and columns with no filter, and the count comes from the cursor
            // rather than from SELECT COUNT(*).
            Cursor cursor = db.query(tableName, null, null, null, null, null, null);
            if (cursor != null)
            {
                recordCount = cursor.getCount();
                cursor.deactivate();
                cursor.close();
            }
        }
        finally
        {
            closeDatabase();
        }
        return recordCount;
    }

    // Returns the column names of the table, or null if the query fails.
    public static List<String> GetColumns(SQLiteDatabase db, String tableName) {
        List<String> columns = null;
        Cursor c = null;
        try {
            // limit 1 keeps the read small. The cursor still reports column names when the table
            // has no rows, while a missing table makes rawQuery throw, which the catch turns into
            // the null result.
            c = db.rawQuery("select * from " + tableName + " limit 1", null);
            if (c != null) {
                columns = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
            }
        } catch (Exception e) {
            // The table name serves as the log tag.
            Log.v(tableName, e.getMessage(), e);
            e.printStackTrace();
        } finally {
            // Closes the cursor on both paths; the upgrade calls this once for each column check.
            if (c != null)
                c.close();
        }
        return columns;
    }

    /**
     * The abstract row operations work on the open db, and each subclass decides what Object means
     * for its table; BrandData, for example, takes a brand code String as the keyword.
     */
    public abstract boolean isRowDataExists(Object keyword);

    public abstract void insertOneRow(Object rowData);

    public abstract void updateRowData(Object rowData);

    /**
     * Deletes every row of the named table but keeps the table; it uses db directly, so
     * openDatabase must have run first.
     */
    public void deleteRowDataAll(String tableName)
    {
        db.delete(tableName, null, null);
    }

    public abstract void deleteOneRow(Object rowData);

    public abstract ArrayList getAllData();

    public abstract Object findRowData(Object keyword);

    /**
     * Creates or migrates the schema. Its callbacks run inside getWritableDatabase, either on the
     * first open of a new file or when the file's version is below DB_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String AppCompanyName) {
            // File name example: company name "Shop" gives QuoteNOW_Shop.db. The null factory
            // selects the default cursor type.
            super(context, DB_NAME + AppCompanyName + ".db", null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            Log.d("Create database", "just one time");

            // Items is keyed by Item_No text, so inserting a second row with the same number fails
            // the primary-key constraint.
            String sql = "create table "
                    + Table_Items
                    + " (Item_No text not null primary key, Name text, Name_Alt text, Description "
                    + "text, Description_Alt text, Item_Category text, Item_Brand text, Sales_Unit varchar(20)"
                    + ", Price float, SRP float, Item_Index integer, Discount_Rate float, MOQ float"
                    + ", Unit_Cost float, Stock_Balance1 float, Stock_Balance2 float, Image_0 blob"
                    + ", Image_Time_Ticks_01 integer, Image_Time_Ticks_02 integer, Image_Time_Ticks_03 integer, Image_Time_Ticks_04 integer, Currency varchar(20)"
                    + ", Dimension varchar(20), Remarks text, Qty_Innerbox integer"
                    + ", Qty_Outerbox integer, Quantity float, ExchRate float, Item_Main_Image_Size integer"
                    + ", Item_360_Size integer, Item_Spec_Size integer, Item_Comp_Size integer, Item_Fact_Size integer"
                    + ", Item_Spec_Name text, Item_Comp_Name text, Item_Fact_Name text"
                    + ", Offline_Item integer"
                    + ", Favourite integer"
                    + ");";
            // SQLiteOpenHelper runs onCreate inside a transaction, so a failure in any of the six
            // statements leaves no partial schema behind.
            db.execSQL(sql);

            // Quotation_ID is a varchar primary key, so the caller supplies the ID instead of
            // SQLite generating one.
            sql = "create table " + Table_Quotation + " (" + " Quotation_ID  varchar(30) primary key," +
                    " Quotation_No  varchar(30)," +
                    " Description   text," +
                    " Company       varchar(50)," +
                    " Customer      varchar(50)," +
                    " Email         varchar(50)," +
                    " Fax           varchar(20)," +
                    " Currency      varchar(20)," +
                    " User          varchar(20)," +
                    " Address       text," +
                    " Create_Millis integer," +
                    " Remarks       text," +
                    " ExchRate      float," +
                    " Trade_Discount\tfloat," +
                    " Email_Content text," +
                    " Status        int," +
                    " Stage         int" +
                    ");";

            db.execSQL(sql);

            // The autoincrement Id gives each quoted line its own key. Quotation_ID ties the line
            // to its Quotations row without a declared foreign key.
            sql = "create table " + Table_QtItems + " (" + " Id            integer primary key autoincrement," +
                    " Item_No       text not null," +
                    " Name          text," +
                    " Name_Alt      text," +
                    " Image_1       blob," +
                    " Description   text," +
                    " Description_Alt   text," +
                    " Sales_Unit    varchar(20)," +
                    " Currency      varchar(20)," +
                    " Dimension     varchar(20)," +
                    " Remarks       text," +
                    " Qty_Innerbox  integer," +
                    " Qty_Outerbox  integer," +
                    " Quantity      float," +
                    " ExchRate      float," +
                    " Price         float," +
                    " Discount_Rate float," +
                    " Offer_Discount_Rate float," +
                    " Sale_Lotsize  integer," +
                    " MOQ           integer," +
                    " Quotation_ID  varchar(30)" +
                    ");";

            db.execSQL(sql);

            // This version-6 shape of Categories already includes Category_Image and its time
            // ticks, which older files only gain in the version-3 block.
            sql = "create table "
                    + Table_Categories
                    + " (Category_Code text not null primary key, Com_ID text, Category_Description "
                    + "text, Category_Description_Alt text, Parent_Category text, "
                    + "Create_By text, Create_Date text, " + "Last_Update_By text, Last_Update_Date text, " +
                    "Category_Image text, Category_Image_Time_ticks integer, " +
                    "Invisible integer, " + "Item_Index integer, Table_Type text" + ");";
            db.execSQL(sql);

            sql = "create table " + Table_Brands + " (" + Column_BrandCode + " text not null primary key, "
                    + Column_BrandName + " text, " + Column_BrandNameAlt + " text, " + Column_BrandImage + " text, " +
                    Column_BrandImageTimeTicks + " integer, " + Column_BrandInVisible + " integer" + ");";
            db.execSQL(sql);

            sql = "create table " + Table_Items_Resources + " (Item_No text not null primary key, Image_1 "
                    + "text, Image_2 text, Image_3 text, Image_4 text, Item_360_Resources text, Item_Spec_Resources text,"
                    + " Item_Fact_Resources text, " + "Item_Comp_Resources text" + ");";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Blocks are cumulative and run in ascending order. A file at version 1 runs all five
            // blocks, while a file at version 4 runs only the <5 and <6 blocks. Each block checks
            // first and skips any table or column that already exists, so execSQL is never asked
            // to create a duplicate.
            if (oldVersion < newVersion) {
                boolean tableExist = false;
                String sql = "";
                Cursor cursor = null;
                int count = 0;
                // Version 1 files lack Categories and Brands. Both are created here in their older
                // shape, without image columns, and the <3 block that follows in the same upgrade
                // adds those columns.
                if (oldVersion < 2) {

                    // Categories table
                    tableExist = false;
                    // Counts sqlite_master entries of type table with this name; a count of 0
                    // means the table is absent and must be created.
                    sql = "select count(*) as c   from Sqlite_master  where type ='table' "
                            + "and name ='" + Table_Categories.trim() + "' ";

                    cursor = db.rawQuery(sql, null);
                    if (cursor.moveToNext()) {
                        count = cursor.getInt(0);
                        if (count > 0) {
                            tableExist = true;
                        }
                    }
                    // Closed before the variable is reused for the next existence check.
                    cursor.close();

                    if (!tableExist) {
                        sql = "create table " + Table_Categories + " "
                                + "(Category_Code text not null primary key, Com_ID text, "
                                + "Category_Description text, Category_Description_Alt text, "
                                + "Parent_Category text, Create_By text, Create_Date text, "
                                + "Last_Update_By text, Last_Update_Date text, "
                                + "Invisible integer, " + "Item_Index integer, Table_Type text"
                                + ");";
                        db.execSQL(sql);
                    }

                    // Brands table
                    tableExist = false;
                    sql = "select count(*) as c   from Sqlite_master  where type ='table' and "
                            + "name ='" + Table_Brands.trim() + "' ";

                    cursor = db.rawQuery(sql, null);
                    if (cursor.moveToNext()) {
                        count = cursor.getInt(0);
                        if (count > 0) {
                            tableExist = true;
                        }
                    }
                    cursor.close();

                    if (!tableExist) {
                        sql = "create table " + Table_Brands + " "
                                + "(Brand_Code text not null primary key, Brand_Name text, "
                                + "Brand_Name_Alt text, Invisible integer" + ");";
                        db.execSQL(sql);
                    }
                }

                if (oldVersion < 3) {

                    // Items_Resources table
                    tableExist = false;
                    sql = "select count(*) as c   from Sqlite_master  where type ='table' and "
                            + "name ='" + Table_Items_Resources.trim() + "' ";

                    cursor = db.rawQuery(sql, null);
                    if (cursor.moveToNext()) {
                        count = cursor.getInt(0);
                        if (count > 0) {
                            tableExist = true;
                        }
                    }
                    cursor.close();
                    if (!tableExist) {
                        sql = "create table " + Table_Items_Resources + " "
                                + "(Item_No text not null primary key, Image_1 text, "
                                + "Image_2 text, Image_3 text, Image_4 text, Item_360_Resources text, "
                                + "Item_Spec_Resources text, Item_Fact_Resources text, "
                                + "Item_Comp_Resources text" + ");";
                        db.execSQL(sql);
                    }

                    // Items table
                    boolean columnExist = false;
                    // Only Item_Comp_Size is checked. When it is absent, both Item_Comp_Size and
                    // Favourite are added, so the two columns are treated as arriving together.
                    List<String> columnList = GetColumns(db, Table_Items);
                    if (columnList != null && columnList.size() > 0) {
                        for (String str : columnList) {
                            if (str.equals(Column_ItemCompSize))
                                columnExist = true;
                        }
                    }
                    if (!columnExist) {
                        // ALTER TABLE ADD COLUMN leaves the new column null in rows that already
                        // exist.
                        sql = "ALTER TABLE " + Table_Items + " ADD COLUMN " + Column_ItemCompSize
                                + " integer;";
                        db.execSQL(sql);

                        sql = "ALTER TABLE " + Table_Items + " ADD COLUMN " + Column_Favourite
                                + " integer;";
                        db.execSQL(sql);

                    }

                    // Brands table
                    columnExist = false;
                    // Brand_Image stands for the pair, and Brand_Image_Time_ticks is added along
                    // with it.
                    columnList = GetColumns(db, Table_Brands);
                    if (columnList != null && columnList.size() > 0) {
                        for (String str : columnList) {
                            if (str.equals(Column_BrandImage))
                                columnExist = true;
                        }
                    }
                    if (!columnExist) {
                        sql = "ALTER TABLE " + Table_Brands + " ADD COLUMN " + Column_BrandImage
                                + " text;";
                        db.execSQL(sql);
                        sql = "ALTER TABLE " + Table_Brands + " ADD COLUMN "
                                + Column_BrandImageTimeTicks + " integer;";
                        db.execSQL(sql);
                    }

                    // Categories table
                    columnExist = false;
                    // Category_Image stands for the pair, and Category_Image_Time_ticks is added
                    // along with it.
                    columnList = GetColumns(db, Table_Categories);
                    if (columnList != null && columnList.size() > 0) {
                        for (String str : columnList) {
                            if (str.equals(Column_ItemCatImage))
                                columnExist = true;
                        }
                    }
                    if (!columnExist) {
                        sql = "ALTER TABLE " + Table_Categories + " ADD COLUMN " + Column_ItemCatImage
                                + " text;";
                        db.execSQL(sql);
                        sql = "ALTER TABLE " + Table_Categories + " ADD COLUMN "
                                + Column_ItemCatImageTimeTicks + " integer;";
                        db.execSQL(sql);
                    }
                }

                if (oldVersion < 4) {
                    // Items table
                    boolean columnExist = false;
                    // The presence of Item_Category stands for all three columns; Item_Category,
                    // Item_Brand and SRP are added together.
                    List<String> columnList = GetColumns(db, Table_Items);
                    if (columnList != null && columnList.size() > 0) {
                        for (String str : columnList) {
                            if (str.equals(Column_Item_Category))
                                columnExist = true;
                        }
                    }
                    if (!columnExist) {
                        sql = "ALTER TABLE " + Table_Items + " ADD COLUMN " + Column_Item_Category
                                + " text;";
                        db.execSQL(sql);
                        sql = "ALTER TABLE " + Table_Items + " ADD COLUMN " + Column_Item_Brand
                                + " text;";
                        db.execSQL(sql);
                        sql = "ALTER TABLE " + Table_Items + " ADD COLUMN " + Column_SRP
                                + " float;";
                        db.execSQL(sql);
                    }
                }

                if (oldVersion < 5) {
                    // Items table
                    boolean columnExist = false;
                    // Item_Spec_Name stands for the three name columns; the spec, comp and fact
                    // names are added together.
                    List<String> columnList = GetColumns(db, Table_Items);
                    if (columnList != null && columnList.size() > 0) {
                        for (String str : columnList) {
                            if (str.equals(Column_ItemSpecName))
                                columnExist = true;
                        }
                    }
                    if (!columnExist) {
                        sql = "ALTER TABLE " + Table_Items + " ADD COLUMN " + Column_ItemSpecName
                                + " text;";
                        db.execSQL(sql);
                        sql = "ALTER TABLE " + Table_Items + " ADD COLUMN " + Column_ItemCompName
                                + " text;";
                        db.execSQL(sql);
                        sql = "ALTER TABLE " + Table_Items + " ADD COLUMN " + Column_ItemFactName
                                + " text;";
                        db.execSQL(sql);
                    }
                }

                if (oldVersion < 6) {
                    // Items table
                    boolean columnExist = false;
                    // Last block, matching DB_VERSION 6; it adds the single Offline_Item flag.
                    List<String> columnList = GetColumns(db, Table_Items);
                    if (columnList != null && columnList.size() > 0) {
                        for (String str : columnList) {
                            if (str.equals(Column_Offline_Item))
                                columnExist = true;
                        }
                    }
                    if (!columnExist) {
                        sql = "ALTER TABLE " + Table_Items + " ADD COLUMN " + Column_Offline_Item
                                + " integer;";
                        db.execSQL(sql);
                    }
                }
            }
        }
    }

}

/*
 * Stores and reads Brand objects in the Brands table, keyed by brand code, through the connection
 * opened by AppDatabase. Every method uses the db field directly, so callers must call
 * openDatabase first. addRowData combines isRowDataExists with updateRowData or insertOneRow to
 * upsert one brand. createContentValues maps a Brand onto the six columns, and findRowData and
 * getAllData map rows back, turning the stored 1 or 0 back into the invisible flag.
 */
package com.solledex.MSA.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solledex.MSA.bean.Brand;

import java.text.ParseException;
import java.util.ArrayList;

public class BrandData extends AppDatabase {

    public BrandData(Context context, String AppCompanyName) {
        super(context, AppCompanyName);
    }

    /**
     * Upsert by brand code: an existing row is overwritten with all six fields, otherwise a new
     * row is inserted. A null rowData does nothing.
     */
    public void addRowData(Object rowData) {
        if (rowData != null) {
            Brand brand = (Brand) rowData;
            String brandCode = brand.brandCode;
            if (isRowDataExists(brandCode))
                updateRowData(rowData);
            else
                insertOneRow(rowData);
        }
    }

    @Override
    public void insertOneRow(Object rowData) {
        Brand brand = (Brand) rowData;
        try {
            ContentValues values = createContentValues(brand);
            // The empty null-column string only matters when values is empty, and
            // createContentValues always puts six columns.
            db.insert(Table_Brands, "", values);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteOneRow(Object rowData) {
        // Takes the brand code String, not a Brand, unlike insertOneRow and updateRowData.
        String brandCode = (String) rowData;
        db.delete(Table_Brands, Column_BrandCode + "=?", new String[] { String.valueOf(brandCode) });
    }

    @Override
    public boolean isRowDataExists(Object keyword) {
        // A null code returns false without a query, so addRowData then inserts the brand.
        if (keyword == null)
            return false;

        String brandCode = (String) keyword;
        Cursor cur = db.query(Table_Brands, null,
                Column_BrandCode + "=?", new String[] { String.valueOf(brandCode) }, null, null,
                null);

        if (cur != null && cur.getCount() > 0) {
            cur.close();
            return true;
        } else {
            cur.close();
            return false;
        }
    }

    @Override
    public void updateRowData(Object rowData) {
        Brand brand = (Brand) rowData;
        try {
            ContentValues values = createContentValues(brand);
            db.update(Table_Brands, values, Column_BrandCode + "=?",
                    new String[] { String.valueOf(brand.brandCode) });
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object findRowData(Object keyword) {
        String brandCode = (String) keyword;
        Cursor cur = db.query(Table_Brands, null,
                Column_BrandCode + "=?", new String[] { String.valueOf(brandCode) }, null, null,
                null);
        Brand brand = null;

        if (cur != null) {
            int size = cur.getCount();
            // Brand_Code is the primary key, so a match gives exactly one row; with no match the
            // method returns null.
            if (size == 1) {
                cur.moveToFirst();
                brand = new Brand();
                brand.brandCode = cur.getString(cur.getColumnIndex(Column_BrandCode));
                brand.brandName = cur.getString(cur.getColumnIndex(Column_BrandName));
                brand.brandNameAlt = cur.getString(cur.getColumnIndex(Column_BrandNameAlt));
                brand.brandImage = cur.getString(cur.getColumnIndex(Column_BrandImage));
                brand.brandImageTimeTicks = cur.getLong(cur
                        .getColumnIndex(Column_BrandImageTimeTicks));
                // Reads back the integer stored for the boolean flag: only 1 gives true, and any
                // other value gives false.
                brand.brandInvisible = cur.getInt(cur.getColumnIndex(Column_BrandInVisible)) == 1 ? true
                        : false;
            }
            cur.close();
        }
        return brand;
    }

    @Override
    public ArrayList<Brand> getAllData() {
        ArrayList<Brand> brandList = new ArrayList<Brand>();
        // No ordering is requested, so the list comes back in whatever order SQLite returns the
        // rows.
        Cursor cur = db.query(Table_Brands, null, null, null, null, null, null);
        Brand brand = null;

        if (cur != null) {
            int size = cur.getCount();
            if (size > 0) {
                cur.moveToFirst();
                for (int i = 0; i < size; ++i) {
                    brand = new Brand();
                    brand.brandCode = cur.getString(cur.getColumnIndex(Column_BrandCode));
                    brand.brandName = cur.getString(cur.getColumnIndex(Column_BrandName));
                    brand.brandNameAlt = cur.getString(cur.getColumnIndex(Column_BrandNameAlt));
                    brand.brandImage = cur.getString(cur.getColumnIndex(Column_BrandImage));
                    brand.brandImageTimeTicks = cur.getLong(cur
                            .getColumnIndex(Column_BrandImageTimeTicks));
                    brand.brandInvisible = cur.getInt(cur.getColumnIndex(Column_BrandInVisible)) == 1 ? true
                            : false;
                    brandList.add(brand);
                    cur.moveToNext();
                }
            }
            cur.close();
        }
        return brandList;
    }

    /**
     * Returns only the Brand_Image text for a brand code. The result is null when no row matches
     * or when the column itself holds null.
     */
    public String getImagePathByNo(String no) {
        String imagePath = null;
        Cursor cur = db.query(Table_Brands, null,
                Column_BrandCode + "=?", new String[] { String.valueOf(no) }, null, null, null);

        if (cur != null) {
            int size = cur.getCount();
            if (size == 1) {
                cur.moveToFirst();
                imagePath = cur.getString(cur.getColumnIndex(Column_BrandImage));
            }
            cur.close();
        }
        return imagePath;
    }

    private ContentValues createContentValues(Brand brand)
            throws ParseException {
        ContentValues initialValues = new ContentValues();
        initialValues.put(Column_BrandCode, brand.brandCode);
        initialValues.put(Column_BrandName, brand.brandName);
        initialValues.put(Column_BrandNameAlt, brand.brandNameAlt);
        initialValues.put(Column_BrandImage, brand.brandImage);
        initialValues.put(Column_BrandImageTimeTicks, brand.brandImageTimeTicks);
        // A Boolean put is stored by SQLite as the integer 1 or 0, which matches the getInt(...)
        // == 1 check on read.
        initialValues.put(Column_BrandInVisible, brand.brandInvisible);
        return initialValues;
    }

    /**
     * Same effect as deleteRowDataAll(Table_Brands); the table stays but loses all rows.
     */
    public void deleteAll() {
        db.delete(Table_Brands, null, null);
    }
}

/*
 * Keeps named string entries in one SQLite table, "databuffer", where each row holds a name, a
 * value, an encrypt flag stored as "1" or "0", and a millisecond timestamp. Each data method opens
 * its own database handle, runs one statement and closes the handle in a finally block, so no
 * connection is held between calls. Failures are logged through Utils and turned into false, null
 * or partial results instead of being thrown. Most methods are synchronized on the instance, which
 * serializes them against each other.
 */
package com.zalnolia.emp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalnolia.emp.security.AESCipher;
import com.zalnolia.emp.security.adapter.AESAdapter;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlDB extends SQLiteOpenHelper {
	/**
	 * Schema version handed to the helper; raising it makes onUpgrade run on the next open, which
	 * discards every stored row.
	 */
	private static int DATABASE_VERSION = 2;

	private String dbName = null;

	public SqlDB(Context context, String dbName) {
		super(context, dbName, null, DATABASE_VERSION);

		this.dbName = dbName;
	}

	public SqlDB(Context context, String dbName, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, dbName, factory, version);

		this.dbName = dbName;
	}

	/**
	 * Builds the only table: name is the lookup key, encrypt holds the text "1" or "0", and date
	 * holds System.currentTimeMillis values that deleteExpireData compares against.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer sql = new StringBuffer();
		sql.append("Create Table ").append("databuffer");
		sql.append(" (").append("_id").append(" Integer Primary Key Autoincrement, ");
		sql.append("name").append(" Varchar(20)").append(", ");
		sql.append("value").append(" Varchar(100)").append(", ");
		sql.append("encrypt").append(" Varchar(5)").append(", ");
		sql.append("date").append(" Integer)");

		db.execSQL(sql.toString());
	}

	/**
	 * Any version change drops the table and rebuilds it empty through onCreate, whatever arg1 and
	 * arg2 are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		StringBuffer sql = new StringBuffer();
		sql.append("Drop Table IF EXISTS ").append("databuffer");

		db.execSQL(sql.toString());
		onCreate(db);
	}

	public final synchronized void insertData(String name, String value) {
		insertData(name, value, false);
	}

	/**
	 * Always adds a new row, even when the name already exists, so the same name can appear more
	 * than once; the result is true only when insert returns a row id above 0, since it returns -1
	 * on failure.
	 */
	public final synchronized boolean insertData(String name, String value, boolean isEncrypt) {
		boolean bRt = false;

		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("value", value);
			cv.put("encrypt", isEncrypt ? "1" : "0");
			cv.put("date", System.currentTimeMillis());

			bRt = db.insert("databuffer", null, cv) > 0;
		}
		catch (Exception e)
		{
			Utils.printException(e);
		}
		finally
		{
			// Closing here means the next call reopens the database through the helper.
			if (db != null && db.isOpen())
			{
				db.close();
				db = null;
			}
		}

		return bRt;
	}

	public final synchronized void updateData(String name, String value) {
		updateData(name, value, false);
	}

	/**
	 * Rewrites every row with this name, refreshing value, flag and timestamp; returns false when
	 * no row matches and never inserts one.
	 */
	public final synchronized boolean updateData(String name, String value, boolean isEncrypt) {
		boolean bRt = false;
		
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();

			String where = "name = ? ";
			String[] selectArgs = new String[] {name};
			
			ContentValues cv = new ContentValues();
			cv.put("value", value);
			cv.put("encrypt", isEncrypt ? "1" : "0");
			cv.put("date", System.currentTimeMillis());
			
			bRt = db.update("databuffer", cv, where, selectArgs) > 0;
		}
		catch (Exception e)
		{
			Utils.printException(e);
		}
		finally
		{
			if (db != null && db.isOpen())
			{
				db.close();
				db = null;
			}
		}

		return bRt;
	}

	public final synchronized String getData(String name) {
		StringBuffer sb = new StringBuffer();
		sb.append("Select ").append("value");
		sb.append(" From ").append("databuffer");
		sb.append(" Where ").append("name").append(" = ? ");

		String value = null;

		SQLiteDatabase db = null;

		Cursor cursor = null;

		try
		{
			db = getReadableDatabase();

			cursor = db.rawQuery(sb.toString(), new String[] { name });

			// When the name appears more than once, only the first row returned is read; value
			// stays null when no row matches or the query fails.
			if (cursor.moveToFirst()) {
				int valueIndex = cursor.getColumnIndex("value");

				value = cursor.getString(valueIndex);
			}
		}
		catch (Exception e)
		{
			Utils.printException(e);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}

			if (db != null && db.isOpen())
			{
				db.close();
				db = null;
			}
		}

		return value;
	}
	
	/**
	 * Same lookup as getData but returns the flag text "1" or "0", or null when the name is
	 * absent, so callers compare strings.
	 */
	public final synchronized String getEncrypt(String name) {
		StringBuffer sb = new StringBuffer();
		sb.append("Select ").append("encrypt");
		sb.append(" From ").append("databuffer");
		sb.append(" Where ").append("name").append(" = ? ");
		
		String isEncrypt = null;
		
		SQLiteDatabase db = null;
		
		Cursor cursor = null;
		
		try
		{
			db = getReadableDatabase();
			
			cursor = db.rawQuery(sb.toString(), new String[] { name });
			
			if (cursor.moveToFirst()) {
				int encryptIndex = cursor.getColumnIndex("encrypt");
				
				isEncrypt = cursor.getString(encryptIndex);
			}
		}
		catch (Exception e)
		{
			Utils.printException(e);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
			
			if (db != null && db.isOpen())
			{
				db.close();
				db = null;
			}
		}
		
		return isEncrypt;
	}

	/**
	 * Runs the given SQL with no bind arguments and returns one map per row, from column name to
	 * column text; on an exception the rows collected so far are returned.
	 */
	public final synchronized List execQuery(String sql){
		List data = new ArrayList();
		
		SQLiteDatabase db = null;
        Cursor cursor = null;
        
		try
		{
			db = getReadableDatabase();
			
			cursor = db.rawQuery(sql, null);
			
			if (cursor.moveToFirst()) {
				do {
					Map map = new HashMap();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						String name = cursor.getColumnName(i);
						String value = cursor.getString(i);
						// Any column named "value" is decrypted with the customer key and IV,
						// whatever the row's encrypt flag holds.
						if(name.equals("value")){
							value = AESAdapter.decrypt(value, AESCipher.customerKey_, AESCipher.customerIv_);
						}
						// The map takes the column text, with the value column decrypted.
						map.put(name, value);
					}
					data.add(map);
					map = null;
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			Utils.printException(e);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
				cursor = null;
			}
			
			if (db != null && db.isOpen())
			{
				db.close();
				db = null;
			}
		}
		
        return data;
    }

	/**
	 * Deletes by primary key given as text; false when no row has that id.
	 */
	public final synchronized boolean deleteDataByID(String id) {
		boolean bRt = false;

		SQLiteDatabase db = null;

		try {
			db = getWritableDatabase();

			bRt = db.delete("databuffer", "_id = ?",
					new String[] { id }) > 0;
		} catch (Exception e) {
			Utils.printException(e);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
				db = null;
			}
		}

		return bRt;
	}

	public final synchronized boolean deleteData(String name) {
		boolean bRt = false;

		SQLiteDatabase db = null;

		try {
			db = getWritableDatabase();

			bRt = db.delete("databuffer", "name = ?",
					new String[] { name }) > 0;
		} catch (Exception e) {
			Utils.printException(e);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
				db = null;
			}
		}

		return bRt;
	}

	/**
	 * Removes every row whose name starts with prefix: SQLite's substr with start 0 yields one
	 * character fewer than the length asked, so for prefix "ab" substr(name, 0, 3) is the first
	 * two characters, and "abc" matches. A null prefix throws at length() and is only logged.
	 */
	public final void deleteDataByColumnName(String prefix) {
		SQLiteDatabase db = null;

		try {
			db = getWritableDatabase();

			StringBuffer sb = new StringBuffer();
			sb.append("Delete From ").append("databuffer");
			sb.append(" Where ").append("substr(");
			sb.append("name").append(", 0, ");
			sb.append(prefix.length() + 1).append(")");
			sb.append(" = ?");

			db.execSQL(sb.toString(), new Object[] { prefix });
		} catch (Exception e) {
			Utils.printException(e);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
				db = null;
			}
		}
	}

	/**
	 * The argument is compared directly with date, so it must be an epoch-millisecond cutoff; for
	 * example currentTimeMillis minus 86400000 removes rows stamped over a day earlier.
	 */
	public final synchronized boolean deleteExpireData(long interval) {
		boolean bRt = false;

		SQLiteDatabase db = null;

		try {
			db = getWritableDatabase();

			bRt = db.delete("databuffer", "date < ?",
					new String[] { String.valueOf(interval) }) > 0;
		} catch (Exception e) {
			Utils.printException(e);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
				db = null;
			}
		}

		return bRt;
	}

	/**
	 * Opens a database file through the Context with mode 0, apart from the helper's own handle;
	 * the caller owns the result, which is null on SQLiteException.
	 */
	public final SQLiteDatabase open(Context context, String dbPath) {
		SQLiteDatabase db = null;

		try {
			db = context.openOrCreateDatabase(dbPath, 0, null);
		} catch (SQLiteException e) {
			Utils.printException(e);

			db = null;
		}

		return db;
	}

	/**
	 * Does nothing unless given an open SQLiteDatabase.
	 */
	public final void close(Object db) {
		if ((db instanceof SQLiteDatabase)) {
			SQLiteDatabase db2 = (SQLiteDatabase) db;
			if (db2.isOpen())
				db2.close();
		}
	}

	/**
	 * Returns null on success or when db is not a SQLiteDatabase, in which case nothing runs;
	 * otherwise returns the exception message.
	 */
	public final String exec(Object db, String sql) {
		String strErr = null;
		try {
			if (db instanceof SQLiteDatabase) {
				SQLiteDatabase db2 = (SQLiteDatabase) db;
				db2.execSQL(sql);
			}
		} catch (Exception e) {
			strErr = e.getMessage();
			Utils.printException(e);
		}

		return strErr;
	}
}

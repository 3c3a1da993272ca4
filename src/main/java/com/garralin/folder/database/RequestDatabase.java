/*
 * Keeps pending DriveTask requests in a local SQLite table so they can be reloaded later. Each
 * method opens the database through the helper and closes it before returning. A task's accountId,
 * remoteId and localPath go in the email, id and data columns, and rows are read back newest
 * first.
 */
package com.garralin.folder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garralin.folder.Utils.Logger;
import com.garralin.folder.drive.DriveTask;

import java.util.ArrayList;

public class RequestDatabase {
	private RequestDbHelper helper = null;

	private final String tableName = "request";
	 
	/**
	 * Creates the request table on first open; onUpgrade does nothing, so the schema stays as
	 * first created.
	 */
	private class RequestDbHelper extends SQLiteOpenHelper {
		RequestDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "create table " + tableName + " (_id integer primary key autoincrement, " + "type integer, " + "email text not null, " + "id text, " + "data text " + ")";
   		    db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			 
		}

	}

	/**
	 * With a null context no helper is created, and the other methods all use it.
	 */
	public RequestDatabase(Context context) {
		if (context != null) {
			helper = new RequestDbHelper(context, "request.db", null, 1);
		} 
	}
	 
	synchronized public ArrayList<DriveTask> loadRequests() {
		String columns[] = new String[] { "type", "email", "id", "data" };

		ArrayList<DriveTask> list = new ArrayList<DriveTask>();

		SQLiteDatabase database = helper.getReadableDatabase();

		// _id DESC returns the most recently inserted request first.
		Cursor cursor = database.query(tableName, columns, null, null, null, null, "_id DESC");
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			DriveTask entry = new DriveTask();
			entry.type = cursor.getInt(0);
			entry.accountId = cursor.getString(1);
			entry.remoteId = cursor.getString(2);
			entry.localPath = cursor.getString(3);
			list.add(entry);

			cursor.moveToNext();
		}
		cursor.close();

		database.close();

		 
		return list;
	}

	 
	public void saveRequest(DriveTask entry) {
		ContentValues values = new ContentValues();
		SQLiteDatabase database = helper.getWritableDatabase();
		try {
			values.put("type", entry.type);
			values.put("email", entry.accountId);
			values.put("id", entry.remoteId);
			values.put("data", entry.localPath);
			database.insert(tableName, null, values);
		} catch (SQLException ex) {
			Logger.logError("DataBaseLog", "insert list  error = " + ex.getMessage());
		}
		database.close();
	}

	public void deleteRequest(DriveTask entry) {
		SQLiteDatabase database = helper.getWritableDatabase();

		// A null remoteId is matched with is null because id = ? never matches a NULL column in
		// SQL. Every row with that type and account is removed, duplicates included. A null entry
		// deletes nothing, but the database is still closed.
		if (entry!=null && entry.remoteId == null) {
			database.delete(tableName, "type = ? and email = ? and id is null", new String[] {Integer.toString(entry.type), entry.accountId});
		}
		else if (entry!=null) {
			database.delete(tableName, "type = ? and email = ? and id = ?", new String[] {Integer.toString(entry.type), entry.accountId, entry.remoteId });
		}

		database.close();
	}
}

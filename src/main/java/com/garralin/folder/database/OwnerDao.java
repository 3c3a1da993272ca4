/*
 * Keeps one row per owner email, with a name and a photo string, in the SQLite file owner.db, and
 * returns them as Owner objects or as a list of emails. The unique email column and the
 * ignore-on-conflict insert work together, so inserting a known email again leaves the first name
 * and photo in place. Each method opens the database, runs one statement and closes it.
 */
package com.garralin.folder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garralin.folder.Utils.Logger;

import java.util.ArrayList;

public class OwnerDao {
	private final String ownerTable = "Owner";
	/**
	 * Stays null when the constructor got a null context. Each method uses it without a check.
	 */
	private OwnerDbHelper dbHelper;

	private class OwnerDbHelper extends SQLiteOpenHelper {
		OwnerDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " + ownerTable + " (" + 
					"_id integer primary key autoincrement, " +
					"email text not null unique, " + 
					"name text, " +
					"photo text)");
		}

		/**
		 * Only version 1 exists, so there is nothing to migrate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

	public OwnerDao(Context context) {
		if (context != null)
			dbHelper = new OwnerDbHelper(context, "owner.db", null, 1);
	}

	/**
	 * Returns an empty Owner, not null, when the email is unknown. An email of null indicates a
	 * miss.
	 */
	public Owner getOwner(String email) {
		Owner owner = new Owner();

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.query(ownerTable, new String[] {"name", "photo"}, 
				"email = ?", new String[] {email}, null, null, null);
		cursor.moveToFirst();

		if (!cursor.isAfterLast()) {
			owner.email = email;
			owner.name = cursor.getString(0);
			owner.photo = cursor.getString(1);
		}

		cursor.close();
		db.close();

		return owner;
	}

	/**
	 * Sorted by name in descending order. An empty table gives an empty list.
	 */
	public ArrayList<Owner> getOwners() {
		ArrayList<Owner> owners = new ArrayList<Owner>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.query(ownerTable, new String[] {"email", "name", "photo"}, 
				null, null, null, null, "name DESC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Owner item = new Owner();
			item.email = cursor.getString(0);
			item.name = cursor.getString(1);
			item.photo = cursor.getString(2);
			owners.add(item);
			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return owners;
	}

	/**
	 * Cannot change an existing owner, because CONFLICT_IGNORE skips a row whose email is already
	 * stored. A SQLException is logged under DBOwner, and the database is closed either way.
	 */
	public void insertOwner(String email, String name, String photo) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {
			cv.put("email", email);
			cv.put("name", name);
			cv.put("photo", photo);
			db.insertWithOnConflict(ownerTable, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (SQLException e) {
			Logger.logError("DBOwner", "insert error = " + e.getMessage());
		}

		db.close();
	}

	/**
	 * No ORDER BY is given, so the order is whatever SQLite returns.
	 */
	public ArrayList<String> getOwnerEmails() {
		ArrayList<String> emails = new ArrayList<String>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.query(ownerTable, new String[] {"email"}, 
				null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String email = cursor.getString(0);
			emails.add(email);
			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return emails;
	}
}

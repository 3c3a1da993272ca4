/*
 * Keeps one row per account email in the local SQLite file account.db, holding display data, two
 * ids, a start page token and three storage sizes. Each data method gets a connection from the
 * shared helper, runs one statement and closes it again, so calls share no open connection.
 * insertAccount creates or wholly replaces a row, while the update methods change chosen columns
 * of an existing row and do nothing when the email is absent. The readers return an empty Account,
 * an empty list or null when nothing matches.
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

public class AccountDao {

  /**
   * A non-null context is required: without one the constructor leaves this null and every method
   * dereferences it.
   */
  private AccountDbHelper dbHelper;
  private final String tableName = "Account";


  /**
   * Email is unique and the conflict rule is REPLACE, so inserting an email that already exists
   * deletes the old row and adds a new one with a new _id. Columns not set here fall back to NULL.
   * SQL errors are logged, not thrown, and the database is closed either way.
   */
  public void insertAccount(Account account) {

    ContentValues contentValues = new ContentValues();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    try {
      contentValues.put("email", account.email);
      contentValues.put("name", account.name);
      contentValues.put("app_id", account.appId);
      contentValues.put("root_id", account.rootId);
      contentValues.put("photo", account.photo);
      // Every insert starts the token at "1", including one that replaces an existing account.
      contentValues.put("start_page_token","1");
      contentValues.put("drive_size",account.driveSize);
      contentValues.put("usage_size",account.usageSize);
      contentValues.put("trash_size",account.trashSize);
      db.insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    } catch (SQLException ex) {
      Logger.logError("DBAccount","insert error = "+ex.getMessage());
    }
    db.close();
  }

  /**
   * Maps each account into an Owner with its email, name and photo.
   */
  public ArrayList<Owner> listAccounts() {
    ArrayList<Owner> list = new ArrayList<>();
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    // No orderBy is given, so rows come back in SQLite's order; an empty table yields an empty
    // list.
    Cursor cursor = db.query(tableName, new String[]{"email", "name", "photo"}, null,
        null, null, null, null);
    cursor.moveToFirst();

    while (!cursor.isAfterLast()) {
      Owner account = new Owner();
      account.email = cursor.getString(0);
      account.name = cursor.getString(1);
      account.photo = cursor.getString(2);
      list.add(account);
      cursor.moveToNext();
    }
    cursor.close();
    db.close();
    return list;
  }

  /**
   * With no matching row the returned Account is fresh, with a null email and zero sizes, so a
   * miss shows up as a null email. Cursor indexes 0 to 6 follow the column array, name through
   * trash_size.
   */
  public Account getAccount(String email) {
    Account account = new Account();

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.query(tableName, new String[]{"name", "app_id",
                                              "root_id", "photo","drive_size","usage_size","trash_size"},
        "email = ?", new String[]{email}, null, null, null);

    cursor.moveToFirst();

    if(!cursor.isAfterLast()) {
      account.email = email;
      account.name = cursor.getString(0);
      account.appId = cursor.getString(1);
      account.rootId = cursor.getString(2);
      account.photo = cursor.getString(3);
      account.driveSize = cursor.getLong(4);
      account.usageSize = cursor.getLong(5);
      account.trashSize = cursor.getLong(6);

    }
    cursor.close();
    db.close();
    return account;
  }

  /**
   * Touches only the three size columns of the row with this email; an unknown email updates
   * nothing and raises no error.
   */
  public void updateSizes(String email,long driveSize,long usageSize,long trashSize) {
    ContentValues contentValues = new ContentValues();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    contentValues.put("drive_size", driveSize);
    contentValues.put("usage_size", usageSize);
    contentValues.put("trash_size", trashSize);
    db.update(tableName, contentValues, "email = ?", new String[]{email});
    db.close();
  }

  public void updateAppId(String email, String appId) {
    ContentValues contentValues = new ContentValues();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    contentValues.put("app_id", appId);
    db.update(tableName, contentValues, "email = ?", new String[]{email});
    db.close();

  }

  /**
   * Null when no account has this email; after insertAccount it reads "1" until
   * updateStartPageToken stores another value.
   */
  public String getStartPageToken(String email) {
    String token = null;
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.query(tableName, new String[]{"start_page_token"}, "email = ?",
        new String[]{email}, null, null, null);
    cursor.moveToFirst();
    if(!cursor.isAfterLast()) {
      token = cursor.getString(0);
    }
    cursor.close();
    db.close();
    return token;
  }

  public void updateStartPageToken(String email, String token)
  {
    ContentValues contentValues = new ContentValues();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    contentValues.put("start_page_token", token);
    db.update(tableName, contentValues, "email = ?", new String[]{email});
    db.close();
  }
  /**
   * SQLiteOpenHelper opens lazily, so account.db is created at schema version 1 on the first
   * get...Database call, not here.
   */
  public AccountDao(Context context) {
    if (context != null)
      dbHelper = new AccountDbHelper(context, "account.db", null, 1);
  }


  /**
   * onCreate runs only when the file does not exist yet; the not null unique email column is what
   * makes the REPLACE insert act as an upsert by email.
   */
  private class AccountDbHelper extends SQLiteOpenHelper {
    AccountDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
      super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      String DATABASE_CREATE = "create table " + tableName + " ("
          + "_id"
          + " integer primary key autoincrement, "
          + "email" + " text not null unique, "
          + "name" + " text, "
          + "app_id" + " text, "
          + "root_id" + " text, "
          + "photo" + " text, "
          + "start_page_token" + " text, "
          + "drive_size" + " integer, "
          + "usage_size" + " integer, "
          + "trash_size" + " integer"
          +")";

      db.execSQL(DATABASE_CREATE);
    }

    /**
     * The version is fixed at 1 in the constructor, so SQLite has no reason to call this.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
    }
  }

}

/*
 * Maps a file path to album metadata (media id, album id, artist) in its own album.db SQLite file,
 * one row per path. Rows are written with insertEntry, found by getAlbumEntry, moved with
 * updatePath when a path changes and removed with deleteByPath. Each call opens and closes the
 * database itself.
 */
package com.garralin.folder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garralin.folder.Utils.Logger;

public class AlbumDao {
  private AlbumDbHelper dbHelper;
  private final String tableName = "Album";

  /**
   * A null context leaves dbHelper null, so every method needs this built with a non-null one.
   */
  public AlbumDao(Context context) {
    if (context != null)
      dbHelper = new AlbumDbHelper(context, "album.db", null, 1);
  }

  /**
   * A null or empty path skips the delete, but the database is still opened and closed.
   */
  public void deleteByPath(String path) {

    SQLiteDatabase db = dbHelper.getWritableDatabase();
    if (path!= null && !path.isEmpty()) {
      db.delete(tableName, "path = ?", new String[]{path});
    }
    db.close();
  }
  /**
   * Path is unique and the conflict rule is REPLACE, so a second entry for the same path replaces
   * the first. SQL errors are logged and swallowed.
   */
  public void insertEntry(String mediaId, long albumId,String artist,String path) {

    ContentValues contentValues = new ContentValues();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    try {
      contentValues.put("media_id", mediaId);
      contentValues.put("album_id", albumId);
      contentValues.put("artist", artist);
      contentValues.put("path", path);
      db.insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    } catch (SQLException ex) {
      Logger.logError("DataBaseLog","insert list  error = "+ex.getMessage());
    }

    db.close();
  }

  /**
   * Changes only the row whose path equals oldPath exactly; no match is a silent no-op.
   */
  public void updatePath(String oldPath,String newPath) {
    ContentValues contentValues = new ContentValues();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    contentValues.put("path", newPath);
    db.update(tableName, contentValues, "path = ?", new String[]{oldPath});
    db.close();
  }

  /**
   * Returns null, not an empty object, when no row has this path. The path column is not read back
   * because the caller already has it.
   */
  public AlbumEntry getAlbumEntry(String path) {
    AlbumEntry entry = null;
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.query(tableName, new String[]{"media_id", "album_id",
            "artist"},
        "path = ?", new String[]{path}, null, null, null);

    cursor.moveToFirst();

    if (!cursor.isAfterLast()) {
      entry = new AlbumEntry();
      entry.mediaId = cursor.getString(0);
      entry.albumId = cursor.getLong(1);
      entry.artist = cursor.getString(2);
      cursor.moveToNext();
    }

    cursor.close();
    db.close();

    return entry;
  }

  private class AlbumDbHelper extends SQLiteOpenHelper {
    AlbumDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
      super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // Path is the not null unique key that every method matches on; the schema stays at version
      // 1 with an empty onUpgrade.
      String DATABASE_CREATE = "create table " + tableName + " ("
          + "id"
          + " integer primary key autoincrement, "
          + "media_id" + " text, "
          + "album_id" + " integer, "
          + "artist" + " text, "
          + "path" + " text not null unique"
          + ")";

      db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
    }
  }
}

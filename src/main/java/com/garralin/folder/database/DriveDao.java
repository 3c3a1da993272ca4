/*
 * Caches a tree of remote files in drive.db. DriveFiles holds one row per file id with its parent
 * id, name, owner, path, date, sizes, type and state, and DrivePaths maps a file id to one path.
 * Reads go through queryFiles for lists and queryFirstFile for single rows, using the same column
 * order and MediaItem mapping that insertFile and insertFiles write. Writes replace rows on id
 * conflict, and deletes either remove listed ids or follow parent_id links downward. Methods open
 * and close the database per call, and only insertFiles and deleteFiles use a transaction.
 */
package com.garralin.folder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garralin.folder.R;
import com.garralin.folder.Utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class DriveDao {

  private DriveDbHelper dbHelper;
  private final String tableName = "DriveFiles";
  private final String pathsTable = "DrivePaths";

  /**
   * Schema version 2: opening an older version-1 file triggers onUpgrade. A null context leaves
   * dbHelper null, so callers must pass one.
   */
  public DriveDao(Context context) {
    if (context != null)
      dbHelper = new DriveDbHelper(context, "drive.db", null, 2);
  }

  /**
   * Reads every matching row into MediaItem fields; insertFile writes the same mapping back.
   */
  private ArrayList<MediaItem> queryFiles(String selection,
                                         String[] selectionArgs) {
    ArrayList<MediaItem> listFiles = new ArrayList<>();
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    // No orderBy is given, so rows come in SQLite's order. Indexes 0 to 9 below follow this column
    // array, which queryFirstFile repeats in the same order.
    Cursor cursor = db.query(tableName,
        new String[]{"id", "parent_id",
            "name", "owner", "path", "date",
            "size", "type", "state","pro_size"},
        selection, selectionArgs, null, null, null);

    cursor.moveToFirst();

    while (!cursor.isAfterLast()) {
      MediaItem item = new MediaItem();
      item.fileId = cursor.getString(0); //file id
      item.parentId = cursor.getString(1); //parent id
      item.name = cursor.getString(2); //name
      item.owner = cursor.getString(3); //owner
      item.path = cursor.getString(4);  //path
      item.lastModified = cursor.getLong(5); // date
      item.size = cursor.getLong(6); //size
      item.type = cursor.getInt(7); // type
      item.state = cursor.getInt(8);
      item.proSize = cursor.getLong(9);
      listFiles.add(item);

      cursor.moveToNext();
    }

    cursor.close();
    db.close();
    return listFiles;
  }

  /**
   * Sorts by date descending and keeps only the first row, so among several matches the most
   * recently modified wins. With no match it returns a new MediaItem with default fields, never
   * null.
   */
  private MediaItem queryFirstFile(String selection,
                                    String[] selectionArgs) {
    MediaItem item = new MediaItem();
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.query(tableName,
        new String[]{"id", "parent_id",
                "name",  "owner", "path", "date",
                "size", "type", "state","pro_size"},
        selection, selectionArgs, null, null, "date DESC");

    cursor.moveToFirst();

    if(!cursor.isAfterLast()) {
      item.fileId = cursor.getString(0); //file id
      item.parentId = cursor.getString(1); //parent id
      item.name = cursor.getString(2); //name
      item.owner = cursor.getString(3); //owner
      item.path = cursor.getString(4);  //path
      item.lastModified = cursor.getLong(5); // date
      item.size = cursor.getLong(6); //size
      item.type = cursor.getInt(7); // type
      item.state = cursor.getInt(8);
      item.proSize = cursor.getLong(9);
      cursor.moveToNext();
    }

    cursor.close();
    db.close();
    return item;
  }

  /**
   * Children are listed before their rows are deleted, so their ids are still known for the
   * recursion. For a tree a > b > c, a call on a lists b, deletes b, then recurses on b, which
   * lists c and deletes it. Each level opens its own connection, so a failure partway leaves the
   * upper levels already deleted.
   */
  private void deleteFilesRecursively(String id) {
    ArrayList<MediaItem> list = listChildren(id);
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.delete(tableName, "parent_id = ?", new String[]{id});
    db.close();
    for (MediaItem item:list) {
      deleteFilesRecursively(item.fileId);
    }
  }

  /**
   * Works on DrivePaths only. Appending "/" keeps the entry for the path itself and any sibling
   * sharing a prefix: for "/a" the pattern "/a/%" removes "/a/b" and "/a/b/c" but keeps "/a" and
   * "/ab".
   */
  public void deletePathsUnder(String path) {
     SQLiteDatabase db = dbHelper.getWritableDatabase();
     String search = path+"/";
     db.delete(pathsTable,"path like ?",new String[]{search+"%"});
     db.close();
  }

  /**
   * Moves the paths of the files strictly below oldPath under newPath, matched as deletePathsUnder
   * matches them.
   */
  public void updatePathsUnder(String oldPath, String newPath) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // SQLite substr is 1-based, so starting at oldPath.length()+1 keeps the tail after oldPath,
    // including its slash. With oldPath "/a" and newPath "/x", "/a/b.txt" becomes "/x" + "/b.txt"
    // = "/x/b.txt". The row at oldPath itself is not matched.
    db.execSQL("update " + tableName + " set path = ? || substr(path, ?) where path like ?",
        new Object[]{newPath, oldPath.length() + 1, oldPath + "/%"});
    db.close();
  }

  /**
   * Looks for a direct child of rootId named by the app_foler string resource. Returns an empty
   * string, not null, when none is cached.
   */
  public String getAppFolderId(Context context,String rootId) {
    String id = "";
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    String name = context.getString(R.string.app_foler);
    Cursor cursor = db.query(tableName,
            new String[]{"id"},
            "parent_id = ? and name = ?",
            new String[]{rootId,name}, null, null,
            "date ASC");
    cursor.moveToFirst();
    // the oldest matching folder wins
    if (!cursor.isAfterLast()) {
      id = cursor.getString(0);
      cursor.moveToNext();
    }
    cursor.close();
    db.close();
    return id;
  }
  /**
   * Returns an empty list for a null or empty parentId instead of querying.
   */
  ArrayList<MediaItem> listFilesByType(String parentId, int type) {
    ArrayList<MediaItem> list = new ArrayList<>();

    if (parentId != null && !parentId.isEmpty()) {
      String search;
      String[] args;
      // -1 means any type
      if (type == -1) {
        search = "parent_id = ?";
        args = new String[]{parentId};
      }
      else {
        search = "parent_id = ? and type = ?";
        // The type is bound as text; the INTEGER affinity of the column makes SQLite compare it as
        // a number.
        args = new String[]{parentId,Integer.toString(type)};
      }
      list = queryFiles(search,args);
    }
    return list;
  }

  public void deleteByOwnerAndPath(String owner,String path) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
     db.delete(tableName,"owner =? and path = ?",new String[]{owner,path});
     db.close();
  }
  /**
   * Id is unique and the conflict rule is REPLACE, so writing an existing id deletes that row and
   * inserts all ten fields from item. SQL errors are logged, not thrown.
   */
  public void insertFile(MediaItem item) {

    ContentValues contentValues = new ContentValues();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    try {
      contentValues.put("id", item.fileId);
      contentValues.put("parent_id", item.parentId);
      contentValues.put("name", item.name);
      contentValues.put("owner", item.owner);
      contentValues.put("path",item.path);
      contentValues.put("date", item.lastModified);
      contentValues.put("size", item.size);
      contentValues.put("type", item.type);
      contentValues.put("state", item.state);
      contentValues.put("pro_size", item.proSize);
      db.insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    } catch (SQLException ex) {
      Logger.logError("DataBaseLog","insert list  error = "+ex.getMessage());
    }

    db.close();
  }

  public void insertFiles(List<MediaItem> itemList) {
    // One ContentValues is reused, but every key is put again on each pass, so no value from one
    // item carries over to the next.
    ContentValues contentValues = new ContentValues();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    try {
      // The inserts commit together: an SQLException skips setTransactionSuccessful, so after
      // logging, endTransaction rolls back every row written by this call.
      db.beginTransaction();
      for (MediaItem item : itemList) {
        contentValues.put("id", item.fileId);
        contentValues.put("parent_id", item.parentId);
        contentValues.put("name", item.name);
        contentValues.put("owner", item.owner);
        contentValues.put("path",item.path);
        contentValues.put("date", item.lastModified);
        contentValues.put("size", item.size);
        contentValues.put("type", item.type);
        contentValues.put("state", item.state);
        contentValues.put("pro_size", item.proSize);
        db.insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
      }
      db.setTransactionSuccessful();
    }
    catch (SQLException ex) {
      Logger.logError("DataBaseLog","insert list  error = "+ex.getMessage());
    }
    finally {
       db.endTransaction();
    }
    db.close();
  }

  /**
   * Returns only direct children. A null parentId gives an empty list without a query, while an
   * empty string is still queried.
   */
  public ArrayList<MediaItem> listChildren(String parentId) {
    ArrayList<MediaItem> listFiles = new ArrayList<>();
    if (parentId != null) {
      listFiles = queryFiles(
          "parent_id = ?",
          new String[]{parentId});
    }

    return listFiles;
  }

  /**
   * SQL != yields NULL against a NULL owner, so rows with no owner are left out along with rows
   * owned by email.
   */
  public ArrayList<MediaItem> listChildrenNotOwnedBy(String parentId, String email) {
    ArrayList<MediaItem> listFiles = new ArrayList<>();
    if (parentId != null && email != null) {
      listFiles = queryFiles(
              "parent_id = ? and owner != ?",
              new String[]{parentId, email});
    }

    return listFiles;
  }

  public void updateState(String id,int newState) {
    ContentValues contentValues = new ContentValues();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    contentValues.put("state", newState);
    db.update(tableName, contentValues, "id = ?",
        new String[]{id});
    db.close();

  }
  /**
   * Removes the rows one level below fileId, then the row itself. Rows under those children keep
   * their parent_id, and the DrivePaths entry is not touched.
   */
  public void deleteFile(String fileId) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.delete(tableName, "parent_id = ?", new String[]{fileId});
    db.delete(tableName, "id = ?", new String[]{fileId});
    db.close();
  }

  public void updateProSize(String fileId,long proSize) {
    ContentValues contentValues = new ContentValues();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    contentValues.put("pro_size", proSize);
    db.update(tableName, contentValues, "id = ?",
        new String[]{fileId});
    db.close();
  }

  /**
   * Deletes the listed ids in one transaction, so either all of them go or, after a logged
   * SQLException, none do. Children of those ids stay.
   */
  public void deleteFiles(List<String> removed) {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    try {
      db.beginTransaction();
      for (String id : removed) {
        db.delete(tableName, "id = ?", new String[]{id});
      }

      db.setTransactionSuccessful();
    }
    catch (SQLException ex) {
      Logger.logError("DataBaseLog", "insert list  error = " + ex.getMessage());
    }
    finally {
      db.endTransaction();
    }
    db.close();
  }

  /**
   * A null or empty id returns a new empty MediaItem without opening the database, the same result
   * queryFirstFile gives for no match.
   */
  public MediaItem getFileById(String id) {
    MediaItem item = new MediaItem();
    if (id != null && id.length() > 0) {
      item = queryFirstFile("id = ?", new String[]{id});
    }
    return item;
  }
  /**
   * Both arguments must be non-empty. If several cached files share this parent and name, the
   * newest by date is returned.
   */
  public MediaItem getFileByParentAndName(String parentId,String name) {
    MediaItem item = new MediaItem();
    if (parentId != null && parentId.length() > 0 && name!= null && name.length() > 0) {
      item = queryFirstFile("parent_id = ? and name = ?", new String[]{parentId,name});
    }
    return item;
  }

  public MediaItem getFileByPath(String path) {
    MediaItem fileInfo = new MediaItem();
    if (path!= null && !path.isEmpty()) {
      fileInfo = queryFirstFile("path = ?", new String[]{path});
    }
    return fileInfo;
  }
  public void updateFilePath(String fileId,String path) {
    ContentValues contentValues = new ContentValues();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    contentValues.put("path", path);
    db.update(tableName, contentValues, "id = ?",
            new String[]{fileId});
    db.close();
  }
  /**
   * Renames only rows whose path equals oldPath exactly; updatePathsUnder moves the rows below it.
   */
  public void updateFilesPath(String oldPath,String newPath) {
    ContentValues contentValues = new ContentValues();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    contentValues.put("path", newPath);
    db.update(tableName, contentValues, "path = ?",
            new String[]{oldPath});
    db.close();
  }
  /**
   * Reads DrivePaths, which insertPath fills, not the path column of DriveFiles. Returns null when
   * the id has no entry.
   */
  public String getPathById(String fileId) {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = db.query(pathsTable, new String[]{"path"},
        "id = ?", new String[]{fileId}, null, null, null);

    String path = null;
    cursor.moveToFirst();

    if (!cursor.isAfterLast()) {
      path = cursor.getString(0);
      cursor.moveToNext();
    }
    cursor.close();
    db.close();
    return path;
  }
  public void updateFileName(String id,String newName) {
    ContentValues contentValues = new ContentValues();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    contentValues.put("name", newName);
    db.update(tableName, contentValues, "id = ?", new String[]{id});
    db.close();
  }
  /**
   * The id column is unique, so this moves a single row to newId. The cleanup below runs after
   * this connection is closed, because deleteFilesRecursively opens its own.
   */
  public void replaceFileId(String oldId,String newId) {
    ContentValues contentValues = new ContentValues();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    contentValues.put("id", newId);
    db.update(tableName, contentValues, "id = ?",
        new String[]{oldId});
    db.close();
    // drop entries still parented under the old id
    deleteFilesRecursively(oldId);
  }


  /**
   * Id is unique in DrivePaths, so each file keeps one path, and a new insert for the same id
   * replaces the old one.
   */
  public void insertPath(String fileId, String path) {
    ContentValues contentValues = new ContentValues();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    try {
      contentValues.put("id", fileId);
      contentValues.put("path", path);
      db.insertWithOnConflict(pathsTable, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    } catch (SQLException ex) {
      Logger.logError("DataBaseLog", "insert list  error = " + ex.getMessage());
    }
    db.close();
  }

  /**
   * Both tables pair an autoincrement _id with a text id that is not null and unique; the REPLACE
   * inserts key on that id.
   */
  private class DriveDbHelper extends SQLiteOpenHelper {
    DriveDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
      super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      String DATABASE_CREATE1 = "create table " + tableName + " ("
          + "_id"
          + " integer primary key autoincrement, "
          + "id"
          + " text not null unique, "
          + "parent_id"
          + " text, "
          + "name"
          + " text, "
          + "owner"
          + " text, "
          + "path"
          + " text, "
          + "date"
          + " integer, "
          + "size"
          + " integer, "
          + "type"
          + " integer, "
          + "state"
          + " integer, "
          + "pro_size"
          + " integer"
          + ")";


      String DATABASE_CREATE2 = "create table " + pathsTable + " ("
          + "_id"
          + " integer primary key autoincrement, "
          + "id"
          + " text not null unique, "
          + "path"
          + " text"
          + ")";
      // onCreate runs only for a new file and builds both tables, so an older file gets DrivePaths
      // through onUpgrade instead.
      db.execSQL(DATABASE_CREATE1);
      db.execSQL(DATABASE_CREATE2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {

      // Switches on oldVersion: from version 1 the paths table is added and DriveFiles is kept as
      // it is; any other old version changes nothing.
      switch (oldVersion) {
        case 1:
          // version 1 had no paths table
          String DATABASE_CREATE2 = "create table " + pathsTable + " ("
              + "_id"
              + " integer primary key autoincrement, "
              + "id"
              + " text not null unique, "
              + "path"
              + " text"
              + ")";
          db.execSQL(DATABASE_CREATE2);
          break;
        default:
          break;
      }
    }
  }
}

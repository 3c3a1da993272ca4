/*
 * Keeps folder records, their share accounts and their sync schedules in three tables of the
 * SQLite file folder.db, and turns rows into Folder, ShareAccount and SyncSchedule objects. Most
 * Folder writes are keyed by folder_path. Share-account calls match on folder_id when one is set
 * and fall back to folder_path. Schedules are found by id, or by path together with email. The
 * private query helpers read fixed column indexes, so each column array and its index reads must
 * change together. Each public method opens a database from the helper, runs one query or a few
 * writes, and closes it before returning.
 */
package com.garralin.folder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

public class FolderDao {
	/**
	 * The schema in DbHelper and every query share these names. An existing database keeps its old
	 * table name, so renaming one here needs a matching step in onUpgrade.
	 */
	private final String folderTable = "Folder";
	private final String shareAccountTable = "ShareAccount";
	private final String syncInfoTable = "SyncInfo";
	/**
	 * Stays null when the constructor got a null context. Every method uses it without a check, so
	 * callers must supply a context.
	 */
	private DbHelper dbHelper;
	
	/**
	 * Creates the three tables on the first open and migrates older files. The version passed in
	 * the constructor decides whether onCreate or onUpgrade runs.
	 */
	private class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Column order here need not match the query projections, because those name their
			// columns. Readers treat book_mark and play as true only when they hold 1. They read
			// latest as a file path, where an empty string means none.
			db.execSQL("create table " + folderTable + " (" + 
					"id integer primary key autoincrement, " +
					"folder_name text not null, " +
					"folder_path text not null, " +
					"owner text, " +
					"account text, " +
					"folder_id text, " +
					"type integer, " +
					"sync_date integer, " +
					"sync_next integer, " +
					"move_period integer, " +
					"sync_no integer, " +
					"sync_state integer, " +
					"sort_type integer, " +
					"book_mark integer, " + 
					"color integer, " + 
					"latest text, " + 
					"play integer)");

			db.execSQL("create table " + shareAccountTable + " (" + 
					"id integer primary key autoincrement, " +
					"email text not null, " +
					"permission_id text, " +
					"folder_id text, " +
					"folder_path text, " +
					"added integer)");

			// Each schedule belongs to one folder path and one email. week_select is stored and
			// returned unchanged as an integer.
			db.execSQL("create table " + syncInfoTable + " (" + 
					"id integer primary key autoincrement, " +
					"battery_charging integer, " +
					"wifi_only integer, " +
					"hour integer, " +
					"minute integer, " +
					"week_select integer, " +
					"path text not null, " +
					"email text not null, " +
					"state integer)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only a version-1 file needs work. It lacks the play column that the folder queries
			// read at index 15, so the column is added with default 0, and existing folders then
			// read as not playable. Files created at version 2 already get play from onCreate.
			switch (oldVersion) {
			case 1:
				db.execSQL("ALTER TABLE " + folderTable + " ADD COLUMN " + "play Integer DEFAULT 0");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Version 2 must agree with the last case in onUpgrade. Raising it makes the next open call
	 * onUpgrade with the file's old version.
	 */
	public FolderDao (Context context) {
		if (context != null)
			dbHelper = new DbHelper(context, "folder.db", null, 2);
	}

	/**
	 * Returns every Folder row matching the clause, newest insert first through id DESC. It gives
	 * an empty list when nothing matches, and a null clause with null args selects all rows.
	 */
	private ArrayList<Folder> queryFolders(String whereClause, String[] whereArgs) {
		ArrayList<Folder> results = new ArrayList<Folder>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Index reads below follow this projection: 12 is book_mark, 14 is latest and 15 is play.
		// Indexes 0 to 11 and 13 go into the Folder constructor in order.
		Cursor cursor = db.query(folderTable, 
				new String[] {"folder_name", "folder_path", "owner", "account", "folder_id", "type", "sync_date", 
				"sync_next", "move_period", "sync_no", "sync_state", "sort_type", "book_mark", "color", "latest", "play"}, 
				whereClause, whereArgs, null, null, "id DESC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			boolean bookMark = false;
			if (cursor.getInt(12) == 1)
				bookMark = true;
			String latest = cursor.getString(14);
			MediaItem item = null;
			// The insert and update methods write an empty string when there is no MediaItem, so
			// both null and empty give a null item.
			if (latest != null && !latest.isEmpty()) {
				File file = new File(latest);
				item = new MediaItem(file);
			}
			boolean play = false;
			if (cursor.getInt(15) == 1)
				play = true;
			Folder folder = new Folder(
					cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.getInt(5), cursor.getLong(6), cursor.getLong(7),
					cursor.getLong(8), cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), bookMark, cursor.getInt(13),
					item, play);
			results.add(folder);
			cursor.moveToNext();
		}
		
		// The folders are fully built before the cursor and database close, so the returned list
		// does not depend on either.
		cursor.close();
		db.close();
		return results;
	}
	
	/**
	 * Uses the same row mapping as queryFolders, but reads only the first row and applies no
	 * ordering. It returns null when nothing matches.
	 */
	private Folder queryFolder(String whereClause, String[] whereArgs) {
		Folder results = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(folderTable, 
				new String[] {"folder_name", "folder_path", "owner", "account", "folder_id", "type", "sync_date", 
				"sync_next", "move_period", "sync_no", "sync_state", "sort_type", "book_mark", "color", "latest", "play"}, 
				whereClause, whereArgs, null, null, null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			boolean bookMark = false;
			if (cursor.getInt(12) == 1)
				bookMark = true;
			String latest = cursor.getString(14);
			MediaItem item = null;
			if (latest != null && !latest.isEmpty()) {
				File file = new File(latest);
				item = new MediaItem(file);
			}
			boolean play = false;
			if (cursor.getInt(15) == 1)
				play = true;
			results = new Folder(
					cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.getInt(5), cursor.getLong(6), cursor.getLong(7),
					cursor.getLong(8), cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), bookMark, cursor.getInt(13),
					item, play);
		}
		cursor.close();
		db.close();
		return results;
	}

	private ArrayList<ShareAccount> queryShareAccounts(String whereClause, String[] whereArgs) {
		ArrayList<ShareAccount> results = new ArrayList<ShareAccount>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The single projection string lists all five columns, so indexes 0 to 4 below follow its
		// order.
		Cursor cursor = db.query(shareAccountTable, 
				new String[] {"email, permission_id, folder_id, folder_path, added"}, 
				whereClause, whereArgs, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String email = cursor.getString(0);
			String permissionId = cursor.getString(1);
			String folderId = cursor.getString(2);
			String folderPath = cursor.getString(3);
			int added = cursor.getInt(4);
			ShareAccount shareAccount = new ShareAccount(email, permissionId, folderId, folderPath, added);
			results.add(shareAccount);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return results;
	}

	/**
	 * A null or empty path returns null without opening the database.
	 */
	public Folder getFolderByPath(String folderPath) {
		Folder results = null;
		if (folderPath != null && !folderPath.isEmpty())
			results = queryFolder("folder_path = ?", new String[] {folderPath});
		return results;
	}

	/**
	 * Selects types 0, 1, 2, 3, 6 and 7, newest first. Any other type value, such as 4 or 5, is
	 * left out.
	 */
	public ArrayList<Folder> getSyncableFolders() {
		return queryFolders("type = ? or type = ? or type = ? or type = ? or type = ? or type = ?", 
				new String[] {Integer.toString(0), Integer.toString(6),
				Integer.toString(7), Integer.toString(1),
				Integer.toString(2), Integer.toString(3)});
	}

	public ArrayList<Folder> getFolders(int mode) {
		ArrayList<Folder> folders;

		// 0 lists every folder, any other value only the bookmarked ones
		if (mode == 0) {
			folders = queryFolders(null, null);
		} else {
			folders = queryFolders("book_mark = ?", new String[] {"1"});
		}
		return folders;
	}

	/**
	 * Writes the state column of one SyncInfo row, found by its id. The Folder table's sync_state
	 * is written by updateSyncStateByPath instead.
	 */
	public void updateSyncStateById(int id, int syncState) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("state", syncState);
		db.update(syncInfoTable, cv, "id = ?", new String[] {Integer.toString(id)});

		db.close();
	}

	/**
	 * Stores every Folder field, and folder_path becomes the key that later updates match on.
	 * Nothing stops a second row with the same folder_path, and path-keyed updates and deletes
	 * then act on both rows.
	 */
	public void insertFolder(Folder folder) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("folder_name", folder.name);
		cv.put("folder_path", folder.path);
		cv.put("owner", folder.owner);
		cv.put("account", folder.account);
		cv.put("folder_id", folder.folderId);
		cv.put("type", folder.type);
		cv.put("sync_date", folder.syncDate);
		cv.put("sync_next", folder.syncNext);
		cv.put("move_period", folder.movePeriod);
		cv.put("sync_no", folder.syncId);
		cv.put("sync_state", folder.syncState);
		cv.put("sort_type", folder.sortType);
		cv.put("book_mark", folder.bookmarked);
		cv.put("color", folder.color);
		// A null latest is stored as an empty string, which the readers turn back into a null
		// item, so the value round-trips.
		if (folder.latest != null)
			cv.put("latest", folder.latest.path);
		else
			cv.put("latest", "");
		cv.put("play", folder.playable);

		db.insert(folderTable, null, cv);
		db.close();
	}

	/**
	 * Matches on the record's old path and writes the new name and path; the folder's share
	 * accounts and schedules move to the new path. Callers must go on to use the new path, or later
	 * path-keyed calls will match nothing.
	 */
	public void updateFolderName(Folder folder, String name, String path) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("folder_name", name);
		cv.put("folder_path", path);
		db.update(folderTable, cv, "folder_path = ?", new String[] {folder.path});
		ContentValues moved = new ContentValues();
		moved.put("folder_path", path);
		db.update(shareAccountTable, moved, "folder_path = ?", new String[] {folder.path});
		// A fresh ContentValues keeps the folder_path key out of the SyncInfo update, whose column
		// is named path.
		moved = new ContentValues();
		moved.put("path", path);
		db.update(syncInfoTable, moved, "path = ?", new String[] {folder.path});

		db.close();
	}

	public void insertShareAccount(ShareAccount shareAccount) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("email", shareAccount.email);
		cv.put("permission_id", shareAccount.permissionId);
		cv.put("folder_id", shareAccount.folderId);
		cv.put("folder_path", shareAccount.folderPath);
		cv.put("added", shareAccount.added);

		db.insert(shareAccountTable, null, cv);
		db.close();
	}

	/**
	 * Matches on email plus folder_id when the account has a non-empty id, otherwise on email plus
	 * folder_path. For example, folderId "" with folderPath P updates the row for that email and
	 * P.
	 */
	public void updateShareAccount(ShareAccount shareAccount, int added, String permissionId) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("added", added);
		cv.put("permission_id", permissionId);

		if (shareAccount.folderId != null && !shareAccount.folderId.isEmpty()) {
			db.update(shareAccountTable, cv, "email = ? and folder_id = ?", new String[] {shareAccount.email, shareAccount.folderId});
		} else {
			db.update(shareAccountTable, cv, "email = ? and folder_path = ?", new String[] {shareAccount.email, shareAccount.folderPath});
		}
		db.close();
	}

	/**
	 * SQLite assigns the row id, and it is not written back into schedule. Callers need
	 * getSyncInfos to learn the id before calling updateSyncInfo or deleteSyncInfo.
	 */
	public void insertSyncInfo(SyncSchedule schedule) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("battery_charging", schedule.chargingOnly);
		cv.put("wifi_only", schedule.wifiOnly);
		cv.put("hour", schedule.hour);
		cv.put("minute", schedule.minute);
		cv.put("week_select", schedule.weekdays);
		cv.put("path", schedule.folderPath);
		cv.put("email", schedule.email);
		cv.put("state", schedule.syncState);

		db.insert(syncInfoTable, null, cv);
		db.close();
	}

	/**
	 * Like the other single-column setters that follow, this changes every Folder row whose
	 * folder_path equals the argument. It does nothing when no row matches.
	 */
	public void updateFolderType(String folderPath, int type) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("type", type);
		db.update(folderTable, cv, "folder_path = ?", new String[] {folderPath});

		db.close();
	}

	public void updateSyncDate(String folderPath, long syncDate) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("sync_date", syncDate);
		db.update(folderTable, cv, "folder_path = ?", new String[] {folderPath});

		db.close();
	}

	public void updateFolderId(String folderPath, String folderId) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("folder_id", folderId);
		db.update(folderTable, cv, "folder_path = ?", new String[] {folderPath});

		db.close();
	}

	public void updateBookmark(String folderPath, boolean bookMark) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("book_mark", bookMark);
		db.update(folderTable, cv, "folder_path = ?", new String[] {folderPath});

		db.close();
	}

	/**
	 * A null or empty id returns null without a query, so folders without a folder_id can't be
	 * found this way.
	 */
	public Folder getFolderById(String folderId) {
		Folder results = null;
		if (folderId != null && !folderId.isEmpty())
			results = queryFolder("folder_id = ?", new String[] {folderId});
		return results;
	}

	/**
	 * Always returns a schedule object. When no row has this id, its fields keep SyncSchedule's
	 * defaults and id is not set, so callers cannot tell a miss by a null check.
	 */
	public SyncSchedule getSyncInfo(int syncId) {
		SyncSchedule schedule = new SyncSchedule();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(syncInfoTable, 
				new String[] {"battery_charging", "wifi_only", "hour", "minute", "week_select", "path", "email", "state"}, 
				"id = ?", new String[] {Integer.toString(syncId)}, null, null, null);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			schedule.id = syncId;
			// Only a stored 1 reads as true. A 0, or any other value, reads as false.
			schedule.chargingOnly = cursor.getInt(0) == 1 ? true : false;
			schedule.wifiOnly = cursor.getInt(1) == 1 ? true : false;
			schedule.hour = cursor.getInt(2);
			schedule.minute = cursor.getInt(3);
			schedule.weekdays = cursor.getInt(4);
			schedule.folderPath = cursor.getString(5);
			schedule.email = cursor.getString(6);
			schedule.syncState = cursor.getInt(7);
		}
		cursor.close();
		db.close();
		return schedule;
	}

	public ArrayList<Folder> getFoldersWithSyncNo() {
		// 0xffffffff is the int -1, so the argument is "-1". Rows whose sync_no is NULL are
		// excluded too, because a comparison with NULL is never true.
		return queryFolders("sync_no != ?", new String[] {Integer.toString(0xffffffff)});
	}

	/**
	 * Writes every field except folder_path, which serves as the match key. Changing a folder's
	 * path goes through updateFolderName.
	 */
	public void updateFolder(Folder folder) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("folder_name", folder.name);
		cv.put("owner", folder.owner);
		cv.put("account", folder.account);
		cv.put("folder_id", folder.folderId);
		cv.put("type", folder.type);
		cv.put("sync_date", folder.syncDate);
		cv.put("sync_next", folder.syncNext);
		cv.put("move_period", folder.movePeriod);
		cv.put("sync_no", folder.syncId);
		cv.put("sync_state", folder.syncState);
		cv.put("sort_type", folder.sortType);
		cv.put("book_mark", folder.bookmarked);
		cv.put("color", folder.color);
		if (folder.latest != null)
			cv.put("latest", folder.latest.path);
		else
			cv.put("latest", "");
		cv.put("play", folder.playable);

		db.update(folderTable, cv, "folder_path = ?", new String[] {folder.path});

		db.close();
	}

	/**
	 * Uses the same key choice as updateShareAccount: folder_id when set, otherwise folder_path,
	 * and always together with email.
	 */
	public void deleteShareAccount(ShareAccount shareAccount) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (shareAccount.folderId != null && !shareAccount.folderId.isEmpty()) {
			db.delete(shareAccountTable, "email = ? and folder_id = ?", new String[] {shareAccount.email, shareAccount.folderId});
		} else {
			db.delete(shareAccountTable, "email = ? and folder_path = ?", new String[] {shareAccount.email, shareAccount.folderPath});
		}
		db.close();
	}

	/**
	 * Rewrites every column of the row whose id equals schedule.id, including path and email, so
	 * one call can move a schedule to another folder or account.
	 */
	public void updateSyncInfo(SyncSchedule schedule) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("battery_charging", schedule.chargingOnly);
		cv.put("wifi_only", schedule.wifiOnly);
		cv.put("hour", schedule.hour);
		cv.put("minute", schedule.minute);
		cv.put("week_select", schedule.weekdays);
		cv.put("path", schedule.folderPath);
		cv.put("email", schedule.email);
		cv.put("state", schedule.syncState);

		db.update(syncInfoTable, cv, "id = ?", new String[] {Integer.toString(schedule.id)});

		db.close();
	}

	public void updateSortType(String folderPath, int sortType) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("sort_type", sortType);
		db.update(folderTable, cv, "folder_path = ?", new String[] {folderPath});

		db.close();
	}

	public void updateSyncNext(String folderPath, long syncNext) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("sync_next", syncNext);
		db.update(folderTable, cv, "folder_path = ?", new String[] {folderPath});

		db.close();
	}

	/**
	 * An empty path clears latest the same way insertFolder does for a missing item.
	 */
	public void updateLatest(String folderPath, String path) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("latest", path);
		db.update(folderTable, cv, "folder_path = ?", new String[] {folderPath});

		db.close();
	}

	public void updatePlay(String folderPath, boolean playable) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("play", playable);
		db.update(folderTable, cv, "folder_path = ?", new String[] {folderPath});

		db.close();
	}

	/**
	 * Finds a folder whose latest column equals path. With several matches, which one comes first
	 * is not ordered.
	 */
	public Folder getFolderByLatest(String path) {
		Folder results = null;
		if (path != null && !path.isEmpty())
			results = queryFolder("latest = ?", new String[] {path});
		return results;
	}

	/**
	 * Returns an empty ShareAccount, not null, when path is null, empty or unmatched. Only the
	 * first match is read.
	 */
	public ShareAccount getShareAccount(String email, String path) {
		ShareAccount shareAccount = new ShareAccount();

		if (path != null && !path.isEmpty()) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.query(shareAccountTable, 
					new String[] {"permission_id, folder_id, added"}, 
					"email = ? and folder_path = ?", 
					new String[] {email, path}, null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				shareAccount.email = email;
				shareAccount.permissionId = cursor.getString(0);
				shareAccount.folderId = cursor.getString(1);
				shareAccount.folderPath = path;
				shareAccount.added = cursor.getInt(2);
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
		}
		return shareAccount;
	}

	/**
	 * folder_id takes priority over folder_path when it is set, the same key choice used to update
	 * and delete share rows.
	 */
	public ArrayList<ShareAccount> getShareAccounts(Folder folder) {
		ArrayList<ShareAccount> results;
		if (folder.folderId != null && !folder.folderId.isEmpty())
			results = queryShareAccounts("folder_id = ?", new String[] {folder.folderId});
		else
			results = queryShareAccounts("folder_path = ?", new String[] {folder.path});
		return results;
	}

	public void deleteSyncInfo(SyncSchedule schedule) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(syncInfoTable, "id = ?", new String[] {Integer.toString(schedule.id)});
		db.close();
	}

	public void updateSyncNo(String folderPath, int syncId) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("sync_no", syncId);
		db.update(folderTable, cv, "folder_path = ?", new String[] {folderPath});

		db.close();
	}

	/**
	 * Deletes only Folder rows. The share accounts and schedules for the path need
	 * deleteShareAccountsByPath and deleteSyncInfos.
	 */
	public void deleteFolder(String folderPath) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(folderTable, "folder_path = ?", new String[] {folderPath});
		db.close();
	}

	public void updateColor(String folderPath, int color) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("color", color);
		db.update(folderTable, cv, "folder_path = ?", new String[] {folderPath});

		db.close();
	}

	/**
	 * Sets folder_id on every share row keyed by this path, so later calls that prefer folder_id
	 * will match those rows.
	 */
	public void updateShareAccountFolderId(String folderPath, String folderId) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("folder_id", folderId);
		db.update(shareAccountTable, cv, "folder_path = ?", new String[] {folderPath});

		db.close();
	}

	public void updateSyncStateByPath(String folderPath, int syncState) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		cv.put("sync_state", syncState);
		db.update(folderTable, cv, "folder_path = ?", new String[] {folderPath});

		db.close();
	}

	/**
	 * folderPath is used only when folderId is null or empty. Otherwise every share row with that
	 * folderId is deleted, whatever its path.
	 */
	public void deleteShareAccountsByPath(String folderId, String folderPath) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (folderId != null && !folderId.isEmpty())
			db.delete(shareAccountTable, "folder_id = ?", new String[] {folderId});
		else
			db.delete(shareAccountTable, "folder_path = ?", new String[] {folderPath});
		db.close();
	}

	/**
	 * Only checks that a row exists. type is projected just to have a column to read.
	 */
	public boolean hasFolder(String path) {
		boolean bExist = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(folderTable, 
				new String[] {"type"}, 
				"folder_path = ?", 
				new String[] {path}, 
				null, null, null);

		cursor.moveToFirst();

		if (!cursor.isAfterLast()) {
			bExist = true;
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return bExist;
	}

	/**
	 * Returns the newest schedules first. folderPath and email are copied from the arguments into
	 * each result, not read from the row.
	 */
	public ArrayList<SyncSchedule> getSyncInfos(String folderPath, String email) {
		ArrayList<SyncSchedule> results = new ArrayList<SyncSchedule>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(syncInfoTable, 
				new String[] {"id", "battery_charging", "wifi_only", "hour", "minute", "week_select", "state"}, 
				"path = ? and email = ?", new String[] {folderPath, email}, null, null, "id DESC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SyncSchedule schedule = new SyncSchedule();
			schedule.id = cursor.getInt(0);
			schedule.chargingOnly = cursor.getInt(1) == 1 ? true : false;
			schedule.wifiOnly = cursor.getInt(2) == 1 ? true : false;
			schedule.hour = cursor.getInt(3);
			schedule.minute = cursor.getInt(4);
			schedule.weekdays = cursor.getInt(5);
			schedule.folderPath = folderPath;
			schedule.email = email;
			schedule.syncState = cursor.getInt(6);
			results.add(schedule);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return results;
	}

	public boolean hasFolderId(String folderId) {
		boolean bExist = false;
		if (folderId != null && !folderId.isEmpty()) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.query(folderTable, 
					new String[] {"type"}, 
					"folder_id = ?", 
					new String[] {folderId}, 
					null, null, null);
	
			cursor.moveToFirst();
	
			if (!cursor.isAfterLast()) {
				bExist = true;
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
		}
		return bExist;
	}

	public int countSyncInfos(String folderPath, String email) {
		int results = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(syncInfoTable, 
				new String[] {"id"}, 
				"path = ? and email = ?", new String[] {folderPath, email}, null, null, "id DESC");
		// The cursor's row count is the number of schedules with this path and email. No row data
		// is read.
		results = cursor.getCount();
		cursor.close();
		db.close();
		return results;
	}

	public ArrayList<ShareAccount> getShareAccountsByPath(String folderPath) {
		return queryShareAccounts("folder_path = ?", new String[] {folderPath});
	}

	public void deleteSyncInfos(String folderPath, String email) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(syncInfoTable, "path = ? and email = ?", new String[] {folderPath, email});
		db.close();
	}
}

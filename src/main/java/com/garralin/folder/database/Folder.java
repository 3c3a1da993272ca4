package com.garralin.folder.database;

import java.io.Serializable;

/**
 * One row of FolderDao's Folder table, a registered folder; resetFrom and copyFrom must cover
 * every field.
 */
public class Folder implements Serializable {

	public String name = "";
	public String path = "";
	public String owner = "";
	public String account = "";
	public String folderId = "";
	public int type = 0;
	public long syncDate = 0;
	public long syncNext = 0;
	public long movePeriod = 0;
	/**
	 * -1 marks a folder with no sync yet; resetFrom restores the same -1 values.
	 */
	public int syncId = -1;
	public int syncState = -1;
	public int sortType = 0;
	public boolean bookmarked = false;
	/**
	 * Default label colour shared by the field and resetFrom; both must change together.
	 */
	public int color = 1330400332;
	/**
	 * Null until a latest item is assigned; resetFrom clears it again.
	 */
	public MediaItem latest = null;
	public long size = 0;
	public boolean playable = false;

	public Folder() {
	}
 
	/**
	 * size is not a parameter, so a folder built here keeps size 0 until resetFrom or copyFrom
	 * sets it.
	 */
	public Folder(String name, String path, String owner, String account, String folderId, int type, long syncDate, long syncNext, long movePeriod, int syncId, int syncState, int sortType, boolean bookmarked, int color, MediaItem latest, boolean playable) {
		super();
		this.name = name;
		this.path = path;
		this.owner = owner;
		this.account = account;
		this.folderId = folderId;
		this.type = type;
		this.syncDate = syncDate;
		this.syncNext = syncNext;
		this.movePeriod = movePeriod;
		this.syncId = syncId;
		this.syncState = syncState;
		this.sortType = sortType;
		this.bookmarked = bookmarked;
		this.color = color;
		this.latest = latest;
		this.playable = playable;
	}

	public void resetFrom(MediaItem item, int type) {
		this.name = item.name;
		this.path = item.path;
		// Both owner and account are taken from the item's owner.
		this.owner = item.owner; 
		this.account = item.owner; 
		// The folder id is the item's file id.
		this.folderId = item.fileId;
		this.size = item.size;
		this.type = type;
		// Resetting zeroes both sync times and the move period, as for a folder never synced.
		this.syncDate = 0;
		this.syncNext = 0;
		// The latest item is dropped on reset, while copyFrom shares the same item reference.
		this.latest  = null;
		this.movePeriod = 0;
		this.syncId = -1;
		this.syncState = -1;
		this.sortType = 0;
		this.bookmarked = false;
		this.color = 1330400332;
		this.playable = false;
	}

	public void copyFrom(Folder source) {
		name = source.name;
		path = source.path;
		owner = source.owner;
		account = source.account;
		folderId = source.folderId;
		size = source.size;
		type = source.type;
		syncDate = source.syncDate;
		syncNext = source.syncNext;
		movePeriod = source.movePeriod;
		syncId = source.syncId;
		syncState = source.syncState;
		sortType = source.sortType;
		bookmarked = source.bookmarked;
		color = source.color;
		// Shallow copy: both records then refer to the same MediaItem.
		latest = source.latest;
		playable = source.playable;
	}
}

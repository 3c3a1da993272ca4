package com.garralin.folder.database;

import java.io.Serializable;

/**
 * Mutable progress record for one item being processed; resetFrom and copyFrom must cover every
 * field.
 */
public class ScanRecord implements Serializable {

	public String name = "";
	public String path = "";
	public String artist = "";
	public String album = "";
	public String dbKey = "";
	public int depth = 0;
	public long downloadedBytes = 0;
	public long totalBytes = 0;
	public long elapsedTime = 0;
	public int status = -1;
	public int errorCode = -1;
	public int attempts = 0;
	public boolean active = false;
	/**
	 * Default tag value shared by the constructor field and resetFrom; both must change together.
	 */
	public int stateTag = 1330400332;
	public MediaItem item = null;
	public long size = 0;
	public boolean done = false;

	public ScanRecord() {
	}
 
	public ScanRecord(String name, String path, String artist, String album, String dbKey, int depth, long downloadedBytes, long totalBytes, long elapsedTime, int status, int errorCode, int attempts, boolean active, int stateTag, MediaItem item, boolean done) {
		super();
		this.name = name;
		this.path = path;
		this.artist = artist;
		this.album = album;
		this.dbKey = dbKey;
		this.depth = depth;
		this.downloadedBytes = downloadedBytes;
		this.totalBytes = totalBytes;
		this.elapsedTime = elapsedTime;
		this.status = status;
		this.errorCode = errorCode;
		this.attempts = attempts;
		this.active = active;
		this.stateTag = stateTag;
		this.item = item;
		this.done = done;
	}

	public void resetFrom(MediaItem item, int depth) {
		this.name = item.name;
		this.path = item.path;
		// artist is taken from item.album here, not item.artist.
		this.artist = item.album; 
		this.album = item.album; 
		this.dbKey = item.dbKey;
		this.size = item.size;
		this.depth = depth;
		this.downloadedBytes = 0;
		this.totalBytes = 0;
		// The linked item is dropped on reset, while copyFrom shares the same item reference.
		this.item  = null;
		this.elapsedTime = 0;
		this.status = -1;
		this.errorCode = -1;
		this.attempts = 0;
		this.active = false;
		this.stateTag = 1330400332;
		this.done = false;
	}

	public void copyFrom(ScanRecord source) {
		name = source.name;
		path = source.path;
		artist = source.artist;
		album = source.album;
		dbKey = source.dbKey;
		size = source.size;
		depth = source.depth;
		downloadedBytes = source.downloadedBytes;
		totalBytes = source.totalBytes;
		elapsedTime = source.elapsedTime;
		status = source.status;
		errorCode = source.errorCode;
		attempts = source.attempts;
		active = source.active;
		stateTag = source.stateTag;
		// Shallow copy: both records then refer to the same MediaItem.
		item = source.item;
		done = source.done;
	}
}

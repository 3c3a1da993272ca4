/*
 * Plain holder for one album row returned by AlbumDao.getAlbumEntry.
 */
package com.garralin.folder.database;

public class AlbumEntry {
    public String mediaId;
    public long albumId;
    public String artist;

}

package com.garralin.folder.database;

/**
 * One row of AccountDao's Account table; start_page_token is read and written only through
 * AccountDao. Strings stay null and sizes 0 until filled.
 */
public class Account {
    public String email;
    public String name;
    public String appId;
    public String rootId;
    public String photo;
    public long driveSize;
    public long usageSize;
    public long trashSize;

    /**
     * Callers assign the public fields directly; nothing is set here.
     */
    public Account() { }
}

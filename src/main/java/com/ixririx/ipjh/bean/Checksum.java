package com.ixririx.ipjh.bean;

/**
 * The server's hash of one reference table (e.g. "country"); a changed hash means the local copy
 * is stale.
 */
public class Checksum {
    private final int id;
    private final String tableName;
    private final String hash;

    public Checksum(int id, String tableName, String hash) {
        this.id = id;
        this.tableName = tableName;
        this.hash = hash;
    }

    public int getId() { return id; }
    public String getTableName() { return tableName; }
    public String getHash() { return hash; }
}

/*
 * Plain mutable holder, filled by an UpdateParser through its setters and passed to the strategy.
 * UpdateManager itself reads only two fields: versionCode, to compare with the installed version
 * and to name the file, and downloadUrl, to fetch the package.
 */
package com.library.update.model;

/**
 * What the server says about the newest version, as built by an UpdateParser.
 */
public class UpdateInfo {

    private long timestamp;
    private String downloadUrl;
    /**
     * Left at 0 if the parser never sets it, so such info is never newer than an installed version
     * of 0 or more.
     */
    private int versionCode;
    private String versionName;
    private String description;
    private boolean forceUpdate;
    private boolean silent;

    public UpdateInfo() {
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }
}

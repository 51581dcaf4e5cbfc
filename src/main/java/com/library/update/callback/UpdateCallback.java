package com.library.update.callback;

/**
 * Outcomes of an update check, reported on the main thread. Every method is empty, so a caller
 * overrides only the outcomes it cares about.
 */
public abstract class UpdateCallback {

    /**
     * The check, download or install failed; code and message tell why.
     */
    public void onFailure(int code, String message) {
    }

    /**
     * The server offers a newer version than the installed one.
     */
    public void onUpdateAvailable() {
    }

    /**
     * The installed version is the newest.
     */
    public void onNoUpdate() {
    }

    /**
     * The new version was downloaded (and handed to the installer when the strategy asks for it).
     */
    public void onComplete() {
    }

    /**
     * The strategy declined the update.
     */
    public void onCancel() {
    }
}

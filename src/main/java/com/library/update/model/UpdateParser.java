/*
 * UpdateManager runs this on each fetched body, and a thrown runtime exception counts the same as
 * null.
 */
package com.library.update.model;

/**
 * Turns the body of the update check reply into an UpdateInfo; null means the reply offers no
 * usable update information.
 */
public interface UpdateParser {

    UpdateInfo parse(String responseBody);
}

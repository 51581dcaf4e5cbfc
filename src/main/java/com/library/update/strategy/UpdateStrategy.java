/*
 * UpdateManager.check(Activity) asks shouldUpdate before any download and isAutoInstall once the
 * package is saved.
 */
package com.library.update.strategy;

import com.library.update.model.UpdateInfo;

/**
 * Decides whether and how an offered update is taken.
 */
public interface UpdateStrategy {

    boolean shouldUpdate(UpdateInfo info);

    boolean isForceUpdate();

    boolean isSilentDownload();

    boolean isAutoInstall();
}

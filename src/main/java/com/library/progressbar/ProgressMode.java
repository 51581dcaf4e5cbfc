package com.library.progressbar;

/**
 * How an IndeterminateProgressBar animates.
 */
public enum ProgressMode {
    /**
     * A highlighted block runs along the row without end.
     */
    INDETERMINATE
}

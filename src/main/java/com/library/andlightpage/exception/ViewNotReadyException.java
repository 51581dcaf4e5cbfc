package com.library.andlightpage.exception;

/**
 * Subclassing NullPointerException means any handler catching that type also catches this one.
 */
public class ViewNotReadyException extends NullPointerException {
    public ViewNotReadyException() {
        super();
    }

    /**
     * Builds a message saying that the named call must come after onCreateView.
     *
     * @param detailMessage the call that was made too early.
     */
    public ViewNotReadyException(String detailMessage) {
        // The text is appended to the given call name, as in "getTopFragment() must after
        // onCreateView(in onActivityCreated)!".
        super(detailMessage + " must after onCreateView(in onActivityCreated)!");
    }
}

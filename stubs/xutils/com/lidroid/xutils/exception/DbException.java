// Replacement for xUtils 2's DbException, written for this app from its calls (not the original library).
package com.lidroid.xutils.exception;

/** A failed DbUtils operation (SQL error or an entity that can't be mapped). */
public class DbException extends Exception {

    /**
     * Only two of xUtils 2's DbException constructors are given.
     */
    public DbException(String detailMessage) {
        super(detailMessage);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}

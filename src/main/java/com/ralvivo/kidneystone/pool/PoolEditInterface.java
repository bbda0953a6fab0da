/*
 * Callback carrying one submitted answer: a yes flag, text, a date in milliseconds and a number.
 */
package com.ralvivo.kidneystone.pool;

public interface PoolEditInterface {
    void done(boolean yes, String text, long timeInMillis, int number);
}

/*
 * Declares a callback with no arguments and no return value.
 */
package com.norvomex.base;

public interface Callback {
    void onResult();
}

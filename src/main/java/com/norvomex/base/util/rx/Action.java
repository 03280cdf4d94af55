/*
 * Callback that receives one value and returns nothing, declaring no checked exceptions.
 */
package com.norvomex.base.util.rx;

public interface Action<T> {
    void call(T t) ;
}

/*
 * Converts one value into another; SimpleRx.map sends anything it throws to onError.
 */
package com.norvomex.base.util.rx;

public interface Func<T, R> {
    R call(T t) throws Exception ;
}

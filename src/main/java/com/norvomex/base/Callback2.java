/*
 * Declares a generic single-method callback, usable as a lambda target.
 */
package com.norvomex.base;

/**
 * 一个参数的回调，<T>里指定参数类型
 */
public interface Callback2<T> {
    void onResult(T result);
}

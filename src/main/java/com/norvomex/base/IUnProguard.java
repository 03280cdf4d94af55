/*
 * Empty marker interface; implementing it adds no methods.
 */
package com.norvomex.base;

public interface IUnProguard {
}

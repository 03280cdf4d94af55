/*
 * Declares a single no-argument accessor that returns a string.
 */
package com.norvomex.base.games;

public interface IGet {
	String get();
}

/*
 * Holds two string constants, "inapp" and "subs", which are implicitly public static final.
 */
package com.norvomex.base.billing;

public interface GoodsType {
    String INAPP = "inapp";
    String SUBS = "subs";
}

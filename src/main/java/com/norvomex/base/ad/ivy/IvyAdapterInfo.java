/*
 * Describes an adapter through two string accessors: a mediation value and a name.
 */
package com.norvomex.base.ad.ivy;

public interface IvyAdapterInfo {

    String getMediation();

    String getName();

}

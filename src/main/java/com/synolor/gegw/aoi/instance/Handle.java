/*
 * Empty marker type, implemented by the default handle that Registry holds.
 */
package com.synolor.gegw.aoi.instance;

public interface Handle  { }

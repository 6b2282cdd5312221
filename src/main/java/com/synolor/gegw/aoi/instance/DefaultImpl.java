package com.synolor.gegw.aoi.instance;

/**
 * 默认实现
 */
public final class DefaultImpl implements Handle {

}

package com.lorrarix.appupdatecenter.utils;

import com.lorrarix.util.MD5Util;

/**
 * The update centre's name for {@link MD5Util}.
 */
public class MD5Utils extends MD5Util {
}

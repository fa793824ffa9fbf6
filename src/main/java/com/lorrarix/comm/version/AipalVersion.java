/*
 * Build-description constants kept as public static fields; the class has no logic or state beyond
 * these fixed values.
 */
package com.lorrarix.comm.version;

public class AipalVersion {
	public static final int SVNVERSION = 478;
	public static final String PACKTIME = "20211206103529";
	public static final String COMPUTER = "null";
	public final static String LAST_COMMIT = "7550b028d112e4134666c45fb8dbcecbefdf4f15";
	public final static String BRANCH = "master";

}

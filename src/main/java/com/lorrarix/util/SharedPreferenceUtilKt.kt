/*
 * Extension functions that treat the receiver string as a key in SharedPreferenceUtil's default
 * file, as in KEY_ACTIVATE_EXCEED.getLongFromSp(context, 0L). Java sees them as static methods of
 * SharedPreferenceUtilKt that take the key first.
 */
@file:JvmName("SharedPreferenceUtilKt")

package com.lorrarix.util

import android.content.Context

//-------保存和获取默认sp文件的walker常用方法------
fun String.putLongToSp(context: Context, value:Long){
    // The Boolean result of the commit is discarded here and in putBooleanToSp.
    SharedPreferenceUtil.putLong(context, this, value)
}

fun String.getLongFromSp(context: Context, defValue:Long):Long{
    return SharedPreferenceUtil.getLong(context, this, defValue)
}

fun String.getFloatFromSp(context: Context, defValue:Float):Float{
    return SharedPreferenceUtil.getFloat(context, this, defValue)
}

fun String.putBooleanToSp(context: Context, value:Boolean){
    SharedPreferenceUtil.putBoolean(context, this, value)
}

fun String.getBooleanFromSp(context: Context, defValue:Boolean):Boolean{
    return SharedPreferenceUtil.getBoolean(context, this, defValue)
}

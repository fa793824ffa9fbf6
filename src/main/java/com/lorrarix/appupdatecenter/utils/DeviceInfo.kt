/*
 * Collects device, SIM and network identifiers from Android system services, Build fields, network
 * interfaces, /proc files and a file under /sdcard, and exposes them from a singleton. Several
 * lookups store their result in public mutable fields, so later calls return the stored value and
 * a null field makes the next call look it up again. The CPU serial and the derived device serial
 * use double-checked locking on the class object. getDeviceSerialNumber reads the IMEI, Wi-Fi MAC
 * and CPU serial itself and hashes them with MD5. The string constants hold key names for these
 * values.
 */
package com.lorrarix.appupdatecenter.utils

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.LineNumberReader
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections

object DeviceInfo {

    const val HTTP_BODY_JSON_KEY_IMEI = "imei"
    const val HTTP_BODY_JSON_KEY_BLUETOOTH_MAC_ADDR = "bluetooth_mac_addr"
    const val HTTP_BODY_JSON_KEY_WIFI_MAC_ADDR = "wifi_mac_addr"
    const val HTTP_BODY_JSON_KEY_CPU_SERIAL = "cpu_serial"
    const val HTTP_BODY_JSON_KEY_BUILD_SERIAL = "build_serial"
    const val HTTP_BODY_JSON_KEY_ANDROID_ID = "android_id"
    const val HTTP_BODY_JSON_KEY_WIFI_ADDR = "wifi_addr"
    const val HTTP_BODY_JSON_KEY_WIFI_SSID = "wifi_ssid"
    const val HTTP_BODY_JSON_KEY_IMSI1 = "imsi1"
    private val TAG = "DeviceInfo::"

    /**
     * Cache fields. They are public vars, so any caller can overwrite or reset them, and a null
     * value makes the matching getter query the system again.
     */
    var mStrBluetoothMacAddress: String? = null
    var mStrIMEI: String? = null
    var mStrCPUSerialNumber: String? = null
    var mStrDeviceSerialNumber: String? = null
    var mStrAndroidId: String? = null
    /**
     * Stays true until /proc/cpuinfo has been read to the end or to a Serial line without an
     * exception. After that the file is never read again, even if no serial was found.
     */
    var mNeedGetCPUSerialNumber = true
    var mKernelVersion: String? = null
    var sUid: String? = null

    /**
     * Not cached: the interface list is scanned again on every access.
     */
    val wifiMacAddress: String
        get() {
            // Fallback returned when no wlan0 interface exists or reading its address fails.
            var strWifiMacAddress = "02:00:00:00:00:00"
            try {
                val arrInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (netWorkInterface in arrInterfaces) {
                    if (!netWorkInterface.name.equals("wlan0", ignoreCase = true)) {
                        continue
                    }
                    // If wlan0 reports no hardware address, the getter returns the fallback at
                    // once and skips the log line.
                    val mac = netWorkInterface.hardwareAddress ?: return strWifiMacAddress
                    val buf = StringBuilder()
                    for (aMac in mac) {
                        // Each byte becomes two uppercase hex digits plus a colon. For example,
                        // bytes 0x0A and 0xFF give "0A:FF:", and the trailing colon is removed
                        // below to give "0A:FF".
                        buf.append(String.format("%02X:", aMac))
                    }
                    if (buf.isNotEmpty()) {
                        buf.deleteCharAt(buf.length - 1)
                    }
                    strWifiMacAddress = buf.toString()
                }
            } catch (ex: Exception) {
                // On an exception the value already assigned is kept, either the fallback or an
                // address read earlier.
                ex.printStackTrace()
            }
            Log.d(TAG, "getWifiMacAddress device info result: $strWifiMacAddress")
            return strWifiMacAddress
        }


    val bluetoothMacAddress: String?
        get() {
            // The address is cached only when an adapter exists and returns a non-null address.
            // Otherwise each access tries again.
            if (mStrBluetoothMacAddress == null) {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                if (adapter != null) {
                    mStrBluetoothMacAddress = adapter.address
                    Log.d(TAG, "getBluetoothMacAddress device info result: " + mStrBluetoothMacAddress)
                }
            }
            return mStrBluetoothMacAddress
        }

    fun getIMEI(context: Context): String? {
        // Looked up again while the cached IMEI is null or empty, so a failed or empty read is
        // retried on the next call.
        if (mStrIMEI == null || mStrIMEI!!.isEmpty()) {
            try {
                val mTelephonyManager = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // Any exception here, including a missing permission, is printed, and the cached
                // value stays as it was.
                mStrIMEI = mTelephonyManager.deviceId
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Log.d(TAG, "getIMEI device info result: " + mStrIMEI)
        }
        return mStrIMEI
    }

    val cPUSerialNumber: String?
        get() {
            if (mNeedGetCPUSerialNumber) {
                // The flag is checked again inside the lock so that only one thread reads
                // /proc/cpuinfo.
                synchronized(DeviceInfo::class.java) {
                    if (mNeedGetCPUSerialNumber) {
                        var inputStreamReader: InputStreamReader? = null
                        var lnr: LineNumberReader? = null
                        var process: Process? = null
                        try {
                            process = Runtime.getRuntime().exec("/system/bin/cat /proc/cpuinfo")
                            inputStreamReader = InputStreamReader(process.inputStream)
                            lnr = LineNumberReader(inputStreamReader)

                            while (true) {
                                val line = lnr.readLine()
                                if (line == null) {
                                    Log.w(TAG, "getCPUSerialNumber device info failed")
                                    break
                                }

                                // Splits on every colon, so only lines with exactly one colon
                                // qualify. For example, "Serial\t: 0000abcd" gives the key
                                // "Serial" and the value "0000abcd". A value that contains a colon
                                // splits into three parts and is skipped.
                                val parts = line.split(":")

                                if (2 == parts.size) {
                                    // This trim removes spaces, tabs and every other character up
                                    // to and including the space character.
                                    if (parts[0].trim { it <= ' ' } == ("Serial")) {
                                        mStrCPUSerialNumber = parts[1].trim { it <= ' ' }
                                        break
                                    }
                                }

                            }
                            // Reached only when no exception occurred, so an exec or read failure
                            // leaves the flag true and a later access tries again.
                            mNeedGetCPUSerialNumber = false
                        } catch (e: Exception) {
                            Log.e(TAG, "getCPUSerialNumber device info exception: " + e.javaClass.toString() + "-" + e.message)
                        } finally {
                            // Closes the line reader, then the reader beneath it, ignoring close
                            // errors, and finally destroys the cat process.
                            if (lnr != null) {
                                try {
                                    lnr.close()
                                } catch (e: IOException) {
                                }

                            }
                            if (inputStreamReader != null) {
                                try {
                                    inputStreamReader.close()
                                } catch (e: IOException) {
                                }

                            }
                            process?.destroy()
                        }
                    }

                }
            }
            // Null when no Serial line was found or every attempt failed.
            return mStrCPUSerialNumber
        }

    /**
     * Read directly from Build each time and not cached.
     */
    fun getBuildSerialNumber(): String {
        return Build.SERIAL
    }

    fun getAndroidId(context: Context): String? {
        // Cached once non-null. A null result is queried again on the next call.
        if (mStrAndroidId == null) {
            mStrAndroidId = Settings.Secure.getString(context.contentResolver,
                    Settings.Secure.ANDROID_ID)
        }
        return mStrAndroidId
    }

    fun getDeviceSerialNumber(context: Context): String? {
        if (mStrDeviceSerialNumber == null) {
            synchronized(DeviceInfo::class.java) {
                if (mStrDeviceSerialNumber == null) {
                    // Joins the prefix and the three values with NUL separators. A null value is
                    // appended as the text "null", so the hash depends on which lookups succeeded
                    // on the first call.
                    val buf = StringBuilder()
                    buf.append("txz")
                    buf.append('\u0000').append(getIMEI(context))
                    buf.append('\u0000').append(wifiMacAddress)
                    buf.append('\u0000').append(cPUSerialNumber)
                    try {
                        val digester = MessageDigest.getInstance("MD5")
                        // Kotlin's toByteArray encodes the string as UTF-8 before hashing.
                        val md5Bytes = digester.digest(buf.toString().toByteArray())
                        val hexString = StringBuilder()
                        for (b in md5Bytes) {
                            // Masking maps the signed byte to 0..255. Values below 16 get a
                            // leading zero, so 0x0A becomes "0a", and the 16 digest bytes give 32
                            // lowercase hex characters.
                            val value = b.toInt() and 0xFF
                            if (value < 16) {
                                hexString.append("0")
                            }
                            hexString.append(Integer.toHexString(value))
                        }
                        mStrDeviceSerialNumber = hexString.toString()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }
        return mStrDeviceSerialNumber
    }

    fun getCurrentWifiConnectionInfo(context: Context): WifiInfo? {
        var ret: WifiInfo? = null
        val mWifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Returns null unless Wi-Fi is enabled. When Wi-Fi is enabled but not connected, the
        // manager's connection info is still returned.
        if (mWifiManager.wifiState != WifiManager.WIFI_STATE_ENABLED)
            return ret
        ret = mWifiManager.connectionInfo
        return ret
    }

    fun getCurrentWifiSsid(context: Context): String {
        var ssid = ""
        val info = getCurrentWifiConnectionInfo(context)
        if (info != null) {
            ssid = info.ssid
            // Strips surrounding double quotes. For example, "\"Home\"" becomes Home. A
            // two-character value is left unchanged because its length must exceed 2. With no
            // connection info, the result is the empty string.
            if (ssid.length > 2 && '"' == ssid[0] && '"' == ssid[ssid.length - 1]) {
                ssid = ssid.substring(1, ssid.length - 1)
            }
        }
        Log.d(TAG, "wifi ssid = $ssid")
        return ssid
    }

    val manufacturer: String
        get() = Build.MANUFACTURER

    val model: String
        get() = Build.MODEL

    /**
     * Combines release name and API level, for example "11_30".
     */
    val osInfo: String
        get() = Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT

    val cPUABI: String
        get() = Build.CPU_ABI

    /**
     * This method and the SIM getters below fetch the TelephonyManager on each call, cache
     * nothing, and return null on any exception without logging it.
     */
    fun getIMSI(context: Context): String? {
        var ret: String? = null
        try {
            val mTelephonyManager = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            ret = mTelephonyManager.subscriberId
        } catch (e: Exception) {
        }

        return ret
    }

    fun getLine1Number(context: Context): String? {
        var ret: String? = null
        try {
            val mTelephonyManager = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            ret = mTelephonyManager.line1Number
        } catch (e: Exception) {
        }

        return ret
    }

    fun getSimCountryIso(context: Context): String? {
        var ret: String? = null
        try {
            val mTelephonyManager = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            ret = mTelephonyManager.simCountryIso
        } catch (e: Exception) {
        }

        return ret
    }

    fun getSimOperator(context: Context): String? {
        var ret: String? = null
        try {
            val mTelephonyManager = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            ret = mTelephonyManager.simOperator
        } catch (e: Exception) {
        }

        return ret
    }

    fun getSimSerialNumber(context: Context): String? {
        var ret: String? = null
        try {
            val mTelephonyManager = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            ret = mTelephonyManager.simSerialNumber
        } catch (e: Exception) {
        }

        return ret
    }

    // Runs the command and returns the first line of its output, or null on failure
    private fun getCommandLineContent(vararg cmds: String): String? {
        var ret: String?
        try {
            val process = ProcessBuilder(*cmds).start()
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            // Only the first output line is returned. Any further lines are ignored.
            ret = reader.readLine()
            reader.close()
        } catch (e: Exception) {
            ret = null
        }
        return ret
    }

    val kernelVersion: String?
        get() {
            try {
                // The result is cached only when non-null, so a failed command is run again on the
                // next access.
                if (mKernelVersion == null) {
                    run { mKernelVersion = getCommandLineContent("/system/bin/cat", "/proc/version") }
                }
                return mKernelVersion
            } catch (e: Exception) {
                return null
            }

        }


    /**
     * Reads the device UID from the preset file; keeps the previous value if the file is empty.
     */
    val uid: String?
        get() {
            // The file is read again on every access. Only a non-empty result, with null and ""
            // both counting as empty under TextUtils.isEmpty, replaces sUid, which stays null
            // until some read succeeds.
            val file = File(File("/sdcard/txz/").absolutePath + "/UID.txt")
            val uid = FileUtil.readFileWithByte(file)
            if (!TextUtils.isEmpty(uid)) {
                sUid = uid
            }
            Log.d("DeviceInfo::", "sUid=$sUid uid=$uid")
            return sUid
         }

}

/*
 * Opens files from an app's assets, either through a given context or by trying a list of other
 * installed packages in turn. openFromPackages builds a context for each package name and passes
 * it to openAsset. openAsset turns a missing file or any other failure into null, so the search
 * moves on to the next package. AssetFile pairs a path with an optional stream and derives a name
 * relative to the path's first directory.
 */
package app.assets

import android.content.Context
import android.text.TextUtils
import com.lorrarix.util.LogUtil
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

object AssetsUtil {

    @JvmStatic
    fun openAsset(context: Context, fileName: String): InputStream? {
        // A missing file is logged as a warning and any other failure only prints a stack trace;
        // both cases return null, so callers must null-check and close any stream they receive.
        return try {
            return context.assets.open(fileName)
        } catch (e: FileNotFoundException) {
            LogUtil.w("AssetsUtil", "$fileName not exists")
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun openFromPackages(
		context: Context,
        fileName: String,
		serviceNameList: List<String>
	): InputStream? {
        if (serviceNameList.isEmpty()) {
            return null
        }
        for (serviceName in serviceNameList) {
            LogUtil.d(
                "AssetsUtil", "getRemoteAssetsData: read serviceName [$serviceName]"
            )
            // Empty names are logged and then skipped, so a list holding only empty names returns
            // null.
            if (TextUtils.isEmpty(serviceName)) {
                continue
            }
            try {
                // Flags 0 gives a plain context for the other package; if that package is not
                // installed the call throws, and the catch below moves on to the next name.
                val packageContext = context.createPackageContext(
                    serviceName,
                    0
                )
                if (packageContext != null) {
                    val asset = openAsset(packageContext, fileName)
                    // The first package that has the file wins, and later packages are not tried.
                    if (asset != null) {
                        return asset
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.d(
                    "AssetsUtil",
                    "getRemoteAssetsData: read serviceName [$serviceName] failed"
                )
            }
        }
        return null
    }

    class AssetFile(mFileName: String) {
        private val filePath = mFileName
        var data: InputStream? = null
        // Path with everything up to and including the first separator removed
        val fileName: String
            get() = when {
                !filePath.contains(File.separator) -> {
                    filePath
                }
                else -> {
                    // Example: "fonts/a/b.ttf" gives "a/b.ttf".
                    filePath.substring(filePath.indexOf(File.separator) + 1)
                }
            }
    }
}

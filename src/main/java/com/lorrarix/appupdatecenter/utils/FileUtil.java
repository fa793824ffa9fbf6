/*
 * Static helpers for reading, writing, copying, comparing and deleting files. Errors are mostly
 * caught and printed, and show up only as null, false or a short array. writeBytes and copyFile
 * call createNewFile first, which makes missing parent directories and deletes an existing target.
 * Files are compared either by MD5 through MD5Utils or byte by byte through isSameStream.
 */
package com.lorrarix.appupdatecenter.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;

public class FileUtil {
    private static final String TAG = "FileUtil";
    /**
     * One MiB; isSameStream allocates two buffers of this size, so each comparison holds 2 MiB.
     */
    private static final int CHECK_BUFFER_SIZE = 1024 * 1024;

    private FileUtil() {
        // Throwing here also blocks instances made through reflection.
        throw new UnsupportedOperationException("FileUtil cannot instantiated");
    }

    /**
     * Reads the whole file into memory and decodes it with the platform default charset; returns
     * null if opening or reading fails, including a missing file.
     */
    public static String readFileWithByte(File file) {
        String content = null;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[1024];

            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }

            byteArrayOutputStream.flush();
            content = byteArrayOutputStream.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                byteArrayOutputStream.close();
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return content;
    }

    /**
     * Unlike readFileWithByte this never returns null: on failure it returns whatever bytes were
     * read before the error, possibly an empty array.
     */
    public static byte[] readBytes(File file) {
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[1024];

            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }

            byteArrayOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                byteArrayOutputStream.close();
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Valid after the close in finally, because closing a ByteArrayOutputStream has no effect
        // on its buffer.
        return byteArrayOutputStream.toByteArray();
    }

    public static boolean writeBytes(byte[] data, String destFile) {
        return writeBytes(data, new File(destFile));
    }

    public static boolean writeBytes(byte[] data, int offset, int count, String destFile) {
        return writeBytes(data, offset, count, new File(destFile));
    }

    public static boolean writeBytes(byte[] data, File destFile) {
        // A null array throws NullPointerException here, before anything is written.
        return writeBytes(data, 0, data.length, destFile);
    }

    /**
     * Returns true only after the write completes. An offset or count outside the array throws
     * IndexOutOfBoundsException, which the IOException handlers do not catch.
     */
    public static boolean writeBytes(byte[] data, int offset, int count, File destFile) {
        createNewFile(destFile, true);
        try (OutputStream outputStream = new FileOutputStream(destFile)) {
            outputStream.write(data, offset, count);
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file " + destFile.getAbsolutePath() + " not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "write data failed");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Overwrites the file with the content in the default charset. It does not create parent
     * directories, and failures are only printed.
     */
    public static void writeFile(File file, String content) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            writer.write(content);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 文件COPY
     *
     * @param oldPath 源文件路径
     * @param newPath 原文件拷贝至新文件路径
     * @return true: 成功 false: 失败
     */
    public static boolean copyFile(String oldPath, String newPath) {
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(oldPath);
            // The source is opened first, so a missing source throws before the destination is
            // deleted and recreated.
            createNewFile(newPath);

            fileOutputStream = new FileOutputStream(newPath);
            byte[] buffer = new byte[2048];

            int i = 0;

            // Copying stops at the first read that returns 0 or less; with a non-empty buffer that
            // is the -1 at end of stream.
            while ((i = fileInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, i);
            }

            // The streams are closed again in finally; a second close on these file streams has no
            // effect.
            fileInputStream.close();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 新建文件,父目录不存在则创建
     *
     * @param fileName String 文件路径名
     * @return 文件
     */
    public static File createNewFile(String fileName) {
        // Always deletes an existing file first.
        return createNewFile(fileName, true);
    }

    /**
     * 新建文件,父目录不存在则创建,根据参数可删除已存在文件
     *
     * @param fileName String 文件路径名
     * @param delExist boolean 是否删除已存在文件
     * @return 文件
     */
    public static File createNewFile(String fileName, boolean delExist) {
        // 新建文件对象
        final File file = new File(fileName);
        // Only wraps the path; the work happens in createNewFile(File, boolean).
        return createNewFile(file, delExist);
    }

    /**
     * 新建文件
     *
     * @param file     目标文件
     * @param delExist 是否删除已存在的文件
     * @return 目标文件
     */
    public static File createNewFile(File file, boolean delExist) {
        try {
            if (!file.getParentFile().exists()) { // 如果父目录不存在，创建父目录
                file.getParentFile().mkdirs();
            }
            // With delExist false an existing file is kept, and the createNewFile call below
            // leaves its content untouched.
            if (file.exists()) {// 如果已存在,删除旧文件
                if (delExist) {
                    file.delete();
                }
            }

            // The results of mkdirs, delete and createNewFile are ignored, so the returned File
            // does not show whether it now exists.
            file.createNewFile();// 创建新文件
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 比较两个文件的MD5，相同为true
     */
    public static boolean compareWithSame(File file, File psFile) {
        // Two null files count as the same; exactly one null counts as different.
        if (file == null && psFile == null) {
            return true;
        }
        if (file == null || psFile == null) {
            return false;
        }

        String md5First = MD5Utils.generateMD5(file);
        String md5Second = MD5Utils.generateMD5(psFile);

        // TextUtils.equals also treats two null digests as equal.
        return TextUtils.equals(md5First, md5Second);
    }

    /**
     * Writes only when the content differs. A missing file reads as null, which never equals the
     * non-null content, so the file is then created; identical content leaves it untouched.
     */
    public static void writeData2FileWithCheck(File file, String content) {
        if (null == file || content == null) {
            return;
        }
        String fileContent = readFileWithByte(file);
        if (!TextUtils.equals(fileContent, content)) {
            writeFile(file, content);
            Log.d(TAG, "writeData2FileWithCheck check different, so write2File");
        }
    }

    public static boolean isSameFile(String localNewPatchPath, String localOldApkPath) {
        // Both streams are closed by try-with-resources; any IOException, such as a missing file,
        // gives false.
        try (InputStream newPatch = new FileInputStream(localNewPatchPath);
             InputStream oldApk = new FileInputStream(localOldApkPath)) {
            return isSameStream(newPatch, oldApk);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isExist(String filePath) {
        // A null or empty path gives false without touching the file system.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        return isExist(new File(filePath));
    }

    public static boolean isExist(File file) {
        if (file == null) {
            return false;
        }
        return file.exists();
    }

    /**
     * Returns false for an empty path, a null or missing file, or a failed delete.
     */
    public static boolean delete(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        return delete(new File(filePath));
    }

    public static boolean delete(File file) {
        if (file != null && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     *  流是否相同
     *
     * @param in1 stream 1
     * @param in2 stream 2
     * @return true:相同; false: 不同
     */
    public static boolean isSameStream( InputStream in1,  InputStream in2) {
        if ((in1 == null) || (in2 == null)) {
            // Two null streams count as equal; exactly one null counts as unequal.
            return (in1 == null) && (in2 == null);
        }
        try {
            // A quick size check first: for file streams, available() is the number of bytes left
            // to read.
            final int available1 = in1.available();
            final int available2 = in2.available();
            if (available1 != available2) {
                return false;
            }

            final byte[] data1 = new byte[CHECK_BUFFER_SIZE];
            final byte[] data2 = new byte[CHECK_BUFFER_SIZE];
            while (true) {
                int read1 = in1.read(data1);
                int read2 = in2.read(data2);
                if (read1 != read2) {
                    return false;
                }
                // Both reads returning -1 at the same step means every chunk matched.
                if (read1 < 0) {
                    return true;
                }
                // Comparing whole buffers is still exact: bytes beyond the current read are left
                // from earlier chunks, which already matched, or are still zero in both.
                if (!Arrays.equals(data1, data2)) {
                    return false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after an IOException.
        return false;
    }
}

/*
 * Caches the QA list JSON on internal storage in one private file per language id, for example
 * txz_qa_list_3 for id 3. Save and load must be given the same id to reach the same file.
 */
package com.lorrarix.aipal.utils;

import android.content.Context;

import com.lorrarix.aipal.App;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class QAUtil {

    /**
     * 本地缓存 qa 列表
     *
     * @param language_id 语言环境
     * @param qaList      json
     */
    public static void saveLocalQaList(int language_id, String qaList) {
        try {
            // MODE_PRIVATE replaces the file's previous contents. Any error is printed and is not
            // reported to the caller.
            FileOutputStream fos = App.getInstance().openFileOutput("txz_qa_list_" + language_id, Context.MODE_PRIVATE);
            fos.write(qaList.getBytes(StandardCharsets.UTF_8));
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取本地缓存 qa 列表
     *
     * @param language_id 语言环境
     * @return qa 列表
     */
    public static String getLocalQaList(int language_id) {
        // Returns "" when the file does not exist or cannot be read, the same result as an empty
        // cache.
        try {
            FileInputStream fis = App.getInstance().openFileInput("txz_qa_list_" + language_id);
            // 先读取全部字节再解码, 避免多字节字符被缓冲区截断
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            fis.close();
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}

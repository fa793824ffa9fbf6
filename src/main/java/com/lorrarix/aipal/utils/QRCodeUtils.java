/*
 * Renders text as a QR code bitmap with ZXing. The encoder produces a width-by-height matrix,
 * which is copied pixel by pixel into an ARGB_8888 Bitmap, using color_black for set modules and
 * color_white for clear ones. Invalid input and encoding failures return null.
 */
package com.lorrarix.aipal.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QRCodeUtils {

    /**
     * 创建二维码
     *
     * @param content         二维码内容
     * @param width           宽
     * @param height          高
     * @param character_set   编码
     * @param error_correct   纠错等级
     * @param margin          边距
     * @param color_black     前景色
     * @param color_white     背景色
     * @return 二维码
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height,
                                            String character_set, String error_correct, String margin,
                                            int color_black, int color_white) {
        // Empty content or a negative size gives null before any encoding.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        if (width < 0 || height < 0) {
            return null;
        }
        Bitmap bitmap;
        try {
            // Only non-empty hint strings are passed, so ZXing's own defaults apply for an omitted
            // character set, error correction level or margin. The values go in as strings, such
            // as "UTF-8", "H" or "1".
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            if (!TextUtils.isEmpty(character_set)) {
                hints.put(EncodeHintType.CHARACTER_SET, character_set);
            }
            if (!TextUtils.isEmpty(error_correct)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, error_correct);
            }
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // The array is row-major, with pixel (x, y) at index y * width + x. For a 300-by-300
            // code, the pixel at x 5, y 2 is index 605. setPixels uses width as the stride to
            // match.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = color_black;   // 前景色
                    } else {
                        pixels[y * width + x] = color_white;    // 背景色
                    }
                }
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
}

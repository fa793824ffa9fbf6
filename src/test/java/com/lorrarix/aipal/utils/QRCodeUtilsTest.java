/*
 * Checks that QRCodeUtils.createQRCodeBitmap draws a QR image that zxing decodes back to the exact
 * input text, and that empty input gives null instead of a bitmap. To decode, the bitmap's ARGB
 * pixels are copied out, wrapped as a luminance source, binarized and passed to zxing's
 * QRCodeReader.
 */
package com.lorrarix.aipal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QRCodeUtilsTest {

    @Test
    public void qrCodeBitmapReadsBackAsTheContent() throws Exception {
        String content = "uid-42#3#7";
        Bitmap bitmap = QRCodeUtils.createQRCodeBitmap(content, 300, 300, "UTF-8", "M", "1", Color.BLACK, Color.WHITE);
        // One int per pixel is needed, 300 × 300 = 90000, the same size as the generated bitmap. A
        // stride of 300 lays each row out end to end.
        int[] pixels = new int[300 * 300];
        bitmap.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels)));
        assertEquals(content, new QRCodeReader().decode(binary).getText());

        // Empty content must produce null rather than a blank image.
        assertNull(QRCodeUtils.createQRCodeBitmap("", 300, 300, "UTF-8", "M", "1", Color.BLACK, Color.WHITE));
    }
}

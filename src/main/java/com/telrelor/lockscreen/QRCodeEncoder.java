/*
 * Wraps ZXing: it encodes the stored text in the named barcode format at the requested square size
 * with UTF-8 hinted, then copies the bit matrix into an ARGB bitmap, one pixel per cell, black for
 * set and white for clear.
 */
package com.telrelor.lockscreen;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes text as a black-on-white barcode bitmap of dimension x dimension pixels. The bundle is
 * kept for callers that pass one; nothing reads it.
 */
public class QRCodeEncoder {
    private final String data;
    private final String format;
    private final int dimension;

    public QRCodeEncoder(String data, Bundle bundle, String format, int dimension) {
        this.data = data;
        this.format = format;
        this.dimension = dimension;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // format must be a BarcodeFormat constant name such as "QR_CODE", or valueOf throws
        // IllegalArgumentException; the code below uses the matrix's own width and height rather
        // than dimension.
        BitMatrix matrix = new MultiFormatWriter().encode(data, BarcodeFormat.valueOf(format), dimension, dimension, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index: cell (x, y) lands at y * width + x, matching the stride of
                // width passed to setPixels.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}

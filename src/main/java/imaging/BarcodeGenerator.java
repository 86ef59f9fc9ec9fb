package imaging;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import com.google.zxing.BarcodeFormat;

/**
 * Draws barcodes with ZXing.
 */
public final class BarcodeGenerator {

    public static Bitmap generate(String value, BarcodeFormat format, int width, int height) throws WriterException {
        return generateColored(value, format, width, height, Color.BLACK);
    }

    public static Bitmap generateColored(String value, BarcodeFormat format, int width, int height, int color) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(value, com.google.zxing.BarcodeFormat.valueOf(format.name()), width, height);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? color : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
    }
}

package fitness.bodytime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Makes the blurred background of the dialogs: a snapshot of a laid-out view, scaled down and
 * box-blurred.
 */
public class clsBlurBuilder {

    private static final float BITMAP_SCALE = 0.25f;
    private static final int BLUR_RADIUS = 3;

    /**
     * The view must have a width and height, so callers wait for its layout.
     */
    public static Bitmap blur(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));

        int width = Math.max(1, Math.round(view.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(view.getHeight() * BITMAP_SCALE));
        Bitmap small = Bitmap.createScaledBitmap(shot, width, height, true);

        int[] pixels = new int[width * height];
        int[] blurred = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);

        // Each pixel becomes the mean of the pixels within BLUR_RADIUS, channel by channel.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = Math.max(0, y - BLUR_RADIUS); dy <= Math.min(height - 1, y + BLUR_RADIUS); dy++) {
                    for (int dx = Math.max(0, x - BLUR_RADIUS); dx <= Math.min(width - 1, x + BLUR_RADIUS); dx++) {
                        int p = pixels[dy * width + dx];
                        a += p >>> 24;
                        r += (p >> 16) & 0xFF;
                        g += (p >> 8) & 0xFF;
                        b += p & 0xFF;
                        n++;
                    }
                }
                blurred[y * width + x] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }

        return Bitmap.createBitmap(blurred, width, height, Bitmap.Config.ARGB_8888);
    }
}

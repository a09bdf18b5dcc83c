/*
 * Turns a view into a blurred bitmap and crops its right-hand strip for a sliding menu. fastblur
 * draws the view into an ARGB bitmap, then runs blurLines over rows and then over the row-blurred
 * columns, so each pixel becomes a box average. getResizeBlurImage then keeps the rightmost
 * slideOffset share of that result. Nothing is kept between calls.
 */
package kr.co.mimetor.happynewyear.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.Arrays;

/**
 * 메뉴가 열리는 동안 뒤에 보이는 블러 이미지
 */
public class BlurView {

    public BlurView(Context context) {
    }

    /**
     * 뷰를 비트맵으로 그린 뒤 radius 만큼 흐리게 한다 (가로, 세로 box blur)
     */
    public Bitmap fastblur(View view, int radius) {
        // Each size is clamped to at least 1, so a view that is not laid out yet (width or height
        // 0) still gives a valid 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // First pass: h lines of w pixels, with lines w apart and pixels adjacent. The second call
        // swaps these to walk columns.
        blurLines(pixels, h, w, w, 1, radius);
        blurLines(pixels, w, h, 1, w, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * 메뉴가 slideOffset(0~1) 만큼 열렸을 때 메뉴가 덮는 오른쪽 부분
     */
    public Bitmap getResizeBlurImage(Bitmap blurred, float slideOffset) {
        // Example: width 1080 at offset 0.25 gives 270 pixels cropped from x 810. Offset 0 still
        // gives 1 pixel, and offsets above 1 are capped at the full width.
        int width = Math.max(1, Math.min(blurred.getWidth(), Math.round(blurred.getWidth() * slideOffset)));
        return Bitmap.createBitmap(blurred, blurred.getWidth() - width, 0, width, blurred.getHeight());
    }

    /**
     * lines 개의 줄(줄 시작 간격 lineStep, 픽셀 간격 step)마다 앞뒤 radius 픽셀의 평균을 낸다
     */
    private static void blurLines(int[] pixels, int lines, int length, int lineStep, int step, int radius) {
        int[] out = new int[length];
        int[] sum = new int[4];
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int count = 0;
            Arrays.fill(sum, 0);
            // The window is primed with pixels 0..radius, or fewer on a short line, so the first
            // output averages only pixels that exist.
            for (int i = 0; i <= Math.min(radius, length - 1); i++) {
                addColor(sum, pixels[start + i * step], 1);
                count++;
            }
            for (int i = 0; i < length; i++) {
                int color = 0;
                for (int c = 0; c < 4; c++) {
                    color |= (sum[c] / count) << (c * 8);
                }
                out[i] = color;
                // The window slides by dropping the pixel radius behind and adding the one
                // radius+1 ahead, so the count shrinks near edges. With radius 2 the first three
                // outputs average 3, 4 and 5 pixels.
                if (i - radius >= 0) {
                    addColor(sum, pixels[start + (i - radius) * step], -1);
                    count--;
                }
                if (i + radius + 1 < length) {
                    addColor(sum, pixels[start + (i + radius + 1) * step], 1);
                    count++;
                }
            }
            // Results are copied back only after the whole line is done, because the window still
            // reads the line's unblurred pixels.
            for (int i = 0; i < length; i++) {
                pixels[start + i * step] = out[i];
            }
        }
    }

    private static void addColor(int[] sum, int color, int sign) {
        for (int c = 0; c < 4; c++) {
            // Each of the four bytes of the ARGB int is summed separately, with c=0 blue up to c=3
            // alpha.
            sum[c] += sign * ((color >>> (c * 8)) & 0xFF);
        }
    }
}

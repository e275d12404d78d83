package com.sellalia.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import java.util.Random;

/**
 * The picture code of the login screens: a code of digits and its image, drawn with a few
 * noise lines. The code is checked on the device against what the user types.
 */
public class CaptchaGenerator {

    private static final int WIDTH = 120;
    private static final int HEIGHT = 48;
    private static final int TEXT_SIZE = 36;

    private final Random random = new Random();

    public String generateCode(int length) {
        StringBuilder code = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Digits 0-9 only; length 0 gives "".
            code.append((char) ('0' + random.nextInt(10)));
        }
        return code.toString();
    }

    /**
     * A new image on every call, so a caller may recycle one image while another is shown.
     */
    public BitmapDrawable createCaptchaImage(String code) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TEXT_SIZE);
        paint.setFakeBoldText(true);
        // e.g. 4 digits: step 120 / 5 = 24, digits at x 12, 36, 60 and 84.
        int step = WIDTH / (code.length() + 1);
        for (int i = 0; i < code.length(); i++) {
            paint.setColor(randomDarkColor());
            // Baseline 24 + 12 = 36, moved by -3 to 3, so between 33 and 39.
            float y = HEIGHT / 2f + TEXT_SIZE / 3f + random.nextInt(7) - 3;
            canvas.drawText(String.valueOf(code.charAt(i)), step / 2f + i * step, y, paint);
        }
        paint.setStrokeWidth(2);
        for (int i = 0; i < 3; i++) {
            paint.setColor(randomDarkColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT),
                    random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
        }
        // System resources, so no Context is needed; the bitmap stays 120 x 48 pixels.
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    private int randomDarkColor() {
        // Each channel stays below 160, so text and lines stay dark on the white ground.
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}

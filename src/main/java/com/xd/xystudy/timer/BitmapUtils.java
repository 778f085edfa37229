/*
 * Text and image helpers: one removes whitespace from a string, and the other compresses a Bitmap
 * to JPEG at full quality and returns those bytes as Base64 text, or null when the bitmap is null
 * or writing fails.
 */
package com.xd.xystudy.timer;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BitmapUtils {
    //正则表达式
    public static final String REGEX_SPACE = "\\s*|\t|\r|\n";


    public static String removeWhitespace(String input) {
        if (input != null) {
            Pattern p = Pattern.compile(REGEX_SPACE);
            Matcher m = p.matcher(input);
            input = m.replaceAll("");// 过滤空格回车
            return input;
        }
        // Null input yields an empty string rather than null.
        return "";
    }

    /**
     * <p>
     * 将Bitmap 图片转成base64字符串 *
     *
     */
    public static String encodeToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                // Base64.DEFAULT wraps long output with line breaks, which removeWhitespace can
                // strip if a single-line string is needed.
                result = Base64.encodeToString(bitmapBytes,Base64.DEFAULT);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing a ByteArrayOutputStream a second time has no effect, so this finally block
            // is harmless after the close in the try block.
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }



}

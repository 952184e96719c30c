/*
 * Small view helpers: converting dp to pixels, and loading a picture from a URL into an ImageView
 * on a background thread.
 */
package com.valnonor.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class UiUtils {

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 3 dp at density 1.5
        // is 4.5 + 0.5 = 5 px instead of 4.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Shows the placeholder (0 for none), then loads the picture off the main thread. When the
     * picture can't be had the view keeps what it shows.
     */
    public static void loadImage(final String url, final ImageView imageView, int placeholder) {
        if (placeholder != 0) {
            imageView.setImageResource(placeholder);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        // A view may only be changed on the main thread, so the bitmap is posted
                        // to it. decodeStream gives null for data it can't decode, and in that
                        // case nothing is posted.
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }
}

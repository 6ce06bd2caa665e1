/*
 * Reads two values from the current configuration of the given context's resources.
 */
package com.ralronia.alkahefmoaqly44;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen's size class and width, from the context's configuration.
 */
public class ScreenUtils {
    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, so the large and xlarge classes both count as large.
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * In density-independent pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }
}

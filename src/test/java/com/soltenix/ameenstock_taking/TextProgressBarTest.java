/*
 * Renders a TextProgressBar showing "50%" in blue into a 300 by 100 bitmap, then finds the
 * bounding box of the pixels that are exactly Color.BLUE and requires the box's centre to lie
 * within 3 pixels of the bar's centre.
 */
package com.soltenix.ameenstock_taking;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.soltenix.ameenstock_taking.views.TextProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Robolectric really rasterise the drawing, so the bitmap holds pixels
 * to search.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextProgressBarTest {

    @Test
    public void drawsItsTextCentredOverTheBar() {
        TextProgressBar bar = new TextProgressBar(Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                null, android.R.attr.progressBarStyleHorizontal);
        bar.setText("50%");
        bar.setTextColor(Color.BLUE);
        bar.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 300, 100);
        Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        // The box starts inverted, so the first blue pixel sets all four edges; if no pixel is
        // blue, right stays below left and the first assertion fails.
        int left = 300, right = 0, top = 100, bottom = 0;
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 100; y++)
                if (bitmap.getPixel(x, y) == Color.BLUE) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
        assertTrue("no text drawn", right > left);
        // For example, blue spanning columns 138 to 161 gives a centre of 149.5, which is within
        // the 3-pixel tolerance of 150.
        assertEquals(150, (left + right) / 2.0, 3);
        assertEquals(50, (top + bottom) / 2.0, 3);
    }
}

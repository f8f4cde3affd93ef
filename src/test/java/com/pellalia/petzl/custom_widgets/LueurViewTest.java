/*
 * Lays the glow view out 200 then 300 pixels wide and draws it twice at each width onto a 300×100
 * bitmap. The test passes as long as no draw throws.
 */
package com.pellalia.petzl.custom_widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The live screen's glow is drawn over whatever width its layout gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class LueurViewTest {

    @Test
    public void drawsAfterBeingLaidOutWider() {
        LueurView glow = new LueurView(RuntimeEnvironment.getApplication());
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888));
        // layout sets the bounds directly, without a measure pass or a parent.
        glow.layout(0, 0, 200, 100);
        glow.draw(canvas);
        glow.draw(canvas);
        // The wider layout after drawing makes the next draws work at a new width.
        glow.layout(0, 0, 300, 100);
        glow.draw(canvas);
        glow.draw(canvas);
    }
}

/*
 * Builds the paint for overlay text: white, fake-bold, anti-aliased and centred. It is 12dp in
 * pixels with a black shadow.
 */
package com.zalmetix.library.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;

public class TextPaints {

    public static Paint createTextPaint(Context context){

        Paint tp = new Paint();
        tp.setColor(Color.WHITE);
        // E.g. at density 2.0 this gives 24 px; the cast drops any fraction.
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());

        tp.setTextSize(textSize);
        tp.setAntiAlias(true);
        tp.setFakeBoldText(true);
        tp.setShadowLayer(6,0,0,Color.BLACK);
        tp.setStyle(Paint.Style.FILL);
        tp.setTextAlign(Paint.Align.CENTER);
        return tp;
    }
}

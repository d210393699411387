package com.jeyluta.timephotovideo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.jeyluta.timephotovideofree.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The time stamp: the choices that the time settings dialog keeps, and the drawing of a time in
 * them over a picture. The photo preview, the stamped copies and the video player draw through it.
 */
public class TimeStamp {
    /** The keys of the kept choices, in the order of R.array.time_settings. */
    public static final String[] KEYS = {"textSize", "textFont", "textColor", "textPosition", "textFormat", "textEdge"};
    /** The options of each setting, in the order of KEYS. */
    public static final int[] OPTIONS = {R.array.text_sizes, R.array.text_fonts, R.array.text_colors,
            R.array.text_positions, R.array.text_formats, R.array.text_edges};
    public static final int SIZE = 0, FONT = 1, COLOR = 2, POSITION = 3, FORMAT = 4, EDGE = 5;
    public static final int EDGE_SHADOW = 1, EDGE_OUTLINE = 2;
    /** The typefaces of R.array.text_fonts. */
    private static final Typeface[] FONTS = {Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.SERIF, Typeface.MONOSPACE};
    private static final String PREFS = "timeSettings";

    /** Text height in hundredths of the picture's shorter side. */
    public final int textSize;
    public final int textFont;
    public final int textColor;
    /** 0 bottom right, 1 bottom left, 2 top right, 3 top left. */
    public final int textPosition;
    public final String textFormat;
    public final int textEdge;
    /** Written after the time when not empty. */
    public String customText = "";
    public int textAlpha = 255;
    public int textShadowAlpha = 255;

    public TimeStamp(int textSize, int textFont, int textColor, int textPosition, String textFormat, int textEdge) {
        this.textSize = textSize;
        this.textFont = textFont;
        this.textColor = textColor;
        this.textPosition = textPosition;
        this.textFormat = textFormat;
        this.textEdge = textEdge;
    }

    /** The stamp in the kept choices; the first option of each setting until one is chosen. */
    public static TimeStamp read(Context context) {
        final Resources res = context.getResources();
        return new TimeStamp(res.getIntArray(R.array.text_size_values)[readChoice(context, SIZE)],
                readChoice(context, FONT),
                Color.parseColor(res.getStringArray(R.array.text_color_values)[readChoice(context, COLOR)]),
                readChoice(context, POSITION),
                res.getStringArray(R.array.text_formats)[readChoice(context, FORMAT)],
                readChoice(context, EDGE));
    }

    public static int readChoice(Context context, int setting) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEYS[setting], 0);
    }

    public static void saveChoice(Context context, int setting, int choice) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEYS[setting], choice).apply();
    }

    /** Draws time in the corner of the picture that covers (0, 0) to (width, height). */
    public void draw(Canvas canvas, Date time, int width, int height) {
        String text = new SimpleDateFormat(textFormat, Locale.getDefault()).format(time);
        if (customText != null && !customText.isEmpty()) {
            text += " " + customText;
        }
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(FONTS[textFont]);
        paint.setTextSize(Math.min(width, height) * textSize / 100f);
        final float margin = paint.getTextSize() / 2;
        final float x = textPosition % 2 == 1 ? margin : width - margin - paint.measureText(text);
        final float y = textPosition >= 2 ? margin - paint.ascent() : height - margin - paint.descent();
        final int edgeColor = Color.argb(textShadowAlpha, 0, 0, 0);
        if (textEdge == EDGE_OUTLINE) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(paint.getTextSize() / 8);
            paint.setColor(edgeColor);
            canvas.drawText(text, x, y, paint);
            paint.setStyle(Paint.Style.FILL);
        } else if (textEdge == EDGE_SHADOW) {
            final float offset = paint.getTextSize() / 16;
            paint.setShadowLayer(offset * 2, offset, offset, edgeColor);
        }
        paint.setColor(textColor);
        paint.setAlpha(textAlpha);
        canvas.drawText(text, x, y, paint);
    }
}

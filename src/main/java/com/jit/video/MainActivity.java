package com.jit.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.jeyluta.timephotovideo.TimeStamp;

import java.util.Date;

/**
 * Plays the video of "video_path" with its time running over it: the capture time plus the playing
 * position, drawn as the stamp in the settings that the caller copies into these fields.
 */
public class MainActivity extends Activity {
    private static final int REFRESH_MS = 200;

    public static int _textSize;
    public static int _textFont;
    public static int _textColor;
    public static int _textPosition;
    public static String _textFormat;
    public static int _textEdge;
    public static String s_customText = "";
    public static int s_textAlpha = 255;
    public static int s_textShadowAlpha = 255;
    public static int s_backgroundAlpha;
    public static int s_backgroundColor;
    public static Date _creationDate;
    public static boolean _showTimeView;
    public static int _logoPosition;
    public static int s_watermarkSize;
    public static int g_logoAlpha;
    public static Bitmap g_selectedLogoImageWithAlpha;

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TimeStamp stamp = new TimeStamp(_textSize, _textFont, _textColor, _textPosition, _textFormat, _textEdge);
        stamp.customText = s_customText;
        stamp.textAlpha = s_textAlpha;
        stamp.textShadowAlpha = s_textShadowAlpha;

        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(this);
        // VideoView keeps the video's shape inside the size it is given, centred.
        root.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Drawn over the video as shown, and again every REFRESH_MS while the screen is up.
        final View timeView = new View(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.translate(mVideoView.getLeft(), mVideoView.getTop());
                stamp.draw(canvas, new Date(_creationDate.getTime() + mVideoView.getCurrentPosition()),
                        mVideoView.getWidth(), mVideoView.getHeight());
                postInvalidateDelayed(REFRESH_MS);
            }
        };
        timeView.setVisibility(_showTimeView ? View.VISIBLE : View.GONE);
        root.addView(timeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        mVideoView.setVideoPath(getIntent().getStringExtra("video_path"));
        mVideoView.start();
    }
}

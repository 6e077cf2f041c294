package com.vellanex.sobrr.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF, from a raw/drawable resource or a file, in a loop. The frames are
 * scaled to fit the view, keeping their aspect ratio, and centred.
 */
public class CustomGifView extends View {

    /**
     * A GIF that reports no duration is shown as still frames cycled at this period.
     */
    private static final int DEFAULT_DURATION = 1000;

    private Movie movie;
    private long movieStart = 0;

    public CustomGifView(Context context) {
        super(context);
        init();
    }

    public CustomGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Movie draws only on a software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int resId) {
        InputStream is = getResources().openRawResource(resId);
        try {
            setMovie(decode(is));
        } finally {
            closeQuietly(is);
        }
    }

    public void setMovieFile(String path) {
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            setMovie(decode(is));
        } catch (IOException e) {
            e.printStackTrace();
            setMovie(null);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Null when the data isn't a GIF the platform can decode (or the platform has no GIF
     * decoder); the view then stays empty.
     */
    private static Movie decode(InputStream is) {
        try {
            return Movie.decodeStream(is);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    private void setMovie(Movie movie) {
        this.movie = movie;
        movieStart = 0;
        requestLayout();
        invalidate();
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = resolveSize(movie.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(movie.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }

        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration() > 0 ? movie.duration() : DEFAULT_DURATION;
        movie.setTime((int) ((now - movieStart) % duration));

        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min((float) availableWidth / movie.width(), (float) availableHeight / movie.height());
        if (scale <= 0) {
            return;
        }
        float left = getPaddingLeft() + (availableWidth - movie.width() * scale) / 2f;
        float top = getPaddingTop() + (availableHeight - movie.height() * scale) / 2f;

        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();

        // Next frame, only while the GIF can be seen.
        if (getVisibility() == View.VISIBLE) {
            invalidate();
        }
    }
}

/*
 * Animates three cloud bitmaps drifting right across an image view. The constructor posts a task
 * that decodes a small and a large cloud drawable; restart hands them to setCloudBitmaps, which
 * places fresh clouds left of the visible area. Each onDraw advances every cloud by its speed,
 * draws those overlapping the view and schedules the next invalidate 30 ms later, so drawing
 * drives its own frame loop.
 */
package com.braterix.remote.airconditioner.mainapp.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.braterix.remote.airconditioner.R;

import java.util.Random;

public class CloudsView extends ImageView {
    Bitmap firstCloud;
    Bitmap secondCloud;
    Bitmap smallCloudBitmap;
    Bitmap largeCloudBitmap;
    private int frameDelay = 30;
    private Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
    private Handler handler;
    Cloud[] clouds = new Cloud[3];

    public CloudsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();

        // The task runs on this thread's looper after the constructor returns, so both bitmaps
        // stay null until then and restart has to come after it.
        new Handler().post(new Thread() {
            @Override
            public void run() {
                smallCloudBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_cloud);
                largeCloudBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_cloud_big);
            }
        });
    }

    public void restart() {
        setCloudBitmaps(smallCloudBitmap, largeCloudBitmap);
        invalidate();
    }

    private void layoutClouds() {
        Random random = new Random(System.currentTimeMillis());
        // The view's height less the large bitmap's width is the vertical span: cloud 0 sits at
        // two thirds of it, clouds 1 and 2 at half.
        int bitmapWidth = this.getHeight() - largeCloudBitmap.getWidth();
        int h = getWidth();
        // Clouds 0 and 1 start half a view width to the left and cloud 2 two widths to the left,
        // so it enters well after the others.
        int offScreen = -h / 2;
        setCloud(0, offScreen, (int) ((float) bitmapWidth / 1.5f), 1);
        setCloud(1, offScreen, (int) ((float) bitmapWidth / 2f), 0);
        setCloud(2, -h * 2, (int) ((float) bitmapWidth / 2f), 1);
    }

    public void setCloudBitmaps(Bitmap firstCloud, Bitmap secondCloud) {
        this.firstCloud = firstCloud;
        this.secondCloud = secondCloud;
        layoutClouds();
    }

    private void setCloud(int i, int x, int y, int type) {
        Cloud cloud = new Cloud();
        // Type 1 clouds, drawn with the second bitmap, move 3 px per frame; type 0 clouds move 4
        // px.
        cloud.speed = type == 1 ? 3 : 4;
        cloud.x = x;
        cloud.y = y;
        cloud.type = type;
        clouds[i] = cloud;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (firstCloud != null && secondCloud != null) {
            drawClouds(canvas);
        }
        // Posting again on every draw keeps the loop running while the view is drawn, even when no
        // bitmaps are set yet.
        handler.postDelayed(frameTick, frameDelay);
    }

    private void drawClouds(Canvas canvas) {
        int w = getWidth();

        for (int i = 0; i < 3; i++) {
            // Positions only grow; once a cloud's left edge reaches the width it is no longer
            // drawn, and only restart brings it back.
            clouds[i].x += clouds[i].speed;

            Bitmap cloudBitmap = firstCloud;
            switch (clouds[i].type) {
                case 0:
                    cloudBitmap = firstCloud;
                    break;
                case 1:
                    cloudBitmap = secondCloud;
                    break;
            }

            float clx = clouds[i].x;
            float crx = clouds[i].x + cloudBitmap.getWidth();

            // Drawn only while some part of the bitmap overlaps the horizontal span from 0 to w.
            if (clx < w && crx > 0)
                canvas.drawBitmap(cloudBitmap, clouds[i].x, clouds[i].y, null);
        }
    }

    private class Cloud {
        int speed;
        float x;
        float y;
        int type;
    }
}

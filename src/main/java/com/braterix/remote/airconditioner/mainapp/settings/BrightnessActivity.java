/*
 * Lets the user darken the image at the intent's Uri with a seekbar, then writes the darkened
 * image back over the same file and returns that Uri to the caller. Picasso loads a fitted
 * preview, and the fake UI views are scaled to the preview's drawn width. The seekbar tints the
 * preview with a black color filter. Done reloads the full image, SaveBitmapTask paints the same
 * black over a copy off the UI thread and saves it as PNG, and close() sets the result.
 */
package com.braterix.remote.airconditioner.mainapp.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragmentActivity;
import com.squareup.picasso.Target;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BrightnessActivity extends BaseFragmentActivity {
    ImageView mPictureView;
    View mOverlay;
    SeekBar mSeekbar;
    Uri file;
    View mProgress;
    RelativeLayout mContainer;
    View mBar;

    /**
     * Callers match this code in onActivityResult; start() passes the file Uri as the intent data.
     */
    public static int REQUEST_BRIGHTNESS = 5709;

    public static void start(Activity activity, Uri file) {
        Intent intent = new Intent(activity, BrightnessActivity.class);
        intent.setData(file);
        activity.startActivityForResult(intent, REQUEST_BRIGHTNESS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        file = getIntent().getData();

        setContentView(R.layout.activity_brightness);
        setTitle(getString(R.string.DeviceSettings_LEDBrightnessCellTitle));

        mOverlay = findViewById(R.id.overlay);
        mPictureView = (ImageView) findViewById(R.id.crop_image);
        mSeekbar = (SeekBar) findViewById(R.id.seekbar);
        mProgress = findViewById(R.id.processing);
        mContainer = (RelativeLayout) findViewById(R.id.fake_ui_container);
        mBar = findViewById(R.id.android_bar);

        mContainer.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.GONE);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A GONE progress view means no save has started. Once one starts, the view is
                // only ever set to VISIBLE or INVISIBLE, so Cancel and Done stay inert until the
                // activity finishes. Cancel deletes the file at the Uri path and finishes without
                // setResult, so the caller sees RESULT_CANCELED.
                if (mProgress.getVisibility() == View.GONE) {
                    File _file = new File(file.getPath());
                    _file.delete();
                    finish();
                }
            }
        });

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProgress.getVisibility() == View.GONE) onSubmit();
            }
        });

        Picasso.with(this).load(file).fit().noFade().centerInside().into(mPictureView, new Callback() {
            @Override
            public void onSuccess() {
                // Starting at half of max gives a mid tint: with max 100 the alpha is 255 - 127 =
                // 128.
                mSeekbar.setProgress(mSeekbar.getMax() / 2);
                int px = mPictureView.getDrawable().getBounds().width();
                mContainer.getLayoutParams().width = px;

                mBar.setMinimumWidth(px);

                // This is the ratio of the drawn image width to the view width. For example, a 540
                // px drawable in a 1080 px view gives 0.5, which shrinks every child so the mock
                // UI matches the picture. Every child must be an ImageView or the cast throws.
                float rx = ((float) px / mPictureView.getWidth());

                for (int i = 0; i < mContainer.getChildCount(); i++) {
                    ImageView iv = (ImageView) mContainer.getChildAt(i);
                    iv.setScaleX(rx);
                    iv.setScaleY(rx);
                    if (i == 0) {
                        mBar.setMinimumHeight(iv.getHeight());
                    }
                }
                mBar.requestLayout();

                mContainer.setVisibility(View.VISIBLE);
                mContainer.requestLayout();
            }

            @Override
            public void onError() {

            }
        });

        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Alpha falls linearly from 255 at progress 0 (fully black) to 0 at max
                // (untouched). Integer division rounds down, so max 100 and progress 30 give 255 -
                // 76 = 179.
                mPictureView.setColorFilter(Color.argb(255 - 255 * i / mSeekbar.getMax(),
                    0, 0, 0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    // Picasso holds targets weakly, so the field keeps this one alive until the bitmap arrives.
    private Target saveTarget;

    // Set when writing the darkened image fails, so close() does not report success.
    private boolean mSaveFailed;

    void onSubmit() {
        // The image is loaded without fit(), so the saved bitmap is not scaled to the view. The
        // progress view appears only once the bitmap arrives, and a failed load leaves the screen
        // unchanged.
        Picasso.with(this).load(file).into(saveTarget = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap b, Picasso.LoadedFrom from) {

                mProgress.setVisibility(View.VISIBLE);

                new SaveBitmapTask().execute(b);

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });
    }

    class SaveBitmapTask extends AsyncTask<Bitmap, Void, Void> {
        @Override
        protected Void doInBackground(Bitmap... params) {

            Bitmap source = params[0];

            // Canvas needs a mutable bitmap, so the source is copied as mutable ARGB_8888 before
            // drawing.
            Bitmap dest = source.copy(Bitmap.Config.ARGB_8888, true);

            Canvas canvas = new Canvas(dest);

            Paint paint = new Paint();
            // This is the same alpha formula as the preview filter, so the saved file matches what
            // the user saw; drawPaint covers the whole bitmap.
            paint.setColor(Color.argb(255 - 255 * mSeekbar.getProgress() / mSeekbar.getMax(),
                0, 0, 0));
            canvas.drawPaint(paint);

            try {
                FileOutputStream out = new FileOutputStream(new File(file.getPath()));
                // The PNG overwrites the input file in place; a false return from compress or an
                // IOException marks the save as failed.
                if (!dest.compress(Bitmap.CompressFormat.PNG, 100, out)) mSaveFailed = true;
                out.flush();
                out.close();
            } catch (IOException e) {
                mSaveFailed = true;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            close();
        }
    }

    /**
     * Returns the unchanged Uri in the activity's own intent, with RESULT_OK only if the save did
     * not fail.
     */
    void close() {
        mProgress.setVisibility(View.INVISIBLE);
        Intent intent = getIntent();
        intent.setData(file);
        setResult(mSaveFailed ? Activity.RESULT_CANCELED : Activity.RESULT_OK, intent);
        finish();
    }

}

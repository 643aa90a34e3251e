package com.braterix.remote.airconditioner.mainapp.util.web;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.braterix.remote.airconditioner.mainapp.setup.ConfigActivity;

/**
 * Lets the setup web form pick a file: a chooser offers the gallery and the camera, under request
 * code 119. ConfigActivity.onActivityResult reads the callbacks and the camera target back from
 * here and answers the page.
 */
public class WebChromeHandler extends WebChromeClient {
    public static final int REQUEST_FILE_CHOOSER = 119;

    private ConfigActivity mDisplayer;
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadMessage;
    private String cameraPhotoPath;
    private Uri capturedImageURI;

    public WebChromeHandler(ConfigActivity displayerActivity) {
        mDisplayer = displayerActivity;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A chooser still open from before is answered with nothing, so the page can ask again.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        startChooser();
        return true;
    }

    /** File chooser of API 16 to 19 (not an override; the WebView calls it by name). */
    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        uploadMessage = callback;
        startChooser();
    }

    private void startChooser() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("image/*");

        Intent chooser = Intent.createChooser(pick, null);
        Intent camera = createCameraIntent();
        if (camera != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        mDisplayer.startActivityForResult(chooser, REQUEST_FILE_CHOOSER);
    }

    /** A camera capture into a new MediaStore entry, or null when there is no camera app. */
    private Intent createCameraIntent() {
        cameraPhotoPath = null;
        capturedImageURI = null;
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (camera.resolveActivity(mDisplayer.getPackageManager()) == null) {
            return null;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "form_photo_" + System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            capturedImageURI = mDisplayer.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            capturedImageURI = null;
        }
        if (capturedImageURI == null) {
            return null;
        }
        cameraPhotoPath = capturedImageURI.toString();
        camera.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageURI);
        return camera;
    }

    public ValueCallback<Uri[]> getFilePathCallback() {
        return filePathCallback;
    }

    public void setFilePathCallback(ValueCallback<Uri[]> callback) {
        filePathCallback = callback;
    }

    public ValueCallback<Uri> getUploadMessage() {
        return uploadMessage;
    }

    public void setUploadMessage(ValueCallback<Uri> callback) {
        uploadMessage = callback;
    }

    public String getCameraPhotoPath() {
        return cameraPhotoPath;
    }

    public Uri getCapturedImageURI() {
        return capturedImageURI;
    }
}

/*
 * Loads a bundled asset through the application's AssetManager, reads it fully into memory and
 * decodes it as UTF-8; any read failure yields an empty string instead of an exception.
 */
package com.braterix.remote.airconditioner.mainapp.util;

import com.braterix.remote.airconditioner.AmbiApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetReader {

    /**
     * The asset at path (relative to assets/) as UTF-8 text; an empty string when it cannot be
     * read.
     */
    public static String readAsset(String path) {
        InputStream in = null;
        try {
            in = AmbiApplication.getInstance().getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end, and each pass copies only the n bytes it filled.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing asset or a read error gives the same result as an empty asset.
            return "";
        } finally {
            // in stays null when open itself failed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

/*
 * Stand-in for the image-cropper library's CropImageView, which is not served as a jar.
 * A plain ImageView that holds the picture, really rotates it, loads a picked image from a Uri
 * and crops it. The crop window is fixed at the picture inset by a tenth on each side; dragging
 * the window is not part of the stand-in. Loads and crops run on a background thread and report
 * on the main thread, as the library's async calls do.
 */
package com.linchaolong.android.imagepicker.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Bitmap bitmap;
    private OnCropImageCompleteListener cropListener;
    private OnSetImageUriCompleteListener uriListener;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /** Rotates the picture by the given degrees (negative is counter-clockwise). */
    public void rotateImage(int degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropListener = listener;
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        uriListener = listener;
    }

    /** Crops the picture to the crop window; the listener gets a null bitmap when there is none. */
    public void getCroppedImageAsync() {
        final Bitmap source = bitmap;
        new Thread(() -> {
            Bitmap cropped = null;
            if (source != null) {
                int dx = source.getWidth() / 10;
                int dy = source.getHeight() / 10;
                cropped = Bitmap.createBitmap(source, dx, dy, source.getWidth() - 2 * dx, source.getHeight() - 2 * dy);
            }
            final CropResult result = new CropResult(cropped);
            mainHandler.post(() -> {
                if (cropListener != null) {
                    cropListener.onCropImageComplete(this, result);
                }
            });
        }).start();
    }

    /** Decodes the image behind the Uri and shows it; errors go to the listener. */
    public void setImageUriAsync(final Uri uri) {
        new Thread(() -> {
            Bitmap loaded = null;
            Exception error = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                loaded = in == null ? null : BitmapFactory.decodeStream(in);
                if (loaded == null) {
                    error = new IOException("cannot decode " + uri);
                }
            } catch (Exception e) {
                error = e;
            }
            final Bitmap image = loaded;
            final Exception failure = error;
            mainHandler.post(() -> {
                if (image != null) {
                    setImageBitmap(image);
                }
                if (uriListener != null) {
                    uriListener.onSetImageUriComplete(this, uri, failure);
                }
            });
        }).start();
    }
}

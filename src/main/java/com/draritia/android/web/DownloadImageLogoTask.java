/*
 * Fetches one bitmap from a URL on a background thread and fits it into a logo ImageView.
 * doInBackground stores the URL and decodes the stream, returning null on any failure.
 * onPostExecute hands the bitmap to setResult, which sizes the view's layout params against the
 * logo dimension, shows the bitmap and registers it with the activity under the stored URL. A null
 * bitmap shows the no-aircraft image instead.
 */
package com.draritia.android.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draritia.android.MainActivity;
import com.draritia.android.R;
import com.draritia.android.utils.ImageManager;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageLogoTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView bmImage;
    private MainActivity mActivity;
    /**
     * Set by doInBackground and read in setResult as the key for addImage, so a direct setResult
     * call before the task has run passes a null key.
     */
    private String url;

    public DownloadImageLogoTask(MainActivity activity, ImageView bmImage) {
        this.bmImage = bmImage;
        mActivity = activity;
    }

    protected Bitmap doInBackground(String... urls) {
        this.url = urls[0];
        Bitmap bitmap = null;
        // Any exception, such as a malformed URL or an IO failure, is logged and leaves bitmap
        // null; a stream that BitmapFactory cannot decode also yields null.
        try (InputStream in = new URL(this.url).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        setResult(result);
    }

    public void setResult(Bitmap result) {
        if (result != null) {
            float maxlogoWidth = this.bmImage.getResources().getDimension(R.dimen.logo_width);
            float maxlogoHeight = this.bmImage.getResources().getDimension(R.dimen.logo_width);
            float logoRatio = maxlogoHeight / maxlogoWidth;
            // Height over width of the bitmap; for example, a 300x150 bitmap gives 0.5, which is
            // compared with the box ratio to choose the branch below.
            float imgRatio = ((float) result.getHeight()) / ((float) result.getWidth());
            // A relatively wider image gets both sides fixed. Otherwise the height is fixed and
            // the width wraps.
            if (logoRatio > imgRatio) {
                this.bmImage.getLayoutParams().width = (int) maxlogoWidth;
                this.bmImage.getLayoutParams().height = (int) maxlogoHeight;
            } else {
                this.bmImage.getLayoutParams().height = (int) maxlogoHeight;
                this.bmImage.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            this.bmImage.setImageBitmap(result);
            // Only a successful decode is registered with the activity, and the early return keeps
            // the fallback image below from overwriting it.
            mActivity.addImage(url, result);
            return;
        }
        this.bmImage.setImageBitmap(ImageManager.getNoAircraftImage());
    }
}

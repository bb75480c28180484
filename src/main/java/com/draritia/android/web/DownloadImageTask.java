/*
 * Fetches a bitmap on a background thread, places it in an aircraft photo view or a logo view, and
 * records it with the parent activity. doInBackground keeps the URL in urldisplay and returns the
 * decoded bitmap or null, and onPostExecute passes both to setResult. On success, setResult scales
 * the target view's layout params to fit the box and adds the bitmap to the activity unless that
 * URL is already known. On failure for an aircraft view, it calls itself again with a null URL and
 * the bitmap already in the second view.
 */
package com.draritia.android.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draritia.android.DraritiaApplication;
import com.draritia.android.MainActivity;
import com.draritia.android.R;
import com.draritia.android.utils.ImageManager;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image for one of two kinds of view. A view tagged "aircraft" is photo-sized, and
 * secondPhoto picks which of the two views shows it. Any other view is sized as a logo.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView bmImage;
    private ImageView bmImage2;
    private MainActivity parent;
    /**
     * Package-private. It sends an aircraft bitmap and its computed size to bmImage2, while the
     * visibility change and shadow sizing still use bmImage.
     */
    boolean secondPhoto;
    private String urldisplay;

    public DownloadImageTask(ImageView bmImage, ImageView bmImage2, MainActivity parent, boolean secondPhoto) {
        this.bmImage = bmImage;
        this.bmImage2 = bmImage2;
        this.parent = parent;
        this.secondPhoto = secondPhoto;
    }

    protected Bitmap doInBackground(String... urls) {
        this.urldisplay = urls[0];
        Bitmap bitmap = null;
        try (InputStream in = new URL(this.urldisplay).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        setResult(this.urldisplay, result);
    }

    public void setResult(String url, Bitmap result) {
        if (result != null) {
            this.bmImage.setVisibility(View.VISIBLE);
            if (this.bmImage.getTag() != null && this.bmImage.getTag().equals("aircraft")) {
                Log.d("IMAGES", this.secondPhoto ? "true" : "false");
                int resw;
                int resh;
                if (this.secondPhoto) {
                    this.bmImage2.setImageBitmap(result);
                } else {
                    this.bmImage.setImageBitmap(result);
                }
                float h = this.bmImage.getResources().getDimension(R.dimen.image_height_new);
                float w = this.bmImage.getResources().getDimension(R.dimen.image_width_new);
                float hres = result.getHeight();
                float wres = result.getWidth();
                // If the bitmap is at least as tall, relative to its width, as the box, the height
                // is pinned to h and the width is scaled. For example, a 200x300 box (0.67) with a
                // 400x400 bitmap (1.0) gives resw 200 and resh 200.
                if (h / w <= hres / wres) {
                    resw = (int) (h / (hres / wres));
                    resh = (int) h;
                    if (this.secondPhoto) {
                        this.bmImage2.getLayoutParams().width = resw;
                        this.bmImage2.getLayoutParams().height = resh;
                    } else {
                        this.bmImage.getLayoutParams().width = resw;
                        this.bmImage.getLayoutParams().height = resh;
                    }
                } else {
                    // Relatively wider bitmaps keep width w and scale the height. For example, a
                    // 200x300 box with an 800x400 bitmap (ratio 0.5) gives resh 150 and resw 300.
                    resh = (int) ((hres / wres) * w);
                    resw = (int) w;
                    if (this.secondPhoto) {
                        this.bmImage2.getLayoutParams().width = resw;
                        this.bmImage2.getLayoutParams().height = resh;
                    } else {
                        this.bmImage.getLayoutParams().width = resw;
                        this.bmImage.getLayoutParams().height = resh;
                    }
                }
                // The shadow follows bmImage's size, plus 1dp in width and 2dp in height, even
                // when secondPhoto sent the bitmap to bmImage2.
                if (!DraritiaApplication.isTablet()) {
                    View imageShadow = this.parent.findViewById(R.id.imageShadow);
                    float density = this.parent.getResources().getDisplayMetrics().density;
                    // Density converts 1dp and 2dp to pixels; at density 2.0, a 300x200 image view
                    // gives a 302x204 shadow.
                    imageShadow.getLayoutParams().width = this.bmImage.getLayoutParams().width + ((int) (1.0f * density));
                    imageShadow.getLayoutParams().height = this.bmImage.getLayoutParams().height + ((int) (2.0f * density));
                }
            } else {
                Log.d("IMAGES", "COICAO");
                float maxlogoWidth = this.parent.getResources().getDimension(R.dimen.logo_width);
                float maxlogoHeight = this.parent.getResources().getDimension(R.dimen.logo_width);
                float logoRatio = maxlogoHeight / maxlogoWidth;
                float imgRatio = ((float) result.getHeight()) / ((float) result.getWidth());
                // A bitmap flatter than the box gets a fixed width, otherwise the width wraps.
                // Unlike the logo task, the height is left as the layout set it.
                if (logoRatio > imgRatio) {
                    this.bmImage.getLayoutParams().width = (int) maxlogoWidth;
                } else {
                    this.bmImage.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                this.bmImage.setImageBitmap(result);
            }
            // The URL is null on the fallback call below, so that call never registers the bitmap
            // again; an already known URL is also skipped.
            if (url != null && !this.parent.hasImage(url)) {
                this.parent.addImage(url, result);
            }
        } else {
            Log.d("IMAGES", "NULL");
            // Only aircraft views get a failure fallback, so a logo view with a null result keeps
            // what it showed.
            if (this.bmImage.getTag() != null && this.bmImage.getTag().equals("aircraft")) {
                // If the bitmap in bmImage2 is missing or is one of the placeholder bitmaps, the
                // failing view gets the no-image bitmap and the method ends.
                Bitmap mp = ((BitmapDrawable) this.bmImage2.getDrawable()).getBitmap();
                if (mp == null || mp.sameAs(ImageManager.getLoadingBitmap()) || mp.sameAs(ImageManager.getNoImageBitmap())) {
                    if (!this.secondPhoto) {
                        this.bmImage.setImageBitmap(ImageManager.getNoImageBitmap());
                        return;
                    } else {
                        this.bmImage2.setImageBitmap(ImageManager.getNoImageBitmap());
                        return;
                    }
                }
                // fall back to the image already shown in the second view
                setResult(null, mp);
            }
        }
    }
}

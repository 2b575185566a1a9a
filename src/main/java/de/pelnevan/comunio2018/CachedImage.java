/*
 * Holds one image's remote URL, its local cache file and its decoded bitmap, and tracks whether
 * the image must be fetched again. refreshFromFile sets needsReload from four checks: whether the
 * cached file exists, its size, its age and a CacheUpdateChecker shared by all instances.
 * applyToViews pushes a loaded bitmap into the target view. Both constructors start with
 * needsReload set, so an image counts as stale until refreshFromFile has checked its file.
 */
package de.pelnevan.comunio2018;

import android.graphics.Bitmap;
import android.widget.ImageView;

import de.pelnevan.comunio2018.content.CacheUpdateChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

public class CachedImage {

    public Bitmap bitmap = null;
    public String url = null;
    public File file = null;
    public boolean needsReload = false;
    public int imageId = 0;
    public int scale = 1;
    private final ArrayList<ImageView> views = null;
    private ImageView imageView = null;
    private long lastModified = 0;
    private long maxAge = 0;
    /**
     * Shared by every instance and created lazily by the first refresh that finds an existing
     * file.
     */
    private static CacheUpdateChecker cacheIndex = null;


    public CachedImage(ImageView view, String fileUrl) {
        this.imageView = view;
        this.url = fileUrl;
        this.needsReload = true;
    }

    public CachedImage(ImageView imageView, String cacheDir, int imageId) {
        this.imageView = imageView;
        this.needsReload = true;
        this.imageId = imageId;
        // For example, cacheDir "players" and imageId 42 give imageBaseUrl followed by
        // "/players/42.jpg".
        this.url = ServerApi.imageBaseUrl + "/" + cacheDir + "/" + imageId + ".jpg";
    }

    public void applyToViews() {
        // Does nothing until a bitmap is set; invalidate makes the view redraw with the new
        // bitmap.
        if (this.imageView != null && this.bitmap != null) {
            this.imageView.setImageBitmap(this.bitmap);
            this.imageView.invalidate();
        }
        if (this.views != null && this.bitmap != null) {
            for (ImageView view : this.views) {
                view.setImageBitmap(this.bitmap);
                view.invalidate();
            }
        }
    }

    public void refreshFromFile(final String fileName, final long maxAge) {
        final File file = new File(SessionManager.storageDir, fileName);
        this.file = file;
        this.maxAge = maxAge;
        this.needsReload = false;
        if (file.exists()) {
            if (CachedImage.cacheIndex == null)
                CachedImage.cacheIndex = new CacheUpdateChecker();
            // A zero-length file forces a reload even though it exists.
            if (file.length() == 0)
                this.needsReload = true;
            this.lastModified = file.lastModified();
            if (CachedImage.cacheIndex.needsUpdate(this, this.lastModified)) {
                this.needsReload = true;
            }

            // maxAge is in milliseconds and 0 turns this check off; with maxAge 3600000, a file
            // modified two hours ago is older than now minus one hour, so it is reloaded.
            if (this.maxAge != 0 && Calendar.getInstance().getTimeInMillis() - this.maxAge > this.lastModified) {
                this.needsReload = true;
            }
        } else {
            this.needsReload = true;
        }
    }

    public boolean containsUrl(LinkedList<CachedImage> images) {
        for (CachedImage image : images) {
            // compareTo returning 0 means the strings are equal; an empty list gives false.
            if (this.url.compareTo(image.url) == 0)
                return true;
        }
        return false;
    }
}

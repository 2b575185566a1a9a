/*
 * Gives CachedImage objects their bitmaps, trying in turn the bitmap already set, an in-memory LRU
 * cache keyed by url plus scale, and the image's local file. Anything still missing is queued. One
 * ImageLoadTask at a time drains the shared queue in the background, writing each download to the
 * image's file or decoding it straight into memory, then repeats the lookup. Its onPostExecute
 * applies every handled image to its views and chains a new task while the queue still has
 * entries.
 */
package de.pelnevan.comunio2018;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

import de.pelnevan.comunio2018.activity.TaskQueue;

public class ImageLoader {
	
	private static final TaskQueue queue = new TaskQueue();
	
	private static android.support.v4.util.LruCache<String, Bitmap> cache;
	
	private static ImageLoadTask task;
	
	private static Bitmap getCachedBitmap(String url)
	{
		return cache.get(url);
	}
	
	public static void loadImage(final CachedImage image)
	{
		// With a 64 MB heap, 65536 KB / 8 gives a capacity of 8192 KB.
		if (cache == null)
		{
			// an eighth of the maximum heap, measured in KB
			final int memClass =
					(int)(Runtime.getRuntime().maxMemory() / 1024) / 8;
			cache = new android.support.v4.util.LruCache<String, Bitmap>(memClass)
			{
				@Override
				protected int sizeOf(String key, Bitmap value)
				{
					// Sizes are in KB to match the capacity and round down: a 100x100 ARGB_8888
					// bitmap has 400 row bytes, and 400*100/1024 = 39.
					return value.getRowBytes() * value.getHeight()/1024;
				}
			};
			FileLogger.log("LoadImageScheduler", "memcache: " + cache.size());
		}
		// A hit from memory or file updates the views at once and skips the queue.
		if (loadFromCache(image))
		{
			image.applyToViews();
			return;
		}
		// A repeat request is still queued so that its own views get updated. With needsReload
		// cleared, it reads the earlier download from cache or file instead of fetching again.
		if (queue.containsImage(image))
		{
			FileLogger.log(
					"LoadImageScheduler", "i already queued this, add but do not download");
			image.needsReload = false;
		}
		// Past 1000 queued entries the image is dropped, and its views never get a bitmap.
		if (! queue.offerLimited(image, 1000))
		{
			FileLogger.log("LoadImageScheduler", "Skipping image because queue > 1000 items.");
			return;
		}
		// A running task picks up the new entry, either in its loop or through onPostExecute, so
		// another task starts only when none exists or the last one ended idle.
		if (task == null || task.idle)
		{
			task = new ImageLoadTask();
			task.execute();
			FileLogger.log("LoadImageScheduler", "EXEC " + queue.size(), 2);
		}
	}
	
	private static Bitmap decodeSampled(InputStream is, int scale)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// A scale of 4 decodes a quarter of the width and height; a stream that is not an image
		// gives null.
		if (scale != 1) options.inSampleSize = scale;
		
		return BitmapFactory.decodeStream(is, null, options);
	}
	
	private static void putInCache(String url, Bitmap bitmap)
	{
		// The first bitmap stored under a key is kept; a later one does not replace it.
		if (getCachedBitmap(url) == null)
		{
			cache.put(url, bitmap);
			FileLogger.log("LoadImageScheduler", "memcache: " + cache.size());
		}
	}
	
	private static boolean loadFromCache(CachedImage image)
	{
		if (image.bitmap != null) return true;
		
		// The key joins url and scale as strings, e.g. "a.png" with scale 2 gives "a.png2", so
		// each scale is cached separately.
		Bitmap bitmap = getCachedBitmap(image.url+image.scale);
		if (bitmap != null)
		{
			image.bitmap = bitmap;
			FileLogger.log("LoadImageScheduler", "got from cache " + image.url, 2);
			return true;
		}
		// The file is read only while no reload is pending. A file that will not decode is deleted
		// below, and any read error just returns false.
		if (image.file != null && image.file.exists() && !image.needsReload)
		{
			try
			{
				FileInputStream fis = new FileInputStream(image.file);
				bitmap = decodeSampled(fis, image.scale);
				FileLogger.log("LoadImageScheduler", "add to cache lof " + image.url, 2);
				fis.close();
				if (bitmap == null)
				{
					FileLogger.log("LoadImageScheduler", "image load error");
					image.file.delete();
					return false;
				}
				putInCache(image.url+image.scale, bitmap);
				image.bitmap = bitmap;
				FileLogger.log("LoadImageScheduler", "found img " + image.file, 2);
				return true;
			}
			catch (Exception e)
			{
				FileLogger.log("LoadImageScheduler", "can not find file: " + e.getMessage());
			}
		}
		return false;
		
	}
	
	private static class ImageLoadTask extends AsyncTask<Void, Void, Void>
	{
		CachedImage currentRequest = null;
		private final LinkedList<CachedImage> pending = new LinkedList<CachedImage>();
		/**
		 * Set when this task finishes with an empty queue, which tells loadImage to start a fresh
		 * task.
		 */
		public boolean idle = false;
		
		@Override
		protected Void doInBackground(Void... arg0)
		{
			while ((currentRequest = queue.next()) != null)
			{
				// Added before any download, so that failed requests still reach applyToViews and
				// finished in onPostExecute.
				pending.offer(currentRequest);
				if (currentRequest.needsReload)
				{
					URL url = null;
					try
					{
						url = new URL(currentRequest.url);
					}
					catch (MalformedURLException e1)
					{
						FileLogger.log("LoadImageScheduler", "malformed url " + currentRequest.url);
						// Returning here, or on a connection error, ends the whole run.
						// onPostExecute still handles what is pending and starts a new task for
						// entries left in the queue.
						return null;
					}
					HttpURLConnection conn = null;
					try
					{
						conn = (HttpURLConnection) url.openConnection();
					}
					catch (IOException e)
					{
						FileLogger.log("LoadImageScheduler", "url not found " + currentRequest.url);
						return null;
					}
					try
					{
						BufferedInputStream bi = new BufferedInputStream(conn.getInputStream());
						// With a file, the body is copied to it in 1 KB chunks and needsReload is
						// cleared, so the loadFromCache call after this block decodes it from
						// disk.
						if (currentRequest.file != null)
						{
							FileLogger.log("LoadImageScheduler", "downloading to " 
									+ currentRequest.file);
							FileOutputStream fo = new FileOutputStream(currentRequest.file);
							int bufferSize = 1024;
							byte[] buffer = new byte[bufferSize];
							int len1 = 0;
							try
							{
								while ((len1 = bi.read(buffer)) != -1)
								{
									fo.write(buffer, 0, len1);
								}
							}
							finally
							{
								fo.close();
							}
							currentRequest.needsReload = false;
						} 
						else
						{
							Bitmap bitmap = decodeSampled(bi, currentRequest.scale);
							// a body that is no image gives no bitmap, and the cache takes none
							if (bitmap != null)
								putInCache(currentRequest.url+currentRequest.scale, bitmap);
							currentRequest.bitmap = bitmap;
							FileLogger.log("LoadImageScheduler", "is null " + currentRequest.url);
						}
					} 
					catch (IOException e)
					{
						FileLogger.log("LoadImageScheduler", "can not download " 
								+ currentRequest.url + " " + e.getMessage());
					} 
					finally
					{
						conn.disconnect();
					}
				}
				// After a successful direct decode the bitmap is already set and this returns at
				// once. After a failed download needsReload stays true, so the file is not read.
				loadFromCache(currentRequest);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused)
		{
			for (CachedImage i: pending)
			{
				i.applyToViews();
				queue.finished(i);
			}
			// An empty queue marks this task idle; otherwise a new task takes over the entries
			// added meanwhile.
			if (queue.isEmpty())
			{
				idle = true;
				return;
			}
			task = new ImageLoadTask();
			task.execute();
		}
		
		@Override
		protected void onPreExecute()
		{}
	}
}

/*
 * Keeps each image id's server modification time, in milliseconds, so callers can tell whether a
 * locally cached image is outdated. The constructor reads a local cache file that is at most two
 * weeks old on the calling thread. Otherwise a background task downloads the server's list, writes
 * it to that file and fills the table as it reads. Both the file and the download hold pairs of
 * big-endian ints, image id then seconds. needsUpdate compares a caller's file time with the
 * table.
 */
package de.pelnevan.comunio2018.content;

import android.os.AsyncTask;
import android.util.SparseArray;

import de.pelnevan.comunio2018.CachedImage;
import de.pelnevan.comunio2018.FileLogger;
import de.pelnevan.comunio2018.ServerApi;
import de.pelnevan.comunio2018.ServerRegistry;
import de.pelnevan.comunio2018.SessionManager;
import de.pelnevan.comunio2018.activity.HttpFetcher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;

public class CacheUpdateChecker {
	private File cacheFile = null;
    /**
     * Image id to server modification time in milliseconds, filled by loadCache or by the download
     * task.
     */
    private SparseArray<Long> timestamps = null;

    public CacheUpdateChecker()
	{
		String name = "cache";
		cacheFile = new File(SessionManager.storageDir, name + ".dat");
		boolean update = true;

		if (cacheFile.exists()) {
			FileLogger.log("ImageUpdateCheck", "cache exists, check time");
			long now = Calendar.getInstance().getTimeInMillis();
			// The product is computed in int and is 1,209,600,000 ms, within int range; a file 10
			// days old is 864,000,000 ms old, so it is loaded instead of downloaded.
			if (now - cacheFile.lastModified() <= (1000 * 3600 * 24) * 14) // 2 weeks
				update = false;
			else
				FileLogger.log("ImageUpdateCheck", "cache is old, update");
		} else
			FileLogger.log("ImageUpdateCheck", "cache does not exist, update");


        // Created before either path runs, so while the download is still going needsUpdate finds
        // no entry and answers false.
        timestamps = new SparseArray<>();
        if(update) {
		    FileLogger.log("ImageUpdateCheck", "run update");
            CacheDownloadTask task = new CacheDownloadTask(this);
            task.execute(new Void[0]);
        }
        else {
		    FileLogger.log("ImageUpdateCheck", "run load");
            this.loadCache();
        }
	}

	/**
	 * A missing file is skipped silently; an empty file ends at the first readInt with
	 * EOFException.
	 */
	private void loadCache() {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(cacheFile));

			try {
				do {
					int imageid = in.readInt();
					// Held as long so the multiplication below is done in long arithmetic:
					// 1,600,000,000 s becomes 1,600,000,000,000 ms, which an int could not hold.
					long timestamp = in.readInt();
                    timestamps.append(imageid, timestamp * 1000);   // java timestamps are in millisecs
				} while (in.available() != 0);
			} catch (EOFException eof) {
				System.out.println("[EOF]");
			}

			in.close();
		}
		catch(FileNotFoundException fnfe) {}
		catch(IOException io) { io.printStackTrace(); }
	}

    private static class CacheDownloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so the task does not keep the checker alive; once the checker is collected
         * the download does nothing.
         */
        WeakReference<CacheUpdateChecker> ownerRef;
        String folder = null;

        CacheDownloadTask(CacheUpdateChecker owner)
        {
            this.ownerRef = new WeakReference<CacheUpdateChecker>(owner);
        }

        /**
         * Copies every record into the cache file and into the table at the same time. errorcode
         * names the last stage reached and is logged only on the failure paths.
         */
        protected Void downloadTimestamps(Void... params) {
            CacheUpdateChecker owner = this.ownerRef.get();
            if(owner == null)
                return null;

            String filename = "mtime.dat";

            String errorcode = "conn error";
            HttpFetcher connection = new HttpFetcher(ServerApi.imageBaseUrl + "/" + this.folder + "/" + filename);
            FileLogger.log("ImageUpdateCheck", "cache url: " + ServerApi.imageBaseUrl + "/" + this.folder + "/" + filename);
            InputStream in = connection.openStream();
            if(in != null) {
                errorcode = "IOException error";
                try {
                    DataInputStream din = new DataInputStream(in);

                    // Opening the file empties any older copy, and writing to it resets its age
                    // for the two-week check.
                    DataOutputStream out = new DataOutputStream(new FileOutputStream(owner.cacheFile));

                    // Records are read until the end of the stream, which readInt reports with
                    // EOFException; available() may be 0 between two packets of the answer.
                    try {
                        do {
                            int imageid = din.readInt();
                            int timestamp = din.readInt();
                            out.writeInt(imageid);
                            out.writeInt(timestamp);
                            // 1000L keeps the product in long; in int, seconds times 1000 would
                            // overflow for current timestamps.
                            owner.timestamps.append(imageid, timestamp * 1000L);
                        } while (true);
                    } catch (EOFException eof) {
                    } finally {
                        out.close();
                    }
                    connection.disconnect();
                    return null;
                } catch (FileNotFoundException fnfe) {
                    errorcode = "FileNotFoundException error";
                } catch (IOException e1) {
                    // a download broken off leaves no partial file to be trusted for two weeks
                    owner.cacheFile.delete();
                }
            }

            FileLogger.log("ImageUpdateCheck", errorcode);
            connection.disconnect();

            return null;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            return downloadTimestamps(unused);
        }

        @Override
        protected void onPreExecute() {
            // The folder is taken from the current user's domain through the server registry; with
            // no user it is left unset.
            if(SessionManager.currentUser == null)
                return;

            String sid = SessionManager.currentUser.domain;
            ServerRegistry reg = new ServerRegistry();
            this.folder = reg.getUrlPrefix(sid);
        }
    }

    /**
     * Returns true only when the server timestamp (ms) is newer than cacheMTime. Image id 0 and
     * unknown ids are never updated.
     */
    public boolean needsUpdate(CachedImage currentImage, long cacheMTime)
    {
        if(currentImage.imageId == 0)
            return false;

        if(timestamps == null)
            return false;

        Long timestamp = this.timestamps.get(currentImage.imageId);
        FileLogger.log("ImageUpdateCheck", "check if new file available", 2);
        if(timestamp == null) {
            FileLogger.log("ImageUpdateCheck", "file not in hashmap " + currentImage.imageId);
            return false;
        }
        // Strictly newer only: equal times, such as 1,600,000,000,000 on both sides, count as up
        // to date.
        if(timestamp > cacheMTime) {
            FileLogger.log("ImageUpdateCheck", "new file available " + currentImage.imageId, 2);
            return true;
        }

        FileLogger.log("ImageUpdateCheck", "file on disk is good " + currentImage.imageId, 2);
        return false;
    }
}

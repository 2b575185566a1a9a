/*
 * Gives the app one random id that survives restarts. The first call finds a file under the app's
 * private files directory, creating it with a fresh random UUID if it is absent, then reads it
 * back and caches the text in a static field. Later calls return the cached value without touching
 * the disk.
 */
package de.daltalix.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

class InstallationId {

    /**
     * Cached id. It stays null if reading or writing fails, so the next call tries the file again.
     */
    private static String installationId;

    public static synchronized String getInstallationId(Context context) {
        // Synchronized, so concurrent first calls read or create the file one at a time and all
        // get the same id.
        if (installationId == null) {
            File installation = createFile(context);
            try {
                if (!installation.exists()) {
                    createInstallationFile(installation);
                }

                installationId = readInstallationId(installation);
            } catch (Exception e) {
                Logger.error(e + " when reding/writing installationId: " + e.getMessage());
            }
        }
        return installationId;
    }

    private static String readInstallationId(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // The text is decoded with the platform default charset, the same one getBytes used when
        // writing, so the ASCII UUID text comes back unchanged.
        return new String(bytes);
    }

    private static void createInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    private static File createFile(Context context) {
        File folder = new File(context.getFilesDir(), "daltalix");
        if (!folder.exists()) {
            // If the folder can't be made, the later write throws an IOException, which
            // getInstallationId catches and logs before returning null.
            folder.mkdirs();
        }
        return new File(folder, "installation.id");
    }

}

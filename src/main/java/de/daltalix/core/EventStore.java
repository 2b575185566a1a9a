/*
 * Persists event batches as JSON text in two files under the app's files directory: one for events
 * waiting to be sent and one for a batch that is being sent. Every write first stores a digest of
 * the text plus a fixed salt in a sibling .crc file, then writes the text. Every read recomputes
 * that digest and parses the text only when the two match. A missing, unreadable, mismatched or
 * unparsable archive reads as an empty array, so the load methods do not return null.
 */
package de.daltalix.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Management class which handles all storage tasks for tracking events.
 */
final class EventStore {
    private final File eventsFile;
    private final File sendingFile;
    /**
     * Appended to the text bytes before hashing, so the stored digest depends on both the text and
     * this salt.
     */
    private static final byte[] SALT = "CHECKSUM_SALT_PLACEHOLDER".getBytes();

    public EventStore(Context context) {
        // Both archives live in a daltalix subdirectory, which is created on first use.
        File cacheDir = new File(context.getFilesDir(), "daltalix");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        eventsFile = new File(cacheDir, "events.dat");
        sendingFile = new File(cacheDir, "sending.dat");
    }

    private JSONArray readArchive(File location) {
        if (location.exists()) {
            StringBuilder sb = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(location));
                String line;

                // Lines are joined without their line breaks, and the checksum is compared against
                // this joined text.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();

                String eventsString = sb.toString();

                if (eventsString.length() > 0) {
                    String errorMessage;

                    // A checksum mismatch discards the whole archive: nothing is parsed and an
                    // empty array is returned.
                    if (verifyChecksum(location, eventsString)) {
                        try {
                            // The cast fails if the text holds a JSON value other than an array;
                            // the generic catch logs that case.
                            return (JSONArray) new JSONTokener(eventsString).nextValue();
                        } catch (JSONException e) {
                            errorMessage = e + " when parsing events(" + location.getName() + "):" + e.getMessage();
                        } catch (Exception e) {
                            errorMessage = e + " when parsing events(" + location.getName() + "):" + e.getMessage();
                        }
                    }
                    else
                    {
                        errorMessage = "CRC check on event archive (" + location.getName() + ") failed! " + "Discarding corrupted events!";
                    }
                    Logger.error(errorMessage);
                }
            } catch (FileNotFoundException e) {
                Logger.error(e + " when unarchiving events(" + location.getName() + "):" + e.getMessage());
            } catch (IOException e) {
                Logger.error(e + " when unarchiving events(" + location.getName() + "):" + e.getMessage());
            } catch (Exception e) {
                Logger.error(e + " when unarchiving events(" + location.getName() + "):" + e.getMessage());
            }
        }
        // Reached when the file is missing or empty, and after any logged failure.
        return new JSONArray();
    }

    private boolean writeArchive(File location, String data) {
        try
        {
            // The checksum file is written before the data. If the data write then fails, the pair
            // no longer matches and the next read returns an empty array.
            writeChecksum(location, data);
            BufferedWriter os = new BufferedWriter(new FileWriter(location));
            try {
                os.write(data);
                os.flush();
            } finally {
                os.close();
            }
            return true;
        } catch (IOException e) {
            Logger.error(e + " when archiving events(" + location.getName() + "):" + e.getMessage());
        } catch (Exception e) {
            Logger.error(e + " when archiving events(" + location.getName() + "):" + e.getMessage());
        }
        return false;
    }

    private byte[] toSignedBytes(String data) throws IOException
    {
        // Both writeChecksum and verifyChecksum build their bytes here, with the same default
        // charset and salt, so they hash identical input for identical text.
        byte[] cleartext = data.getBytes();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(cleartext);
        outputStream.write(SALT);

        return outputStream.toByteArray();
    }

    private File checksumFile(File sourceFile)
    {
        // For example, events.dat gets a checksum file named events.dat.crc beside it.
        return new File(sourceFile.getAbsolutePath() + ".crc");
    }

    private void writeChecksum(File location, String data) throws IOException
    {
        File target = checksumFile(location);
        FileOutputStream os = new FileOutputStream(target);
        try {
            byte[] digest = Hashing.digest(toSignedBytes(data));
            os.write(digest);
        } finally {
            os.close();
        }
    }

    private boolean verifyChecksum(File location, String data)
    {
        try {
            File source = checksumFile(location);
            RandomAccessFile f = new RandomAccessFile(source, "r");
            // The whole checksum file is read, so any extra or missing byte makes the comparison
            // fail.
            byte[] b = new byte[(int)f.length()];
            f.readFully(b);
            f.close();

            byte[] digest = Hashing.digest(toSignedBytes(data));
            return Arrays.equals(b, digest);
        }
        catch (Exception e)
        {
            // A missing or unreadable checksum file counts as a mismatch.
            return false;
        }
    }

    JSONArray loadEvents() {
        return readArchive(eventsFile);
    }

    boolean saveEvents(JSONArray events) {
        if (events != null) {
            return writeArchive(eventsFile, events.toString());
        }
        return false;
    }

    void clearEvents() {
        if (eventsFile.exists()) {
            eventsFile.delete();
        }
    }

    /**
     * Stores the batch handed to a sender in its own file, apart from the waiting events, until
     * clearSendingEvents deletes it.
     */
    boolean archiveForSending(JSONArray events) {
        if (events != null) {
            return writeArchive(sendingFile, events.toString());
        }
        return false;
    }

    JSONArray loadSendingEvents() {
        return readArchive(sendingFile);
    }

    boolean hasSendingEvents() {
        // True while the sending file exists, whether or not its content passes the checksum.
        return sendingFile.exists();
    }

    void clearSendingEvents() {
        if (hasSendingEvents()) {
            sendingFile.delete();
        }
    }
}

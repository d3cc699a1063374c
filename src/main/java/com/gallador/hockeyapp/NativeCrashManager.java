/*
 * Finds native minidump files ending in .dmp below a dump folder, writes a short text log for each
 * with device and version details, and uploads both to HockeyApp's crash upload API in a
 * background AsyncTask. handleDumpFiles drives this and returns details of the last dump it
 * queued, which HockeyAppService reports. removeOldCrashFolders then prunes empty per-version
 * folders. Uploads finish after handleDumpFiles returns, so the returned details show only that a
 * log was written, not that the upload worked. A successful upload deletes its dump, while a
 * failed one leaves it for the next scan.
 */
package com.gallador.hockeyapp;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.gallador.ogk.ActivityLocator;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.utils.SimpleMultipartEntity;

public class NativeCrashManager {
    private static final String LOG_TAG = "HockeyAppNativeCrash";

    /**
     * Each dump that gets a log file is queued for upload and replaces lastCrash, so with several
     * dumps the result describes the last one in search order; null when none qualify.
     */
    public static HockeyAppService.LastCrashDetails handleDumpFiles(String key, String filesDir) {
        HockeyAppService.LastCrashDetails lastCrash = null;
        ArrayList<File> filenames = searchForDumpFiles(filesDir);

        for (File filename : filenames)
        {
            // lastModified is in milliseconds; dividing by 1000 matches the seconds used by
            // HockeyAppService.
            long crashTime = filename.lastModified() / 1000;
            String logFilename = createLogFile(filename);

            if (logFilename != null)
            {
                uploadDumpFile(ActivityLocator.getActivity(), key, filename.getAbsolutePath(), logFilename);
                lastCrash = new HockeyAppService.LastCrashDetails();
                lastCrash.crashTime =  crashTime;
                // Dumps sit in a folder named by app version, so the parent folder's name is taken
                // as the crash version.
                lastCrash.crashVersion =  filename.getParentFile().getName();
                lastCrash.crashReason = "Native";
            }
        }

        return lastCrash;
    }

    /**
     * Deletes only empty subdirectories whose name differs from the current APP_VERSION; files and
     * non-empty folders stay, and a folder that cannot be listed returns at once.
     */
    public static void removeOldCrashFolders(String filesDir) {
        File folder = new File(filesDir);
        File[] folders = folder.listFiles();
        if (folders == null)
            return;

        for(File f : folders)
        {
            if (f.isDirectory() && (f.listFiles().length == 0)
                    && (!f.getName().equals(Constants.APP_VERSION)))
                f.delete();
        }
    }

    /**
     * Writes a plain-text header to a new randomly named .faketrace file under FILES_PATH and
     * returns that path, or null if any step throws.
     */
    private static String createLogFile(File dumpFilePath) {
        Date now = new Date(dumpFilePath.lastModified());
        String log = null;

        try {
            String filename = UUID.randomUUID().toString();
            String path = Constants.FILES_PATH + "/" + filename + ".faketrace";

            Log.d(LOG_TAG, "Writing unhandled exception to: " + path);

            String version = Constants.APP_VERSION;
            File parent = dumpFilePath.getParentFile();
            if (parent != null) {
                String tmp = parent.getName();
                // A parent folder name made only of digits is written as the version code, e.g.
                // folder "42" gives "Version Code: 42"; otherwise the current APP_VERSION is used.
                if (tmp.matches("[0-9]+")) {
                    version = tmp;
                }
            }

            BufferedWriter write = new BufferedWriter(new FileWriter(path));
            write.write("Package: " + Constants.APP_PACKAGE + "\n");
            write.write("Version Code: " + version + "\n");
            write.write("Android: " + Constants.ANDROID_VERSION + "\n");
            write.write("Manufacturer: " + Constants.PHONE_MANUFACTURER + "\n");
            write.write("Model: " + Constants.PHONE_MODEL + "\n");
            // The date is the dump's last-modified time, not the time this log is written.
            write.write("Date: " + now + "\n");
            write.write("CrashReporter Key: " + Constants.DEVICE_IDENTIFIER + "\n");
            write.write("\n");
            write.write("MinidumpContainer");
            write.flush();
            write.close();

            log = Constants.FILES_PATH + "/" + filename + ".faketrace";

        } catch (Exception e) {
        }

        return log;
    }

    /**
     * These keys must match the ones read in UploadDump.doInBackground; an Object-valued map lets
     * one argument carry both the Activity and the strings.
     */
    private static void uploadDumpFile(Activity context, String key, String dumpFilePath, String logFilePath) {
        Map<String, Object> taskParams = new TreeMap<String, Object>();
        taskParams.put("activity", context);
        taskParams.put("identifier", key);
        taskParams.put("dumpFilename", dumpFilePath);
        taskParams.put("logFilename", logFilePath);

        new UploadDump().execute(taskParams);
    }

    /**
     * Fields are filled from the argument map at the start of doInBackground and are used only
     * within that call.
     */
    private static class UploadDump extends AsyncTask<Map<String, Object>, Void, Boolean> {
        private Activity activity = null;
        private String identifier = "";
        private String dumpFilename = "";
        private String logFilename = "";

        @Override
        protected Boolean doInBackground(Map<String, Object>... args) {
            this.activity = (Activity)args[0].get("activity");
            this.identifier = (String)args[0].get("identifier");
            this.dumpFilename = (String)args[0].get("dumpFilename");
            this.logFilename = (String)args[0].get("logFilename");

            boolean success = false;

            try {

                File dumpFile = new File(dumpFilename);
                File logFileOne = new File(logFilename);

                HockeyAppService.getCustomLog();

                SimpleMultipartEntity entity = new SimpleMultipartEntity();
                entity.writeFirstBoundaryIfNeeds();

                int fileIndex = 0;

                Uri fileUri = Uri.fromFile(dumpFile);
                InputStream is = activity.getContentResolver().openInputStream(fileUri);
                String fileName = fileUri.getLastPathSegment();

                // The dump goes first as part attachment0, then the log under the part name log.
                entity.addPart("attachment" + fileIndex, fileName, is, false);

                fileUri = Uri.fromFile(logFileOne);
                is = activity.getContentResolver().openInputStream(fileUri);
                fileName = fileUri.getLastPathSegment();

                entity.addPart("log", fileName, is, true /* cache */ );

                entity.writeLastBoundaryIfNeeds();

                // The app key is placed in the request path to select the app the crash belongs
                // to.
                URL url  = new URL("https://rink.hockeyapp.net/api/2/apps/" + identifier + "/crashes/upload");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(60 * 1000);
                urlConnection.setReadTimeout(60 * 1000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + entity.getBoundary());
                // The length comes from the fully built in-memory entity, so the whole body is
                // buffered before any byte is sent.
                urlConnection.setRequestProperty("Content-Length", String.valueOf(entity.getContentLength()));

                BufferedOutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                os.write(entity.getOutputStream().toByteArray());

                os.flush();
                os.close();

                urlConnection.connect();

                int response = urlConnection.getResponseCode();
                urlConnection.disconnect();

                // Only HTTP 200 and 201 count as success.
                success =  response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_CREATED;

                // The log is deleted whether or not the upload succeeded, since each scan writes a
                // new one; the dump is kept on failure so the next start uploads it again.
                logFileOne.delete();
                if(success) {
                    dumpFile.delete();
                }
            }
            catch (Exception e) {
                // On any error only the log is removed, which leaves the dump for a later retry.
                Log.d(LOG_TAG, e.toString());
                (new File(logFilename)).delete();
            }

            return success;
        }
    };

    /**
     * Descends into every subdirectory and collects files whose name ends in .dmp; a missing path
     * gives an empty list.
     */
    private static ArrayList<File> searchForDumpFiles(File path) {
        ArrayList<File> filenames = null;
        if (path.exists()) {
            filenames = new ArrayList<File>();
            File[] files = path.listFiles();
            for (File file : files)
            {
                if (file.isDirectory()) {
                    filenames.addAll(searchForDumpFiles(file));
                } else  if (file.getName().endsWith(".dmp")) {
                    filenames.add(file);
                }
            }
        } else {
            Log.d(LOG_TAG, "Can't search for crash log as file path doesn't exist.");
            filenames = new ArrayList<File>();
        }

        return filenames;
    }

    /**
     * Returns an empty list when FILES_PATH is unset; otherwise creates the base folder with a
     * single mkdir if it is missing, then searches it.
     */
    private static ArrayList<File> searchForDumpFiles(String basepath) {
        ArrayList<File> filenames = new ArrayList<File>();
        if (Constants.FILES_PATH != null) {

            File filesPath = new File(basepath);
            if (filesPath.exists() || filesPath.mkdir()) {
                filenames = searchForDumpFiles(filesPath);
            }
        }
        return filenames;
    }
}

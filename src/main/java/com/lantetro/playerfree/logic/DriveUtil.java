/*
 * Wraps the Google Drive calls used by the player: counting audio entries in a listing, deleting,
 * renaming and downloading files, and building a Drive client. The account name is saved to shared
 * preferences, where GetDriveService reads it to build the client that these static methods
 * receive. Downloading takes two steps: download opens the content stream, and downloadFile copies
 * it into an OutputStream, returning -1 when the first step gave null. The remote methods report
 * failure as -1 or null instead of throwing.
 */
package com.lantetro.playerfree.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class DriveUtil {
    public DriveUtil(Context context) {
        this.context = context;
        type = new FileType();
    }
    Context context;
    FileType type;
    private static final int BUFFER = 2048;

    /**
     * Counts entries whose title FileType classes as "mp3", which covers every audio extension it
     * knows, such as .flac or .ogg; images and other titles are not counted.
     */
    public int fileCountDrive(List<File> pathDriveList) {
        int count=0;
        for (int i=0; i<pathDriveList.size(); i++) {
            File file = pathDriveList.get(i);
            if (type.getTypeByName(file.getTitle()).equals("mp3"))
                count++;
        }
        return count;
    }

    /**
     * Written to the "drive" preferences file under the key "drive", the same place
     * GetDriveService.getDriveSer reads; commit writes synchronously before returning.
     */
    public  void saveGoogleAccount(Context context, String name) {
        SharedPreferences settings = context.getSharedPreferences("drive", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("drive", name);
        editor.commit();
    }

    /**
     * Returns 0 when the delete request completes and -1 on any IOException, which is printed
     * rather than rethrown.
     */
    public static int deleteFileDrive(Drive service, String fileId) {
        int statusCode = 0;
        try {
            service.files().delete(fileId).execute();
        } catch (IOException e) {
            statusCode = -1;
            System.out.println("An error occurred: " + e);

        }
        return statusCode;
    }

    /**
     * Download a file's content.
     *
     * @param service Drive API service instance.
     * @param file Drive File instance.
     * @return InputStream containing the file's content if successful,
     *         {@code null} otherwise.
     */
    public static InputStream download(Drive service, File file) {
        InputStream inputStream = null;
        // A file without a download URL gets null at once with no request; an IOException during
        // the request also ends in null.
        if (file.getDownloadUrl() != null && file.getDownloadUrl().length()> 0) {
            try {
                HttpResponse resp =
                        service.getRequestFactory().buildGetRequest(new GenericUrl(
                                file.getDownloadUrl()))
                                .execute();
                // The stream stays open for downloadFile to read; closing it is left to the
                // caller.
                inputStream = resp.getContent();
            } catch (IOException e) {
                // An error occurred.
                e.printStackTrace();

            }
        } else {
            // The file doesn't have any content stored on Drive.
            return null;
        }
        return inputStream;
    }

    /**
     * Copies to end of stream in 2048-byte chunks. Returns 0, or -1 on a read or write error or
     * when there is no stream (download gave null). Neither stream is closed here.
     */
    public static int downloadFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        if (inputStream == null)
            return -1;
        int statusCode = 0;
        try {

            byte[] buf = new byte[BUFFER];
            int totalBytes = 0, len = -1;
            while(-1 != (len = inputStream.read(buf))) {
                outputStream.write(buf,0,len);
                totalBytes += len;
            }
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", e.getMessage());
            statusCode = -1;
        } catch(IOException e) {
            Log.e("IOException", e.getMessage());
            statusCode = -1;
        }
        return statusCode;
    }

    public static int renameFileDrive(Drive service, String fileId, String newTitle) {
        int statusCode = 0;
        try {
            // File's new metadata.
            File file = new File();
            file.setTitle(newTitle);

            // The patch carries only the new title, so other metadata is untouched, and setFields
            // limits the response to the title.
            Drive.Files.Patch request = service.files().patch(fileId,file);
            request.setFields("title");
            // Rename the file.
            request.execute();


        } catch (IOException e) {
            statusCode = -1;
            System.out.println("An error occurred: " + e);
        }
        return statusCode;
    }

    /**
     * Builds a client over the Android HTTP transport and Gson JSON with the given credential;
     * GetDriveService.getDriveSer reaches Drive through this method.
     */
    public static Drive getDriveService(GoogleAccountCredential credential) {
        Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential);
        // The setting "drive.server" (host:port) points the client at a Drive replacement.
        if (System.getProperty("drive.server") != null)
            builder.setRootUrl("http://" + System.getProperty("drive.server") + "/");
        return builder.build();
    }
}

/*
 * Builds a Drive client from the account name that DriveUtil.saveGoogleAccount stored, returning
 * null until one has been saved. It also carries its own builder, identical to
 * DriveUtil.getDriveService.
 */
package com.lantetro.playerfree.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.Arrays;

/*
 *class used to help get drive service
 * reads account from sharedPreference
 **************************************/

public class GetDriveService {

    /**
     * Shared by all callers and replaced on each getDriveSer call that finds an account.
     */
    private static GoogleAccountCredential credential;

    public static Drive getDriveSer(Context context) {
        SharedPreferences settings = context.getSharedPreferences("drive", Context.MODE_PRIVATE);
        String name = settings.getString("drive", null);
        Drive driveService;
        if (name == null) {
            driveService = null;
        } else {
            // Requests the full Drive scope for the saved account name.
            credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList("https://www.googleapis.com/auth/drive"));
            credential.setSelectedAccountName(name);
            // Delegates to DriveUtil.getDriveService, not to the builder below.
            driveService = DriveUtil.getDriveService(credential);
        }
        return driveService;
    }

    /**
     * Same construction as DriveUtil.getDriveService, including the "drive.server" override.
     */
    public static Drive getDriveService(GoogleAccountCredential credential) {
        Drive.Builder builder = new com.google.api.services.drive.Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential);
        // The setting "drive.server" (host:port) points the client at a Drive replacement.
        if (System.getProperty("drive.server") != null)
            builder.setRootUrl("http://" + System.getProperty("drive.server") + "/");
        return builder.build();

    }
}

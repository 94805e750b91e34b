/*
 * Exposes static helpers that pass files and messages from a Qt-based Android app to other apps,
 * and asks for location and storage permissions at startup. The constructor stores the instance in
 * a static field, and every static helper reaches the activity, its context and its package
 * manager through that field. Most file helpers follow one path: turn a path into a content URI
 * under the authority formed from the package name plus ".provider", build an intent, and query
 * the activities that match it. They then either report the result or start the intent directly or
 * through a chooser. Permission request codes double as row indexes into a table of permission
 * names and explanations.
 */
package com.pelsario.tsr.tsractivity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * Qt activity subclass whose static methods act on the most recently constructed instance held in
 * m_activity.
 */
public class TsrActivity extends QtActivity
{
    private static final String TAG = "TsrActivity";

    public TsrActivity()
    {
        // Each new instance overwrites the static reference, so the static helpers always act on
        // the latest activity constructed.
        m_activity = this;
    }

    /**
     * Returns false only when there is no activity or no app can handle the intent; a caught
     * exception shows a toast and still returns true.
     */
    public static boolean sendEmail(String recipientsListCsvString, String subject, String body, String fileListCsvString, String title) {
        if (m_activity == null) {
            return false;
        }

        try {
            final String appPackage = m_activity.getApplicationContext().getPackageName();
            // FileProvider.getUriForFile needs this authority to match the one declared for the
            // app's FileProvider, or it throws IllegalArgumentException.
            final String appAuthority = appPackage + ".provider";
            
            // The attachment string is split on bare commas with no trimming, so spaces around
            // names stay part of the path. An empty string gives one empty entry, which does not
            // exist as a file and is skipped.
            ArrayList<String> fileAttachmentList = new ArrayList<>(Arrays.asList(fileListCsvString.split(",")));
            ArrayList<Uri> fileAttachmentUriList = new ArrayList<>();
            for (int i = 0; i < fileAttachmentList.size(); i++) {
                String filePathString = fileAttachmentList.get(i);
                File fileAttachment = new File(filePathString);
                // Paths that do not exist are dropped silently rather than failing the whole send.
                if (fileAttachment.exists()) {
                    Uri uriFile = FileProvider.getUriForFile(m_activity, appAuthority, fileAttachment);
                    fileAttachmentUriList.add(uriFile);
                }
            }

            String emailIntentAction = Intent.ACTION_SEND;
            // Any attachment at all switches to the multiple-send action. The stream extra below
            // is always put as a list, even when it is empty.
            if (1 <= fileAttachmentUriList.size()) {
                emailIntentAction = Intent.ACTION_SEND_MULTIPLE;
            }
            Intent emailIntent = new Intent(emailIntentAction);
            emailIntent.setType("plain/text");

            if (!TextUtils.isEmpty(recipientsListCsvString)) {
                // Recipients are split on commas with surrounding whitespace removed, so "first ,
                // second" yields ["first", "second"].
                final String[] recipientsList = recipientsListCsvString.split("\\s*,\\s*");
                if (1 <= recipientsList.length) {
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipientsList);
                }
            }

            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileAttachmentUriList);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

            PackageManager pm = m_activity.getApplicationContext().getPackageManager();
            List<ResolveInfo> infoList = pm.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
            int resolveCount = infoList.size();
            // With no matching activity nothing is started and the caller gets false.
            if (resolveCount <= 0)
            {
                return false;
            }
            // A single handler is launched directly; two or more go through a chooser titled with
            // the caller's title.
            if (resolveCount == 1) {
                m_activity.startActivity(emailIntent);
            }
            //-- Perform chooser
            else {
                m_activity.startActivity(Intent.createChooser(emailIntent, title));
            }
        } catch (Throwable t) {
            System.out.println("dbg: sendEmail.exception");
            Toast.makeText(m_activity, "Request failed clickbutton: " + t.toString(),
                    Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Reports whether a viewer exists for the file without launching it; "eml" files are accepted
     * without any query.
     */
    public static boolean canOpen(String resourcePath) {
        boolean isCanOpen = false;

        if (m_activity == null) {
            return isCanOpen;
        }

        try {
            final String appPackage = m_activity.getApplicationContext().getPackageName();
            final String appAuthority = appPackage + ".provider";
            Uri uri = Uri.parse(resourcePath);
            String path = uri.getPath();

            // The extension is whatever follows the last dot in the whole path. For
            // "/sdcard/logs/run.CSV" the pieces are ["/sdcard/logs/run", "CSV"], giving "csv". A
            // dot only in a directory name, as in "/a.b/file", yields "b/file".
            String[] splits = path.split("\\.");
            String ext = "";
            if (splits.length >= 2) {
                ext = splits[splits.length-1];
            }
            // With no dot the extension stays empty, and the MIME lookup below then returns null.
            ext = ext.toLowerCase();
            Intent intent = new Intent(Intent.ACTION_VIEW);

            if (ext.equals("eml")) {
                isCanOpen = true;
            } else {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String type = mime.getMimeTypeFromExtension(ext);
                File file = new File(path);
                // A file outside the provider's configured roots makes this throw
                // IllegalArgumentException, which is caught below so the method returns false.
                uri = FileProvider.getUriForFile(m_activity, appAuthority, file);
                intent.setDataAndType(uri, type);
                // NEW_TASK and the read grant let the viewing app open the content URI; the same
                // flags are used when shareLocalFile actually launches a view.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                PackageManager pm = m_activity.getApplicationContext().getPackageManager();
                List<ResolveInfo> infoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                int resolveCount = infoList.size();
                if (1 <= resolveCount) {
                    isCanOpen = true;
                } else {
                    isCanOpen = false;
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Unexpected exception canOpen", e);
        }
        return (isCanOpen);
    }

    /**
     * Opens a local file in a viewer chosen by its extension's MIME type. The extension parsing
     * matches canOpen.
     */
    public static void shareLocalFile(String resourcePath, String subject, String body) {
        if (m_activity == null) {
            return;
        }

        try {
            final String appPackage = m_activity.getApplicationContext().getPackageName();
            final String appAuthority = appPackage + ".provider";
            Uri uri = Uri.parse(resourcePath);
            String path = uri.getPath();

            String[] splits = path.split("\\.");
            String ext = "";
            if (splits.length >= 2) {
                ext = splits[splits.length-1];
            }
            ext = ext.toLowerCase();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(ext);

            File file = new File(path);
            uri = FileProvider.getUriForFile(m_activity, appAuthority, file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Subject and body are attached only when non-empty, so viewers never receive empty
            // extras.
            if (!TextUtils.isEmpty(subject))
            {
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            }
            if (!TextUtils.isEmpty(body)) {
                intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            }

            PackageManager pm = m_activity.getApplicationContext().getPackageManager();
            List<ResolveInfo> infoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            int resolveCount = infoList.size();
            // With no handler the method does nothing; the user gets no message.
            if (1 <= resolveCount) {
                //-- if only one choice, do not show chooser but open it directly
                if (resolveCount == 1) {
                    m_activity.startActivity(intent);
                }
                //-- else, perform a chooser
                else {
                    // The chooser title is the subject, which may be empty.
                    m_activity.startActivity(Intent.createChooser(intent, subject));
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Unexpected exception openKmlInGoogleEarth", e);
        }
    }

    /**
     * Sends one file as a tar stream straight to the Bluetooth object push activity named below.
     */
    public static void sendFile(String resourcePath, String subject) {
        if (m_activity == null) {
            return;
        }

        try {
            final String appPackage = m_activity.getApplicationContext().getPackageName();
            final String appAuthority = appPackage + ".provider";
            Uri uri = Uri.parse(resourcePath);
            String path = uri.getPath();

            File file = new File(path);
            uri = FileProvider.getUriForFile(m_activity, appAuthority, file);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/x-tar");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Naming the component explicitly bypasses the chooser; on a device without this
            // activity the query returns nothing and no activity is started.
            intent.setClassName("com.android.bluetooth",
            "com.android.bluetooth.opp.BluetoothOppLauncherActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PackageManager pm = m_activity.getApplicationContext().getPackageManager();
            List<ResolveInfo> infoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            int resolveCount = infoList.size();
            if (1 <= resolveCount) {
                m_activity.startActivity(intent);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Unexpected exception sendFile", e);
        }
    }

    /**
     * Each code is also the row index of its entry in permissionList, so the values must stay in
     * step with the row order there.
     */
    private static final int PermissionRequestCodeLocationCoarse = 0;
    private static final int PermissionRequestCodeLocationFine = 1;
    private static final int PermissionRequestCodeStorageExternalRead = 2;
    private static final int PermissionRequestCodeStorageExternalWrite = 3;
    /**
     * Used as the request code when more than one permission is asked at once; its row holds no
     * real permission name.
     */
    private static final int PermissionRequestCodeMultiple = 4;
    private static final int PermissionListSize = 5;
    private static final String PermissionExplainLocation = "TSR requires Bluetooth to connect and downloaded log files";
    private static final String PermissionExplainStorage = "TSR saves downloaded files to your device storage";

    /**
     * Rows pair a manifest permission with the text shown when Android advises explaining the
     * request. Both location rows share one text, and both storage rows share another.
     */
    private static final String[][] permissionList = {
        // Permission , explanation
        { Manifest.permission.ACCESS_COARSE_LOCATION, PermissionExplainLocation },
        { Manifest.permission.ACCESS_FINE_LOCATION, PermissionExplainLocation },
        { Manifest.permission.READ_EXTERNAL_STORAGE, PermissionExplainStorage },
        { Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionExplainStorage },
        { "Multiple permission requests", "Multiple permission requests" },
    };

    /**
     * Any failure, including a missing activity or tracker, is logged at debug level and
     * swallowed.
     */
    public static void sendGoogleAnalyticsEvent(String categoryId, String actionId, String labelId) {
        try {
            Tracker tracker = m_activity.getDefaultTracker();

            // Build and send an Event.
            tracker.send(new HitBuilders.EventBuilder()
                 .setCategory(categoryId)
                 .setAction(actionId)
                 .setLabel(labelId)
                 .build());
        } catch ( Throwable t ) {
            Log.d(TAG, String.format("dbg: sendTrackerEvent.exception %s", t.toString()));
        }
    }

    /**
     * Shared by every static method; it is null until the first TsrActivity is constructed.
     */
    private static TsrActivity m_activity;
    /**
     * Created lazily by getDefaultTracker and then reused for every event.
     */
    private Tracker m_tracker;
    /**
     * Builds the tracker on first call with exception reporting and automatic activity tracking,
     * then returns the same instance each later time.
     */
    public static Tracker getDefaultTracker() {
        if (m_activity.m_tracker == null) {
            // Create a tracker for the app's tracking id on first use
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(m_activity);
            m_activity.m_tracker = analytics.newTracker("UA-XXXXXXXX-X");
            m_activity.m_tracker.enableExceptionReporting(true);
            m_activity.m_tracker.enableAutoActivityTracking(true);
        }
        return m_activity.m_tracker;
    }

    /**
     * Appends the code only when the permission is not yet granted, so the list ends up holding
     * just the missing ones.
     */
    public void addPermissionRequestIfNeeded(int permissionRequestCode, List<Integer> permissionRequestCodeList) {
        if(!canAccessPermission(permissionRequestCode))
          permissionRequestCodeList.add(permissionRequestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Integer> permissionRequestCodeList = new ArrayList<Integer>();

        // Only fine location and external write are checked at startup.
        addPermissionRequestIfNeeded(PermissionRequestCodeLocationFine, permissionRequestCodeList);

        addPermissionRequestIfNeeded(PermissionRequestCodeStorageExternalWrite, permissionRequestCodeList);

        if(permissionRequestCodeList.size() > 0) {
          // Check does android require a permission
          int permissionRequestCode = permissionRequestCodeList.get(0);
          // For example, when both are missing the list is [1, 3] and the request goes out under
          // code 4 with both permission names. When only storage is missing the list is [3] and
          // code 3 is used.
          if(permissionRequestCodeList.size() > 1)
              permissionRequestCode = PermissionRequestCodeMultiple;

          List<String> permissionRequestList = new ArrayList<String>();
          for(int i = 0; i < permissionRequestCodeList.size(); i++) {
            int requestCode = permissionRequestCodeList.get(i);
            // Guards the index into permissionList, which has five rows, so a code of 5 or more is
            // skipped.
            if(requestCode < permissionList.length) {
              String permission = permissionList[requestCode][0];
              permissionRequestList.add(permission);
            }
          }

          String [] permissionArray = permissionRequestList.toArray(new String[0]);
          // Nothing is requested when every code was filtered out.
          if(permissionArray.length > 0)
            requestPermissions(permissionArray, permissionRequestCode);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
      for(int i = 0; i < permissions.length; i++) {
          String permission = permissions[i];
      }
    }

    /**
     * Returns whether the permission for this code is granted; the code must be a valid row index
     * into permissionList.
     */
    private boolean canAccessPermission(int permissionRequestCode) {
        String permission = permissionList[permissionRequestCode][0];
        String explanation = permissionList[permissionRequestCode][1];

        // The check goes through the static m_activity, which the constructor has already set by
        // the time onCreate runs.
        int permissionCheck = ContextCompat.checkSelfPermission(m_activity, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
          // Should we show an explanation?
          if (ActivityCompat.shouldShowRequestPermissionRationale(m_activity, permission)) {
            assert !explanation.isEmpty() : String.format("Missing shouldShowRequestPermissionRationale explanation for: %s", permission);
            if(!explanation.isEmpty())
              // Show an explanation to the user *asynchronously* -- don't block
              // this thread waiting for the user's response! After the user
              // sees the explanation, try again to request the permission.
              // If an explanation is needed, you should present the reason to
              // the user.
              Toast.makeText(m_activity, explanation, Toast.LENGTH_LONG).show();
          }
        }

        // True when permission is granted, false otherwise
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Window flags must change on the UI thread, so the change is posted there. A caller on any
     * thread returns before the flag is set.
     */
    public static void setKeepScreenOn(final boolean keepScreenOn) {
        m_activity.runOnUiThread(new Runnable(){ public void run(){
            try {
                Log.d(TAG, String.format("setKeepScreenOn: %b", keepScreenOn));
                if(keepScreenOn)
                    m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    m_activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch ( Throwable t ) {
                Log.d(TAG, String.format("setKeepScreenOn.exception %s", t.toString()));
            }
        } });
    }
}

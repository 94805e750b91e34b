/*
 * Robolectric tests for TsrActivity's static sharing helpers: sendEmail, canOpen, shareLocalFile
 * and sendFile. Each test launches the activity and takes its permission request off the queue. It
 * then registers fake handler activities in the shadow package manager with addApp. Finally it
 * reads back the intents the helpers start, in order, from the shadow application. Files under the
 * app's files dir are expected as content URIs built by contentUri.
 */
package com.pelsario.tsr.tsractivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class TsrActivitySharingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application; getNextStartedActivity pops one started intent per call and
     * returns null when none is left.
     */
    private ShadowApplication started;
    /**
     * Path of a PDF in the files dir that is never created; these tests use only its path and its
     * extension's type.
     */
    private File pdf;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots for as long as its class is loaded, while each
        // test gets a new files dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Launching queues a permission-request activity; it is consumed here so each test's first
        // getNextStartedActivity returns only what a helper started.
        TsrActivityTest.launch(app);
        started = shadowOf(app);
        assertTrue(started.getNextStartedActivity().getAction().contains("REQUEST_PERMISSIONS"));
        pdf = new File(app.getFilesDir(), "report.pdf");
    }

    /**
     * Registers a fake activity whose filter matches the action, the DEFAULT category and one MIME
     * type; implicit activity intents only match filters that carry CATEGORY_DEFAULT.
     */
    private void addApp(String packageName, String className, String action, String type)
            throws Exception {
        ComponentName component = new ComponentName(packageName, className);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private Uri contentUri(String name) {
        // Provider authority, then the path name "files", then the bare file name.
        return Uri.parse("content://com.pelsario.tsr.provider/files/" + name);
    }

    @Test
    public void sendEmailAttachesExistingFilesForOneMailApp() throws Exception {
        File a = new File(app.getFilesDir(), "a.log");
        File b = new File(app.getFilesDir(), "b.log");
        assertTrue(a.createNewFile());
        assertTrue(b.createNewFile());
        // Comma-separated paths; missing.log is never created, so only a.log and b.log should be
        // attached.
        String files = a + "," + b + "," + new File(app.getFilesDir(), "missing.log");
        // With no app that handles the mail intent, sendEmail returns false.
        assertFalse(TsrActivity.sendEmail("a@example.org, b@example.org", "Logs", "See files", files, "Send"));

        // With exactly one matching app, the intent is started directly, not through a chooser.
        addApp("com.example.mail", "com.example.mail.Compose", Intent.ACTION_SEND_MULTIPLE, "plain/text");
        assertTrue(TsrActivity.sendEmail("a@example.org, b@example.org", "Logs", "See files", files, "Send"));
        Intent mail = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("plain/text", mail.getType());
        assertArrayEquals(new String[] {"a@example.org", "b@example.org"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Logs", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See files", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Only the files that exist, in the order given, as content URIs.
        assertEquals(List.of(contentUri("a.log"), contentUri("b.log")),
                mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(TsrActivity.sendEmail("a@example.org", "Logs", "See files", files, "Send"));
        assertArrayEquals(new String[] {"a@example.org"},
                started.getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));

        // A second matching app makes sendEmail wrap the same intent in a chooser titled with its
        // last argument.
        addApp("org.example.mail", "org.example.mail.Compose", Intent.ACTION_SEND_MULTIPLE, "plain/text");
        assertTrue(TsrActivity.sendEmail("a@example.org, b@example.org", "Logs", "See files", files, "Send"));
        Intent chooser = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_SEND_MULTIPLE,
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
    }

    @Test
    public void canOpenAsksForAViewerOfTheFilesType() throws Exception {
        assertFalse(TsrActivity.canOpen(pdf.getPath()));
        addApp("com.example.viewer", "com.example.viewer.View", Intent.ACTION_VIEW, "application/pdf");
        assertTrue(TsrActivity.canOpen(pdf.getPath()));
        // No app is registered for this file's type, so there is no viewer.
        assertFalse(TsrActivity.canOpen(new File(app.getFilesDir(), "notes.txt").getPath()));
        assertTrue(TsrActivity.canOpen(new File(app.getFilesDir(), "mail.EML").getPath()));
        // A path outside the files dir gives false even though a PDF viewer is registered.
        assertFalse(TsrActivity.canOpen("/outside/report.pdf"));
    }

    @Test
    public void shareLocalFileOpensTheFileInItsViewer() throws Exception {
        addApp("com.example.viewer", "com.example.viewer.View", Intent.ACTION_VIEW, "application/pdf");
        TsrActivity.shareLocalFile(pdf.getPath(), "Report", "This week");
        Intent view = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(contentUri("report.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        assertEquals("Report", view.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("This week", view.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant lets the viewer open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sendFileGoesToBluetoothOnlyWhenItIsThere() throws Exception {
        TsrActivity.sendFile(pdf.getPath(), "Report");
        // Without a Bluetooth handler nothing is started and no exception is thrown.
        assertNull(started.getNextStartedActivity());

        // The send is tagged application/x-tar whatever the file's extension, and is addressed
        // explicitly to this component.
        addApp("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity",
                Intent.ACTION_SEND, "application/x-tar");
        TsrActivity.sendFile(pdf.getPath(), "Report");
        Intent send = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/x-tar", send.getType());
        assertEquals("com.android.bluetooth.opp.BluetoothOppLauncherActivity",
                send.getComponent().getClassName());
        assertEquals(contentUri("report.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}

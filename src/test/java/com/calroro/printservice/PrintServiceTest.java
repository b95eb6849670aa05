/*
 * Exercises UPPrintService as the Android print framework would, through a Spooler that binds the
 * service, records what it reports (added and removed printers, job states and errors) and holds a
 * print server whose log, data file and spool folder the tests read. Most tests sign in with a
 * password, bind and wait for the three printers, then drive discovery, validation, tracking,
 * printing or cancelling. Results are checked in the server log, the spooled job files and the
 * default shared preferences, where the service keeps per-printer values under keys made of the
 * printer id and a suffix. A fresh Spooler is made before each test and unbound after it.
 */
package com.calroro.printservice;

import static com.calroro.printservice.Spooler.PASSWORD;
import static com.calroro.printservice.Spooler.PASSWORD_USER;
import static com.calroro.printservice.Spooler.attributes;
import static com.calroro.printservice.Spooler.context;
import static com.calroro.printservice.Spooler.later;
import static com.calroro.printservice.Spooler.string;
import static com.calroro.printservice.Spooler.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {

    /**
     * The connection notification is looked up by the hash code of the service class's simple
     * name; a notification posted under another id is not seen.
     */
    private static final int CONNECTION_NOTIFICATION_ID = UPPrintService.class.getSimpleName().hashCode();

    private Spooler spooler;
    /**
     * Robolectric starts each test with a fresh application, so these preferences begin empty
     * every time.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());

    @Before
    public void setUp() throws Exception {
        spooler = new Spooler(3600);
    }

    @After
    public void tearDown() throws Exception {
        // Unbinding after every test stops the service and its client thread even when an
        // assertion failed midway.
        spooler.unbind();
    }

    private static String notificationText() {
        Notification notification = shadowOf(context().getSystemService(NotificationManager.class))
                .getNotification(CONNECTION_NOTIFICATION_ID);
        // Null means no connection notification is showing, which the tests expect once the
        // service has reached the server.
        return null == notification ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Signing in before binding gives discovery a token; discover then waits until three printers
     * have been reported.
     */
    private void signedInAndDiscovered() throws Exception {
        spooler.signIn(PASSWORD_USER, PASSWORD);
        spooler.bind();
        spooler.discover(3);
    }

    private JSONObject spooledTicket(int job) throws Exception {
        // Each uploaded job leaves job-N.json in the spool folder, numbered from 1 for each
        // Spooler, with the print ticket under printJob.ticket.print.
        JSONObject record = new JSONObject(Files.readString(spooler.spool.resolve("job-" + job + ".json")));
        return record.getJSONObject("printJob").getJSONObject("ticket").getJSONObject("print");
    }

    private static String vendorItem(JSONObject ticket, String id) throws Exception {
        // Vendor settings are a list of id/value pairs; this returns the first value with the
        // given id, or null when the ticket has none.
        JSONArray items = ticket.getJSONArray("vendor_ticket_item");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                return items.getJSONObject(i).getString("value");
            }
        }
        return null;
    }

    @Test
    public void bindingStartsTheServiceAndUnbindingStopsIt() throws Exception {
        // Binding with no sign-in still starts the client thread, fills the router URL with its
        // default from resources and shows the tap-to-sign-in notification.
        UPPrintService service = spooler.bind();

        assertEquals(string(R.string.prefs_router_base_url),
                prefs.getString(string(R.string.prefs_router_base_url_key), ""));
        assertEquals(string(R.string.tap_to_sign_in), notificationText());
        MobilePrintClient client = ReflectionHelpers.getField(service, "mMobilePrintClient");
        assertTrue(client.isAlive());

        // A null client ends the client thread; the main looper must run before the thread sees
        // the change, and join waits up to five seconds for it to finish.
        spooler.service.setClient(null);
        ShadowLooper.idleMainLooper();
        client.join(5000);
        assertFalse(client.isAlive());
    }

    @Test
    public void discoveryListsTheUsersPrintersAndStoresTheirKinds() throws Exception {
        signedInAndDiscovered();

        assertEquals("UniPrint Fax", spooler.printers.get("uniprint-fax").getName());
        // Kind and subkind from the server are stored per printer; the -1 default would show that
        // an entry is missing.
        assertEquals(1, prefs.getInt("uniprint-fax" + string(R.string.opts_printer_kind_key), -1));
        assertEquals(7, prefs.getInt("uniprint-fax" + string(R.string.opts_printer_subkind_key), -1));
        DeviceInfo device = new DeviceInfo(context());
        // The server logs the requesting user together with this device's make and model and IPv4
        // address, the values DeviceInfo returns.
        assertTrue(spooler.server.getLog().contains("printers for " + PASSWORD_USER + " from device '"
                + device.getName() + "' at '" + device.getIp() + "'"));
        assertNull(notificationText());
    }

    @Test
    public void printersTheServerNoLongerListsAreWithdrawn() throws Exception {
        signedInAndDiscovered();
        String data = Files.readString(spooler.dataFile);
        // Renaming the fax printer's id in the server data makes the next list lack uniprint-fax
        // and contain retired-fax instead.
        Files.writeString(spooler.dataFile, data.replace("\"id\": \"uniprint-fax\"", "\"id\": \"retired-fax\""));

        // A new sign-in expires the printers, and the next discovery asks the server again.
        spooler.signIn(PASSWORD_USER, PASSWORD);
        // Stopping and starting discovery makes the service fetch the list again after the new
        // sign-in.
        spooler.service.stopPrinterDiscovery();
        spooler.service.startPrinterDiscovery(null);
        waitFor("the fax printer to be withdrawn", () -> !spooler.removed.isEmpty());

        // The missing printer is reported as removed, the new one as added, and the stored kind of
        // the old id is deleted with it.
        assertEquals("uniprint-fax", spooler.removed.get(0).getLocalId());
        assertTrue(spooler.printers.containsKey("retired-fax"));
        assertFalse(prefs.contains("uniprint-fax" + string(R.string.opts_printer_kind_key)));
    }

    @Test
    public void anUnreachableServerIsReportedAndAskedAgainEvery4Seconds() throws Exception {
        spooler.signIn(PASSWORD_USER, PASSWORD);
        int closedPort;
        // A socket bound to port 0 gets a free port from the system; once it is closed, nothing
        // listens there, so the service's connection attempt fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        prefs.edit().putString(string(R.string.prefs_server_base_url_key), "http://127.0.0.1:" + closedPort).commit();
        spooler.bind();
        spooler.service.createPrinterDiscoverySession();
        spooler.service.startPrinterDiscovery(null);
        // Removing the placeholder leaves the fixed text of the error format; the notification
        // must begin with it, whatever error detail follows.
        String prefix = string(R.string.error_connection_fmt).replace("%1$s", "");
        waitFor("the connection error", () -> null != notificationText() && notificationText().startsWith(prefix));

        prefs.edit().putString(string(R.string.prefs_server_base_url_key), spooler.server.getBaseUrl()).commit();
        // With a working address stored again, the retry four seconds later, which the test name
        // gives as the interval, finds the three printers and clears the notification.
        later(Duration.ofSeconds(4));
        waitFor("printers after the retry", () -> spooler.printers.size() == 3);
        assertNull(notificationText());
    }

    @Test
    public void printersAreValidatedFromTheSessionCache() throws Exception {
        signedInAndDiscovered();
        PrinterInfo fax = spooler.printers.get("uniprint-fax");
        // Clearing both maps means the fax printer can only come back through validatePrinters.
        spooler.printers.clear();
        // The spooler forgets what this session told it, so what validation reports shows again.
        Map<?, ?> sessionPrinters = ReflectionHelpers.getField(ReflectionHelpers.getField(spooler.controller.get(), "mSession"), "mPrinters");
        sessionPrinters.clear();

        // One id the server listed and one it never listed; only the known printer is reported
        // again, equal to the PrinterInfo that discovery gave.
        spooler.service.validatePrinters(Arrays.asList(fax.getId(), spooler.controller.get().generatePrinterId("unknown")));
        ShadowLooper.idleMainLooper();

        assertEquals(1, spooler.printers.size());
        assertEquals(fax, spooler.printers.get("uniprint-fax"));
    }

    @Test
    public void trackingAPrinterGivesItsCapabilities() throws Exception {
        signedInAndDiscovered();
        PrinterCapabilitiesInfo caps = spooler.track("office-color").getCapabilities();

        // Both paper sizes come from the server; the default's width of 8268 mils is 210 mm (210 /
        // 25.4 × 1000 ≈ 8268).
        assertEquals(2, caps.getMediaSizes().size());
        assertEquals("9", caps.getDefaults().getMediaSize().getId());
        assertEquals(8268, caps.getDefaults().getMediaSize().getWidthMils());
        assertEquals(2, caps.getResolutions().size());
        assertEquals(300, caps.getDefaults().getResolution().getHorizontalDpi());
        // Color and duplex modes are bit flags, so the supported sets are ORs of modes while each
        // default is a single flag.
        assertEquals(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, caps.getDefaults().getColorMode());
        assertEquals(PrintAttributes.DUPLEX_MODE_LONG_EDGE | PrintAttributes.DUPLEX_MODE_SHORT_EDGE
                | PrintAttributes.DUPLEX_MODE_NONE, caps.getDuplexModes());
        assertEquals(PrintAttributes.DUPLEX_MODE_LONG_EDGE, caps.getDefaults().getDuplexMode());
        // The raw caps JSON is also kept under the printer id plus the caps key, with paper list
        // and secure print rules, for later reading from preferences.
        JSONObject stored = new JSONObject(prefs.getString("office-color" + string(R.string.opts_printer_caps_key), ""));
        assertEquals(2, stored.getJSONArray("papers").length());
        assertTrue(stored.getJSONObject("securePrint").getBoolean("complexPw"));
    }

    @Test
    public void vendorCapsAreReadFromTheCapsThatDiscoveryStored() throws Exception {
        signedInAndDiscovered();
        spooler.track("uniprint-fax");
        spooler.track("secure-mono");

        // PrinterVendorCaps reads its values from preferences, so update is called after tracking
        // has stored the caps.
        PrinterVendorCaps fax = new PrinterVendorCaps("uniprint-fax", context().getResources(), prefs);
        fax.update();
        // The fax printer has two profiles with the first as default and no secure print; the
        // secure printer has no profiles, forced secure print and a PIN maximum of 8.
        assertEquals(2, fax.getProfiles().length);
        assertEquals("fax-standard", fax.getProfiles()[0].getId());
        assertTrue(fax.getProfiles()[0].isDefault());
        assertNull(fax.getSecurePrint());

        PrinterVendorCaps secure = new PrinterVendorCaps("secure-mono", context().getResources(), prefs);
        secure.update();
        assertNull(secure.getProfiles());
        assertTrue(secure.getSecurePrint().isForced());
        assertEquals(8, secure.getSecurePrint().getPinMax());
    }

    @Test
    public void aQueuedDocumentIsUploadedWithItsTicketAndCompletes() throws Exception {
        signedInAndDiscovered();
        PrinterInfo printer = spooler.track("office-color");
        // Landscape paper, the second resolution, monochrome and short-edge duplex each differ
        // from the printer's defaults, so each must be seen in the ticket.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(printer.getCapabilities().getDefaults().getMediaSize().asLandscape())
                .setResolution(printer.getCapabilities().getResolutions().get(1))
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setDuplexMode(PrintAttributes.DUPLEX_MODE_SHORT_EDGE)
                .build();

        // PageRange counts pages from 0, so the range 1 to 1 is written to the ticket as page 2 to
        // 2 of the two-page document.
        PrintJobInfo job = spooler.print("office-color", attributes, new PageRange[]{new PageRange(1, 1)});

        assertEquals(PrintJobInfo.STATE_COMPLETED, job.getState());
        JSONObject ticket = spooledTicket(1);
        assertEquals("STANDARD_MONOCHROME", ticket.getJSONObject("color").getString("type"));
        assertEquals("SHORT_EDGE", ticket.getJSONObject("duplex").getString("type"));
        assertEquals("LANDSCAPE", ticket.getJSONObject("page_orientation").getString("type"));
        // Two copies are sent although the attributes set none.
        assertEquals(2, ticket.getJSONObject("copies").getInt("copies"));
        assertEquals(600, ticket.getJSONObject("dpi").getInt("horizontal_dpi"));
        assertEquals("9", ticket.getJSONObject("media_size").getString("vendor_id"));
        JSONObject interval = ticket.getJSONObject("page_range").getJSONArray("interval").getJSONObject(0);
        assertEquals(2, interval.getInt("start"));
        assertEquals(2, interval.getInt("end"));
        assertEquals("1", vendorItem(ticket, "force_paper_size"));
        JSONObject record = new JSONObject(Files.readString(spooler.spool.resolve("job-1.json")));
        assertEquals(2, record.getInt("pageCount"));
        assertEquals(new DeviceInfo(context()).getName(), record.getString("device"));
        // The spooled PDF matches the document byte for byte, and no file starting with _up is
        // left in the cache folder after the upload.
        assertTrue(Arrays.equals(spooler.document, Files.readAllBytes(spooler.spool.resolve("job-1.pdf"))));
        assertEquals(0, context().getCacheDir().list((dir, name) -> name.startsWith("_up")).length);
    }

    @Test
    public void aJobThatCannotBeCopiedOrThatTheServerRejectsFails() throws Exception {
        signedInAndDiscovered();
        PrinterInfo printer = spooler.track("office-color");
        Path cache = context().getCacheDir().toPath();
        // Replacing the cache folder with a plain file makes copying the document fail, so the
        // first job fails and the server never logs a successful upload.
        Files.deleteIfExists(cache);
        Files.createFile(cache);
        PrintJobInfo uncopied = spooler.print("office-color", attributes(printer), null);
        assertEquals(PrintJobInfo.STATE_FAILED, uncopied.getState());
        assertFalse(spooler.server.getLog().contains("POST /api/print/file -> 200"));
        Files.delete(cache);

        // With the cache path freed, renaming the printer in the server data makes the server
        // refuse the second job, which fails with the message naming the document title and -1.
        Files.writeString(spooler.dataFile, Files.readString(spooler.dataFile).replace("office-color", "moved-color"));

        PrintJobInfo job = spooler.print("office-color", attributes(printer), null);

        assertEquals(PrintJobInfo.STATE_FAILED, job.getState());
        assertEquals("Failed to print 'Report'. Error: -1", spooler.errors.get(job.getId()));
    }

    @Test
    public void aTypedPinIsSentAsItsHashAndThenForgotten() throws Exception {
        signedInAndDiscovered();
        PrinterInfo printer = spooler.track("secure-mono");
        // Per-printer options use the printer id followed by a suffix from resources, which keeps
        // each printer's values apart.
        String pinKey = "secure-mono" + string(R.string.opts_secprn_pin_key);
        prefs.edit().putString(pinKey, "1234").commit();

        PrintJobInfo job = spooler.print("secure-mono", attributes(printer), null);

        assertEquals(PrintJobInfo.STATE_COMPLETED, job.getState());
        AuthInfo authInfo = new AuthInfo(new JSONObject(prefs.getString(string(R.string.prefs_auth_info_key), "")));
        // The expected hash is computed from the server URL, the saved access token, the user name
        // and the PIN; after the job the typed PIN is no longer in preferences.
        String hash = new CalcUserPinHash(spooler.server.getBaseUrl(), authInfo.getAccessToken(), PASSWORD_USER).calc("1234");
        assertEquals(hash, vendorItem(spooledTicket(1), "secure_print_pin_hash"));
        assertFalse(prefs.contains(pinKey));
    }

    @Test
    public void aRememberedPinIsStoredAndUsedWhenNoneIsTyped() throws Exception {
        signedInAndDiscovered();
        PrinterInfo printer = spooler.track("secure-mono");
        // With remember set, the second job, for which nothing new was typed, must send the same
        // PIN hash as the first.
        prefs.edit().putString("secure-mono" + string(R.string.opts_secprn_pin_key), "4321")
                .putBoolean("secure-mono" + string(R.string.opts_secprn_remember_pin_key), true).commit();

        spooler.print("secure-mono", attributes(printer), null);
        PrintJobInfo second = spooler.print("secure-mono", attributes(printer), null);

        assertEquals(PrintJobInfo.STATE_COMPLETED, second.getState());
        String hash = vendorItem(spooledTicket(1), "secure_print_pin_hash");
        assertNotNull(hash);
        assertEquals(hash, vendorItem(spooledTicket(2), "secure_print_pin_hash"));
    }

    @Test
    public void aForcedSecurePrinterWithNoPinFailsTheJob() throws Exception {
        signedInAndDiscovered();
        PrinterInfo printer = spooler.track("secure-mono");

        // The secure printer forces secure print, so with no PIN saved the job fails with the
        // no-password message.
        PrintJobInfo job = spooler.print("secure-mono", attributes(printer), null);

        assertEquals(PrintJobInfo.STATE_FAILED, job.getState());
        assertEquals(string(R.string.err_no_secprn_password), spooler.errors.get(job.getId()));
    }

    @Test
    public void aFaxPrinterNeedsAProfile() throws Exception {
        signedInAndDiscovered();
        PrinterInfo printer = spooler.track("uniprint-fax");

        // Without a chosen profile the fax job is refused; the accepted job is spooled as job 1,
        // so the refused one left no spooled job.
        PrintJobInfo refused = spooler.print("uniprint-fax", attributes(printer), null);
        assertEquals(PrintJobInfo.STATE_FAILED, refused.getState());
        assertEquals(string(R.string.err_no_profile), spooler.errors.get(refused.getId()));

        prefs.edit().putString("uniprint-fax" + string(R.string.opts_profile_key), "fax-fine")
                .putString("uniprint-fax" + string(R.string.opts_bin_key), "tray-2")
                .putString("uniprint-fax" + string(R.string.opts_fax_number_key), "555 0199").commit();
        PrintJobInfo sent = spooler.print("uniprint-fax", attributes(printer), null);
        assertEquals(PrintJobInfo.STATE_COMPLETED, sent.getState());
        assertEquals("fax-fine", vendorItem(spooledTicket(1), "print_profile"));
        assertEquals("tray-2", vendorItem(spooledTicket(1), "bin"));
        assertEquals("555 0199", vendorItem(spooledTicket(1), "fax_number"));
    }

    @Test
    public void aPrintJobCanBeCancelled() throws Exception {
        signedInAndDiscovered();
        spooler.track("office-color");
        PrintJobInfo job = new PrintJobInfo();
        job.setId(new android.print.PrintJobId());
        job.setPrinterId(spooler.printers.get("office-color").getId());
        job.setState(PrintJobInfo.STATE_QUEUED);
        // The job is made by hand and put in the Spooler's job map so the service can find it; the
        // cancel takes effect after the main looper runs.
        spooler.jobs.put(job.getId(), job);

        spooler.service.requestCancelPrintJob(job);
        ShadowLooper.idleMainLooper();

        assertEquals(PrintJobInfo.STATE_CANCELED, job.getState());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestRepeated() throws Exception {
        spooler.unbind();
        // With 1 instead of 3600, the server's tokens are stale 1.5 s later, so the first printer
        // list and the later upload each get a 401, after which the service refreshes the token
        // and repeats the request.
        spooler = new Spooler(1);
        spooler.signIn(PASSWORD_USER, PASSWORD);
        Thread.sleep(1500);

        spooler.bind();
        spooler.discover(3);

        assertTrue(spooler.server.getLog().contains("GET /api/print/printers -> 401"));
        assertTrue(spooler.server.getLog().contains("POST /api/account/refreshtoken -> 200"));

        PrinterInfo printer = spooler.track("office-color");
        Thread.sleep(1500);
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print("office-color", attributes(printer), null).getState());
        assertTrue(spooler.server.getLog().contains("POST /api/print/file -> 401"));
    }
}

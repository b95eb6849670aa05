/*
 * Stands in for Android's print spooler in Robolectric tests by implementing the client binder
 * interface that the print service calls back into. Those callbacks record discovered printers,
 * removed printer ids, job states and error strings in fields that the tests poll. A
 * StubPrintServer runs on a per-instance temp copy of the data file. The usual order is:
 * construct, optionally useStubRouter and signIn, then bind, discover, track and print, and
 * finally unbind, which also stops the server. Each wait idles the main looper, because the
 * service posts its work there.
 */
package com.calroro.printservice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import printserver.StubPrintServer;

/**
 * Plays Android's part for the tests and the example: the print spooler, through the print
 * framework's binder interfaces, and the hand-back of activity results. The stub print server
 * runs beside it.
 */
class Spooler extends IPrintServiceClient.Stub {

    static final String PASSWORD_USER = "alice@example.com";
    static final String PASSWORD = "alice-secret";
    static final String CLOUD_USER = "bob@contoso.com";

    final StubPrintServer server;
    final Path dataFile;
    final Path spool;
    /**
     * Keyed by local id; concurrent because waitFor reads it while service callbacks write it.
     */
    final Map<String, PrinterInfo> printers = new ConcurrentHashMap<>();
    final List<PrinterId> removed = new ArrayList<>();
    final Map<PrintJobId, PrintJobInfo> jobs = new ConcurrentHashMap<>();
    final Map<PrintJobId, String> errors = new ConcurrentHashMap<>();
    /**
     * Bytes that writePrintJobData hands out for every job, whatever its id.
     */
    byte[] document;
    IPrintService service;
    ServiceController<UPPrintService> controller;

    Spooler(long tokenSeconds) throws IOException {
        Path folder = Files.createTempDirectory("print-server");
        // A fresh temp folder per Spooler, so each instance starts from the same checked-in data.
        dataFile = Files.copy(Paths.get("stubs/print-server/data.json"), folder.resolve("data.json"));
        spool = folder.resolve("spool");
        server = StubPrintServer.start(0, dataFile, spool, tokenSeconds);
        document = Files.readAllBytes(Paths.get("stubs/print-server/sample.pdf"));
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static String string(int id) {
        return context().getString(id);
    }

    /** Polls, running the main looper's due work, until the condition holds or 20 s pass. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Deadline of 20000 ms from the first call.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs posted callbacks before the check, so results delivered through the main looper
            // become visible.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which is what ends the loop on timeout.
                fail("Timed out waiting for " + what);
            }
            try {
                // A short pause lets work on other threads, such as HTTP calls to the stub server,
                // make progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void later(Duration duration) {
        // Advances the looper clock and runs messages that fall due within the duration, such as
        // delayed retries.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails here instead of clicking, because performClick would still run the listener on a
        // view that a user could not press.
        if (!view.isEnabled()) {
            fail("Disabled: " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Hands back the result of the activity that the parent started for result, as Android would:
     * one of the app's own runs until it finishes; a provider's page hands its intent back.
     */
    static void completeStartedActivity(Activity parent) throws ClassNotFoundException {
        ShadowActivity shadow = shadowOf(parent);
        Intent intent = shadow.getNextStartedActivityForResult().intent;
        // An intent with no component stands for an outside page; handing the intent back as the
        // result delivers the extras it carries.
        if (null == intent.getComponent()) {
            shadow.receiveResult(intent, Activity.RESULT_OK, intent);
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the child through create, start and resume with the same intent, as a real
        // launch would.
        ActivityController<? extends Activity> child = Robolectric.buildActivity(type, intent).setup();
        waitFor(type.getSimpleName() + " to finish", () -> {
            // If the child itself starts an activity for result, that one is completed first,
            // recursively, before the finish check.
            if (null != shadowOf(child.get()).peekNextStartedActivityForResult()) {
                try {
                    completeStartedActivity(child.get());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            return child.get().isFinishing();
        });
        // Delivers the child's result code and intent to the parent's onActivityResult.
        shadow.receiveResult(intent, shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The router preference pointed at the stub, as the settings screen saves it. */
    void useStubRouter() {
        // commit writes synchronously, so the service reads the value as soon as it is bound.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(string(R.string.prefs_router_base_url_key), server.getBaseUrl()).commit();
    }

    /** A saved sign-in with tokens from the server's login, as the settings screen saves it. */
    void signIn(String user, String password) throws Exception {
        // Performs a real login against the stub server, so the saved tokens are ones that server
        // accepts.
        TokenDescriptor tokens = new Login(server.getBaseUrl(), user, password).login();
        AuthInfo authInfo = new AuthInfo(IdentityProvider.IDP_TYPE_BUILT_IN, user, "");
        authInfo.setAccessToken(tokens.getAccessToken());
        authInfo.setRefreshToken(tokens.getRefreshToken());
        authInfo.setRts(tokens.getRts());
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(string(R.string.prefs_server_base_url_key), server.getBaseUrl())
                .putString(string(R.string.prefs_auth_info_key), authInfo.toJson().toString()).commit();
    }

    /** Binds the service as the print framework does and hands it this client. */
    UPPrintService bind() throws Exception {
        controller = Robolectric.buildService(UPPrintService.class).create();
        // The binder comes from onBind with the print service action, as the framework binds it.
        service = IPrintService.Stub.asInterface(controller.get().onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        service.setClient(this);
        // setClient posts to the main looper; idling lets the service finish attaching before
        // tests call it.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    void unbind() throws Exception {
        if (null != service) {
            // Detaches the client before dropping the reference; the server is stopped even if
            // bind was never called.
            service.setClient(null);
            ShadowLooper.idleMainLooper();
            service = null;
        }
        server.stop();
    }

    void discover(int count) throws Exception {
        service.createPrinterDiscoverySession();
        service.startPrinterDiscovery(new ArrayList<>());
        // Waits for exactly count entries, so a run that reports more printers times out.
        waitFor(count + " printers", () -> printers.size() == count);
    }

    PrinterInfo track(String localId) throws Exception {
        // The printer must already be discovered, otherwise get returns null and this throws.
        service.startPrinterStateTracking(printers.get(localId).getId());
        // Reads the map on each poll, because onPrintersAdded replaces the entry when capabilities
        // arrive.
        waitFor("caps of " + localId, () -> null != printers.get(localId).getCapabilities());
        return printers.get(localId);
    }

    /** Queues a two-page document on the printer and waits until the job ends. */
    PrintJobInfo print(String localId, PrintAttributes attributes, PageRange[] pages) throws Exception {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel("Report");
        info.setPrinterId(printers.get(localId).getId());
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setAttributes(attributes);
        // Two copies of a two-page document.
        info.setCopies(2);
        info.setPages(pages);
        info.setDocumentInfo(new PrintDocumentInfo.Builder("Report").setPageCount(2).build());
        // Registered before queuing so that the service's getPrintJobInfo and setPrintJobState
        // calls find the job.
        jobs.put(info.getId(), info);
        service.onPrintJobQueued(info);
        // Android numbers COMPLETED, FAILED and CANCELED above the active states, so this waits
        // for any terminal state.
        waitFor("the job to end", () -> info.getState() >= PrintJobInfo.STATE_COMPLETED);
        return info;
    }

    static PrintAttributes attributes(PrinterInfo printer) {
        // Needs capabilities, so call track first; it takes the printer's default media size and
        // its first listed resolution.
        return new PrintAttributes.Builder()
                .setMediaSize(printer.getCapabilities().getDefaults().getMediaSize())
                .setResolution(printer.getCapabilities().getResolutions().get(0))
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setDuplexMode(PrintAttributes.DUPLEX_MODE_NONE)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
    }

    // IPrintServiceClient -------------------------------------------------------------------------

    @Override
    public List<PrintJobInfo> getPrintJobInfos() {
        // Returns a snapshot list, not a live view of the map.
        return new ArrayList<>(jobs.values());
    }

    @Override
    public PrintJobInfo getPrintJobInfo(PrintJobId id) {
        // Null for an id that was never queued.
        return jobs.get(id);
    }

    @Override
    public boolean setPrintJobState(PrintJobId id, int state, String error) {
        // Throws for an unknown id. An error is stored only when given, so a later call without an
        // error keeps the earlier one.
        jobs.get(id).setState(state);
        if (null != error) {
            errors.put(id, error);
        }
        return true;
    }

    @Override
    public boolean setPrintJobTag(PrintJobId id, String tag) {
        // The tag is ignored and reported as accepted.
        return true;
    }

    @Override
    public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
        try {
            // Writes the whole sample PDF into the descriptor the service passes.
            new FileOutputStream(fd.getFileDescriptor()).write(document);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void setProgress(PrintJobId id, float progress) {
    }

    @Override
    public void setStatus(PrintJobId id, CharSequence status) {
    }

    @Override
    public void setStatusRes(PrintJobId id, int res, CharSequence appPackageName) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPrintersAdded(ParceledListSlice printers) {
        for (PrinterInfo printer : (List<PrinterInfo>) printers.getList()) {
            // A printer reported again under the same local id replaces the earlier entry, which
            // is how capabilities show up.
            this.printers.put(printer.getId().getLocalId(), printer);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPrintersRemoved(ParceledListSlice printerIds) {
        for (PrinterId id : (List<PrinterId>) printerIds.getList()) {
            // Drops the entry by local id and keeps the full id so tests can check what was
            // removed.
            printers.remove(id.getLocalId());
            removed.add(id);
        }
    }

    @Override
    public void onCustomPrinterIconLoaded(PrinterId printerId, android.graphics.drawable.Icon icon) {
    }
}

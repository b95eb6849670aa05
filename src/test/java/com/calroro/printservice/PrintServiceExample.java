/*
 * Drives the app end to end in one test and prints a line for each step instead of asserting. It
 * points the settings screen at the Spooler's server, looks up the sign-in options and signs in
 * with a password, then binds the print service, discovers printers, tracks one and prints to it.
 * The steps share the Spooler and the default shared preferences, and their order matters: the
 * router URL is saved before the lookup, and the sign-in is saved before the service binds, so
 * discovery has a token. A pdf system property, when set, replaces the document that is printed.
 */
package com.calroro.printservice;

import static com.calroro.printservice.Spooler.PASSWORD;
import static com.calroro.printservice.Spooler.PASSWORD_USER;
import static com.calroro.printservice.Spooler.click;
import static com.calroro.printservice.Spooler.completeStartedActivity;
import static com.calroro.printservice.Spooler.context;
import static com.calroro.printservice.Spooler.string;

import android.app.Notification;
import android.app.NotificationManager;
import android.preference.PreferenceManager;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The start example: the stub print server, the settings screen, the sign-in, then the service
 * bound as the print framework binds it, discovering, tracking and printing. One line a step.
 * mvn -B test -Dtest=PrintServiceExample [-Dpdf=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceExample {

    private static void step(String line) {
        System.out.println("==> " + line);
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void run() throws Exception {
        Spooler spooler = new Spooler(3600);
        // With no pdf property the Spooler keeps the document it already holds; a given file is
        // read whole into memory before anything starts.
        String pdf = System.getProperty("pdf", "");
        if (!pdf.isEmpty()) {
            spooler.document = Files.readAllBytes(Paths.get(pdf));
        }
        step("Stub print server on " + spooler.server.getBaseUrl());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the work the activity posted to the main looper, so the version text and the
        // sign-in fragment are in place before they are read.
        ShadowLooper.idleMainLooper();
        step("Settings screen shows '" + text(settings, R.id.tvVersion) + "'");

        // A long click on the logo reveals the hidden router fields, and unchecking production
        // enables the URL box, which must happen before the server address can be typed.
        settings.findViewById(R.id.ivSettingsLogo).performLongClick();
        ((Switch) settings.findViewById(R.id.swProduction)).setChecked(false);
        ((EditText) settings.findViewById(R.id.tietServerUrl)).setText(spooler.server.getBaseUrl());
        // Saving writes the typed URL under the router key, which the step reads back from the
        // default preferences.
        click(settings, R.id.btnSave);
        step("Router URL saved: " + PreferenceManager.getDefaultSharedPreferences(context())
                .getString(string(R.string.prefs_router_base_url_key), ""));

        ((EditText) settings.findViewById(R.id.tietUserName)).setText(PASSWORD_USER);
        // This first click has only a user name, so it asks the router for this user's sign-in
        // options; the step then prints the server URL the lookup stored and which provider
        // buttons it made visible.
        click(settings, R.id.btSignIn);
        completeStartedActivity(settings);
        step("Sign-in options for " + PASSWORD_USER + ": server " + PreferenceManager.getDefaultSharedPreferences(context())
                .getString(string(R.string.prefs_server_base_url_key), "") + ", Azure AD button "
                + (settings.findViewById(R.id.btnAzureAd).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", Google button " + (settings.findViewById(R.id.btnGsuite).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

        ((EditText) settings.findViewById(R.id.tietPassword)).setText(PASSWORD);
        // The second click carries the password and signs in; afterwards the settings screen shows
        // the signed-in user's name.
        click(settings, R.id.btSignIn);
        completeStartedActivity(settings);
        step("Settings screen shows the signed-in user '" + text(settings, R.id.tvUserName) + "'");

        // Binding after the sign-in is saved lets the service start already signed in; the
        // notification count shows whether it still asks the user to sign in.
        spooler.bind();
        int notifications = Shadows.shadowOf(context().getSystemService(NotificationManager.class)).size();
        step("Print service bound; " + notifications + " notification(s) shown");

        // Waits for the three printers the server lists for this user and prints their names
        // sorted, so the line is the same on every run.
        spooler.discover(3);
        step("Printers discovered: " + spooler.printers.values().stream().map(PrinterInfo::getName).sorted()
                .collect(Collectors.joining(", ")));

        // Tracking makes the service ask the server for this printer's capabilities; the step
        // reports how many paper sizes and resolutions came back and the label of the default
        // paper.
        PrinterInfo printer = spooler.track("office-color");
        step("Office Color tracked: " + printer.getCapabilities().getMediaSizes().size() + " paper sizes, "
                + printer.getCapabilities().getResolutions().size() + " resolutions, default "
                + printer.getCapabilities().getDefaults().getMediaSize().getLabel(context().getPackageManager()));

        // Prints with the attributes Spooler.attributes builds from the printer and no page
        // ranges; on failure the line shows the error the Spooler recorded under the job's id.
        PrintJobInfo job = spooler.print("office-color", Spooler.attributes(printer), null);
        step("Print job ended " + (job.getState() == PrintJobInfo.STATE_COMPLETED ? "completed"
                : "failed: " + spooler.errors.get(job.getId())));
        // Lists the files the server left in its spool folder; the directory stream is closed by
        // try-with-resources.
        try (Stream<Path> files = Files.list(spooler.spool)) {
            step("Spool folder " + spooler.spool + ": " + files.map(path -> path.getFileName().toString()).sorted()
                    .collect(Collectors.joining(", ")));
        }
        // Only the server's log lines about jobs are echoed, and unbinding then stops the service
        // the test started.
        spooler.server.getLog().stream().filter(line -> line.startsWith("job-")).forEach(line -> step("Server: " + line));
        spooler.unbind();
    }
}

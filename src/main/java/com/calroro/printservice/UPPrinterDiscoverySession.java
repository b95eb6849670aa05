/*
 * Runs printer discovery for an Android print service, fetching the printer list and per-printer
 * capabilities through MobilePrintClient and publishing them to the print framework. Framework
 * callbacks and the client's result callbacks post messages to a SessionHandler on the service's
 * main looper, so fetching, caching and publishing run as handle methods on that one thread. A
 * PrintersCache, keyed by printer local id and timestamped, lets a fresh list or fresh
 * capabilities be reused instead of fetched again. Each printer's kind, sub-kind and capabilities
 * JSON are also written to default shared preferences under the printer id plus a resource key
 * suffix.
 */
package com.calroro.printservice;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/*
 * A PrinterDiscoverySession is a stateful object associated with UI that is requesting printers i.e. starting
 * print or opening print configuration activity.
 *
 * An application requests discovery of printers from the print service
 * A print service notifies the application that the printers are discovered
 * An application selects printers that can be used as destinations in the UI
 * A print service notifies the application that the selected printer(s) are still valid and can be used as print destinations
 * A print service notifies the application of changes to discovered printer
 * An application can request an update to a specific printer which it had previously validated notify that it may be used as a
 *         print destination again. The state of the destination such business status such as printer offline or busy cannot
 *         be managed by a destination.
 *
 * A PrinterDiscoverySession is stateful object that is associated with print application's user interface that requested
 * the print job and could be active or not active corresponding to first/last user facing activity created for the
 * process of determining the destination for the print job
 */

public class UPPrinterDiscoverySession extends PrinterDiscoverySession implements MobilePrintApi.IAddPrintersListener, MobilePrintApi.IAddPrinterCapsListener {
    private final static String LOG_TAG = "UPPrinterDiscoverySessn";
    private static boolean LOCAL_LOGD=false;

    private final PrintService mPrintService;
    private final MobilePrintClient mMobilePrintClient;
    private SharedPreferences mPreferences;
    private Resources mResources;

    /**
     * Delay before asking for the printer list again after a fetch returned a null list.
     */
    private final static int GET_PRINTERS_INTERVAL = 4 * 1000;      // 4 secs
    /**
     * Age in milliseconds after which the list cache, and each cached printer, counts as expired;
     * 3 * 60 * 1000 = 180000.
     */
    private static final long CACHE_PRINTERS_EXPIRY = 3 * 60 * 1000; // 180 secs
    private static final long CACHE_PRINTER_CAPS_EXPIRY = 3 * 60 * 1000; // 180 secs

    /**
     * Bound to the service's main looper, so every handle method runs on that thread in the order
     * its messages were posted.
     */
    private final Handler mSessionHandler;

    /**
     * Set from outside through setAuthFailed and reset at the start of each fetch; while true, a
     * null printer list does not schedule another poll.
     */
    private boolean mAuthFailed;

    /**
     * Maps printer local id to CachedPrinter; the whole map is replaced on each printer list
     * result, while single entries are replaced when capabilities arrive.
     */
    private PrintersCache mPrintersCache = new PrintersCache();

    final class PrintersArg {
        List<UPPrinterInfo > printerInfos;
        PrinterDiscoverySession session;
    }

    /**
     * Carries the printer id and its capabilities together as one Message obj, since a message has
     * a single object slot.
     */
    final class AddPrinterCaps {
        public String printerId;
        public PrinterCaps printerCaps;
    }

    final class SessionHandler extends Handler {
        public static final int MSG_GET_PRINTERS = 20;
        public static final int MSG_GET_PRINTER_CAPS = 21;
        public static final int MSG_ADD_PRINTERS = 22;
        public static final int MSG_ADD_PRINTER_CAPS = 23;
        public static final int MSG_FORCE_GET_PRINTERS = 24;

        public SessionHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_GET_PRINTERS: {
                    handleGetPrinters();
                } break;

                case MSG_GET_PRINTER_CAPS: {
                    handleGetPrinterCaps((PrinterId) message.obj);
                } break;

                case MSG_ADD_PRINTERS: {
                    handleAddPrinters((List<UPPrinterInfo>) message.obj);
                } break;

                case MSG_ADD_PRINTER_CAPS: {
                    handleAddPrinterCaps((AddPrinterCaps) message.obj);
                } break;
                // Empties the map and backdates its timestamp, so the next onStartPrinterDiscovery
                // finds it empty and fetches again.
                case MSG_FORCE_GET_PRINTERS: {
                    mPrintersCache.flush();
                } break;
            }
        }
    }

    public UPPrinterDiscoverySession(final PrintService printService, final MobilePrintClient mobilePrintClient) {
        Log.d(LOG_TAG, android.os.Process.myTid() + " UPPrinterDiscoverySession");

        mPrintService = printService;
        mMobilePrintClient = mobilePrintClient;
        mSessionHandler = new SessionHandler(mPrintService.getMainLooper());
        mPreferences = PreferenceManager.getDefaultSharedPreferences(printService);
        mResources = printService.getResources();
    }

    public void setAuthFailed(boolean failed){ mAuthFailed = failed; }

    /**
     * Backdates the list timestamp without clearing entries, so validation and state tracking
     * still find printers while the next discovery start fetches a new list.
     */
    public void expirePrintersCache() {
        mPrintersCache.expire();
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        if (LOCAL_LOGD) {
            Log.d(LOG_TAG, android.os.Process.myTid() + " onStartPrinterDiscovery(): priority list size=" + priorityList.size() + "existing printers=" + this.getPrinters().size());
        }
        // A non-empty, unexpired cache skips the fetch; an empty cache always fetches, even if it
        // was set only moments ago.
        if (!mPrintersCache.isEmpty() && !mPrintersCache.isExpired()) {
            if (LOCAL_LOGD) {
                Log.d(LOG_TAG, "onStartPrinterDiscovery(): using already discovered printers");
            }
        } else {
            final Message msg = mSessionHandler.obtainMessage(SessionHandler.MSG_GET_PRINTERS, this);
            mSessionHandler.sendMessageDelayed(msg, 0);
        }
    }

    @Override
    public void onStopPrinterDiscovery() {
        if (LOCAL_LOGD) {
            Log.d(LOG_TAG, "onStopPrinterDiscovery()");
        }
    }

    /*
     * A UI application requested print or opened print configuration activity and a previous and discovery was
     * terminated by the application. In the previous session discovery an printer was selected at a print
     * destination. An application requests from print service to validate that the printer is still usable
     * as print destination.The print service notifies the application the discovered printers
     * are available for selection and can be used as print destination
     */
    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
        if (LOCAL_LOGD) {
            Log.d(LOG_TAG, "onValidatePrinters()");
        }
        final List<PrinterInfo> validatedPrinters = new ArrayList<>();
        // Only printers present in the cache are reported back; requested ids the cache lacks are
        // left out, and a null or empty request yields an empty report.
        if (printerIds != null&& !printerIds.isEmpty() && !mPrintersCache.isEmpty()) {
            for (PrinterId printerId : printerIds) {
                if (mPrintersCache.hasPrinter(printerId.getLocalId())) {
                    validatedPrinters.add(mPrintersCache.getPrinter(printerId.getLocalId()));
                }
            }
        }
        if (LOCAL_LOGD) {
            Log.d(LOG_TAG, "onValidatePrinters(): validated " + validatedPrinters.size() + " printers out of " + printerIds.size());
        }
        addPrinters(validatedPrinters);
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        if (LOCAL_LOGD) {
            Log.d(LOG_TAG, "onStartPrinterStateTracking(): printerId="+printerId.toString()+", local="+printerId.getLocalId());
        }
        // Capabilities are fetched again unless the cached entry is younger than 180 seconds and
        // already holds them; a printer missing from the cache is fetched as well.
        if (mPrintersCache.hasPrinter(printerId.getLocalId())) {
            CachedPrinter cachedPrinter = mPrintersCache.getCachedPrinter(printerId.getLocalId());
            if (!cachedPrinter.isExpired() && cachedPrinter.get().getCapabilities() != null) {
                if (LOCAL_LOGD) {
                    Log.d(LOG_TAG, "onStartPrinterStateTracking(): printerId="+printerId.getLocalId()+"; using cached capabilities");
                }
                return;
            }
        }

        final Message msg = mSessionHandler.obtainMessage(SessionHandler.MSG_GET_PRINTER_CAPS, printerId);
        mSessionHandler.sendMessageDelayed(msg, 0);
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
        if (LOCAL_LOGD) {
            Log.d(LOG_TAG, "onStopPrinterStateTracking()");
        }
    }

    @Override
    public void onDestroy() {
        if (LOCAL_LOGD) {
            Log.d(LOG_TAG, "onDestroy()");
        }
    }

    /**
     * Fetches only while discovery is running, and clears mAuthFailed first so a null result from
     * this fetch can resume polling; the result returns through onAddPrinters.
     */
    private void handleGetPrinters() {
        if (LOCAL_LOGD) {
            Log.d(LOG_TAG, "handleGetPrinters(): calling MobilePrintClient.getPrinters() ...");
        }
        if (isPrinterDiscoveryStarted()) {
            mAuthFailed = false;
            final DeviceInfo deviceInfo = new DeviceInfo(mPrintService.getApplicationContext());
            mMobilePrintClient.getPrinters(deviceInfo.getIp(), deviceInfo.getName(), this);
        }
    }

    /**
     * Converts UPPrinterInfo list into PrinterInfo list and caches them.
     * re-sends get printers message for polling when no printers were received.
     */
    private void handleAddPrinters(List<UPPrinterInfo> upPrinters) {
        if (!isPrinterDiscoveryStarted()) {
            if (LOCAL_LOGD) {
                Log.d(LOG_TAG, "handleAddPrinters(): discovery not been started. Ignoring add printers");
            }
            return;
        }
        if (LOCAL_LOGD) {
            Log.d(LOG_TAG, "handleAddPrinters(): UP printer count=" + upPrinters.size());
        }
        // Preference edits for new and removed printers are gathered in one editor and written
        // once, asynchronously, through apply.
        SharedPreferences.Editor editor = mPreferences.edit();

        final List<PrinterInfo> printers = new ArrayList<>();
        final HashMap<String, CachedPrinter> newPrinters = new HashMap<>();
        if (upPrinters != null) {
            for (UPPrinterInfo upPrinterInfo : upPrinters) {
                CachedPrinter cachePrinter;
                // An existing entry is reused as is, keeping any capabilities already attached and
                // its original timestamp; a new printer starts idle, without capabilities.
                if (mPrintersCache.hasPrinter(upPrinterInfo.getId())){
                    cachePrinter = mPrintersCache.getCachedPrinter(upPrinterInfo.getId());
                    if (LOCAL_LOGD) {
                        Log.d(LOG_TAG, "handleAddPrinters(): printerId="+upPrinterInfo.getId()+", re-using existing printer caps");
                    }
                }
                else {
                    cachePrinter = new CachedPrinter(new PrinterInfo.Builder(mPrintService.generatePrinterId(upPrinterInfo.getId())
                            , upPrinterInfo.getName(), PrinterInfo.STATUS_IDLE).build());
                }
                printers.add(cachePrinter.get());
                newPrinters.put(upPrinterInfo.getId(), cachePrinter);

                // Kind and sub-kind are stored under the printer id followed by the resource
                // suffix, e.g. id plus the kind suffix, so other code can read them by id.
                editor.putInt(upPrinterInfo.getId() + mResources.getString(R.string.opts_printer_kind_key), upPrinterInfo.getKind());
                editor.putInt(upPrinterInfo.getId() + mResources.getString(R.string.opts_printer_subkind_key), upPrinterInfo.getSubKind());
            }
        } else {
            Log.i(LOG_TAG, "handleAddPrinters(): found no printers.");
        }

        // Compares the old map with the new result before it is replaced; every cached id missing
        // from the result is dropped from the framework and has its preference keys deleted.
        List<PrinterId> removedPrinterIds = new ArrayList<>();
        for (HashMap.Entry<String, CachedPrinter> old : mPrintersCache.get().entrySet()) {
            if(!newPrinters.containsKey(old.getKey())){
                removedPrinterIds.add(old.getValue().get().getId());
                editor.remove(old.getValue().get().getId().getLocalId() + mResources.getString(R.string.opts_printer_kind_key));
                editor.remove(old.getValue().get().getId().getLocalId() + mResources.getString(R.string.opts_printer_subkind_key));
            }
        }

        editor.apply();

        if(!removedPrinterIds.isEmpty()) {
            removePrinters(removedPrinterIds);
            Log.i(LOG_TAG, "handleAddPrinters(): removed " + removedPrinterIds.size() + " disappeared printers.");
        }

        // Setting the new map also resets the list timestamp, so the list stays fresh for another
        // 180 seconds.
        mPrintersCache.set(newPrinters);
        addPrinters(printers);
        if(LOCAL_LOGD) {
            Log.d(LOG_TAG, "handleAddPrinters(): printers added="+printers.size());
        }
        // Only a null list schedules a retry after 4 seconds; an empty list removes every cached
        // printer and stops polling until discovery starts again.
        if (upPrinters == null && !mAuthFailed && isPrinterDiscoveryStarted()) {
            final Message msg = mSessionHandler.obtainMessage(SessionHandler.MSG_GET_PRINTERS, this);
            mSessionHandler.sendMessageDelayed(msg, GET_PRINTERS_INTERVAL);
        }
    }

    /**
     * Gets printer caps by calling MobilePrintClient.getPrinterCaps
     */
    private void handleGetPrinterCaps(PrinterId printerId) {
        if(LOCAL_LOGD) {
            Log.d(LOG_TAG, "handleGetPrinterCaps(): printerId="+printerId.toString()+", local="+printerId.getLocalId());
        }
        // The result arrives through onAddPrinterCaps with the same local id.
        mMobilePrintClient.getPrinterCaps(printerId.getLocalId(), this);
    }

    /**
     * Converts PrinterCaps to PrinterCapabilitiesInfo and caches them.
     */
    private void handleAddPrinterCaps(AddPrinterCaps addPrinterCaps) {
        if(LOCAL_LOGD) {
            Log.d(LOG_TAG, android.os.Process.myTid() + " handleAddPrinterCaps()");
        }
        // Caps arriving for a printer no longer in the cache, for example one dropped by a later
        // list, are logged and discarded.
        if (addPrinterCaps.printerCaps!=null) {
            final PrinterInfo printer = mPrintersCache.getPrinter(addPrinterCaps.printerId);
            if (printer!=null) {
                if(LOCAL_LOGD) {
                    Log.d(LOG_TAG, "handleAddPrinterCaps(): printerId="+printer.getId().toString()+", local="+printer.getId().getLocalId());
                }

                final PrinterCapabilitiesInfo.Builder builder = new PrinterCapabilitiesInfo.Builder(printer.getId());
                if(addPrinterCaps.printerCaps.papers!=null){
                    for(PrinterCaps.Paper paper : addPrinterCaps.printerCaps.papers){
                        // Papers with an empty name or a non-positive size are skipped; sizes are
                        // scaled by 3.937008 and rounded half up into the mils MediaSize takes,
                        // e.g. 210 gives 826.77 + 0.5, truncated to 827.
                        if(!paper.name.isEmpty() && paper.size.width >0 && paper.size.height > 0) {
                            builder.addMediaSize(new PrintAttributes.MediaSize(paper.id, paper.name, (int) ((paper.size.width * 3.937008d) + 0.5), (int) ((paper.size.height * 3.937008d) + 0.5)), paper.isDefault);
                        }
                        else if(LOCAL_LOGD) {
                            Log.d(LOG_TAG, "handleAddPrinterCaps(): printerId=" + printer.getId().toString() + ", received invalid paper  '"+paper.name+"'");
                        }
                    }
                }
                if(addPrinterCaps.printerCaps.resolutions!=null){
                    for(PrinterCaps.Resolution resolution : addPrinterCaps.printerCaps.resolutions){
                        // Resolutions with a non-positive width or height are skipped; the rest
                        // are passed through with their own id, name and values.
                        if(resolution.size.width > 0 && resolution.size.height > 0){
                            builder.addResolution(new PrintAttributes.Resolution(resolution.id, resolution.name, resolution.size.width, resolution.size.height), resolution.isDefault);
                        }
                    }
                }

                int color = PrintAttributes.COLOR_MODE_MONOCHROME;
                int def = PrintAttributes.COLOR_MODE_MONOCHROME;
                // Color is offered when the printer reports it or when the platform is newer than
                // KitKat; the default is color only when defaults.color is 2, otherwise
                // monochrome.
                if (addPrinterCaps.printerCaps.color || Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    color |= PrintAttributes.COLOR_MODE_COLOR;
                    // Adding color to supported caps requires to set the default color mode.
                    if (2 == addPrinterCaps.printerCaps.defaults.color) {
                        def = PrintAttributes.COLOR_MODE_COLOR;
                    } else {
                        def = PrintAttributes.COLOR_MODE_MONOCHROME;
                    }
                }
                builder.setColorModes(color,def);

                // Duplex modes are set only on API 23 or later; with duplex supported,
                // defaults.duplex 3 selects short edge, 2 long edge, and any other value keeps
                // none.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int duplex = PrintAttributes.DUPLEX_MODE_NONE;
                    int duplexDefault = PrintAttributes.DUPLEX_MODE_NONE;
                    if (addPrinterCaps.printerCaps.duplex) {
                        duplex = PrintAttributes.DUPLEX_MODE_LONG_EDGE | PrintAttributes.DUPLEX_MODE_SHORT_EDGE | PrintAttributes.DUPLEX_MODE_NONE;
                        switch (addPrinterCaps.printerCaps.defaults.duplex) {
                            case 3: {
                                duplexDefault = PrintAttributes.DUPLEX_MODE_SHORT_EDGE;
                            }
                            break;
                            case 2: {
                                duplexDefault = PrintAttributes.DUPLEX_MODE_LONG_EDGE;
                            }
                            break;
                        }
                    }
                    builder.setDuplexModes(duplex, duplexDefault);
                }
                builder.setMinMargins(new PrintAttributes.Margins(0,0,0,0));
                final PrinterCapabilitiesInfo capabilities = builder.build();
                // Copies the cached PrinterInfo with the new capabilities, publishes it so the
                // framework replaces its entry, then re-caches it under a new timestamp so
                // tracking reuses it for 180 seconds.
                final PrinterInfo newInfo =  new PrinterInfo.Builder(printer).setCapabilities(capabilities).build();
                final List<PrinterInfo> printers = new ArrayList<>();
                printers.add(newInfo);
                addPrinters(printers);
                mPrintersCache.addPrinter(newInfo);

                // Persisted synchronously with commit; a JSON failure is only logged, after the
                // printer has already been published and cached.
                try {
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString(addPrinterCaps.printerId + mResources.getString(R.string.opts_printer_caps_key), addPrinterCaps.printerCaps.toJson().toString());
                    editor.commit();
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "handleAddPrinterCaps(): printerId=" + addPrinterCaps.printerId + ", " + e.getMessage());
                }
            }
            else {
                Log.e(LOG_TAG, "handleAddPrinterCaps(): printerId=" + addPrinterCaps.printerId + ". Could not locate the printer in the cache.");
            }
        }
        else {
            Log.e(LOG_TAG, "handleAddPrinterCaps(): printerId=" + addPrinterCaps.printerId + ". Found no printer caps.");
        }
    }

    private void handleRefreshPrinters() {

    }

    /**
     * Called when MobilePrintClient returns the printer list; posting hands it to
     * handleAddPrinters on the main looper.
     */
    @Override
    public void onAddPrinters(final List<UPPrinterInfo> printerInfos) {
        if(LOCAL_LOGD) {
            Log.d(LOG_TAG, android.os.Process.myTid() + " onAddPrinters(): printer count = " + printerInfos.size());
        }
        Message message = mSessionHandler.obtainMessage(SessionHandler.MSG_ADD_PRINTERS, printerInfos);
        mSessionHandler.sendMessage(message);
    }

    /**
     * Called when MobilePrintClient returns a printer's capabilities, possibly null;
     * handleAddPrinterCaps on the main looper checks and applies them.
     */
    @Override
    public void onAddPrinterCaps(String printerId, PrinterCaps printerCaps) {
        AddPrinterCaps arg = new AddPrinterCaps();
        arg.printerId = printerId;
        arg.printerCaps = printerCaps;
        Message message = mSessionHandler.obtainMessage(SessionHandler.MSG_ADD_PRINTER_CAPS, arg);
        mSessionHandler.sendMessage(message);

    }

    /**
     * Holds a value with the time it was last set; set refreshes the time, while get does not.
     */
    private class CacheElement<T> {
        private long mExpiry;
        protected T  mT;
        protected Date mTime;

        public CacheElement(T t, long expiry){
            mT = t;
            mExpiry = expiry;
            mTime = new Date();
        }

        public void set(T t){
            mT = t;
            mTime = new Date();
        }

        public T get() {
            return mT;
        }

        /**
         * Expired once the time since the last set reaches the expiry, e.g. at 180000 ms elapsed
         * for a 180000 ms expiry.
         */
        public boolean isExpired() {
            return (new Date()).getTime() - mTime.getTime() >= mExpiry;
        }

        /**
         * Backdates the timestamp by expiry + 1 ms, e.g. 180001 ms, so isExpired is true at once
         * without touching the value.
         */
        public void expire() {
            Date time = new Date();
            time.setTime(time.getTime() - (mExpiry + 1));
            mTime = time;
        }
    };

    private class CachedPrinter extends CacheElement<PrinterInfo > {
        public CachedPrinter(PrinterInfo printerInfo) {
            super(printerInfo ,CACHE_PRINTERS_EXPIRY);
        }
    }

    private class PrintersCache extends CacheElement<HashMap<String, CachedPrinter > > {

        public PrintersCache(){
            super(new HashMap<String, CachedPrinter>(), CACHE_PRINTERS_EXPIRY);
        }

        public void flush(){
            clear();
            expire();
        }
        public void clear(){
            mT.clear();
        }
        public boolean isEmpty(){
            return mT.isEmpty();
        }

        public boolean hasPrinter(String printerId) {
            return mT.containsKey(printerId);
        }
        /**
         * Wraps the printer in a new CachedPrinter, so its timestamp starts now, replacing any
         * entry with the same local id.
         */
        public void addPrinter(PrinterInfo printerInfo) {
            final CachedPrinter cachePrinter = new CachedPrinter(printerInfo);
            addCachedPrinter(cachePrinter);
        }
        /**
         * Returns null when the id is not cached, which handleAddPrinterCaps relies on to detect
         * stale results.
         */
        public PrinterInfo getPrinter(String printerId) {
            CachedPrinter cachedPrinter = getCachedPrinter(printerId);
            return cachedPrinter != null ? cachedPrinter.get() : null;
        }
        /**
         * Keys by the PrinterId's local id, the same string handleAddPrinters used when generating
         * that id, so both paths address one entry.
         */
        public void addCachedPrinter(CachedPrinter cachedPrinter) {
            mT.put(cachedPrinter.get().getId().getLocalId(), cachedPrinter);
        }
        public CachedPrinter getCachedPrinter(String printerId) {
            return mT.get(printerId);
        }

    }

}

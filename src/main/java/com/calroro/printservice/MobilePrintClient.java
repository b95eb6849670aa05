/*
 * Runs server work on one daemon thread started by the constructor. getPrinters, getPrinterCaps
 * and print queue ICommand objects on a bounded queue, and run() executes them one at a time. On a
 * 401 status, run() refreshes the token and, if that returns 200, executes the command once more.
 * Each print job uploads on its own daemon thread, tracked in mPrintCommands so cancelPrint and
 * shutdown can interrupt it. PIN methods bypass the queue. Server URL and AuthInfo are shared by
 * all these threads.
 */
package com.calroro.printservice;

import android.printservice.PrintJob;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * High-level class to perform all communications with Mobile Print Server
 */
public class MobilePrintClient extends Thread {

    /**
     * Returns the HTTP status code of the command's request, which run() checks for 401.
     */
    private interface ICommand {
        public int execute();
    }

    private class GetPrintersCommand implements ICommand{
        public GetPrintersCommand(String routerIp, String device, MobilePrintApi.IAddPrintersListener listener)
        {
            mIp = routerIp;
            mDevice = device;
            mListener = listener;
        }
        @Override
        public int execute() {
            GetPrinters getPrinters = new GetPrinters(mServerBaseUrl, mAuthInfo.getAccessToken(), mAuthInfo.getUserName());
            getPrinters.setConnectionListener(mConnectionListener);
            List<UPPrinterInfo> printerInfoList = getPrinters.get(mIp, mDevice);
            int statusCode = getPrinters.getHttpResponseStatusCode();
            // On 401 the listener is not called; run() may execute the command again after a token
            // refresh, and if that refresh fails the listener gets no call at all.
            if (HttpURLConnection.HTTP_UNAUTHORIZED != statusCode) {
                mListener.onAddPrinters(printerInfoList);
            }
            return statusCode;
        }
        private MobilePrintApi.IAddPrintersListener mListener;
        private String mIp;
        private String mDevice;
    }

    private class GetPrinterCapsCommand implements ICommand
    {
        public GetPrinterCapsCommand(String printerId, MobilePrintApi.IAddPrinterCapsListener listener)
        {
            mPrinterId = printerId;
            mListener = listener;
        }
        @Override
        public int execute() {
            GetPrinterCaps getPrinterCaps = new GetPrinterCaps(mServerBaseUrl, mAuthInfo.getAccessToken(), mAuthInfo.getUserName());
            getPrinterCaps.setConnectionListener(mConnectionListener);
            PrinterCaps printerCaps = getPrinterCaps.get(mPrinterId);
            // Null capabilities are not reported, so on failure the listener hears nothing; the
            // returned status still lets run() retry a 401.
            if (null != printerCaps) {
                mListener.onAddPrinterCaps(mPrinterId, printerCaps);
            }
            return getPrinterCaps.getHttpResponseStatusCode();
        }
        String mPrinterId;
        MobilePrintApi.IAddPrinterCapsListener mListener;
    }

    private class PrintCommand implements ICommand {
        public PrintCommand(FileInputStream fis, String fileName, PrintInfo printInfo, PrintJob printJob, MobilePrintApi.IPrintEndListener listener)
        {
            mFis = fis;
            mFileName = fileName;
            mPrintInfo = printInfo;
            mPrintJob = printJob;
            mListener = listener;
            mThread = new PrintThread();
        }
        /**
         * Interrupts only the print thread, which checks the flag before uploading and again
         * before each later step.
         */
        public void requestStop()
        {
            mThread.interrupt();
        }
        @Override
        public int execute() {
            mThread.setDaemon(true);
            mThread.start();
            // Because 200 is returned, run() never retries a print; the print thread itself
            // refreshes an expired token and uploads again.
            return HttpURLConnection.HTTP_OK;   // Printing runs in its own thread, so the command itself always succeeds
        }
        private class PrintThread extends Thread
        {
            @Override
            public void run() {
                try {
                    if (!isInterrupted())
                    {
                        // Registered only once this thread runs, so cancelPrint cannot find a job
                        // whose thread has not reached this line; the finally block removes it
                        // again.
                        mPrintCommands.add(PrintCommand.this);
                        // The listener receives -1 when no file name came back from the upload.
                        int printStatus = -1;
                        mUploadFile = new UploadFile(mServerBaseUrl, mAuthInfo.getAccessToken(), mAuthInfo.getUserName());
                        String realFileName = mUploadFile.upload(mFis, mFileName);
                        // Once, as run() does for queued commands: an expired access token is
                        // refreshed and the file uploaded again from its start.
                        if (null == realFileName && HttpURLConnection.HTTP_UNAUTHORIZED == mUploadFile.getHttpResponseStatusCode()
                                && HttpURLConnection.HTTP_OK == getRefreshToken()) {
                            try {
                                // Rewinds the file so the second upload starts from byte 0 instead
                                // of where the failed attempt stopped.
                                mFis.getChannel().position(0);
                                mUploadFile = new UploadFile(mServerBaseUrl, mAuthInfo.getAccessToken(), mAuthInfo.getUserName());
                                realFileName = mUploadFile.upload(mFis, mFileName);
                            } catch (IOException e) {
                                // The file cannot be read again, so the print ends as failed.
                            }
                        }
                        mUploadFile = null;
                        if ((!isInterrupted()))
                        {
                            if (null != realFileName) {
                                mPrintInfo.fileName = realFileName;
                                mSetPrintInfo = new SetPrintInfo(mServerBaseUrl, mAuthInfo.getAccessToken(), mAuthInfo.getUserName());
                                printStatus = mSetPrintInfo.set(mPrintInfo);
                                mSetPrintInfo = null;
                            }
                            if (!isInterrupted())
                            {
                                // A cancelled job gets no onPrintEnd call, since each interrupt
                                // check skips the remaining steps.
                                mListener.onPrintEnd(mPrintJob, printStatus);
                            }
                        }
                    }
                } finally {
                    // Runs even if a step throws, so an ended thread does not stay in
                    // mPrintCommands.
                    mUploadFile = null;
                    mSetPrintInfo = null;
                    mPrintCommands.remove(PrintCommand.this);
                }
            }
        }
        private MobilePrintApi.IPrintEndListener mListener;
        private FileInputStream mFis;
        private String mFileName;
        private PrintInfo mPrintInfo;
        private PrintJob mPrintJob;
        private UploadFile mUploadFile;
        private SetPrintInfo mSetPrintInfo;
        private PrintThread mThread;
    }

    private static final String LOG_TAG = "MobilePrintClient";
    /**
     * Bounds the command queue; put() blocks the caller once 32 commands are waiting.
     */
    private static final int COMMAND_QUEUE_CAPACITY = 32;

    private static boolean LOCAL_LOGD;

    private MobilePrintApi.IConnectionListener mConnectionListener;
    private ArrayBlockingQueue<ICommand> mCommands;
    /**
     * A synchronized Vector, because print threads add and remove themselves while other threads
     * clone it.
     */
    private Vector<PrintCommand> mPrintCommands;
    private boolean mAuthEnabled = false;

    /**
     * Volatile, so setter calls from other threads are seen by the command and print threads on
     * their next request.
     */
    private volatile String mServerBaseUrl;
    private volatile AuthInfo mAuthInfo;
    public void setServerBaseUrl(String url) {
        mServerBaseUrl = url;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        mAuthInfo = authInfo;
    }

    public MobilePrintClient(String serverBaseUrl, AuthInfo authInfo, MobilePrintApi.IConnectionListener connectionListener)
    {
        mCommands = new ArrayBlockingQueue<ICommand>(COMMAND_QUEUE_CAPACITY);
        mPrintCommands = new Vector<PrintCommand>(COMMAND_QUEUE_CAPACITY);
        mServerBaseUrl = serverBaseUrl;
        mAuthInfo = authInfo;
        mConnectionListener = connectionListener;
        // As a daemon, the thread does not keep the process alive; it starts at once, so commands
        // can be queued right after construction.
        setDaemon(true);
        start ();
    }

    public void setAuthEnabled(boolean enabled) {
        mAuthEnabled = enabled;
    }

    public void requestStop()
    {
        interrupt();
    }

    @Override
    public void run() {
        try {
            // Ends on interrupt: take() throws InterruptedException while waiting, or the flag is
            // seen between commands.
            while (!isInterrupted()) {
                ICommand command = mCommands.take();     // Blocking operation!
                int commandStatusCode = command.execute();
                // Only one retry: the status of the second execute is ignored, so a second 401 is
                // not retried.
                if (HttpURLConnection.HTTP_UNAUTHORIZED == commandStatusCode) {
                    if (HttpURLConnection.HTTP_OK == getRefreshToken()) {
                        command.execute();
                    }
                }
            }
        } catch (InterruptedException e) {
        }
        // Stop running subclient print threads
        Vector<PrintCommand> cloneVectorPrintCommands = (Vector<PrintCommand>)mPrintCommands.clone();
        // Iterates over a clone so print threads removing themselves meanwhile do not disturb the
        // loop; each one still registered is interrupted.
        for (PrintCommand printCommand : cloneVectorPrintCommands)
        {
            printCommand.requestStop();
        }
    }

    public void getPrinters(String routerIP, String device, MobilePrintApi.IAddPrintersListener listener) {
        // Without a base URL or an authorized AuthInfo the request is dropped and the listener is
        // never called.
        if (mServerBaseUrl.isEmpty() || mAuthInfo == null || !mAuthInfo.isAuthorized())
            return;
        try {
            // If the caller is interrupted while waiting on a full queue, the command is discarded
            // without notice.
            mCommands.put(new GetPrintersCommand(routerIP, device, listener));
        } catch (InterruptedException e) {
        }
    }

    public void getPrinterCaps (String printerId, MobilePrintApi.IAddPrinterCapsListener listener) {
        if (mServerBaseUrl.isEmpty())
            return;
        try {
            mCommands.put(new GetPrinterCapsCommand(printerId, listener));
        } catch (InterruptedException e) {
        }
    }

    public void print (FileInputStream fis, String fileName, PrintInfo printInfo, PrintJob printJob, MobilePrintApi.IPrintEndListener listener) {

        try {
            mCommands.put(new PrintCommand (fis, fileName, printInfo, printJob, listener));
        } catch (InterruptedException e) {
        }
    }

    public void cancelPrint (PrintJob printJob) {
        Vector<PrintCommand> cloneVectorPrintCommands = (Vector<PrintCommand>)mPrintCommands.clone();
        for (PrintCommand printCommand : cloneVectorPrintCommands)
        {
            // Matches by print job id; every tracked print for that job is stopped.
            if (printCommand.mPrintJob.getId().equals(printJob.getId()))
            {
                printCommand.requestStop();
            }
        }
    }

    /**
     * Runs on the caller's thread rather than the command queue, with no token refresh on 401;
     * returns null when no base URL is set.
     */
    public String getUserPin() {
        if (mServerBaseUrl.isEmpty())
            return null;
        GetUserPin getUserPin = new GetUserPin(mServerBaseUrl, mAuthInfo.getAccessToken(), mAuthInfo.getUserName());
        getUserPin.setConnectionListener(mConnectionListener);
        return getUserPin.get();
    }

    /**
     * Same pattern as getUserPin: synchronous, no retry, and null without a base URL.
     */
    public String setUserPin(String userPin) {
        if (mServerBaseUrl.isEmpty())
            return null;
        SetUserPin setUserPin = new SetUserPin(mServerBaseUrl, mAuthInfo.getAccessToken(), mAuthInfo.getUserName());
        setUserPin.setConnectionListener(mConnectionListener);
        return setUserPin.set(userPin);
    }

    public String calcUserPinHash (String pin) {
        if (mServerBaseUrl.isEmpty())
            return null;
        CalcUserPinHash calcUserPinHash = new CalcUserPinHash(mServerBaseUrl, mAuthInfo.getAccessToken(), mAuthInfo.getUserName());
        calcUserPinHash.setConnectionListener(mConnectionListener);
        return calcUserPinHash.calc(pin);
    }

    /**
     * Sends the current access token, refresh token and rts. On success it writes the three new
     * values into the shared AuthInfo in place, so later commands and print threads use them. Both
     * run() and the print threads call this and compare the returned status with 200.
     */
    private int getRefreshToken() {
        GetRefreshToken getRefreshToken = new GetRefreshToken (mServerBaseUrl, mAuthInfo.getAccessToken(), mAuthInfo.getRefreshToken(), mAuthInfo.getRts());
        getRefreshToken.setConnectionListener(mConnectionListener);
        TokenDescriptor newAuthInfo = getRefreshToken.get();
        if (null != newAuthInfo) {
            mAuthInfo.setAccessToken(newAuthInfo.getAccessToken());
            mAuthInfo.setRefreshToken(newAuthInfo.getRefreshToken());
            mAuthInfo.setRts(newAuthInfo.getRts());
        }
        return getRefreshToken.getHttpResponseStatusCode();
    }
}

/*
 * Holds a result code and message, either set directly or parsed from a stream holding a JSON
 * object whose "code" and "message" members fill them, with all other members skipped. When those
 * members are absent, the code stays CODE_UNDEFINED and the message stays empty.
 */
package com.calroro.printservice;

import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Status {

    private static String LOG_TAG = Status.class.getSimpleName();
    private static boolean LOCAL_LOGD = false;

    /**
     * Code values: 0 for success, -1 for failure, and -2 when no code was read or set.
     */
    public static int CODE_SUCCESS = 0;
    public static int CODE_FAILURE = -1;
    public static int CODE_UNDEFINED = -2;

    private int mCode = CODE_UNDEFINED;
    private String mMessage = "";

    public Status() {
    }

    public Status(InputStream inputStream) throws IOException {
        parse(inputStream);
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * Reads the top-level object member by member and hands each name to readNextValue. The
     * reader, and with it the input stream, is closed whether or not parsing succeeds, and an
     * error while closing is only logged.
     */
    private void parse(InputStream inputStream) throws IOException {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                readNextValue(reader, name);
            }
        }
        finally {
            if (null != reader) {
                try { reader.close(); } catch (IOException e) {
                    Log.e(LOG_TAG, "parse(): " + e.getMessage());
                }
            }
        }
    }

    /**
     * Protected so subclasses can read extra fields. Names are matched exactly and are
     * case-sensitive; the values of other names are skipped.
     */
    protected void readNextValue(JsonReader reader, String name) throws IOException {
        if (name.equals("code")) {
            setCode(reader.nextInt());
        }
        else if (name.equals("message")) {
            setMessage(reader.nextString());
        }
        else {
            reader.skipValue();
        }
    }
}

/*
 * Holds one print submission and writes it as a JSON object with fileName, userId and device
 * strings plus a nested printJob object written by UPPrintJob.
 */
package com.calroro.printservice;

import android.util.JsonWriter;

import java.io.IOException;

public class PrintInfo {
    public String device;
    public String fileName;
    public UPPrintJob printJob;
    public String userId;

    public void toWriter(JsonWriter jsonWriter) throws IOException {

        jsonWriter.beginObject();

        jsonWriter.name("fileName").value(fileName);
        jsonWriter.name("userId").value(userId);
        jsonWriter.name("device").value(device);

        jsonWriter.name("printJob");
        printJob.toWriter(jsonWriter);

        jsonWriter.endObject();
    }
}

/*
 * Reads a GetPrinters JSON body in one streaming pass, appending one UPPrinterInfo for each
 * element of the printerInfos array to a list created in the constructor. parse stores code and
 * message through the inherited Status setters and skips unknown keys. readPrinterInfo copies each
 * known field through a setter and turns the timeStamp text into a Date with a static formatter
 * shared by all instances. Key matching ignores case. Parsing exceptions other than a bad time
 * stamp or a failed close propagate out of the constructor.
 */
package com.calroro.printservice;

import android.util.JsonReader;
import android.util.Log;

import com.nimbusds.jose.util.StandardCharset;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Parse the response JSON stream from the server GetPrinters API.
 */
public class GetPrintersResponse extends Status {

	// Constants --------------------------------------------------------------

	private static final boolean LOCAL_LOGD = false;

	private static final String LOG_TAG = "GetPrintersResponse";


	// Members ----------------------------------------------------------------

	private final ArrayList<UPPrinterInfo> mPrinterInfos;

	/**
	 * The pattern has no zone suffix or fractional seconds and the formatter is pinned to UTC, so
	 * the text is read as UTC clock time. DateFormat.parse does not need to use the whole string,
	 * so any trailing text after the seconds is ignored.
	 */
	private static final SimpleDateFormat dateFormat;
	static
	{
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");	
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	// Accessors --------------------------------------------------------------

	public List<UPPrinterInfo> getPrinterInfos() {
		return mPrinterInfos;
	}


	// Constructors -----------------------------------------------------------

	public GetPrintersResponse(InputStream inputStream) throws IOException {

		this.mPrinterInfos = new ArrayList<UPPrinterInfo>();

		parse(inputStream);
	}


	// Implementation ---------------------------------------------------------

	private void parse (InputStream inputStream) throws IOException {

		JsonReader reader = null;

		try {
			reader = new JsonReader(new InputStreamReader(inputStream, StandardCharset.UTF_8));

			reader.beginObject();

			while (reader.hasNext()) {
				String name = reader.nextName();
				if ("code".equalsIgnoreCase(name)) {
					this.setCode(reader.nextInt());
				} else if ("message".equalsIgnoreCase(name)) {
					this.setMessage(reader.nextString());
				} else if ("printerInfos".equalsIgnoreCase(name)) {
					this.readPrinterInfos(reader);
				} else {
					reader.skipValue();
				}
			}

			reader.endObject();

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "parse(): " + e.getMessage());
				}
			}
		}
	}


	/**
	 * Entries are appended to the list the constructor made, so a repeated printerInfos key adds
	 * to the earlier entries instead of replacing them. An empty array leaves the list empty.
	 */
	private void readPrinterInfos(JsonReader reader) throws IOException {

		reader.beginArray();

		while (reader.hasNext()) {
			this.readPrinterInfo(reader);
		}

		reader.endArray();
	}

	private void readPrinterInfo(JsonReader reader) throws IOException {

		UPPrinterInfo printerInfo = new UPPrinterInfo();

		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("description".equalsIgnoreCase(name)) {
				printerInfo.setDescription(reader.nextString());
			} else if ("id".equalsIgnoreCase(name)) {
				printerInfo.setId(reader.nextString());
			} else if ("location".equalsIgnoreCase(name)) {
				printerInfo.setLocation(reader.nextString());
			} else if ("name".equalsIgnoreCase(name)) {
				printerInfo.setName(reader.nextString());
			} else if ("kind".equalsIgnoreCase(name)) {
				printerInfo.setKind(reader.nextInt());
			} else if ("subKind".equalsIgnoreCase(name)) {
				printerInfo.setSubKind(reader.nextInt());
			} else if ("status".equalsIgnoreCase(name)) {
				printerInfo.setStatus(reader.nextInt());
			} else if ("timeStamp".equalsIgnoreCase(name)) {
				try {
					// On ParseException setTimeStamp is not called, so the printer keeps whatever
					// time stamp UPPrinterInfo starts with. The string has already been consumed,
					// so the reader stays aligned on the next key.
					printerInfo.setTimeStamp(dateFormat.parse(reader.nextString()));
				} catch (ParseException e) {
					// an unparsable time stamp is ignored
				}
			} else if ("hostAddress".equalsIgnoreCase(name)) {
				printerInfo.setHostAddress(reader.nextString());
			} else if ("portNumber".equalsIgnoreCase(name)) {
				printerInfo.setPortNumber(reader.nextInt());
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();
		mPrinterInfos.add(printerInfo);
	}

}

/*
 * Reads a GetPrinterCaps JSON body in one streaming pass into a PrinterCaps that the constructor
 * creates, so getPrinterCaps returns an object even when the body has no caps key. parse walks the
 * top-level object, storing code and message through the inherited Status setters and handing the
 * caps value to readCaps. readCaps passes nested objects and arrays to the readX helpers, and
 * readSize is shared by papers and resolutions. Key matching ignores case, and unknown keys are
 * consumed with skipValue so the reader stays aligned on the next name. Parsing exceptions are not
 * caught and propagate out of the constructor.
 */
package com.calroro.printservice;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Parse the response JSON stream from the server GetPrinterCaps API.
 */
public class GetPrinterCapsResponse extends Status {

	// Constants --------------------------------------------------------------

	private static boolean LOCAL_LOGD;

	private static String LOG_TAG = "GetPrinterCapsRespon";


	// Members ----------------------------------------------------------------
	
	private PrinterCaps mPrinterCaps;

	
	// Accessors --------------------------------------------------------------
	
	public PrinterCaps getPrinterCaps() {
		return mPrinterCaps;
	}


	// Constructors -----------------------------------------------------------
	
	public GetPrinterCapsResponse(InputStream inputStream) throws IOException {

		// Created before parsing, so readCaps and its helpers can assign into it whatever order
		// the keys arrive in.
		this.mPrinterCaps = new PrinterCaps();

		parse(inputStream);
	}


	// Implementation ---------------------------------------------------------

	private void parse (InputStream inputStream) throws IOException {

		JsonReader reader = null;

		try {
			// Decoding is fixed to UTF-8 whatever charset the response declares.
			reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

			reader.beginObject();

			while (reader.hasNext()) {
				String name = reader.nextName();
				// Matching ignores case, so "Code" or "CODE" also set the status code; if a key
				// repeats, the later value wins.
				if ("code".equalsIgnoreCase(name)) {
					this.setCode(reader.nextInt());
				} else if ("message".equalsIgnoreCase(name)) {
					this.setMessage(reader.nextString());
				} else if ("caps".equalsIgnoreCase(name)) {
					this.readCaps(reader);
				} else {
					reader.skipValue();
				}
			}

			reader.endObject();

		} finally {
			if (reader != null) {
				try {
					// Closing the JsonReader also closes the wrapped reader and input stream. A
					// failure here is only logged, so it cannot replace an exception thrown by the
					// parsing above.
					reader.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "parse(): " + e.getMessage());
				}
			}
		}
	}


	/**
	 * Scalar flags are read straight into mPrinterCaps, while nested values go to the helpers. A
	 * value of the wrong type, such as a string for color, makes the reader throw instead of being
	 * skipped.
	 */
	private void readCaps(JsonReader reader) throws IOException {
		reader.beginObject();
		
		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("color".equalsIgnoreCase(name)) {
				mPrinterCaps.color = reader.nextBoolean();
			} else if ("duplex".equalsIgnoreCase(name)) {
				mPrinterCaps.duplex = reader.nextBoolean();
			} else if ("copies".equalsIgnoreCase(name)) {
				mPrinterCaps.copies = reader.nextInt();
			} else if ("orientation".equalsIgnoreCase(name)) {
				mPrinterCaps.orientation = reader.nextInt();
			} else if ("collate".equalsIgnoreCase(name)) {
				mPrinterCaps.collate = reader.nextBoolean();
			} else if ("fitToPage".equalsIgnoreCase(name)) {
				mPrinterCaps.fitToPage = reader.nextBoolean();
			} else if ("defaults".equalsIgnoreCase(name)) {
				this.readDefaults(reader);
			} else if ("securePrint".equalsIgnoreCase(name)) {
				this.readSecurePrint(reader);
			} else if ("papers".equalsIgnoreCase(name)) {
				this.readPapers(reader);
			} else if ("profiles".equalsIgnoreCase(name)) {
				this.readProfiles(reader);
			} else if ("bins".equalsIgnoreCase(name)) {
				this.readBins(reader);
			} else if ("resolutions".equalsIgnoreCase(name)) {
				this.readResolutions(reader);
			} else if ("fax".equalsIgnoreCase(name)) {
				mPrinterCaps.fax = reader.nextBoolean();
			} else {
				reader.skipValue();
			}
		}
		
		reader.endObject();
	}	
	
	
	private void readDefaults(JsonReader reader) throws IOException {
		// A new Defaults replaces any earlier one each time the key appears, so only the last
		// defaults object survives. Unlike the top-level flags, these values are read as integers.
		mPrinterCaps.defaults = mPrinterCaps.new Defaults();
		
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("collate".equalsIgnoreCase(name)) {
				mPrinterCaps.defaults.collate = reader.nextInt();
			} else if ("color".equalsIgnoreCase(name)) {
				mPrinterCaps.defaults.color = reader.nextInt();
			} else if ("copies".equalsIgnoreCase(name)) {
				mPrinterCaps.defaults.copies = reader.nextInt();
			} else if ("duplex".equalsIgnoreCase(name)) {
				mPrinterCaps.defaults.duplex = reader.nextInt();
			} else if ("fitToPage".equalsIgnoreCase(name)) {
				mPrinterCaps.defaults.fitToPage = reader.nextInt();
			} else if ("orientation".equalsIgnoreCase(name)) {
				mPrinterCaps.defaults.orientation = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();

	}

	
	private void readSecurePrint(JsonReader reader) throws IOException {
		// Replaced on each occurrence, as with defaults. pinMin, pinMax and pinStyle are read as
		// integers and the other recognised keys as booleans.
		mPrinterCaps.securePrint = mPrinterCaps.new SecurePrint();
		
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("enable".equalsIgnoreCase(name)) {
				mPrinterCaps.securePrint.enable = reader.nextBoolean();
			} else if ("force".equalsIgnoreCase(name)) {
				mPrinterCaps.securePrint.force = reader.nextBoolean();
			} else if ("pinMin".equalsIgnoreCase(name)) {
				mPrinterCaps.securePrint.pinMin = reader.nextInt();
			} else if ("pinMax".equalsIgnoreCase(name)) {
				mPrinterCaps.securePrint.pinMax = reader.nextInt();
			} else if ("pinStyle".equalsIgnoreCase(name)) {
				mPrinterCaps.securePrint.pinStyle = reader.nextInt();
			} else if ("complexPw".equalsIgnoreCase(name)) {
				mPrinterCaps.securePrint.complexPw = reader.nextBoolean();
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();
	}


	private void readPapers(JsonReader reader) throws IOException {
		
		// The list is replaced each time, so a repeated "papers" key keeps only the last array.
		// As with profiles and bins, a JSON null is consumed and skipped.
		JsonToken token = reader.peek();
		if(token==null || token.equals(JsonToken.NULL)){
			reader.skipValue();
			return;
		}
		mPrinterCaps.papers = new ArrayList<PrinterCaps.Paper>();
		
		reader.beginArray();

		while (reader.hasNext()) {
			this.readPaper(reader);
		}

		reader.endArray();
		
	}

	
	private void readPaper(JsonReader reader) throws IOException {
		
		// Each entry is built locally and added to the list only after its closing brace, so an
		// entry whose parsing throws is never added. It relies on readPapers having created the
		// list first.
		PrinterCaps.Paper paper = mPrinterCaps.new Paper();
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("size".equalsIgnoreCase(name)) {
				// A fresh Size is made for each size key and filled by the shared readSize, the
				// same routine that resolutions use.
				paper.size = mPrinterCaps.new Size();
				this.readSize(reader, paper.size);
			} else if ("id".equalsIgnoreCase(name)) {
				paper.id = reader.nextString();
			} else if ("name".equalsIgnoreCase(name)) {
				paper.name = reader.nextString();
			} else if ("isDefault".equalsIgnoreCase(name)) {
				paper.isDefault = reader.nextBoolean();
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();
		
		mPrinterCaps.papers.add(paper);
	}


	/**
	 * Fills the given Size in place rather than returning one, so the caller decides where the
	 * result is attached. Width and height go through nextInt, so a fractional value such as 1.5
	 * throws instead of being truncated.
	 */
	private void readSize(JsonReader reader, PrinterCaps.Size size) throws IOException {
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("width".equalsIgnoreCase(name)) {
				size.width = reader.nextInt();
			} else if ("height".equalsIgnoreCase(name)) {
				size.height = reader.nextInt();
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();
	}
	

	/**
	 * An array, even an empty one, creates a new profiles list, so an empty array gives an empty
	 * list rather than leaving profiles as it was.
	 */
	private void readProfiles(JsonReader reader) throws IOException {
		
		JsonToken token = reader.peek();
		if(token==null || token.equals(JsonToken.NULL)){
			reader.skipValue();
		} else {
		
			mPrinterCaps.profiles = new ArrayList<PrinterCaps.Profile>();
					
			reader.beginArray();
	
			while (reader.hasNext()) {
				this.readProfile(reader);
			}
	
			reader.endArray();
		}
		
	}

	
	private void readProfile(JsonReader reader) throws IOException {
		
		// As in readPaper, the profile is appended only after its whole object has been read.
		PrinterCaps.Profile profile = mPrinterCaps.new Profile();
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("id".equalsIgnoreCase(name)) {
				profile.id = reader.nextString();
			} else if ("name".equalsIgnoreCase(name)) {
				profile.name = reader.nextString();
			} else if ("isDefault".equalsIgnoreCase(name)) {
				profile.isDefault = reader.nextBoolean();
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();
		
		mPrinterCaps.profiles.add(profile);
	}


	private void readBins(JsonReader reader) throws IOException {
		
		JsonToken token = reader.peek();
		if(token==null || token.equals(JsonToken.NULL)){
			reader.skipValue();
		} else {
			mPrinterCaps.bins = new ArrayList<PrinterCaps.Bin>();
			reader.beginArray();

			while (reader.hasNext()) {
				this.readBin(reader);
			}

			reader.endArray();
		}
	}

	
	private void readBin(JsonReader reader) throws IOException {
		
		// Bins carry the same id, name and isDefault keys as profiles but go into their own list.
		PrinterCaps.Bin bin = mPrinterCaps.new Bin();
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("id".equalsIgnoreCase(name)) {
				bin.id = reader.nextString();
			} else if ("name".equalsIgnoreCase(name)) {
				bin.name = reader.nextString();
			} else if ("isDefault".equalsIgnoreCase(name)) {
				bin.isDefault = reader.nextBoolean();
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();
		
		mPrinterCaps.bins.add(bin);
	}

	
	private void readResolutions(JsonReader reader) throws IOException {
		
		// Like papers, a JSON null is skipped and an array replaces the list on each occurrence.
		JsonToken token = reader.peek();
		if(token==null || token.equals(JsonToken.NULL)){
			reader.skipValue();
			return;
		}
		mPrinterCaps.resolutions = new ArrayList<PrinterCaps.Resolution>();
		
		reader.beginArray();

		while (reader.hasNext()) {
			this.readResolution(reader);
		}

		reader.endArray();
		
	}

	
	private void readResolution(JsonReader reader) throws IOException {
		
		// Mirrors readPaper, including the shared readSize for the size key.
		PrinterCaps.Resolution resolution = mPrinterCaps.new Resolution();
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("size".equalsIgnoreCase(name)) {
				resolution.size = mPrinterCaps.new Size();
				this.readSize(reader, resolution.size);
			} else if ("id".equalsIgnoreCase(name)) {
				resolution.id = reader.nextString();
			} else if ("name".equalsIgnoreCase(name)) {
				resolution.name = reader.nextString();
			} else if ("isDefault".equalsIgnoreCase(name)) {
				resolution.isDefault = reader.nextBoolean();
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();
		
		mPrinterCaps.resolutions.add(resolution);
	}
	

	
}

/*
 * Models a printer's capabilities and converts them to and from org.json objects. The outer
 * fromJson and toJson handle only securePrint, profiles, bins, papers and fax, passing each entry
 * to a nested class's own fromJson or toJson; the other fields are neither read nor written by
 * them. Nested classes are inner, not static, so they are created from within a PrinterCaps
 * instance. Parsing tolerates missing or malformed sections, while serialising always writes the
 * three list arrays.
 */
package com.calroro.printservice;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterCaps {

    public SecurePrint securePrint;
    public List<Profile> profiles;
    public List<Bin> bins;
    public List<Paper> papers;
    public boolean fax;
    public List<Resolution> resolutions;
    public Defaults defaults;
    public int copies;
    public int orientation;
    public boolean collate;
    public boolean duplex;
    public boolean color;
    public boolean fitToPage;

    public class Defaults {
        int copies;
        int orientation;
        int collate;
        int duplex;
        int color;
        int fitToPage;
    }

    /**
     * Shared id, name and isDefault fields for list entries; fromJson requires all three keys and
     * throws JSONException if any is missing.
     */
    public class BaseCaps {
        public String id;
        public String name;
        public boolean isDefault;

        public JSONObject toJson() throws JSONException {
            JSONObject jobj = new JSONObject();
            jobj.put("id", id);
            jobj.put("name", name);
            jobj.put("isDefault", isDefault);
            return jobj;
        }

        public void fromJson(JSONObject jobj) throws JSONException, ParseException {
            id = jobj.getString("id");
            name = jobj.getString("name");
            isDefault = jobj.getBoolean("isDefault");
        }
    }

    // Profile is just base caps with a string id and name.
    // Also keeps the no-op profile name (none).
    public class Profile extends BaseCaps {
        public final String PRINT_PROFILE_NONE = "None";

        public JSONObject toJson() throws JSONException {
            return super.toJson();
        }

        public void fromJson(JSONObject jobj) throws JSONException, ParseException {
            super.fromJson(jobj);
        }
    }

    public class Bin extends BaseCaps {
        public JSONObject toJson() throws JSONException {
            return super.toJson();
        }

        public void fromJson(JSONObject jobj) throws JSONException, ParseException {
            super.fromJson(jobj);
        }
    }

    public class Size {
        public int width;
        public int height;

        public JSONObject toJson() throws JSONException {
            JSONObject jobj = new JSONObject();
            jobj.put("width", width);
            jobj.put("height", height);
            return jobj;
        }

        public void fromJson(JSONObject jobj) throws JSONException, ParseException {
            width = jobj.getInt("width");
            height = jobj.getInt("height");
        }
    }

    /**
     * Adds a nested size object; fromJson throws if size is absent, and toJson needs size to be
     * set.
     */
    public class Paper extends BaseCaps {
        public Size size;

        public JSONObject toJson() throws JSONException {
            JSONObject jobj = super.toJson();
            jobj.put("size", size.toJson());
            return jobj;
        }

        public void fromJson(JSONObject jobj) throws JSONException, ParseException {
            super.fromJson(jobj);
            size = new Size();
            size.fromJson(jobj.getJSONObject("size"));
        }
    }

    public class SecurePrint {
        public boolean enable;
        public boolean force;
        public int pinMin;
        public int pinMax;
        public int pinStyle;
        public boolean complexPw;

        public JSONObject toJson() throws JSONException {
            JSONObject jobj = new JSONObject();

            jobj.put("enable", enable);
            jobj.put("force", force);
            jobj.put("pinMin", pinMin);
            jobj.put("pinMax", pinMax);
            jobj.put("pinStyle", pinStyle);
            jobj.put("complexPw", complexPw);

            return jobj;
        }

        /**
         * All six keys are required; the first missing one throws, leaving the fields read before
         * it set on this object.
         */
        public void fromJson(JSONObject jobj) throws JSONException, ParseException {

            enable = jobj.getBoolean("enable");
            force = jobj.getBoolean("force");
            pinMin = jobj.getInt("pinMin");
            pinMax = jobj.getInt("pinMax");
            pinStyle = jobj.getInt("pinStyle");
            complexPw = jobj.getBoolean("complexPw");
        }
    }

    /**
     * Inherits the BaseCaps conversion, so its toJson and fromJson ignore size.
     */
    public class Resolution extends BaseCaps {
        public Size size;
    }

    /**
     * Each section is parsed in its own try block, and a JSONException only skips that section, so
     * one bad section does not stop the rest. Skipped sections keep their previous values, which
     * are null or false on a new instance.
     */
    public void fromJson(JSONObject printerCapsObject) throws JSONException, ParseException {

        // Secure print
        try {
            JSONObject secPrintObject = printerCapsObject.getJSONObject("securePrint");

            SecurePrint sp = new SecurePrint();
            sp.fromJson(secPrintObject);
            // Assigned only after the whole object is read, so a partly filled SecurePrint is
            // never exposed.
            securePrint = sp;
        } catch (JSONException ex) {

        }

        // Profiles
        ArrayList<Profile> profileList = null;
        try {
            int i;
            JSONArray jsonProfiles = printerCapsObject.getJSONArray("profiles");
            // The list is created at the first element, so an empty profiles array leaves profiles
            // null, not an empty list.
            for (i = 0; i < jsonProfiles.length(); i++) {
                if (profileList == null) {
                    profileList = new ArrayList<Profile>();
                }
                JSONObject jsonProfile = jsonProfiles.getJSONObject(i);
                Profile p = new Profile();
                p.fromJson(jsonProfile);
                profileList.add(p);
            }
            // Reached only when every element parsed; a bad element leaves profiles unchanged.
            // Example: toJson writes null profiles as [], and reading that back gives null again.
            profiles = profileList;
        } catch (JSONException ex) {

        }

        ArrayList<Bin> binList = null;
        try {
            int i;
            JSONArray jsonBins = printerCapsObject.getJSONArray("bins");
            for (i = 0; i < jsonBins.length(); i++) {
                if (binList == null) {
                    binList = new ArrayList<Bin>();
                }
                JSONObject jsonBin = jsonBins.getJSONObject(i);
                Bin b = new Bin();
                b.fromJson(jsonBin);
                binList.add(b);
            }
            // Same rules as profiles: an empty array gives null, and a bad element leaves bins
            // unchanged.
            bins = binList;
        } catch (JSONException ex) {

        }

        // Papers
        papers = new ArrayList<Paper>();
        // Unlike profiles and bins, papers was reset to an empty list just above, so after
        // fromJson it is never null. Example: if one paper lacks its size object, the loop throws
        // and papers stays empty.
        ArrayList<Paper> paperList = null;
        try {
            int i;
            JSONArray jsonPapers = printerCapsObject.getJSONArray("papers");
            for (i = 0; i < jsonPapers.length(); i++) {
                if (paperList == null) {
                    paperList = new ArrayList<Paper>();
                }
                JSONObject jsonPaper = jsonPapers.getJSONObject(i);
                Paper p = new Paper();
                p.fromJson(jsonPaper);
                paperList.add(p);
            }
            if (paperList != null) {
                papers = paperList;
            }

        } catch (JSONException ex) {

        }

        // Fax
        try {
            // A missing or non-boolean fax keeps the previous value.
            fax = printerCapsObject.getBoolean("fax");
        } catch (JSONException ex) {

        }
    }

    /**
     * securePrint is omitted when null, but profiles, bins and papers are always written, as empty
     * arrays when null, and fax always appears.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jobj = new JSONObject();

        // Secure print
        if (securePrint != null) {
            jobj.put("securePrint", securePrint.toJson());
        }

        // Profiles
        JSONArray jArray = new JSONArray();
        if (profiles != null) {
            for (Profile p : profiles) {
                jArray.put(p.toJson());
            }
        }
        jobj.put("profiles", jArray);

        // Bins
        jArray = new JSONArray();
        if (bins != null) {
            for (Bin b : bins) {
                jArray.put(b.toJson());
            }
        }
        jobj.put("bins", jArray);

        // Papers
        jArray = new JSONArray();
        if (papers != null) {
            for (Paper p : papers) {
                jArray.put(p.toJson());
            }
        }
        jobj.put("papers", jArray);

        // Fax
        jobj.put("fax", fax);

        return jobj;
    }

    public PrinterCaps() {

    }

    /**
     * A malformed string throws from the JSONObject constructor; once parsed, section errors are
     * absorbed by fromJson.
     */
    public PrinterCaps(String jsonStringRepresentationOfPrinterCaps) throws JSONException, ParseException {
        JSONObject printerCapsObject = new JSONObject(jsonStringRepresentationOfPrinterCaps);
        fromJson(printerCapsObject);
    }


}

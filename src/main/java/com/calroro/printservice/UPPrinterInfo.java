/*
 * Plain data holder for one printer as reported to the discovery session: identity, display name,
 * description, location, kind and sub-kind codes, status, timestamp and network endpoint, each
 * with a getter and setter.
 */
package com.calroro.printservice;

import java.util.Date;

public class UPPrinterInfo {
    /**
     * Codes for comparison with getKind and getSubKind; the discovery session stores both values
     * per printer in shared preferences.
     */
    public static int PRINTER_KIND_UNI_PRINT=1;
    public static int PRINTER_SUB_KIND_CP1=2;
    public static int PRINTER_SUB_KIND_SECURE=1;
    public static int PRINTER_KIND_STANDARD=0;
    public static int PRINTER_SUB_KIND_FAX=7;
    public static int PRINTER_SUB_KIND_SEND_SECURE=8;

    private String mDescription;
    /**
     * Used by the discovery session as the PrinterId local id, the cache key and the preference
     * key prefix, so it must stay the same for one printer across fetches.
     */
    private String mId;
    private String mName;
    private String mLocation;
    private int mKind;
    private int mSubKind;
    private int mStatus;
    /**
     * Kept as the Date object passed in; the getter returns that same reference.
     */
    private Date mTimeStamp;
    private String mHostAddress;
    private int mPortNumber;
    public String getDescription() {return mDescription;}
    public void setDescription(String description) { mDescription = description;}
    public String getId() {
        return mId;
    }
    public void setId(String id) {
        mId = id;
    }
    public String getLocation() {
        return mLocation;
    }
    public void setLocation(String location) {
        mLocation = location;
    }
    public String getName() {
        return mName;
    }
    public void setName(String name) {
        mName = name;
    }
    public int getKind() { return mKind; }
    public void setKind(int kind) { mKind = kind; }
    public int getSubKind() { return mSubKind; }
    public void setSubKind(int kind) { mSubKind = kind; }
    public int getStatus() { return mStatus; }
    public void setStatus(int status) { mStatus = status; }
    public Date getTimeStamp() { return mTimeStamp; }
    public void setTimeStamp(Date timeStamp) { mTimeStamp = timeStamp; }
    public String getHostAddress() { return mHostAddress; }
    public void setHostAddress(String hostAddress) { mHostAddress = hostAddress; }
    public int getPortNumber() { return mPortNumber; }
    public void setPortNumber(int portNumber) { mPortNumber = portNumber; }

}

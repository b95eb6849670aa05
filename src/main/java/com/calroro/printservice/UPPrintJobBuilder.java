/*
 * Turns an Android print-service job into a UPPrintJob for a cloud printer, drawing on per-printer
 * settings kept in SharedPreferences. Callers set the print job, resources and preferences, then
 * call build. build checks that all three are set and reads the printer kind, sub-kind and a
 * capability string; each is stored under a key made of the printer's local id plus a resource
 * string. It parses the capabilities, fills the ticket from the job's PrintAttributes, advanced
 * options and preferences, then runs the secure-print PIN check and the profile check. Each check
 * throws IllegalArgumentException with a localized message when its requirement is not met.
 */
package com.calroro.printservice;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.printservice.PrintJob;

import com.calroro.printservice.UPPrintJob.CloudJobTicket;
import com.calroro.printservice.UPPrintJob.ColorTicketItem;
import com.calroro.printservice.UPPrintJob.ColorType;
import com.calroro.printservice.UPPrintJob.CopiesTicketItem;
import com.calroro.printservice.UPPrintJob.DpiTicketItem;
import com.calroro.printservice.UPPrintJob.DuplexTicketItem;
import com.calroro.printservice.UPPrintJob.DuplexType;
import com.calroro.printservice.UPPrintJob.MediaSizeTicketItem;
import com.calroro.printservice.UPPrintJob.PageOrientationTicketItem;
import com.calroro.printservice.UPPrintJob.PageOrientationType;
import com.calroro.printservice.UPPrintJob.PageRangeTicketItem;
import com.calroro.printservice.UPPrintJob.PrintTicketSection;
import com.calroro.printservice.UPPrintJob.VendorTicketItem;

import java.text.ParseException;

import org.json.JSONException;

public class UPPrintJobBuilder {

    /**
     * Set through the package-private setters; build refuses to run while any of these three is
     * null.
     */
    SharedPreferences mPreferences;
    PrintJob mPrintJob;
    Resources mResources;

    void setPrintJob(PrintJob printJob) {
        mPrintJob = printJob;
    }

    void setResources(Resources resources) {
        mResources = resources;
    }

    void setPreferences(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    /**
     * Both start at -1. build overwrites them with the stored value, or with -1 when none is
     * stored, and validateProfile compares them with UPPrinterInfo constants.
     */
    int mPrinterKind = -1;
    int mPrinterSubKind = -1;
    PrinterCaps mPrinterCaps;
    String mPinHash;

    /**
     * pinHash may be null or empty, in which case no PIN hash vendor item is added.
     */
    public UPPrintJobBuilder(String pinHash) {
        mPinHash = pinHash;
    }

    /**
     * Each call rereads the preferences and reparses the caps, so stored changes made between
     * calls are picked up. JSONException and ParseException from PrinterCaps are rethrown as
     * IllegalArgumentException carrying their message. A failed PIN or profile check also throws
     * IllegalArgumentException.
     */
    public UPPrintJob build() throws IllegalArgumentException{

        if ( null == mPrintJob ) {
            throw new IllegalArgumentException("PrintJob has not been set");
        }

        if ( null == mResources) {
            throw new IllegalArgumentException("Resources have not been set");
        }

        if ( null == mPreferences ) {
            throw new IllegalArgumentException("Preferences have not been set");
        }

        // Read printer's kind
        //
        mPrinterKind = mPreferences.getInt(
                mPrintJob.getInfo().getPrinterId().getLocalId() + mResources.getString(R.string.opts_printer_kind_key),
                -1);

        // Printer sub-kind
        //
        mPrinterSubKind = mPreferences.getInt(
                mPrintJob.getInfo().getPrinterId().getLocalId() + mResources.getString(R.string.opts_printer_subkind_key),
                -1);

        // Parse printer caps
        //
        String printerCaps = mPreferences.getString(
                mPrintJob.getInfo().getPrinterId().getLocalId() + mResources.getString(R.string.opts_printer_caps_key),
                "");

        // getString returns its default when no caps are stored for this printer id, so the build
        // stops here before PrinterCaps is parsed.
        if ( printerCaps.isEmpty() ) {
            throw new IllegalArgumentException("Printer's caps not found in preferences");
        }

        try {
            mPrinterCaps = new PrinterCaps(printerCaps);
        } catch (JSONException jsonEx) {
            throw new IllegalArgumentException("Invalid printer caps format in prefernces: " + jsonEx.getMessage());
        } catch (ParseException parseEx) {
            throw new IllegalArgumentException("Failed to parse printer caps from preferences: " + parseEx.getMessage());
        }

        // buildTicket must run after mPrinterCaps is assigned above, because getMediaSizeVendorId
        // reads it.
        UPPrintJob upPrintJob = new UPPrintJob();

        //  Inits
        //
        upPrintJob.contentType = "application/pdf";
        // The local id here is the same prefix used for the preference keys above.
        upPrintJob.printerId = mPrintJob.getInfo().getPrinterId().getLocalId();
        upPrintJob.title = mPrintJob.getDocument().getInfo().getName();

        //  Build ticket
        //
        upPrintJob.ticket = buildTicket();

        // Validate SecPrn PIN
        //
        validatePin(upPrintJob);

        // Validate profile for Fax
        //
        validateProfile(upPrintJob);

        return upPrintJob;

    }

    /**
     * Color, duplex, orientation, copies, dpi, page range and media size come from the job's
     * PrintJobInfo and PrintAttributes. Only the vendor items come from advanced options and
     * preferences.
     */
    CloudJobTicket buildTicket() {

        CloudJobTicket ticket = new CloudJobTicket();

        ticket.version = "1.0";

        // Print
        //
        PrintTicketSection printTicket = new PrintTicketSection();

        // Print ticket vendor section
        printTicket.vendor_ticket_item = buildVendorTicketItem();

        PrintJobInfo jobInfo = mPrintJob.getInfo();

        PrintAttributes printAttr = jobInfo.getAttributes();

        // Default is either color or mono
        printTicket.color = new ColorTicketItem();
        printTicket.color.vendor_id = "";
        // Only COLOR_MODE_MONOCHROME maps to monochrome; any other mode becomes STANDARD_COLOR.
        printTicket.color.type = PrintAttributes.COLOR_MODE_MONOCHROME == printAttr.getColorMode() ? ColorType.STANDARD_MONOCHROME : ColorType.STANDARD_COLOR;

        // Default
        // Lollipop does not support duplex option, following default mode is decided
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 duplex stays null and UPPrintJob omits the key. Any duplex mode not
            // listed falls to NO_DUPLEX in the default branch.
            printTicket.duplex = new DuplexTicketItem();
            switch (printAttr.getDuplexMode()) {
                case PrintAttributes.DUPLEX_MODE_NONE:
                    printTicket.duplex.type = DuplexType.NO_DUPLEX;
                    break;
                case PrintAttributes.DUPLEX_MODE_LONG_EDGE:
                    printTicket.duplex.type = DuplexType.LONG_EDGE;
                    break;
                case PrintAttributes.DUPLEX_MODE_SHORT_EDGE:
                    printTicket.duplex.type = DuplexType.SHORT_EDGE;
                    break;
                default:
                    printTicket.duplex.type = DuplexType.NO_DUPLEX;
                    break;
            }
        }

        // The attributes must carry a media size, because it is dereferenced for orientation and
        // size without a null check.
        PrintAttributes.MediaSize pdfMediaSize = printAttr.getMediaSize();

        // Default
        printTicket.page_orientation = new PageOrientationTicketItem();
        // A portrait media size gives PORTRAIT, and any other gives LANDSCAPE.
        printTicket.page_orientation.type = pdfMediaSize.isPortrait() ? PageOrientationType.PORTRAIT : PageOrientationType.LANDSCAPE;

        // Default
        printTicket.copies = new CopiesTicketItem();
        printTicket.copies.copies = jobInfo.getCopies();

        // The resolution is dereferenced directly, so the job's attributes must carry one.
        PrintAttributes.Resolution pdfResolution = printAttr.getResolution();

        // Default
        printTicket.dpi = new DpiTicketItem();
        printTicket.dpi.horizontal_dpi = pdfResolution.getHorizontalDpi();
        printTicket.dpi.vertical_dpi = pdfResolution.getVerticalDpi();
        printTicket.dpi.vendor_id = pdfResolution.getId();

        // When getPages returns null, no page range is set and none is written.
        PageRange[] userPageRanges = jobInfo.getPages();
        if ( null != userPageRanges ) {
            // Only the first range is compared with ALL_PAGES. Otherwise each range becomes one
            // interval with the same zero-based bounds: a user choice of pages 2 to 4 arrives as
            // 1..3 and is written by UPPrintJob as 2..4.
            if ( !userPageRanges[0].equals(PageRange.ALL_PAGES) ) {
                printTicket.page_range = new PageRangeTicketItem();
                printTicket.page_range.interval = new UPPrintJob.PageRange.Interval[userPageRanges.length];
                int intervalIndex = 0;
                for (PageRange pageRange : userPageRanges) {
                    UPPrintJob.PageRange.Interval gcpPageRangeInterval = new UPPrintJob.PageRange.Interval();
                    gcpPageRangeInterval.start = pageRange.getStart();
                    gcpPageRangeInterval.end = pageRange.getEnd();
                    printTicket.page_range.interval[intervalIndex] = gcpPageRangeInterval;
                    intervalIndex++;
                }
            }
        }

        // Default, mils converted to microns
        printTicket.media_size = new MediaSizeTicketItem();
        // Dividing by 3.937008 and adding 0.5 before the int cast rounds to the nearest integer.
        // For example, 8500 gives 2158.99, plus 0.5, truncated to 2159.
        printTicket.media_size.width_microns = (int)((pdfMediaSize.getWidthMils() / 3.937008) + .5f);
        printTicket.media_size.height_microns = (int)((pdfMediaSize.getHeightMils() / 3.937008) + .5f);
        // Uses the rounded width and height together with the orientation. When no listed paper
        // matches exactly, the fixed fallback id is used.
        printTicket.media_size.vendor_id = getMediaSizeVendorId(printTicket.media_size.width_microns, printTicket.media_size.height_microns, pdfMediaSize.isPortrait());

        ticket.print = printTicket;

        return ticket;

    }

    /**
     * A non-empty per-job advanced option wins. A null or empty option falls back to the
     * per-printer preference. Items are ordered force paper size, profile, bin, fax number, then
     * PIN hash. The counting pass and the filling pass must test the same conditions, or the array
     * gets null slots or an out-of-bounds index.
     */
    private VendorTicketItem[] buildVendorTicketItem() {

        // Each value is replaced by the job's advanced option, or, when that is null or empty, by
        // the printer's preference stored under local id plus option key.
        String forcePaperSize = null;
        String profile = null;
        String bin = null;
        String faxNumber = null;

        String selectedPrinterId = mPrintJob.getInfo().getPrinterId().getLocalId();

        forcePaperSize = mPrintJob.getAdvancedStringOption(mResources.getString(R.string.opts_force_paper_size_key));
        if ( forcePaperSize == null || forcePaperSize.isEmpty() ) {
            // The preference defaults to true, so with neither an option nor a stored setting the
            // value is "1". After this block forcePaperSize is never null, so the array always has
            // at least one element.
            boolean forcePage = mPreferences.getBoolean(
                    selectedPrinterId + mResources.getString(R.string.opts_force_paper_size_key), true );
            forcePaperSize = forcePage ? "1" : "0";
        }

        profile = mPrintJob.getAdvancedStringOption(mResources.getString(R.string.opts_profile_key));
        if ( profile == null || profile.isEmpty() ) {
            profile = mPreferences.getString(
                    selectedPrinterId + mResources.getString(R.string.opts_profile_key), "" );
        }

        bin = mPrintJob.getAdvancedStringOption(mResources.getString(R.string.opts_bin_key));
        if ( bin == null || bin.isEmpty() ) {
            bin = mPreferences.getString(
                    selectedPrinterId + mResources.getString(R.string.opts_bin_key), "" );
        }

        faxNumber = mPrintJob.getAdvancedStringOption(mResources.getString(R.string.opts_fax_number_key));
        if ( faxNumber == null || faxNumber.isEmpty() ) {
            faxNumber = mPreferences.getString(
                    selectedPrinterId + mResources.getString(R.string.opts_fax_number_key), "" );
        }

        // For example, with a profile and a PIN hash but an empty bin and fax number, the count is
        // 3: force paper size, profile, hash.
        int vendorTicketItemCount = 0;

        if ( null != forcePaperSize )  {
            vendorTicketItemCount = 1;
        }

        if ( null != profile && !profile.isEmpty()) {
            vendorTicketItemCount++;
        }

        if ( null != bin && !bin.isEmpty()) {
            vendorTicketItemCount++;
        }

        if ( null != faxNumber && !faxNumber.isEmpty()) {
            vendorTicketItemCount++;
        }

        if ( null != mPinHash && !mPinHash.isEmpty() ) {
            vendorTicketItemCount++;
        }

        VendorTicketItem[] vendorTicketItems = null;

        if ( vendorTicketItemCount > 0) {

            vendorTicketItems = new VendorTicketItem[vendorTicketItemCount];

            int itemIndex = 0;

            if (null != forcePaperSize) {
                vendorTicketItems[itemIndex] = new VendorTicketItem();
                vendorTicketItems[itemIndex].id = VendorTicketItem.FORCE_PAPER_SIZE_ID;
                vendorTicketItems[itemIndex].value = forcePaperSize;
                itemIndex++;
            }

            if ( null != profile && !profile.isEmpty() ) {
                vendorTicketItems[itemIndex] = new VendorTicketItem();
                vendorTicketItems[itemIndex].id = VendorTicketItem.PRINT_PROFILE_ID;
                vendorTicketItems[itemIndex].value = profile;
                itemIndex++;
            }

            if ( null != bin && !bin.isEmpty() ) {
                vendorTicketItems[itemIndex] = new VendorTicketItem();
                vendorTicketItems[itemIndex].id = VendorTicketItem.BIN_ID;
                vendorTicketItems[itemIndex].value = bin;
                itemIndex++;
            }

            if ( null != faxNumber && !faxNumber.isEmpty() ) {
                vendorTicketItems[itemIndex] = new VendorTicketItem();
                vendorTicketItems[itemIndex].id = VendorTicketItem.FAX_NUMBER_ID;
                vendorTicketItems[itemIndex].value = faxNumber;
                itemIndex++;
            }

            // This is the last slot, so itemIndex is not advanced after it.
            if ( null != mPinHash && !mPinHash.isEmpty() ) {
                vendorTicketItems[itemIndex] = new VendorTicketItem();
                vendorTicketItems[itemIndex].id = VendorTicketItem.SECURE_PRINT_PIN_HASH_ID;
                vendorTicketItems[itemIndex].value = mPinHash;
            }

        }

        return vendorTicketItems;
    }

    /**
     * Landscape dimensions are swapped before comparing, so landscape 300 by 200 is checked
     * against papers as 200 by 300. The first paper whose width and height are exactly equal wins,
     * so a size off by one unit gets the fallback.
     */
    private String getMediaSizeVendorId(int mediaSizeWidthMicrons, int mediaSizeHeightMicrons, boolean isPortrait) {

        // Returned unchanged when the caps or their paper list are null, or when no paper matches.
        String vendorId = "32767";

        if (null != mPrinterCaps
                && null != mPrinterCaps.papers) {

            if (!isPortrait) {
                int tmp = mediaSizeWidthMicrons;
                mediaSizeWidthMicrons = mediaSizeHeightMicrons;
                mediaSizeHeightMicrons = tmp;
            }

            for (PrinterCaps.Paper paper : mPrinterCaps.papers) {
                if (paper.size.width == mediaSizeWidthMicrons
                        && paper.size.height == mediaSizeHeightMicrons) {
                    vendorId = paper.id;
                    break;
                }
            }
        }

        return vendorId;
    }

    /**
     * Passes when the vendor items hold a PIN hash item with a non-empty value, or when the caps
     * do not mark secure print as both enabled and forced. Otherwise it throws with the
     * err_no_secprn_password message. build assigns mPrinterCaps before calling this, so the caps
     * branch runs whenever no PIN was found.
     */
    private void validatePin(UPPrintJob printJob) throws IllegalArgumentException {

        boolean pinFound = false;

        // If the job has pin, return
        //
        CloudJobTicket cloudJobTicket = printJob.ticket;
        VendorTicketItem[] vendors = cloudJobTicket.print.vendor_ticket_item;
        if ( null != vendors && vendors.length > 0) {
            for( VendorTicketItem vendor :  vendors) {
                if ( vendor.id == VendorTicketItem.SECURE_PRINT_PIN_HASH_ID ) {
                    // Stops at the first PIN hash item; the builder adds at most one.
                    pinFound = !vendor.value.isEmpty();
                    break;
                }
            }
        }

        // Also return if secure printing is not required
        //
        if ( !pinFound && mPrinterCaps != null ) {
            // Secure print counts as required only when securePrint is present, enabled and
            // forced; any other combination passes.
            pinFound = !( mPrinterCaps.securePrint != null
                    && mPrinterCaps.securePrint.enable
                    && mPrinterCaps.securePrint.force );
        }

        if ( !pinFound) {
            throw new IllegalArgumentException(this.mResources.getString(R.string.err_no_secprn_password));
        }

    }

    /**
     * Requires a non-empty profile vendor item only for UNI_PRINT printers whose sub-kind is fax
     * or send-secure; any other kind or sub-kind returns without checking. The builder adds a
     * profile item only when its value is non-empty. When the item is missing, this throws with
     * the err_no_profile message.
     */
    private void validateProfile(UPPrintJob printJob) throws IllegalArgumentException {

        boolean profileFound = false;

        // Profile is only required for Uni Print printers
        //
        if (mPrinterKind != UPPrinterInfo.PRINTER_KIND_UNI_PRINT ) {
            return;
        }

        // if not fax or send secure, return
        //
        if (mPrinterSubKind != UPPrinterInfo.PRINTER_SUB_KIND_FAX &&
                mPrinterSubKind != UPPrinterInfo.PRINTER_SUB_KIND_SEND_SECURE) {
            return;
        }

        CloudJobTicket cloudJobTicket = printJob.ticket;
        VendorTicketItem[] vendors = cloudJobTicket.print.vendor_ticket_item;
        if ( null != vendors && vendors.length > 0) {
            for( VendorTicketItem vendor :  vendors) {
                if ( vendor.id == VendorTicketItem.PRINT_PROFILE_ID &&
                        !vendor.value.isEmpty()) {
                    profileFound = true;
                    break;
                }
            }
        }

        if ( !profileFound ) {
            throw new IllegalArgumentException(this.mResources.getString(R.string.err_no_profile));
        }

    }

}

/*
 * Serializes a print job and its cloud job ticket as JSON through an android.util.JsonWriter that
 * the caller supplies. toWriter opens the top-level object and writes the job fields. It then
 * descends through writeTicket and writeTicketPrint, which call one helper per ticket item in a
 * fixed order, and each helper writes its key only when its item is present. The nested static
 * classes are public-field holders for ticket items and printer option lists, plus string
 * constants used as item values. Callers fill the fields first and then call toWriter, which
 * writes one complete object per call.
 */
package com.calroro.printservice;

import android.util.JsonWriter;

import java.io.IOException;

/**
 * UPPrintJobBuilder.build fills these public fields, and nothing here checks them before they are
 * written.
 */
public class UPPrintJob {

    public String contentType;
    public String printerId;
    public String title;
    public CloudJobTicket ticket;

    /**
     * Writes one JSON object with keys printerId, title, contentType and ticket, in that order.
     * The writer must be where a value is allowed, such as at top level or right after a name.
     * ticket must be non-null because writeTicket reads its fields directly and would throw
     * NullPointerException.
     */
    public void toWriter(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("printerId").value(printerId);
        writer.name("title").value(title);
        writer.name("contentType").value(contentType);
        writer.name("ticket");
        writeTicket(writer, ticket);
        writer.endObject();
    }

    /**
     * Writes the ticket as an object holding version and print. print must also be non-null, since
     * writeTicketPrint dereferences it.
     */
    private void writeTicket(JsonWriter writer, CloudJobTicket ticket) throws IOException {
        writer.beginObject();
        writer.name("version").value(ticket.version);
        writer.name("print");
        writeTicketPrint(writer, ticket.print);
        writer.endObject();
    }

    /**
     * Writes print-section keys in this order: vendor items, color, duplex, page orientation, page
     * range, copies, dpi, media size. Each helper skips an absent item, so an all-null section
     * yields an empty object. The collate, reverse_order, fit_to_page and margin fields of
     * PrintTicketSection are not written here, so values set in them never reach the JSON.
     */
    private void writeTicketPrint(JsonWriter writer, PrintTicketSection ticket) throws IOException {
        writer.beginObject();
        writeVendor(writer, ticket.vendor_ticket_item);
        writeColor(writer, ticket.color);
        writeDuplex(writer, ticket.duplex);
        writePageOrientation(writer, ticket.page_orientation);
        writePageRange(writer, ticket.page_range);
        writeCopies(writer, ticket.copies);
        writeDpi(writer, ticket.dpi);
        writeMediaSize(writer, ticket.media_size);
        writer.endObject();
    }

    private void writeVendor(JsonWriter writer, VendorTicketItem[] vendor) throws IOException {
        // A null array and an empty array both leave out the vendor_ticket_item key entirely,
        // rather than writing an empty array.
        if (null != vendor && vendor.length > 0) {
            writer.name("vendor_ticket_item");
            writer.beginArray();
            // Every element must be non-null because writeVendorItem reads item.id and item.value
            // directly. Array order is kept in the output.
            for (VendorTicketItem item : vendor) {
                writeVendorItem(writer, item);
            }
            writer.endArray();
        }
    }

    private void writeVendorItem(JsonWriter writer, VendorTicketItem item) throws IOException {
        writer.beginObject();
        writer.name("id").value(item.id);
        writer.name("value").value(item.value);
        writer.endObject();
    }

    /**
     * Color is written as an object with vendor_id and type. The builder always sets vendor_id to
     * an empty string, so that key is present even when it carries no vendor choice.
     */
    private void writeColor(JsonWriter writer, ColorTicketItem color) throws IOException {
        if (null != color) {
            writer.name("color");
            writer.beginObject();
            writer.name("vendor_id").value(color.vendor_id);
            writer.name("type").value(color.type);
            writer.endObject();
        }
    }

    /**
     * The builder leaves duplex null below API 23, so on those devices the duplex key is omitted.
     */
    private void writeDuplex(JsonWriter writer, DuplexTicketItem duplex) throws IOException {
        if (null != duplex) {
            writer.name("duplex");
            writer.beginObject();
            writer.name("type").value(duplex.type);
            writer.endObject();
        }
    }

    private void writePageOrientation(JsonWriter writer, PageOrientationTicketItem pageOrientation) throws IOException {
        if (null != pageOrientation) {
            writer.name("page_orientation");
            writer.beginObject();
            writer.name("type").value(pageOrientation.type);
            writer.endObject();
        }
    }

    /**
     * When a page range is present, its interval array must be non-null because the loop iterates
     * it directly. The builder creates one interval per user range.
     */
    private void writePageRange(JsonWriter writer, PageRangeTicketItem pageRange) throws IOException {
        if (null != pageRange) {
            writer.name("page_range");
            writer.beginObject();
            writer.name("interval");
            writer.beginArray();
            for (PageRange.Interval interval: pageRange.interval) {
                writeInterval(writer, interval);
            }
            writer.endArray();
            writer.endObject();
        }
    }

    private void writeInterval(JsonWriter writer, PageRange.Interval interval) throws IOException {
        // For example, an interval with start 0 and end 4 (the first five pages) is written as
        // start 1 and end 5.
        writer.beginObject();
        // Map zero-based internal pages to 1-based ticket pages
        writer.name("start").value(interval.start+1);
        writer.name("end").value(interval.end+1);
        writer.endObject();
    }

    /**
     * Writes the count nested as copies inside copies, passing the int through unchanged,
     * including zero.
     */
    private void writeCopies(JsonWriter writer, CopiesTicketItem copies) throws IOException {
        if (null != copies) {
            writer.name("copies");
            writer.beginObject();
            writer.name("copies").value(copies.copies);
            writer.endObject();
        }
    }

    /**
     * Writes both resolutions as ints, followed by the vendor_id string. The builder fills all
     * three from the job's PrintAttributes.Resolution.
     */
    private void writeDpi(JsonWriter writer, DpiTicketItem dpi) throws IOException {
        if (null != dpi) {
            writer.name("dpi");
            writer.beginObject();
            writer.name("horizontal_dpi").value(dpi.horizontal_dpi);
            writer.name("vertical_dpi").value(dpi.vertical_dpi);
            writer.name("vendor_id").value(dpi.vendor_id);
            writer.endObject();
        }
    }

    /**
     * is_continuous_feed is always written, as false unless it was set. vendor_id is either the id
     * the builder looked up in the printer caps or its fixed fallback.
     */
    private void writeMediaSize(JsonWriter writer, MediaSizeTicketItem mediaSize) throws IOException {
        if (null != mediaSize) {
            writer.name("media_size");
            writer.beginObject();
            writer.name("width_microns").value(mediaSize.width_microns);
            writer.name("height_microns").value(mediaSize.height_microns);
            writer.name("is_continuous_feed").value(mediaSize.is_continuous_feed);
            writer.name("vendor_id").value(mediaSize.vendor_id);
            writer.endObject();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  cloud_job_ticket
    //////////////////////////////////////////////////////////////////////////////////
    public static class CloudJobTicket {

        /**
         * Written verbatim as the ticket's version key; the builder sets it to "1.0".
         */
        public String version;
        public PrintTicketSection print;

    }

    //////////////////////////////////////////////////////////////////////////////////
    //  printTicketSection
    //////////////////////////////////////////////////////////////////////////////////
    public static class PrintTicketSection {

        public VendorTicketItem[] vendor_ticket_item;
        public ColorTicketItem color;
        public DuplexTicketItem duplex;
        public PageOrientationTicketItem page_orientation;
        public PageRangeTicketItem page_range;
        public CopiesTicketItem copies;
        /**
         * writeTicketPrint never serializes this field, nor reverse_order, fit_to_page or margin
         * below.
         */
        public CollateTicketItem collate;
        public ReverseOrderTicketItem reverse_order;
        public DpiTicketItem dpi;
        public MediaSizeTicketItem media_size;
        public FitToPageTicketItem fit_to_page;
        public MarginsTicketItem margin;

    }

    //////////////////////////////////////////////////////////////////////////////////
    //  vendor_ticket_item
    //////////////////////////////////////////////////////////////////////////////////
    public static class VendorTicketItem {

        /**
         * Values for VendorTicketItem.id. The builder assigns these fields directly as item ids.
         */
        public static String FORCE_PAPER_SIZE_ID =  "force_paper_size";
        public static String PRINT_PROFILE_ID = "print_profile";
        public static String BIN_ID = "bin";
        public static String SECURE_PRINT_PIN_ID = "secure_print_pin";
        public static String SECURE_PRINT_PIN_HASH_ID = "secure_print_pin_hash";
        public static String FAX_NUMBER_ID = "fax_number";

        public String id;
        public String value;

    }

    //////////////////////////////////////////////////////////////////////////////////
    //  color
    //////////////////////////////////////////////////////////////////////////////////
    public static class ColorTicketItem {

        public String vendor_id;
        public String type;

    }

    //////////////////////////////////////////////////////////////////////////////////
    //  duplex
    //////////////////////////////////////////////////////////////////////////////////
    public static class DuplexTicketItem {

        public String type;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  page_orientation
    //////////////////////////////////////////////////////////////////////////////////
    public static class PageOrientationTicketItem {
        public String type;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  page_range
    //////////////////////////////////////////////////////////////////////////////////
    public static class PageRangeTicketItem {
        /**
         * Each interval holds zero-based start and end values, and writeInterval shifts both up by
         * one when writing.
         */
        public PageRange.Interval[] interval;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  copies
    //////////////////////////////////////////////////////////////////////////////////
    public static class CopiesTicketItem {
        public int copies;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  collate
    //////////////////////////////////////////////////////////////////////////////////
    public static class CollateTicketItem {
        public boolean collate;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  reverse_order
    //////////////////////////////////////////////////////////////////////////////////
    public static class ReverseOrderTicketItem {
        public boolean reverse_order;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  dpi
    //////////////////////////////////////////////////////////////////////////////////
    public static class DpiTicketItem {
        public String vendor_id;
        public int horizontal_dpi;
        public int vertical_dpi;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  media_size
    //////////////////////////////////////////////////////////////////////////////////
    public static class MediaSizeTicketItem {
        public int width_microns;
        public int height_microns;
        /**
         * Defaults to false and is always written, so an unset value still appears in the JSON as
         * false.
         */
        public boolean is_continuous_feed = false;
        public String vendor_id;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  fit_to_page
    //////////////////////////////////////////////////////////////////////////////////
    public static class FitToPageTicketItem {
        public String type;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  margins
    //////////////////////////////////////////////////////////////////////////////////
    public static class MarginsTicketItem {
        public int top_microns;
        public int right_microns;
        public int bottom_microns;
        public int left_microns;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  page_range interval
    //////////////////////////////////////////////////////////////////////////////////
    public static class PageRange {
        public static class Interval {
            /**
             * Zero-based page indices copied from android.print.PageRange, inclusive at both ends.
             */
            public int start;
            public int end;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  page_orientation
    //////////////////////////////////////////////////////////////////////////////////
    public static class PageOrientationType {
        /**
         * String values for PageOrientationTicketItem.type. The builder chooses only PORTRAIT or
         * LANDSCAPE, based on the media size.
         */
        public static final String AUTO = "AUTO";
        public static final String PORTRAIT = "PORTRAIT";
        public static final String LANDSCAPE = "LANDSCAPE";
    }

    public static class PageOrientation {
        public Option[] option;

        /**
         * A non-static inner class, so creating an instance needs an enclosing PageOrientation
         * object. is_default starts false.
         */
        public class Option {
            public PageOrientationType type;
            public boolean is_default = false;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  duplex
    //////////////////////////////////////////////////////////////////////////////////
    public static class DuplexType {
        /**
         * String values for DuplexTicketItem.type. The builder maps each Android duplex mode to
         * one of these and falls back to NO_DUPLEX.
         */
        public static final String NO_DUPLEX = "NO_DUPLEX";
        public static final String LONG_EDGE = "LONG_EDGE";
        public static final String SHORT_EDGE = "SHORT_EDGE";
    }

    public static class Duplex {
        public Option[] option;

        public static class Option {
            /**
             * Defaults to the same string as DuplexType.NO_DUPLEX.
             */
            public String type = "NO_DUPLEX";
            public boolean is_default = false;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  fit_to_page
    //////////////////////////////////////////////////////////////////////////////////
    public static class FitToPage {

        public Option option;

        public class Option {
            public FitToPageType type;
            public boolean is_default = false;
        }
    }

    /**
     * Type of FitToPage.Option; the ticket writer serializes no fit-to-page value.
     */
    public enum FitToPageType {
        NO_FITTING,
        FIT_TO_PAGE,
        GROW_TO_PAGE,
        SHRINK_TO_PAGE,
        FILL_PAGE
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  color
    //////////////////////////////////////////////////////////////////////////////////
    public static class Color {

        public Option[] option;

        /**
         * A static option entry carrying a display name, a color type and an is_default flag that
         * starts false.
         */
        public static class Option {

            public String vendor_id;
            public ColorType type;
            public String custom_display_name;
            public boolean is_default = false;

        }

    }

    public class ColorType {

        /**
         * String values for ColorTicketItem.type, of which the builder uses only
         * STANDARD_MONOCHROME and STANDARD_COLOR.
         */
        public static final String AUTO = "AUTO";
        public static final String STANDARD_COLOR = "STANDARD_COLOR";
        public static final String STANDARD_MONOCHROME = "STANDARD_MONOCHROME";
        public static final String CUSTOM_COLOR = "CUSTOM_COLOR";
        public static final String CUSTOM_MONOCHROME = "CUSTOM_MONOCHROME";

    }
}

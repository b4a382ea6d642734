/*
 * Reads an XMLTV document with an Android pull parser in relaxed mode and builds a TvListing of
 * channels and programmes. parse requires the first event to be a tv start tag. parseTvListings
 * then walks the rest of the stream and hands each channel or programme start tag to its own
 * method, which consumes events up to that element's end tag. A channel or programme that fails is
 * logged and skipped, so one bad element does not drop the rest. Programme times come from the
 * start and stop attributes, read with the shared DATE_FORMAT.
 */
package com.zallalio.xmltv;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse an XML File in XMLTV Format
 */
public class XmlTvParser {

    /**
     * Reads XMLTV timestamps as 14 digits for year, month, day, hours, minutes and seconds, then a
     * space and a numeric offset such as +0100.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss Z");

    // Start of tags
    private static final String TAG_TV = "tv";
    /**
     * Element and attribute names are compared case-insensitively in the parse methods; only
     * TAG_TV is matched exactly, in parse.
     */
    private static final String TAG_PROGRAM = "programme";
    private static final String TAG_CHANNEL = "channel";
    private static final String TAG_DISPLAY_NAME = "display-name";
    private static final String TAG_TITLE = "title";
    private static final String TAG_DESC = "desc";
    private static final String TAG_CATEGORY = "category";

    // Start of Attributes
    private static final String ATTR_ID = "id";
    private static final String ATTR_CHANNEL = "channel";
    private static final String ATTR_START = "start";
    private static final String ATTR_STOP = "stop";

    private XmlTvParser() {
        // Prevent from instantiating
    }

    /**
     * Parse an XML stream in XMLTV Format and return a new {@link TvListing}
     *
     * @param inputStream The inputStream to read from
     * @return A new {@link TvListing}, or null if reading failed
     */
    public static TvListing parse(InputStream inputStream) {
        TvListing listings = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Relaxed mode lets the parser tolerate some malformed XML instead of failing on it.
            parser.setFeature(Xml.FEATURE_RELAXED, true);
            // A null encoding lets the pull parser work out the encoding from the stream itself.
            parser.setInput(inputStream, null);

            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && TAG_TV.equals(parser.getName())) {
                listings = parseTvListings(parser);
            } else {
                // This is an Error rather than an exception, so the catch below does not handle it
                // and it reaches the caller.
                throw new Error("inputStream does not contain a xml tv description");
            }

        } catch (XmlPullParserException | IOException e) {
            // Only failures before the root tag end up here, since parseTvListings catches its
            // own; listings then stays null and parse returns null.
            e.printStackTrace();
        }
        return listings;
    }

    private static TvListing parseTvListings(XmlPullParser parser) {
        List<XmlTvChannel> channels = new ArrayList<>();
        List<XmlTvProgram> programs = new ArrayList<>();

        try {

            // Start tags are dispatched by name. The element methods consume events up to their
            // own end tag, so child tags such as title are normally not seen at this level.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {

                // Caught per element: a channel without id or display-name, or a programme with an
                // unparseable time, is logged and skipped while the loop goes on.
                try {

                    if (parser.getEventType() == XmlPullParser.START_TAG && TAG_CHANNEL.equalsIgnoreCase(parser.getName())) {
                        channels.add(parseChannel(parser));
                    }

                    if (parser.getEventType() == XmlPullParser.START_TAG && TAG_PROGRAM.equalsIgnoreCase(parser.getName())) {

                        programs.add(parseProgram(parser));
                    }

                } catch (Exception e) {
                    Log.e("XmlParser", e.toString());
                }

            }

        } catch (Exception e) {
            Log.e("XmlParser", e.toString());
        }

        return new TvListing(channels, programs);
    }

    private static XmlTvChannel parseChannel(XmlPullParser parser) throws IOException, XmlPullParserException {
        String channelId = null;

        // If the id attribute appears more than once, the last value wins.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);
            if (ATTR_ID.equalsIgnoreCase(attributeName)) {
                channelId = attributeValue;
            }
        }

        String channelName = null;
        // Only the first display-name is kept; nextText moves the parser to that tag's end, and
        // any other child start tags are passed over.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (TAG_DISPLAY_NAME.equalsIgnoreCase(parser.getName()) && channelName == null) {
                    channelName = parser.nextText();
                }
                continue;
            }

            // getName is checked before the event type; on text events it returns null, which
            // equalsIgnoreCase treats as no match.
            if (TAG_CHANNEL.equalsIgnoreCase(parser.getName())
                    && parser.getEventType() == XmlPullParser.END_TAG) {
                break;
            }
        }

        // The check runs after the loop, so the parser is already past this channel's end tag when
        // the exception is thrown and the caller can carry on with the next element.
        if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(channelName)) {
            throw new IllegalArgumentException("id and display-name can not be null.");
        }
        return new XmlTvChannel(channelId, channelName);
    }

    private static XmlTvProgram parseProgram(XmlPullParser parser) throws IOException, XmlPullParserException, ParseException {
        String channelId = null;
        // Both times start as the current moment, so a programme without a start or stop attribute
        // still gets a time.
        Calendar startTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();

        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);
            if (ATTR_CHANNEL.equalsIgnoreCase(attributeName)) {
                channelId = attributeValue;
            } else if (ATTR_START.equalsIgnoreCase(attributeName)) {
                // A malformed time throws before any child element is read; the caller logs it,
                // and its loop then passes over this programme's children because they are neither
                // channel nor programme tags.
                Date date = DATE_FORMAT.parse(attributeValue);
                startTime.setTime(date);
            } else if (ATTR_STOP.equalsIgnoreCase(attributeName)) {
                Date date = DATE_FORMAT.parse(attributeValue);
                endTime.setTime(date);
            }
        }

        String title = null;
        String description = "";
        List<String> categoryList = new ArrayList<>();

        while (parser.next() != XmlPullParser.END_DOCUMENT) {

            String tagName = parser.getName();

            // A repeated title or desc overwrites the earlier one, while every category is
            // collected in order.
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (TAG_TITLE.equalsIgnoreCase(parser.getName())) {
                    title = parser.nextText();
                } else if (TAG_DESC.equalsIgnoreCase(tagName)) {
                    // TODO: Get locale of description right
                    description = parser.nextText();
                } else if (TAG_CATEGORY.equalsIgnoreCase(tagName)) {
                    categoryList.add(parser.nextText());
                }
                continue;
            }

            if (TAG_PROGRAM.equalsIgnoreCase(tagName)
                    && parser.getEventType() == XmlPullParser.END_TAG) {

                break;
            }

        }

        // Since both Calendar objects are always created above, only a missing or empty channel
        // attribute reaches the throw; a missing title is allowed and stays null.
        if (TextUtils.isEmpty(channelId) || startTime == null || endTime == null) {
            throw new IllegalArgumentException("channel, start, and end can not be null.");
        }
        return new XmlTvProgram(channelId, title, description,
                categoryList.toArray(new String[categoryList.size()]), startTime, endTime);
    }

    /**
     * Listings in a XML file in {@link XmlTvChannel} and {@link XmlTvProgram} Format
     */
    public static class TvListing {
        /**
         * Both lists are the ones filled during parsing, in document order.
         */
        public final List<XmlTvChannel> channels;
        public final List<XmlTvProgram> programs;

        private TvListing(List<XmlTvChannel> channels, List<XmlTvProgram> programs) {
            this.channels = channels;
            this.programs = programs;
        }
    }

    /**
     * Basic Model of XMLTV Channel
     */
    public static class XmlTvChannel implements Comparable<XmlTvChannel> {
        public final String id;
        public final String displayName;

        public XmlTvChannel(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override
        public int compareTo(XmlTvChannel another) {
            // Orders channels by display name, ignoring case, e.g. abc sorts before BBC.
            return this.displayName.toLowerCase().compareTo(another.displayName.toLowerCase());
        }
    }

    /**
     * Basic model of XMLTV Program
     */
    public static class XmlTvProgram implements Comparable<XmlTvProgram>, Serializable {
        public final String channelId;
        public final String title;
        public final String description;
        public final String[] category;
        public final Calendar startTime;
        public final Calendar endTime;

        private XmlTvProgram(String channelId, String title, String description,
                             String[] category, Calendar startTime, Calendar endTime) {
            this.channelId = channelId;
            this.title = title;
            this.description = description;
            this.category = category;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * E.g. start 20:00 and stop 21:30 give 5,400,000 ms; the result is negative if stop is
         * earlier than start.
         */
        public long getDurationMillis() {
            return endTime.getTimeInMillis() - startTime.getTimeInMillis();
        }

        @Override
        public int compareTo(XmlTvProgram another) {
            // Orders by start time only, so programmes from different channels interleave.
            return startTime.compareTo(another.startTime);
        }

        /**
         * The Calendars are cloned so the copy's times can be changed without touching the
         * original; the category array is shared between the two.
         */
        public static XmlTvProgram copy(XmlTvProgram programToCopy) {
            return new XmlTvProgram(programToCopy.channelId, programToCopy.title,
                    programToCopy.description, programToCopy.category,
                    (Calendar) programToCopy.startTime.clone(), (Calendar) programToCopy.endTime.clone());
        }
    }
}

package com.pellalia.petzl.tools;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * XmlPullParser helpers used to read the profile XML files.
 */
public class XmlUtils {

    /**
     * Returns a parser on the input, already positioned on the root start tag.
     */
    public static XmlPullParser getParser(InputStream in, boolean processNamespaces) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, processNamespaces);
        // A null encoding lets the parser take it from the document.
        parser.setInput(in, null);
        // Skips whitespace before the root; any other text there throws XmlPullParserException.
        parser.nextTag();
        return parser;
    }

    public static String readAttributLikeText(XmlPullParser parser, int index) {
        // index is the attribute's 0-based position in the current start tag; out of range it
        // throws IndexOutOfBoundsException.
        return parser.getAttributeValue(index);
    }

    /**
     * "true" in any case gives true; anything else gives false.
     */
    public static boolean readAttributLikeBoolean(XmlPullParser parser, int index) {
        return Boolean.parseBoolean(parser.getAttributeValue(index).trim());
    }

    public static int readAttributLikeInt(XmlPullParser parser, int index) {
        // Spaces around the value are allowed; an empty or non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(parser.getAttributeValue(index).trim());
    }

    /**
     * Skips the element the parser is on, with all its children, and stops on its end tag.
     */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Worked example: on <a><b/></a>, <b> raises depth to 2, </b> lowers it to 1 and </a> to
        // 0, so the loop stops on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}

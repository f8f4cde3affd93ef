/*
 * Parses a one-product catalogue with the platform SAX parser and checks the URL the handler
 * keeps. A SAX parser may hand the text around the &amp; entity over in several characters calls,
 * so the handler must join them. The URL must come back whole, with the entity decoded to a plain
 * ampersand.
 */
package com.pellalia.petzl.tools;

import org.junit.Test;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import static org.junit.Assert.assertEquals;

public class ProductUpdateSAXXMLHandlerTest {

    @Test
    public void textAroundAnEntityIsKeptWhole() throws Exception {
        String xml = "<products><product><url>http://host/get?id=1&amp;file=lamp.hex</url></product></products>";
        ProductUpdateSAXXMLHandler handler = new ProductUpdateSAXXMLHandler();
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);

        assertEquals("http://host/get?id=1&file=lamp.hex", handler.getUpdates().get(0).getUrl());
    }
}

/*
 * Builds a list of ProductUpdate objects from SAX parse events. Each "product" start tag creates a
 * new object, the end of each known child element copies the collected text into that object, and
 * the "product" end tag appends it to the list. Element names are matched ignoring case.
 * getUpdates and retrieveProductList return the same list.
 */
package com.pellalia.petzl.tools;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProductUpdateSAXXMLHandler extends DefaultHandler {

    private ArrayList<ProductUpdate> updates = new ArrayList<>();

    private ProductUpdate tempUpdt;
    private String tempVal;

    public List<ProductUpdate> getUpdates() {
        return updates;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        // The text is reset at every start tag, so at an end tag it holds only the text read since
        // the most recent start tag.
        tempVal = "";
        if (qName.equalsIgnoreCase("product")) {
            tempUpdt = new ProductUpdate();
        }

    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // Text may arrive in several chunks, so each chunk is appended.
        tempVal += new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // if end of product element : add to list
        if (qName.equalsIgnoreCase("product")) {
            updates.add(tempUpdt);
        } else if (qName.equalsIgnoreCase("FirmID")) {
            tempUpdt.setFirmID(tempVal);
        } else if (qName.equalsIgnoreCase("url")) {
            tempUpdt.setUrl(tempVal);
        } else if (qName.equalsIgnoreCase("description")) {
            tempUpdt.setDescription(tempVal);
        } else if (qName.equalsIgnoreCase("updateMandatory")) {
            // "yes" in any case gives true; any other text, including "yes" with surrounding
            // spaces, gives false.
            tempUpdt.setUpdateMandatory(tempVal.toUpperCase().equals("YES"));
        } else if (qName.equalsIgnoreCase("crypted")) {
            // Same rule as above: only "crypted", in any case, sets true.
            tempUpdt.setCrypted(tempVal.toUpperCase().equals("CRYPTED"));
        } else if (qName.equalsIgnoreCase("version")) {
            tempUpdt.setVersion(tempVal);
        } else if (qName.equalsIgnoreCase("checksum")) {
            tempUpdt.setChecksum(tempVal);
        }
    }

    public ArrayList<ProductUpdate> retrieveProductList() {
        return updates;
    }

}

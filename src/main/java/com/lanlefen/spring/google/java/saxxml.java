/*
 * Parses an XML stream with SAX into a list of student entries, pairing each item's id attribute
 * with its text. The anonymous handler carries the item being built and a shared text buffer from
 * one callback to the next, and it adds an entry only when that item's end tag arrives.
 */
package com.lanlefen.spring.google.java;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a push template asset: each {@code <item id="N">text</item>} becomes one student entry,
 * in document order.
 */
class saxxml {

    static List<student> sax2xml(InputStream is) throws Exception {
        final List<student> list = new ArrayList<>();
        SAXParserFactory.newInstance().newSAXParser().parse(is, new DefaultHandler() {
            // Null outside an item, so text found between items is never stored.
            private student current;
            private final StringBuilder text = new StringBuilder();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                if (qName.equals("item")) {
                    current = new student();
                    // SAX returns null here when the item has no id attribute, and that null is
                    // stored as is.
                    current.SetID(attributes.getValue("id"));
                    // Clears text collected before this item, such as whitespace between items, so
                    // it does not lead this item's content.
                    text.setLength(0);
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                // SAX may split one text run across several calls, so the pieces are appended and
                // read only at the end tag.
                text.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                // The null check ignores an end tag that has no matching start.
                if (qName.equals("item") && current != null) {
                    current.SetContent(text.toString());
                    list.add(current);
                    current = null;
                }
            }
        });
        is.close();
        return list;
    }
}

/*
 * Checks that a tree with nested, empty and escaped-text elements survives toBytes and
 * XmlParser.parseDocument unchanged, and that malformed UTF-8 or mismatched tags are refused.
 */
package com.garnotra.xml;

import static org.junit.Assert.*;

import com.garnotra.picture.XmlException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class XmlParserTest {
    @Test
    public void nestedDocumentWithEscapedTextRoundTrips() throws Exception {
        XmlNode root = new XmlNode("list");
        XmlNode user = new XmlNode("user");
        // The text mixes CJK, an emoji outside the BMP that takes four UTF-8 bytes, and characters
        // XML must escape.
        user.appendChild(new XmlNode("name", "小明 😀 <&> \"'"));
        user.appendChild(new XmlNode("id", "42"));
        root.appendChild(user);
        root.appendChild(new XmlNode("empty"));
        XmlNode first = new XmlNode("first"), second = new XmlNode("second");
        root.insertBefore(user, first);
        root.insertAfter(first, second);
        assertSame(root, first.getParent());
        assertSame(root, second.getRoot());
        root.removeChild(first);
        root.removeChild(second);

        // toBytes writes no declaration, as the final check shows, so one is prepended before
        // parsing.
        byte[] doc = ("<?xml version='1.0' encoding='UTF-8'?>" + new String(root.toBytes(), StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8);
        XmlNode parsed = XmlParser.parseDocument(doc);

        assertEquals("list", parsed.getTagName());
        assertEquals(2, parsed.childCount());
        assertEquals("小明 😀 <&> \"'", parsed.getChild("user").getChild("name").getText());
        assertEquals("42", parsed.getChild(0).getChild(1).getText());
        assertEquals("", parsed.getChild("empty").getText());
        assertArrayEquals(root.toBytes(), parsed.toBytes());

        parsed.removeChild(parsed.getFirstChild());
        parsed.removeChild(parsed.getFirstChild());
        // An element with no children serializes as a start and end tag pair, not as a
        // self-closing tag.
        assertEquals("<list></list>", new String(parsed.toBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void malformedInputIsRefused() throws Exception {
        // 0xE5 opens a three-byte UTF-8 sequence, but only one continuation byte follows, so
        // decodeText gives null. In badEndTag, the 'x' after 0xE5 is not a continuation byte.
        assertNull(XmlParser.decodeText(new byte[] {'a', (byte) 0xE5, (byte) 0xB0}, 0, 3));
        byte[] badEndTag = {'<', 'a', '>', '<', '/', (byte) 0xE5, 'x', 'y', '>'};
        for (byte[] doc : new byte[][] {"<a><b></a></b>".getBytes(StandardCharsets.UTF_8), badEndTag}) {
            try {
                XmlParser.parseDocument(doc);
                fail();
            } catch (XmlException expected) {
            }
        }
    }
}

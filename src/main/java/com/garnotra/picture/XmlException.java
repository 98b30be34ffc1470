package com.garnotra.picture;

/** Thrown by XmlParser when a document can't be read. */
public class XmlException extends Exception {
    public XmlException(String message) {
        super(message);
    }
}

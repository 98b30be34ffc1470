/*
 * Describes one avatar layer: an image name, an x/y offset, a coversTop flag and two record
 * numbers. It is built directly or from a stored byte record, and loadImage reads its picture from
 * bundled resources or from storage.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.MenuCanvas;
import com.garnotra.motocity.RecordStorage;

import javax.microedition.lcdui.Image;

public class LayerInfo {
    public String fileName;
    public byte x;
    public byte y;
    public boolean coversTop;

    public int recordId;
    public int partId;

    public LayerInfo(String name, byte x, byte y,
                     boolean coversTop) {
        fileName = name;
        this.x = x;
        this.y = y;
        this.coversTop = coversTop;
        partId = 0;
        recordId = 0;
    }

    /**
     * Record layout: bytes 0-1 are x and y, byte 2 equals 1 for coversTop, bytes 3-6 are recordId,
     * bytes 7-10 are partId, and the rest is the file name, so data needs at least 11 bytes.
     */
    public LayerInfo(byte[] data) {
        x = data[0];
        y = data[1];
        coversTop = (1 == data[2]);
        recordId = RecordStorage.bytesToInt(data, 3, 4);
        partId = RecordStorage.bytesToInt(data, 7, 4);
        fileName = new String(data, 11, data.length - 11);
    }

    public boolean isFemaleItem() {
        return fileName.charAt(0) != '0';
    }

    public boolean isMaleItem() {
        return fileName.charAt(0) != '1';
    }

    /**
     * All three tests read only the first character of fileName, which must not be empty; for
     * example, a name starting with '3' counts as empty, female and male.
     */
    public boolean isEmptyItem() {
        return fileName.charAt(0) > '2';
    }

    public final Image loadImage(int quality) {
        Image image = null;
        // A partId of 0 means a bundled resource: quality 0 and name ab load "/img/s0/ab.png". Any
        // other id reads stored bytes and returns null if there are none.
        if (0 == partId) {
            image = MenuCanvas.loadImage("/img/s" + quality
                    + "/" + fileName + ".png");
        } else {
            byte[] bytes = RecordStorage.readPart(partId);
            if (null != bytes) {
                image = Image.createImage(bytes, 0, bytes.length);
            }
        }
        return image;
    }
}

package com.garnotra.motocity.screens;

import com.garnotra.motocity.MenuCanvas;
import com.garnotra.motocity.RecordStorage;

import javax.microedition.lcdui.Image;

public class LayerInfo {
    public String fileName;
    public byte category;
    public byte variant;
    public boolean enabled;

    public int dataOffset;
    public int dataSize;

    public LayerInfo(String name, byte number1, byte number2,
                     boolean enabled) {
        fileName = name;
        category = number1;
        variant = number2;
        this.enabled = enabled;
        dataSize = 0;
        dataOffset = 0;
    }

    public LayerInfo(byte[] data) {
        category = data[0];
        variant = data[1];
        enabled = (1 == data[2]);
        dataOffset = RecordStorage.bytesToInt(data, 3, 4);
        dataSize = RecordStorage.bytesToInt(data, 7, 4);
        fileName = new String(data, 11, data.length - 11);
    }

    public boolean isFemaleItem() {
        return fileName.charAt(0) != '0';
    }

    public boolean isMaleItem() {
        return fileName.charAt(0) != '1';
    }

    public boolean isAdultItem() {
        return fileName.charAt(0) > '2';
    }

    public final Image loadImage(int quality) {
        Image image = null;
        if (0 == dataSize) {
            image = MenuCanvas.loadImage("/img/s" + quality
                    + "/" + fileName + ".png");
        } else {
            byte[] bytes = RecordStorage.readPart(dataSize);
            if (null != bytes) {
                image = Image.createImage(bytes, 0, bytes.length);
            }
        }
        return image;
    }
}

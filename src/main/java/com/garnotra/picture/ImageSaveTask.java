/*
 * Saves a picture to the given stream on the task thread. Raw bytes are written unchanged, while
 * an Image is encoded as a one-frame GIF whose 256-colour palette maps each pixel to 3 bits of
 * red, 3 of green and 2 of blue. The encoder sends every pixel as its own 9-bit LZW code and packs
 * the codes low bit first into a bit buffer. It gathers the bytes into length-prefixed sub-blocks
 * of up to 255. Progress rises per row, and status ends at 0 after a flush or at 4 on an
 * IOException.
 */
package com.garnotra.picture;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Writes a picture to a file: an Image is encoded as a GIF with a 3-3-2 colour
 * palette, downloaded bytes are written as they are.
 */
public class ImageSaveTask extends NetworkTask {
    private final Image image;
    private final byte[] bytes;
    private final OutputStream out;

    // LZW bit packing state
    private int bitBuffer;
    /**
     * Counts the bits of bitBuffer not yet written; this stays below 8 between writeCode calls.
     */
    private int bitCount;
    private final byte[] block = new byte[255];
    private int blockSize;

    public ImageSaveTask(Image image, OutputStream out) {
        this.image = image;
        this.bytes = null;
        this.out = out;
        setMessage("正在保存图片......");
    }

    public ImageSaveTask(byte[] bytes, OutputStream out) {
        this.image = null;
        this.bytes = bytes;
        this.out = out;
        setMessage("正在保存图片......");
    }

    public void run() {
        try {
            if (null == image) {
                out.write(bytes);
            } else {
                writeGif();
            }
            out.flush();
            setProgress(100);
            setStatus(0);
        } catch (IOException e) {
            setStatus(4);
        }
    }

    private void writeGif() throws IOException {
        int w = image.getWidth();
        int h = image.getHeight();
        out.write("GIF89a".getBytes());
        writeShort(w);
        writeShort(h);
        // The flags mean: a global table is present, colour resolution is 8 bits, and the table
        // size is 2 to the power (7+1).
        out.write(0xF7); // global colour table of 256 entries
        out.write(0);
        out.write(0);
        for (int i = 0; i < 256; i++) {
            out.write(((i >> 5) & 7) * 255 / 7);
            out.write(((i >> 2) & 7) * 255 / 7);
            out.write((i & 3) * 255 / 3);
        }
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(w);
        writeShort(h);
        out.write(0);
        out.write(8); // LZW minimum code size
        // Every pixel is sent as a literal 9-bit code; a clear code before the
        // table grows past 511 entries keeps the code width at 9 bits.
        int[] row = new int[w];
        int sinceClear = 0;
        writeCode(256);
        for (int y = 0; y < h; y++) {
            image.getRGB(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                // After a clear, the decoder's table starts at 258 entries and gains one entry per
                // later code. So 250 codes bring it to 507, still under the 512 that would force
                // 10-bit codes.
                if (250 == sinceClear) {
                    writeCode(256);
                    sinceClear = 0;
                }
                int rgb = row[x];
                // For 0xFF8040, red 0xFF gives 0xE0, green 0x80 gives 0x10 and blue 0x40 gives 1,
                // so the palette index is 0xF1. The alpha byte is masked off.
                writeCode(((rgb >> 16) & 0xE0) | ((rgb >> 11) & 0x1C) | ((rgb >> 6) & 3));
                sinceClear++;
            }
            setProgress(y * 100 / h);
        }
        writeCode(257);
        // Pads the last partial code byte with zero bits.
        if (bitCount > 0)
            writeByte(bitBuffer);
        if (blockSize > 0) {
            out.write(blockSize);
            out.write(block, 0, blockSize);
        }
        out.write(0);
        out.write(0x3B);
    }

    private void writeCode(int code) throws IOException {
        bitBuffer |= code << bitCount;
        bitCount += 9;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xFF);
            bitBuffer >>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockSize++] = (byte) b;
        if (255 == blockSize) {
            out.write(255);
            out.write(block, 0, 255);
            blockSize = 0;
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }
}

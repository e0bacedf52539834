/*
 * Loads a packed binary sheet of palette-indexed glyph bitmaps, frames built from positioned glyph
 * parts, and timed sequences of frames, then uses it both to play sequences and as a bitmap font.
 * load parses the header, palettes, glyph sizes, frames and sequences, marks which mirrored
 * variants each glyph needs, and, when asked, turns each needed palette, glyph and mirror
 * combination into an Image by writing an uncompressed PNG in memory through toPngImage,
 * buildIdatChunk, makeChunk, updateCrc32 and adler32. Drawing runs from updateAndDrawSequence to
 * drawSequenceFrame to drawFrame to drawPart; drawSequenceFrame and drawPart each add an offset
 * that is mirrored on flipped axes and XOR their flip bits into the caller's, and drawPart picks
 * the image for the current palette. The text methods treat frame 0 as the character table and
 * share the static line buffers, so load or loadFont must run before any drawing or measuring
 * call.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Number of glyph bitmaps; each has a width, a height and a run of packed pixel bytes, and
     * every frame part names one of them by index.
     */
    private int glyphCount;
    private int frameCount;
    private int sequenceCount;
    private boolean hasExtraData = false;
    /**
     * Built images indexed [palette][glyph][variant], where variant is one of the FLIP_ constants;
     * an entry stays null when that variant is unmarked or when load was told not to build images.
     */
    private Image[][][] images;
    private int[] widths;
    private int[] heights;
    /**
     * Per frame: the number of parts; the index, x, y and flag arrays below are parallel per part.
     */
    private int[] partCounts;
    private int[][] partIndices;
    private int[][] partXs;
    private int[][] partYs;
    /**
     * Per frame extra values, read only when the header's extra data flag is set.
     */
    private int[] extraX;
    private int[] extraY;
    private int[] extraA;
    private int[] extraB;
    /**
     * Steps per sequence; a length of 0 makes updateAndDrawSequence return at once.
     */
    private int[] sequenceLengths;
    /**
     * Per sequence step: the frame shown; parallel to sequenceXs, sequenceYs, sequenceFlags and
     * sequenceDelays, all of length sequenceLengths[s].
     */
    private int[][] sequenceFrames;
    private int[][] sequenceXs;
    private int[][] sequenceYs;
    /**
     * Pixel packing from the header: 1 means eight pixels per byte, 2 four, 3 two, and any other
     * value one byte per pixel; static, so each load call overwrites it for every instance.
     */
    private static int bitDepth;
    private static int colorMode;
    /**
     * Up to 256 palettes, each paletteSize entries of four bytes, where byte 0 ends up holding the
     * alpha a pixel gets.
     */
    private byte[][][] palettes = new byte[256][][];
    private int paletteSize;
    /**
     * Per frame part flip bits: bit 0 mirrors horizontally, bit 1 vertically; only the low four
     * bits are XOR-combined with a caller's flags.
     */
    private byte[][] partFlags;
    private byte[][] sequenceFlags;
    /**
     * Per step delay counted in draw calls: the step is advanced once its tick counter reaches
     * this value, and a zero delay means the step is not drawn.
     */
    private byte[][] sequenceDelays;
    /**
     * Tick counter per sequence step, each wrapped in a one-element array; only the counter of the
     * current step is counted up and reset.
     */
    private int[][][] sequenceTicks;
    private byte[] pixelIndices;
    private byte[] packedPixels;
    /**
     * Packed byte length of each glyph, summed to find where a glyph's pixels start within
     * packedPixels.
     */
    private int[] imageByteCounts;
    private int paletteCount = 0;
    private int currentPalette = 0;
    /**
     * Current step of each sequence in a one-element array; it starts at 0 and stays on the last
     * step until resetSequence.
     */
    private int[][] sequenceIndices;
    /**
     * Which of the four mirror variants of each glyph some frame or sequence can show; variant 0
     * is always marked, and only marked variants become images.
     */
    private boolean[][] variantUsed;
    /**
     * Variant indices for images and variantUsed; each value equals the two flip bits, X in bit 0
     * and Y in bit 1.
     */
    private static int FLIP_NONE = 0;
    private static int FLIP_X = 1;
    private static int FLIP_Y = 2;
    private static int FLIP_XY = 3;
    /**
     * CRC table shared by all instances, filled on the first updateCrc32 call.
     */
    private static int[] crcTable = null;
    /**
     * Characters the font can draw, in the same order as the parts of frame 0.
     */
    private String charset = "";
    private int spaceWidth = 0;
    private int lineHeight = 0;
    /**
     * Pixels added after each character's glyph width; lineGap below is added under each line to
     * give the line height.
     */
    private static int letterSpacing = 1;
    private static int lineGap = 3;
    /**
     * Capacity of the static line buffers; wrapping into more lines throws inside the wrap
     * methods, which then return through their catch blocks.
     */
    private static int MAX_LINES = 140;
    /**
     * Line buffers filled by wrapText and drawWrappedText; static, so every instance and call
     * shares and overwrites them.
     */
    private static char[][] lineChars;
    private static int lineCount;
    private static int[] lineWidths = new int[MAX_LINES];

    /**
     * Parses the sheet in file order, so each count must precede its entries and pos must advance
     * by one per byte read. An exception during parsing is printed and loading goes on with the
     * fields set so far. When isEnableSequence is false no images are built and the packed pixels
     * are kept; drawPart then finds null entries and draws nothing.
     */
    public final void load(byte[] data, boolean isEnableSequence) {
        try {
            int pos = 0;
            // Byte 0 is skipped; bytes 1 to 5 hold colour mode, bit depth, palette count, the
            // extra data flag and palette size, read by fixed index while pos is stepped
            // alongside, leaving pos at 6 for the palettes.
            pos++;
            pos++;
            colorMode = data[1];
            pos++;
            bitDepth = data[2];
            pos++;
            paletteCount = data[3];
            pos++;
            if ((data[4] & 255) != 0) {
                hasExtraData = true;
            } else {
                hasExtraData = false;
            }
            pos++;
            paletteSize = data[5] & 255;
            // A count of 0 is read as one palette, so palettes[0] and images[0] are created.
            paletteCount = paletteCount == 0 ? 1 : paletteCount;
            int q;
            for (int i = 0; i < paletteCount; i++) {
                palettes[i] = new byte[paletteSize][];

                for (q = 0; q < paletteSize; q++) {
                    palettes[i][q] = new byte[4];
                    // Mode 0 entries take four bytes; byte 0 is then overwritten with the pixel
                    // alpha, 0 for the marked colour below and -1 (255) for any other.
                    if (colorMode == 0) {
                        palettes[i][q][0] = (byte) data[pos++];
                        palettes[i][q][1] = (byte) data[pos++];
                        palettes[i][q][2] = (byte) data[pos++];
                        palettes[i][q][3] = (byte) data[pos++];
                        int color = (palettes[i][q][0] & 255) + ((palettes[i][q][1] & 255) << 8) + ((palettes[i][q][2] & 255) << 16)
                                + ((palettes[i][q][3] & 255) << 24);
                        // this colour value marks a transparent palette entry
                        if (color == 16711935) {
                            palettes[i][q][0] = 0;
                        } else {
                            palettes[i][q][0] = -1;
                        }
                    } else {
                        // Mode 1 entries take three colour bytes and are always opaque; with any
                        // other mode the entries stay all zero and no bytes are consumed.
                        if (colorMode == 1) {
                            palettes[i][q][0] = -1;
                            palettes[i][q][1] = (byte) data[pos++];
                            palettes[i][q][2] = (byte) data[pos++];
                            palettes[i][q][3] = (byte) data[pos++];
                        }
                    }
                }
            }
            // Glyph table: a count, then width and height as unsigned bytes for each glyph.
            glyphCount = data[pos++] & 255;
            widths = new int[glyphCount];
            heights = new int[glyphCount];
            for (int i = 0; i < glyphCount; i++) {
                widths[i] = data[pos++] & 255;
                heights[i] = data[pos++] & 255;
            }

            // Frame table: per frame a part count, four bytes per part (glyph, x, y, flags) and,
            // with extra data, four more bytes after that frame's parts.
            frameCount = data[pos++] & 255;
            partCounts = new int[frameCount];
            partIndices = new int[frameCount][];
            partXs = new int[frameCount][];
            partYs = new int[frameCount][];
            extraX = new int[frameCount];
            extraY = new int[frameCount];
            extraA = new int[frameCount];
            extraB = new int[frameCount];
            partFlags = new byte[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                partCounts[i] = data[pos++] & 255;
                partIndices[i] = new int[partCounts[i]];
                partXs[i] = new int[partCounts[i]];
                partYs[i] = new int[partCounts[i]];
                partFlags[i] = new byte[partCounts[i]];
                for (int j = 0; j < partCounts[i]; j++) {
                    partIndices[i][j] = data[pos++] & 255;
                    // Offsets are sign and magnitude bytes, so each lies between -127 and 127.
                    partXs[i][j] = decodeSignMagnitude((byte) data[pos++]);
                    partYs[i][j] = decodeSignMagnitude((byte) data[pos++]);
                    partFlags[i][j] = (byte) data[pos++];
                }
                if (hasExtraData) {
                    extraX[i] = decodeSignMagnitude((byte) data[pos++]);
                    extraY[i] = decodeSignMagnitude((byte) data[pos++]);
                    extraA[i] = data[pos++] & 255;
                    extraB[i] = data[pos++] & 255;
                } else {
                    extraX = null;
                    extraY = null;
                    extraA = null;
                    extraB = null;
                }
            }
            // Sequence table: a count, then per sequence a length and five bytes per step: frame,
            // x, y, flags and delay.
            sequenceCount = data[pos++] & 255;
            sequenceLengths = new int[sequenceCount];
            sequenceFrames = new int[sequenceCount][];
            sequenceXs = new int[sequenceCount][];
            sequenceYs = new int[sequenceCount][];
            sequenceFlags = new byte[sequenceCount][];
            sequenceDelays = new byte[sequenceCount][];
            for (int i = 0; i < sequenceCount; i++) {
                sequenceLengths[i] = data[pos++] & 255;
                sequenceXs[i] = new int[sequenceLengths[i]];
                sequenceYs[i] = new int[sequenceLengths[i]];
                sequenceFrames[i] = new int[sequenceLengths[i]];
                sequenceFlags[i] = new byte[sequenceLengths[i]];
                sequenceDelays[i] = new byte[sequenceLengths[i]];
                for (q = 0; q < sequenceLengths[i]; q++) {
                    sequenceFrames[i][q] = data[pos++] & 255;
                    sequenceXs[i][q] = decodeSignMagnitude((byte) data[pos++]);
                    sequenceYs[i][q] = decodeSignMagnitude((byte) data[pos++]);
                    sequenceFlags[i][q] = (byte) data[pos++];
                    sequenceDelays[i][q] = (byte) data[pos++];
                }
            }
            // Four image slots per palette and glyph, one per mirror variant.
            images = new Image[paletteCount][glyphCount][4];

            int totalBytes = 0;
            int qq = 0;
            imageByteCounts = new int[glyphCount];
            for (int i = 0; i < glyphCount; i++) {

                // Packed size rounds up to whole bytes: a 5 by 3 glyph at bit depth 1 has 15
                // pixels, 15 >> 3 is 1 with 7 left over, so it takes 2 bytes.
                qq = widths[i] * heights[i];
                if (bitDepth == 1) {
                    qq >>= 3;
                    if (widths[i] * heights[i] % 8 != 0) {
                        qq++;
                    }
                } else if (bitDepth == 2) {
                    qq >>= 2;
                    if (widths[i] * heights[i] % 4 != 0) {
                        qq++;
                    }
                } else if (bitDepth == 3) {
                    qq >>= 1;
                    if (widths[i] * heights[i] % 2 != 0) {
                        qq++;
                    }
                }
                imageByteCounts[i] = qq;
                totalBytes += qq;
            }

            // Pixel bytes of all glyphs follow back to back in glyph order, each glyph starting on
            // a fresh byte.
            packedPixels = new byte[totalBytes];
            for (int i = 0; i < totalBytes; i++) {
                packedPixels[i] = data[pos++];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Variant 0, unflipped, is marked for every glyph so the plain image is always built.
        variantUsed = new boolean[glyphCount][4];
        int i;
        for (i = 0; i < variantUsed.length; i++) {
            variantUsed[i][0] = true;
        }

        // A part whose own flags set bit 0, bit 1 or both needs that mirrored variant of its
        // glyph.
        for (i = 0; i < partFlags.length; ++i) {
            for (int q = 0; q < partFlags[i].length; ++q) {

                if ((partFlags[i][q] & 1) != 0 && (partFlags[i][q] & 2) != 0) {
                    variantUsed[partIndices[i][q]][FLIP_XY] = true;
                } else {
                    if ((partFlags[i][q] & 1) != 0) {
                        variantUsed[partIndices[i][q]][FLIP_X] = true;
                    } else if ((partFlags[i][q] & 2) != 0) {
                        variantUsed[partIndices[i][q]][FLIP_Y] = true;
                    }
                }
            }
        }
        for (i = 0; i < sequenceFlags.length; ++i) {
            for (int step = 0; step < sequenceFlags[i].length; ++step) {
                int frame = sequenceFrames[i][step];
                int flags = sequenceFlags[i][step];
                for (int part = 0; part < partCounts[frame]; ++part) {
                    // Step flags XOR part flags as at draw time, so a step with bit 0 over a part
                    // with bit 0 shows the unflipped glyph; & binds tighter than ^, so only the
                    // part's low four bits are masked.
                    int flip = flags ^ partFlags[frame][part] & 15;
                    if ((flip & 1) != 0 && (flip & 2) != 0) {
                        variantUsed[partIndices[frame][part]][FLIP_XY] = true;
                    } else {
                        if ((flip & 1) != 0) {
                            variantUsed[partIndices[frame][part]][FLIP_X] = true;
                        } else if ((flip & 2) != 0) {
                            variantUsed[partIndices[frame][part]][FLIP_Y] = true;
                        }
                    }
                }
            }
        }
        // Builds one image per palette, glyph and marked variant, decoding the glyph from
        // packedPixels afresh each time.
        if (isEnableSequence) {

            for (i = 0; i < paletteCount; i++) {

                for (int byOffset = 0; byOffset < glyphCount; byOffset++) {
                    for (int variant = 0; variant < 4; variant++) {
                        if (variantUsed[byOffset][variant]) {
                            int flip = 0;
                            if (variant == FLIP_X) {
                                flip = 1;
                            } else if (variant == FLIP_Y) {
                                flip = 2;
                            } else if (variant == FLIP_XY) {
                                flip = 3;
                            }
                            // Fresh index buffer of one byte per pixel for this glyph.
                            pixelIndices = new byte[widths[byOffset] * heights[byOffset]];
                            int readPos = 0;
                            // A glyph's packed bytes start after the sizes of all earlier glyphs
                            // added together.
                            for (int prevGlyph = 0; prevGlyph < byOffset; prevGlyph++) {
                                readPos += imageByteCounts[prevGlyph];
                            }
                            // Unpacks from the lowest bit up, eight pixels per byte; the length
                            // checks stop at the pixel count, so padding bits in the glyph's last
                            // byte are ignored.
                            if (bitDepth == 1) {
                                for (int pixel = 0; pixel < pixelIndices.length;) {
                                    byte temp = packedPixels[readPos++];
                                    pixelIndices[pixel++] = (byte) (temp & 1);
                                    if (pixel < pixelIndices.length) {
                                        pixelIndices[pixel++] = (byte) (temp >> 1 & 1);
                                    }
                                    if (pixel < pixelIndices.length) {
                                        pixelIndices[pixel++] = (byte) (temp >> 2 & 1);
                                    }
                                    if (pixel < pixelIndices.length) {
                                        pixelIndices[pixel++] = (byte) (temp >> 3 & 1);
                                    }
                                    if (pixel < pixelIndices.length) {
                                        pixelIndices[pixel++] = (byte) (temp >> 4 & 1);
                                    }
                                    if (pixel < pixelIndices.length) {
                                        pixelIndices[pixel++] = (byte) (temp >> 5 & 1);
                                    }
                                    if (pixel < pixelIndices.length) {
                                        pixelIndices[pixel++] = (byte) (temp >> 6 & 1);
                                    }
                                    if (pixel < pixelIndices.length) {
                                        pixelIndices[pixel++] = (byte) (temp >> 7 & 1);
                                    }
                                }

                            } else if (bitDepth == 2) {
                                // Two-bit indices, four per byte, lowest pair first.
                                for (int pixel = 0; pixel < pixelIndices.length;) {
                                    byte temp = packedPixels[readPos++];
                                    pixelIndices[pixel++] = (byte) (temp & 0xff & 3);
                                    if (pixel < pixelIndices.length) {
                                        pixelIndices[pixel++] = (byte) ((temp & 0xff) >> 2 & 3);
                                    }
                                    if (pixel < pixelIndices.length) {
                                        pixelIndices[pixel++] = (byte) ((temp & 0xff) >> 4 & 3);
                                    }
                                    if (pixel < pixelIndices.length) {
                                        pixelIndices[pixel++] = (byte) ((temp & 0xff) >> 6 & 3);
                                    }
                                }
                            } else if (bitDepth == 3) {
                                // Four-bit indices, low nibble first; the 0xf mask drops the sign
                                // bits that shifting a negative byte brings in.
                                for (int pixel = 0; pixel < pixelIndices.length;) {
                                    byte temp = packedPixels[readPos++];
                                    pixelIndices[pixel++] = (byte) (temp & 0xf);
                                    if (pixel < pixelIndices.length) {
                                        pixelIndices[pixel++] = (byte) (temp >> 4 & 0xf);
                                    }
                                }
                            } else {
                                // Depth 4 stores one index byte per pixel; with any other depth
                                // every index stays 0.
                                if (bitDepth == 4) {
                                    for (int pixel = 0; pixel < pixelIndices.length;) {
                                        byte value = packedPixels[readPos++];
                                        pixelIndices[pixel++] = (byte) value;
                                    }
                                }
                            }

                            ParallelByteArrays pixels = null;

                            // Turns indices into separate alpha, red, green and blue arrays
                            // through palette i; ParallelByteArrays gets this instance and the
                            // pixel count.
                            pixels = new ParallelByteArrays(this, widths[byOffset] * heights[byOffset]);
                            for (int g = 0; g < widths[byOffset] * heights[byOffset]; g++) {
                                // Each pixel takes its alpha from entry byte 0, and its red,
                                // green and blue from bytes 2, 1 and 3. Every pixel index must
                                // be below paletteSize.
                                pixels.alphas[g] = palettes[i][pixelIndices[g] & 255][0];
                                pixels.reds[g] = palettes[i][pixelIndices[g] & 255][2];
                                pixels.greens[g] = palettes[i][pixelIndices[g] & 255][1];
                                pixels.blues[g] = palettes[i][pixelIndices[g] & 255][3];
                            }
                            pixelIndices = null;
                            int row;
                            // Horizontal mirror swaps pixels from both ends of each row toward the
                            // middle: with width 5, halfWidth is 2, so columns 0 and 4, then 1 and
                            // 3, trade places and column 2 stays.
                            if ((flip & 1) != 0) {
                                row = 0;
                                int pixelCount = widths[byOffset] * heights[byOffset];
                                int halfWidth = widths[byOffset] >> 1;

                                for (int rowStart = 0; rowStart < pixelCount; rowStart += widths[byOffset]) {

                                    int left = rowStart + row;
                                    int right = left + widths[byOffset] - 1;
                                    for (int swapped = 0; swapped < halfWidth; right--) {
                                        pixels.swapEntries(left, right);
                                        ++swapped;
                                        ++left;
                                    }
                                }
                            }
                            // Vertical mirror swaps row r with row height-1-r over the top half:
                            // with height 5, rows 0 and 4, then 1 and 3, trade places and row 2
                            // stays.
                            if ((flip & 2) != 0) {
                                for (row = 0; row < heights[byOffset] >> 1; row++) {
                                    int loc = 0;
                                    int offset = row * widths[byOffset] + loc;
                                    int mirrorOffset = widths[byOffset] * (heights[byOffset] - 1 - row) + loc;
                                    for (int col = 0; col < widths[byOffset]; col++) {
                                        pixels.swapEntries(offset + col, mirrorOffset + col);
                                    }
                                }
                            }
                            // Encodes the arranged pixels as a PNG and lets the platform decode
                            // it; a null result leaves the slot empty and drawPart skips it.
                            images[i][byOffset][variant] = toPngImage(widths[byOffset], heights[byOffset], pixels.alphas, pixels.reds, pixels.greens,
                                    pixels.blues);
                            // Dropping the colour arrays before System.gc lets each glyph's
                            // buffers be reclaimed before the next one is built.
                            pixels.alphas = null;
                            pixels.reds = null;
                            pixels.greens = null;
                            pixels.blues = null;
                            System.gc();
                        }
                    }
                }
            }
            pixelIndices = null;
            packedPixels = null;
            imageByteCounts = null;
            System.gc();
        }
        // Every sequence starts at step 0 with all of its tick counters at 0.
        sequenceIndices = new int[sequenceCount][1];
        sequenceTicks = new int[sequenceCount][][];
        for (i = 0; i < sequenceCount; i++) {
            sequenceIndices[i][0] = 0;
            sequenceTicks[i] = new int[sequenceLengths[i]][1];
            for (int qq = 0; qq < sequenceLengths[i]; qq++) {
                sequenceTicks[i][qq][0] = 0;
            }
        }
    }

    /**
     * Wraps the pixels as a complete PNG file in memory, with signature, IHDR, IDAT and IEND in
     * that order, and hands it to Image.createImage; an IOException yields null.
     */
    private static Image toPngImage(int width, int height, byte[] alphas, byte[] reds, byte[] greens, byte[] blues) {
        try {
            byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
            int w = width;
            int h = height;
            ByteArrayOutputStream headerBytes = new ByteArrayOutputStream(13);
            DataOutputStream header;
            header = new DataOutputStream(headerBytes);
            header.writeInt(w);
            header.writeInt(h);
            // After width and height: 8 bits per sample, colour type 6 (RGBA), then compression,
            // filter and interlace methods all 0.
            header.writeByte(8);
            header.writeByte(6);
            header.writeByte(0);
            header.writeByte(0);
            header.writeByte(0);
            byte[] ihdr = makeChunk("IHDR", headerBytes.toByteArray());
            byte[] idat = buildIdatChunk(width, height, alphas, reds, greens, blues);
            byte[] iend = makeChunk("IEND", new byte[0]);
            ByteArrayOutputStream png = new ByteArrayOutputStream(signature.length + ihdr.length + idat.length + iend.length);
            png.write(signature);
            png.write(ihdr);
            png.write(idat);
            png.write(iend);
            byte[] pngBytes = png.toByteArray();
            return Image.createImage(pngBytes, 0, pngBytes.length);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Builds raw scanlines and wraps them in a zlib stream holding one stored, uncompressed block,
     * so no compressor is needed. raw holds one filter byte per row plus four bytes per pixel; a 2
     * by 1 glyph needs 1 + 8 = 9 bytes.
     */
    private static byte[] buildIdatChunk(int width, int height, byte[] alphas, byte[] reds, byte[] greens, byte[] blues) throws IOException {
        byte[] raw = new byte[height * width * 4 + height];
        int pos = 0;
        int pos2 = 0;
        for (int row = 0; row < height; ++row) {
            // Filter type 0, none, starts every scanline.
            raw[pos++] = 0;
            for (int col = 0; col < width; ++col) {
                // Pixels go out as R, G, B, A to match colour type 6; pos2 walks the source arrays
                // row by row.
                raw[pos++] = reds[pos2];
                raw[pos++] = greens[pos2];
                raw[pos++] = blues[pos2];
                raw[pos++] = alphas[pos2++];
            }
        }
        ByteArrayOutputStream zlibBytes = new ByteArrayOutputStream(raw.length + 5 + 6);
        DataOutputStream zlib;
        zlib = new DataOutputStream(zlibBytes);
        // zlib header, CMF then FLG; read as a big-endian 16-bit value the pair must divide by 31,
        // and 8*256+29 is 2077, which is 31*67.
        zlib.writeByte(8);
        zlib.writeByte(29);
        // Block header byte 1 marks the final block of stored type, so the raw bytes follow as
        // they are.
        zlib.writeByte(1);
        // LEN in little-endian order, then its ones' complement NLEN; for 9 raw bytes this writes
        // 09 00 F6 FF.
        char length = (char) raw.length;
        zlib.writeByte((byte) length);
        zlib.writeByte((byte) (length >> 8 & 255));
        zlib.writeByte((byte) (~length));
        zlib.writeByte((byte) (~length >> 8 & 255));
        zlib.write(raw);
        // zlib ends with the Adler-32 of the uncompressed bytes, written big-endian.
        int checksum = adler32(raw);
        zlib.writeInt(checksum);
        return makeChunk("IDAT", zlibBytes.toByteArray());
    }

    /**
     * Lays out a PNG chunk as length, four-byte type, data and CRC, where the CRC covers type and
     * data but not the length. Only the first four characters of type are used, each cut to a
     * byte.
     */
    private static byte[] makeChunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 12);
        DataOutputStream out;
        out = new DataOutputStream(bytes);
        out.writeInt(data.length);
        byte[] typeBytes = new byte[4];
        for (int k = 0; k < 4; ++k) {
            typeBytes[k] = (byte) type.charAt(k);
        }
        out.write(typeBytes);
        out.write(data);
        // The CRC starts from all ones, is chained over type then data, and is inverted when
        // written.
        int crc = updateCrc32(-1, typeBytes);
        crc = updateCrc32(crc, data);
        out.writeInt(~crc);
        return bytes.toByteArray();
    }

    /**
     * Table-driven CRC-32 update; callers pass the running value so several arrays can be chained,
     * and do the starting and final inversion themselves. The table is computed once, on the first
     * call, into the static crcTable.
     */
    private static int updateCrc32(int crc, byte[] data) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; ++n) {
                int c = n;
                for (int k = 0; k < 8; ++k) {
                    if ((c & 1) > 0) {
                        c = -306674912 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        for (int k = 0; k < data.length; ++k) {
            // Each byte picks a table entry by the low eight bits of crc XOR byte; the 255 mask
            // cuts off the sign extension of a negative byte.
            crc = crcTable[(crc ^ data[k]) & 255] ^ crc >>> 8;
        }
        return crc;
    }

    /**
     * Adler-32 over unsigned byte values with both sums kept modulo 65521; for the single byte 1,
     * s1 becomes 2 and s2 2, giving (2 << 16) + 2 = 131074.
     */
    private static int adler32(byte[] data) {
        int s1 = 1;
        int s2 = 0;
        for (int k = 0; k < data.length; ++k) {
            s1 = (s1 + (data[k] >= 0 ? data[k] : data[k] + 256)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        return (s2 << 16) + s1;
    }

    /**
     * Reads bit 7 as the sign and bits 0 to 6 as the size, not two's complement: the byte 0x85
     * gives -5, 0x05 gives 5 and 0x80 gives 0.
     */
    private static int decodeSignMagnitude(byte value) {
        int sign = (value & 128) >> 7;
        byte magnitude = (byte) (value & 127);
        if (sign == 1) {
            return -magnitude;
        } else {
            return magnitude;
        }
    }

    /**
     * True while the sequence sits on its last step, which updateAndDrawSequence never moves past.
     */
    final boolean isLastFrame(int sIndex) {
        if (sequenceLengths[sIndex] - 1 == sequenceIndices[sIndex][0]) {
            return true;
        }
        return false;
    }

    /**
     * Rewinds to step 0; that step's tick counter is not cleared here.
     */
    final void resetSequence(int sIndex) {
        sequenceIndices[sIndex][0] = 0;
    }

    final int getSequenceIndex(int sIndex) {
        return sequenceIndices[sIndex][0];
    }

    /**
     * Frame shown by the sequence's current step.
     */
    final int getSequenceFrameId(int sIndex) {
        return sequenceFrames[sIndex][sequenceIndices[sIndex][0]];
    }

    /**
     * Offset of step fIndex, already decoded from sign and magnitude.
     */
    final int getSequenceX(int sIndex, int fIndex) {
        return sequenceXs[sIndex][fIndex];
    }

    final int getSequenceY(int sIndex, int fIndex) {
        return sequenceYs[sIndex][fIndex];
    }

    final int getCurrentIndex(int sIndex) {
        return sequenceIndices[sIndex][0];
    }

    final int getSequenceLength(int sIndex) {
        return sequenceLengths[sIndex];
    }

    /**
     * Draws the current step and advances by draw calls, not time: each call counts one tick for
     * the current step, and once the count reaches its delay the next step becomes current with
     * its counter cleared. With delay 3 a step is drawn on three calls and the third call moves
     * on. The step is drawn with flags 0 at x, y; on the last step the index stays, so that frame
     * keeps showing.
     */
    final void updateAndDrawSequence(Graphics g, int sIndex, int x, int y, int flags, boolean keepFrame) {
        // An empty sequence has no step to read, so it returns before any indexing.
        if (sequenceLengths[sIndex] == 0) {
            return;
        }
        byte delay = sequenceDelays[sIndex][sequenceIndices[sIndex][0]];
        // With delay 0 the step is not drawn, and its tick count of 1 already meets the delay, so
        // the same call advances past it.
        if (delay != 0) {
            this.drawSequenceFrame(g, sIndex, sequenceIndices[sIndex][0], x, y, 0);
        }
        sequenceTicks[sIndex][sequenceIndices[sIndex][0]][0]++;

        if (sequenceTicks[sIndex][sequenceIndices[sIndex][0]][0] >= delay) {

            if (sequenceIndices[sIndex][0] + 1 < sequenceLengths[sIndex]) {

                sequenceIndices[sIndex][0]++;
            }
            // Reallocates the counters only when there are fewer of them than steps.
            if (sequenceTicks[sIndex].length < sequenceLengths[sIndex]) {
                sequenceTicks[sIndex] = new int[sequenceLengths[sIndex]][1];
            }
            sequenceTicks[sIndex][sequenceIndices[sIndex][0]][0] = 0;
        }
    }

    /**
     * Places a step's frame: the step offset is subtracted on an axis whose flip bit the caller
     * set and added otherwise, then the step's own flip bits are XOR-ed in, so two flips on one
     * axis cancel.
     */
    final void drawSequenceFrame(Graphics g, int sIndex, int fIndex, int x, int y, int flags) {
        int frame = sequenceFrames[sIndex][fIndex];
        int px;
        if ((flags & 1) != 0) {
            px = x - sequenceXs[sIndex][fIndex];
        } else {
            px = x + sequenceXs[sIndex][fIndex];
        }
        int py;
        if ((flags & 2) != 0) {
            py = y - sequenceYs[sIndex][fIndex];
        } else {
            py = y + sequenceYs[sIndex][fIndex];
        }
        flags ^= sequenceFlags[sIndex][fIndex] & 15;
        this.drawFrame(g, frame, px, py, flags);
    }

    /**
     * Draws every part of a frame from the same origin; parts are drawn in stored order, so later
     * parts cover earlier ones.
     */
    final void drawFrame(Graphics g, int index, int x, int y, int flags) {
        for (int part = 0; part < partCounts[index]; ++part) {
            this.drawPart(g, index, part, x, y, flags);
        }
    }

    /**
     * Positions one glyph part and picks its mirrored image. On a flipped axis the offset is
     * mirrored and the glyph size subtracted so its far edge lands on the mirrored spot: with x
     * 100, part x 10 and width 8, a horizontal flip gives 100 - 10 - 8 = 82, covering 82 to 89,
     * the mirror of 110 to 117.
     */
    private void drawPart(Graphics g, int frame, int part, int x, int y, int flags) {
        int index = partIndices[frame][part];
        int px;
        if ((flags & 1) != 0) {
            px = x - partXs[frame][part];
        } else {
            px = x + partXs[frame][part];
        }
        int py;
        if ((flags & 2) != 0) {
            py = y - partYs[frame][part];
        } else {
            py = y + partYs[frame][part];
        }
        if ((flags & 1) != 0) {
            px -= widths[index] & 255;
        }
        if ((flags & 2) != 0) {
            py -= heights[index] & 255;
        }
        // Caller and part flips combine by XOR; & binds tighter than ^, so only the part's low
        // four bits take part.
        int combined = flags ^ partFlags[frame][part] & 15;
        int variant = 0;
        Image image;
        if ((combined & 1) != 0) {
            variant = FLIP_X;
            if ((combined & 2) != 0) {
                variant = FLIP_XY;
            }
        } else if ((combined & 2) != 0) {
            variant = FLIP_Y;
        }
        // Uses the palette chosen by setPalette and skips a missing image; anchor 0 places the
        // image's top-left corner at px, py.
        if ((image = images[currentPalette][index][variant]) != null) {
            g.drawImage(image, px, py, 0);
        }
    }

    /**
     * Width of the box around all parts of a frame, from the smallest part x to the largest part x
     * plus glyph width: parts at x -3 width 4 and x 2 width 5 give 7 - (-3) = 10. The frame needs
     * at least one part, since part 0 is read first.
     */
    public final int getFrameWidth(int index) {
        int minX = getMinimum(partXs[index]);

        int maxRight = partXs[index][0] + widths[partIndices[index][0]];
        for (int part = 0; part < partCounts[index]; ++part) {
            if (maxRight < partXs[index][part] + widths[partIndices[index][part]]) {
                maxRight = partXs[index][part] + widths[partIndices[index][part]];
            }
        }
        return maxRight - minX;
    }

    /**
     * Same as getFrameWidth along y, using glyph heights.
     */
    public final int getFrameHeight(int index) {
        int minY = getMinimum(partYs[index]);
        int maxBottom = partYs[index][0] + heights[partIndices[index][0]];
        for (int part = 0; part < partCounts[index]; ++part) {
            if (maxBottom < partYs[index][part] + heights[partIndices[index][part]]) {
                maxBottom = partYs[index][part] + heights[partIndices[index][part]];
            }
        }
        return maxBottom - minY;
    }

    /**
     * The index is not checked here; drawPart reads images[index], so it must be below the loaded
     * palette count.
     */
    public final void setPalette(int index) {
        currentPalette = index;
    }

    /**
     * Smallest value, or 0 for an empty array.
     */
    private static int getMinimum(int[] array) {
        int min = 0;

        if (array.length != 0) {
            min = array[0];
            for (int k = 0; k < array.length; ++k) {
                if (min > array[k]) {
                    min = array[k];
                }
            }
        }
        return min;
    }

    /**
     * Loads the sheet with images built and sets the text metrics: glyph 0's width is used for a
     * space, and its height plus lineGap for each line. chars must list the characters in the
     * order of frame 0's parts.
     */
    public final void loadFont(byte[] fontData, String chars, boolean b) {
        charset = chars;
        this.load(fontData, true);
        spaceWidth = widths[0];
        lineHeight = heights[0] + lineGap;
    }

    public final int getLineHeight() {
        return lineHeight;
    }

    /**
     * Advance of one character: '^', the break marker of the wrap methods, takes none, a space
     * takes spaceWidth, and a charset character its glyph width plus letterSpacing. An unknown
     * character prints a message and returns -1, which lowers any sum it is part of.
     */
    private int getCharWidth(char ch) {
        if (ch == '^') {
            return 0;
        }
        if (ch == ' ') {
            return spaceWidth;
        }
        int index = charset.indexOf(ch);
        // The character's position in charset selects a part of frame 0, and that part names the
        // glyph.
        if (index >= 0 && index < partCounts[0]) {
            index = partIndices[0][index];
            return widths[index] + letterSpacing;
        }
        System.err.println("Invalid Charactor in GetCharWidth");
        return -1;
    }

    /**
     * Sum of getCharWidth over all characters, so it includes the spacing after the last one.
     */
    public final int getStringWidth(String string) {
        int width = 0;
        for (int i = 0; i < string.length(); i++) {
            width += getCharWidth(string.charAt(i));
        }
        return width;
    }

    /**
     * Draws text left to right with frame 0 parts. alignment 2 ends the text at x, 3 centres it on
     * x, 4 centres one line height on y, and 7 does both centrings; other values draw from x, y.
     * Drawing stops at the first character not in charset, leaving the rest undrawn.
     */
    public final void drawString(Graphics g, String string, int x, int y, int alignment) {
        if (alignment == 2) {
            x -= getStringWidth(string);
        }
        if (alignment == 3 || alignment == 7) {
            x -= getStringWidth(string) >> 1;
        }
        if (alignment == 4 || alignment == 7) {
            y -= lineHeight >> 1;
        }
        for (int qq = 0; qq < string.length(); qq++) {
            if (string.charAt(qq) == ' ') {
                x += spaceWidth;
            } else {
                int charIndex = charset.indexOf(string.charAt(qq));
                if (charIndex < 0 || charIndex >= partCounts[0]) {
                    System.err.println("Invalid Charactor In Draw String: " + string.charAt(qq));
                    return;
                }
                // Flags 0 place the glyph at x plus the part's own offset in frame 0.
                drawPart(g, 0, charIndex, x, y, 0);
                x += getCharWidth(string.charAt(qq));
            }
        }
    }

    /**
     * Splits text at spaces, starting a new line before the word whose character brings the width
     * to maxWidth, and always at '^', which is dropped from the line. Lines are kept in the static
     * buffers and returned as strings; an exception, such as more than MAX_LINES lines, yields
     * null.
     */
    public final String[] wrapText(String text, int maxWidth) {
        try {

            lineChars = new char[MAX_LINES][];
            int lineWidth = 0;
            StringBuffer word = new StringBuffer("");
            StringBuffer line = new StringBuffer("");
            lineCount = 0;
            int k;
            // lineWidth counts every character since the line began, including the word still
            // being read, which waits in word and moves into line only when its trailing space
            // arrives.
            for (int i = 0; i < text.length(); i++) {
                lineWidth += getCharWidth(text.charAt(i));
                // && binds tighter than ||: a break happens on a non-space character that brings
                // the width to maxWidth, or on any '^'.
                if (lineWidth >= maxWidth && text.charAt(i) != ' ' || text.charAt(i) == '^') {
                    if (text.charAt(i) == '^') {
                        word.append('^');
                        line.append(word);
                        word.delete(0, word.length());
                    }

                    lineWidth = 0;
                    // If no whole word fits on the line the scan stops; the partial word then
                    // becomes the final line below and the text after it is not read.
                    if (line.length() == 0) {
                        break;
                    }
                    // A trailing space, then a trailing '^', are removed before the line is
                    // stored.
                    if (line.charAt(line.length() - 1) == ' ') {
                        line.delete(line.length() - 1, line.length());
                    }
                    if (line.charAt(line.length() - 1) == '^') {
                        line.delete(line.length() - 1, line.length());
                    }
                    lineChars[lineCount] = new char[line.length()];

                    for (k = 0; k < line.length(); k++) {
                        lineChars[lineCount][k] = line.charAt(k);
                    }

                    lineWidths[lineCount] = getStringWidth(line.toString());
                    lineCount++;
                    line.delete(0, line.length());
                    // step back so the pending word is read again on the next line
                    if (text.charAt(i) != '^') {
                        // With maxWidth 20 and every character 5 wide, "ab cd" reaches 20 at 'c'
                        // with word empty, so i drops by 1 and the loop's i++ reads 'c' again,
                        // giving lines "ab" and "cd". After '^' word is already empty, so the scan
                        // goes on past it.
                        i -= word.length() + 1;
                    } else {
                        i -= word.length();
                    }
                    word.delete(0, word.length());
                } else {
                    word.append(text.charAt(i));
                    if (text.charAt(i) == ' ') {
                        line.append(word);
                        word.delete(0, word.length());
                    }
                }
            }
            // What is left, complete words plus an unfinished word, forms the last line.
            line.append(word);
            if (line.length() > 0) {
                if (line.charAt(line.length() - 1) == ' ') {
                    line.delete(line.length() - 1, line.length());
                }
                lineWidths[lineCount] = getStringWidth(line.toString());
                lineChars[lineCount] = new char[line.length()];

                for (k = 0; k < line.length(); k++) {
                    lineChars[lineCount][k] = line.charAt(k);
                }

                lineCount++;
            }
            String[] lines = new String[lineCount];
            for (int qq = 0; qq < lineCount; qq++) {
                lines[qq] = "";
                for (k = 0; k < lineChars[qq].length; k++) {
                    lines[qq] = lines[qq] + lineChars[qq][k];
                }
            }
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Wraps text as wrapText does, with width as the limit, then draws the lines centred in the
     * box x, y, width, height and returns the line count, or -1 after an exception.
     */
    public final int drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int charSpacing) {
        try {

            lineChars = new char[MAX_LINES][];
            int lineWidth = 0;
            StringBuffer word = new StringBuffer("");
            StringBuffer line = new StringBuffer("");
            lineCount = 0;
            int k;
            for (int i = 0; i < text.length(); i++) {
                lineWidth += getCharWidth(text.charAt(i));
                if (lineWidth >= width && text.charAt(i) != ' ' || text.charAt(i) == '^') {
                    if (text.charAt(i) == '^') {
                        word.append('^');
                        line.append(word);
                        word.delete(0, word.length());
                    }

                    lineWidth = 0;
                    if (line.length() == 0) {
                        break;
                    }
                    if (line.charAt(line.length() - 1) == ' ') {
                        line.delete(line.length() - 1, line.length());
                    }
                    if (line.charAt(line.length() - 1) == '^') {
                        line.delete(line.length() - 1, line.length());
                    }
                    lineChars[lineCount] = new char[line.length()];

                    for (k = 0; k < line.length(); k++) {
                        lineChars[lineCount][k] = line.charAt(k);
                    }

                    lineWidths[lineCount] = getStringWidth(line.toString());
                    lineCount++;
                    line.delete(0, line.length());
                    // step back so the pending word is read again on the next line
                    if (text.charAt(i) != '^') {
                        i -= word.length() + 1;
                    } else {
                        i -= word.length();
                    }
                    word.delete(0, word.length());
                } else {
                    word.append(text.charAt(i));
                    if (text.charAt(i) == ' ') {
                        line.append(word);
                        word.delete(0, word.length());
                    }
                }
            }

            line.append(word);
            if (line.length() > 0) {
                if (line.charAt(line.length() - 1) == ' ') {
                    line.delete(line.length() - 1, line.length());
                }
                lineWidths[lineCount] = getStringWidth(line.toString());
                lineChars[lineCount] = new char[line.length()];

                for (k = 0; k < line.length(); k++) {
                    lineChars[lineCount][k] = line.charAt(k);
                }

                lineCount++;
            }
            for (int qq = 0; qq < lineCount; qq++) {
                // - binds tighter than >>, so this adds half of the spare width.
                int drawX = x + (width - lineWidths[qq] >> 1);
                int lineCenterY;
                // Both branches give y + ((height + lineHeight) >> 1) + lineHeight * (qq -
                // lineCount / 2): with height 100, lineHeight 20 and 3 lines, the centres lie 40,
                // 60 and 80 below y and the line tops 30, 50 and 70.
                if (qq < lineCount >> 1) {
                    lineCenterY = y + (height + lineHeight >> 1) - lineHeight * ((lineCount >> 1) - qq);
                } else {
                    lineCenterY = y + (height + lineHeight >> 1) + lineHeight * (qq - (lineCount >> 1));
                }
                int drawY = lineCenterY - (lineHeight >> 1);

                for (int q = 0; q < lineChars[qq].length; q++) {
                    if (lineChars[qq][q] == ' ') {
                        drawX += spaceWidth;
                    } else {
                        int index;
                        // A '^' left in a line is accepted without drawing and advances by
                        // getCharWidth, which is 0; any other unknown character ends drawing and
                        // the lines already drawn stay.
                        if ((index = charset.indexOf(lineChars[qq][q])) >= 0 && index < partCounts[0] || lineChars[qq][q] == '^') {
                            if (lineChars[qq][q] != '^') {
                                drawPart(g, 0, index, drawX, drawY, 0);
                            }
                            drawX += getCharWidth(lineChars[qq][q]);
                        } else {
                            System.err.println("Invalid Charactor In Draw Page:" + lineChars[qq][q] + "index:" + index + "_iFramesModCnt[FONT_FRAME_ID]:" + partCounts[0]);
                            return lineCount;
                        }
                    }
                }
            }
            return lineCount;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads a resource found through the String class into an array sized by the stream's
     * available() count, one read() call per byte. On failure, a missing resource included, the
     * error is printed and the array is returned as it stands, empty if none was allocated.
     */
    public static byte[] readResource(String fileName) {
        byte[] data = new byte[0];
        InputStream stream = null;
        try {
            stream = "".getClass().getResourceAsStream(fileName);
            int available = stream.available();
            data = new byte[available];

            for (int k = 0; k < available; ++k) {
                data[k] = (byte) stream.read();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }
}

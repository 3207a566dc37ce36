/*
 * Loads a palette-based image resource from a stream and turns its run-length coded palette
 * indices into drawable forms. Those forms are a PNG built byte by byte around an uncompressed
 * zlib block, an array of 4444 ARGB shorts drawn through Nokia DirectGraphics, or a mutable Image
 * painted with filled rows. loadStream reads the header, palettes and run data, in that stream
 * order, into a fresh instance through the static input and instance fields. applyFrame or
 * selectFrame then build a form for one palette index, and later calls with another index recolour
 * what was built instead of decoding again.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Effect
{
 /**
  * Values of type and of applyFrame's frame argument: 3 builds a PNG Image, 4 paints runs into a
  * mutable Image, 6 keeps a pixel array; 5 and 7 are used as bare numbers.
  */
 static final int PNG = 3;
 static final int RAW = 4;
 static final int PALETTIZED = 6;
 /**
  * Format byte read first from the stream; the decoders treat format 1 the same as format 3.
  */
 static final int PALETTIZED_PNG = 1;
 byte type;
 short width;
 short height;
 /**
  * Number of palettes read; a palette index at or above it falls back to palette 0 in applyFrame
  * and selectFrame.
  */
 byte frameCount;
 byte format;
 /**
  * Sixteen slots, of which only the first frameCount are filled; each colour is a 4444 ARGB short
  * with alpha in the top nibble.
  */
 short[][] palettes;
 /**
  * Run-length bytes: the low bitD bits are a palette index and the bits above them are the run
  * length minus one, where bitD is the number of bits needed to index the palette.
  */
 byte[] data;
 /**
  * readData sets this to the whole data length unless the format is 3; mapFrames and loadFrames
  * overwrite it with each frame's own length.
  */
 int runLength;
 Image image;
 /**
  * Palette index the built forms currently use; remapPalette and remapImage read it as the source
  * palette, and -1 means nothing has been built yet.
  */
 byte currentIndex;
 static InputStream input;
 static Effect instance;
 Graphics graphics = null;
 DirectGraphics directGraphics = null;
 /**
  * Must hold at least width*height entries before frames 5 or 7 are built, because decodePixels
  * writes that many.
  */
 static short[] scratchPixels;
 static int clipX;
 static int clipY;
 /**
  * computeOverlap stores the horizontal span of an intersection in overlapX..overlapY and the
  * vertical span in boundX..boundY.
  */
 static int overlapX;
 static int overlapY;
 static int boundX;
 static int boundY;
 static boolean fullCover = false;
 /**
  * Manipulation value passed to the next drawClipped call and then reset to 0, so it applies to
  * only that one call.
  */
 static int drawOffset = 0;
 static boolean dirty = true;

 /**
  * Builds the form at offset 0 with no flip at the origin; with cleanup the run data is dropped
  * afterwards, so later builds or drawAt fallbacks cannot decode again.
  */
 void setFrame(byte frame, byte timeOfDay, boolean cleanup)
 {
  applyFrame(frame, 0, timeOfDay, cleanup, 0, 0, 0);
  if (cleanup && (data != null))
  {
   data = null;
   GameScreen.collectGarbage();
  }
 }

 void applyFrame(byte frame, int sheet, byte timeOfDay, boolean cleanup, int offset, int x, int y)
 {
  // A palette index out of range falls back to palette 0, for example 5 when frameCount is 2.
  if (timeOfDay >= frameCount) timeOfDay = 0;
  // Returns without building anything when the palette is already current, even if a different
  // frame type is requested.
  if (currentIndex == timeOfDay) return;
  if (frame == PNG)
  {
   // writePngHeader resets outPos, so the header must be written before encodePng appends the
   // image data and the trailer.
   writePngHeader(sheet, timeOfDay, palettes, width, height);
   image = encodePng(sheet, timeOfDay, cleanup, 0);
  }
  else
  if (frame == RAW)
  {
   // The first call paints the runs; later calls recolour the existing Image from the currentIndex
   // palette.
   if (image == null) image = renderImage(timeOfDay, offset);
   else remapPalette(timeOfDay);
  }
  else
  if (frame == 5)
  {
   if (image == null) image = Image.createImage(width, height);
   short[] pixels = scratchPixels;
   // Decodes into the shared scratch array and copies it into an opaque mutable Image without
   // transparency.
   decodePixels(sheet, timeOfDay, offset, 0, 0, pixels);
   if (graphics == null) graphics = image.getGraphics();
   GameScreen.clipTo(graphics, 0, 0, width, height);
   DirectGraphics g = DirectUtils.getDirectGraphics(graphics);
   g.drawPixels(
    pixels, false, 0, width,
    x, y, width, height,
    0, DirectGraphics.TYPE_USHORT_4444_ARGB
   );
   g = null;
  }
  else
  if (frame == PALETTIZED)
  {
   // The pixel array is allocated and decoded only once; later palette changes go through
   // remapPalette.
   if (pixels == null)
   {
    pixels = new short[width * height];
    decodePixels(sheet, timeOfDay, offset, x, y, pixels);
   }
   else remapPalette(timeOfDay);
  }
  else
  if (frame == 7)
  {
   short[] pixels = scratchPixels;
   decodePixels(sheet, timeOfDay, offset, 0, 0, pixels);
   if (image == null)
   {
    // The initial colour 0xFFFFFF has an alpha of 0, so unlike frame 5 the image starts fully
    // transparent.
    image = DirectUtils.createImage(width, height, 0xFFFFFF);
   }
   if (graphics == null) graphics = image.getGraphics();
   GameScreen.clipTo(graphics, 0, 0, width, height);
   DirectGraphics g = DirectUtils.getDirectGraphics(graphics);
   g.drawPixels(
    pixels, false, 0, width,
    x, y, width, height,
    0, DirectGraphics.TYPE_USHORT_4444_ARGB
   );
   g = null;
  }
  // selectFrame sets indexLocked and records currentIndex itself, so applyFrame then leaves it
  // alone.
  if (!indexLocked) currentIndex = timeOfDay;
  // drawAt picks how to paint from this value.
  type = frame;
  if (cleanup)
  {
   chunkBuffer = null;
   GameScreen.collectGarbage();
  }
 }

 /**
  * Intersects the ranges a..b and c..d by taking the larger start and the smaller end; for 0..10
  * and 4..20 this gives clipX 4 and clipY 10.
  */
 static void intersectClip(int a, int b, int c, int d)
 {
  clipX = a;
  if (c > a) clipX = c;
  clipY = b;
  if (d < b) clipY = d;
 }

 /**
  * Runs intersectClip once per axis. For a box at x 10, width 20 and an area at x 15, width 40,
  * the span is overlapX 15 to overlapY 30.
  */
 static void computeOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
 {
  intersectClip(x1, (x1 + w1), x2, (x2 + w2));
  overlapX = clipX;
  overlapY = clipY;
  intersectClip(y1, (y1 + h1), y2, (y2 + h2));
  boundX = clipX;
  boundY = clipY;
 }

 /**
  * Paints the built form at x,y. If that form is missing, it falls back to painting the runs
  * directly for GameScreen.timeOfDay, which needs data to still be present.
  */
 void drawAt(Graphics graphics, int x, int y)
 {
  boolean cleanup = false;
  int style = 0;
  DirectGraphics g = DirectUtils.getDirectGraphics(graphics);
  if (type == PALETTIZED)
  {
   if (pixels == null) cleanup = true;
   else
   {
    g.drawPixels(
     pixels, true, 0, width,
     x, y, width, height,
     style, DirectGraphics.TYPE_USHORT_4444_ARGB
    );
   }
  }
  else
  {
   if (image == null) cleanup = true;
   else
   if (type == PNG)
   {
    graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
   }
   else
   if ((type == 5) | (type == 7) | (type == RAW)) graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }
  if (cleanup)
  {
   // fillRow paints through this field, so the runs go straight onto the caller's Graphics.
   this.graphics = graphics;
   drawRuns(GameScreen.timeOfDay, 0, x, y);
  }
 }

 void drawClipped(Graphics graphics, int srcX, int srcY, int w, int h, int x, int y, int areaX, int areaY, int areaW, int areaH)
 {
  int pos;
  // Without this check the spans computed below could be reversed and the widths negative.
  if (!TileMap.overlaps(x, y, w, h, areaX, areaY, areaX + areaW, areaY + areaH)) return;
  computeOverlap(x, y, w, h, areaX, areaY, areaW, areaH);
  int left = overlapX;
  int top = boundX;
  int visibleW = overlapY - overlapX;
  int visibleH = boundY - boundX;
  if ((visibleW == 0) || (visibleH == 0)) return;
  // Start index into pixels for the first visible pixel. For srcX 0, srcY 0, x 10, y 20 and an
  // area starting at 15,22, the index is 5 + 2*width.
  pos = srcX + (left - x) + (srcY + (top - y)) * width;
  DirectGraphics g = DirectUtils.getDirectGraphics(graphics);
  g.drawPixels(
   pixels, true, pos,
   width, left, top, visibleW, visibleH,
   drawOffset, DirectGraphics.TYPE_USHORT_4444_ARGB
  );
  // fullCover and dirty are left for other code to read after the call.
  if ((visibleW == areaW) && (visibleH == areaH)) fullCover = true;
  else fullCover = false;
  dirty = true;
  drawOffset = 0;
 }

 void drawRegion(Graphics graphics, int srcX, int srcY, int w, int h, int x, int y, int areaX, int areaY, int areaW, int areaH)
 {
  int offsetX;
  int offsetY;
  if (type == PALETTIZED)
  {
   drawClipped(graphics, srcX, srcY, w, h, x, y, areaX, areaY, areaW, areaH);
  }
  else
  {
   // The whole image is shifted so that srcX,srcY lands on x,y; for srcX 16 and x 100 it is drawn
   // at 84.
   offsetX = x - srcX;
   offsetY = y - srcY;
   GameScreen.clipTo(graphics, areaX, areaY, areaW, areaH);
   // only the requested source region, drawn at x,y
   graphics.clipRect(x, y, w, h);
   graphics.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
  }
 }

 static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
 static byte[] ihdrType = {73, 72, 68, 82};
 static byte[] plteType = {80, 76, 84, 69};
 static byte[] trnsType = {116, 82, 78, 83};
 static byte[] idatType = {73, 68, 65, 84};
 static byte[] iendType = {73, 69, 78, 68};
 /**
  * The IHDR fields that follow width and height: bit depth, colour type, compression, filter and
  * interlace; writePngHeader uses paletteHeader, which declares 8-bit indexed colour.
  */
 static byte[] rgbaHeader = {8, 6, 0, 0, 0};
 static byte[] paletteHeader = {8, 3, 0, 0, 0};
 /**
  * Allocated lazily at 33280 bytes and reused for every PNG, so width*height plus height plus the
  * chunk overhead must fit in it.
  */
 static byte[] outBuffer = null;
 static int outPos = 0;
 static int chunkDataStart;

 static void writeBytes(byte[] bytes)
 {
  System.arraycopy(bytes, 0, outBuffer, outPos, bytes.length);
  outPos += bytes.length;
 }

 /**
  * Writes big-endian, as PNG requires; 13 becomes 0, 0, 0, 13.
  */
 static void writeInt(int value)
 {
  outBuffer[outPos++] = ((byte) ((value >> 24) & 255));
  outBuffer[outPos++] = ((byte) ((value >> 16) & 255));
  outBuffer[outPos++] = ((byte) ((value >> 8) & 255));
  outBuffer[outPos++] = ((byte) (value & 255));
 }

 /**
  * Writes only the length and the type; the caller writes the data and then 4 CRC bytes.
  */
 static void writeChunk(byte[] type, int length)
 {
  writeInt(length);
  chunkDataStart = outPos;
  writeBytes(type);
 }

 /**
  * Adler-32 as used by zlib, starting from 1. For the bytes 0 and 5 it ends with s1 6 and s2 7,
  * giving (7 << 16) | 6.
  */
 static long adler32(long checksum, byte[] bytes, int offset, int len)
 {
  final long BASE = 65521;
  long s1 = checksum & 65535;
  long s2 = (checksum >> 16) & 65535;
  while (len-- > 0)
   {
    s1 += bytes[offset++] & 255;
    s2 += s1;
    s1 %= BASE;
    s2 %= BASE;
   }
  return (s2 << 16) | s1;
 }

 static byte[] chunkBuffer = null;

 static void writePngHeader(int direction, int timeOfDay, short[][] palettes, int width, int height)
 {
  int length;
  short color;
  if (chunkBuffer == null) chunkBuffer = new byte[1280];
  // Each PNG starts at the beginning of the shared buffer, which overwrites the previous one.
  outPos = 0;
  if (outBuffer == null) outBuffer = new byte[33280];
  writeBytes(pngSignature);
  writeChunk(ihdrType, 13);
  writeInt(width);
  writeInt(height);
  writeBytes(paletteHeader);
  // chunk CRCs are written as zero
  writeInt(0);
  // Every entry of the chosen palette becomes one PLTE colour and one tRNS alpha, so pixel values
  // are palette positions.
  length = palettes[timeOfDay].length;
  writeChunk(plteType, length *  3);
  for (int i = 0; i < length; ++i)
  {
   color = palettes[timeOfDay][i];
   // Each 4-bit channel is scaled to 8 bits by multiplying by 17, so 15 becomes 255 and 8 becomes
   // 136.
   outBuffer[outPos++] = ((byte) (((color & 3840) >>> 8) * 17));
   outBuffer[outPos++] = ((byte) (((color & 240) >>> 4) * 17));
   outBuffer[outPos++] = ((byte) ((color & 15) * 17));
  }
  writeInt(0);
  writeChunk(trnsType, length);
  for (int i = 0; i < length; ++i)
  {
   outBuffer[outPos++] = ((byte) (((palettes[timeOfDay][i] & 61440) >> 12) * 17));
  }
  writeInt(0);
 }

 Image encodePng(int direction, int timeOfDay, boolean cleanup, int offset)
 {
  long checksum = 1;
  Image image = null;
  // One filter byte per row plus one index byte per pixel; 16 by 16 gives 272.
  int length = (width * height) + height;
  // The 11 extra bytes are the 2-byte zlib header, the 5-byte stored-block header and the 4-byte
  // Adler-32.
  writeChunk(idatType, length + 11);
  // zlib header followed by a single stored (uncompressed) block
  outBuffer[outPos++] = 120;
  outBuffer[outPos++] = -38;
  // Marks the final stored block; it is followed by LEN little-endian and then its ones'
  // complement NLEN.
  outBuffer[outPos++] = 1;
  outBuffer[outPos++] = ((byte) length);
  outBuffer[outPos++] = ((byte) (length >>> 8));
  outBuffer[outPos++] = ((byte) (~length));
  outBuffer[outPos++] = ((byte) (~length >>> 8));
  int start = outPos;
  if ((format == PALETTIZED_PNG) || (format == 3))
  {
   int bitW = 1;
   byte bitF = 0;
   int bitR;
   int bitS;
   // bitF is the number of bits needed to index palette 0. Five colours give bitF 3, mask bf 7 and
   // bg 248, so a byte holds runs of up to 32 pixels.
   while (bitW < palettes[0].length)
   {
    bitW *= 2;
    ++bitF;
   }
   bitR = 8 - bitF;
   int bitD = bitF;
   byte bf = (byte) ((1 << bitD) - 1);
   byte bg = (byte) (255 - bf);
   int bitL = (1 << bitR);
   bitS = 0;
   int palette = data.length;
   int total = 0;
   for (int ja = 0; ja < runLength; ++ja)
   {
    int a = data[ja + offset] & 255;
    int b = (a & bg) >>> bitD;
    total += b + 1;
    byte color = (byte) ((a & bf));
    for (int g = 0; g <= b; ++g)
    {
     // each scanline starts with a filter byte
     if ((bitS % (width + 1)) == 0)
     {
      outBuffer[outPos + bitS] = 0;
      ++bitS;
     }
     if (direction == 0)
     {
      outBuffer[outPos + bitS] = color;
     }
     else
     {
      // Flipped styles place the same index elsewhere: 1 mirrors x, 2 mirrors y, 4 mirrors both.
      int x = (bitS % (width + 1)) - 1;
      int y = (bitS / (width + 1));
      int offsetFlip = -1;
      if (direction == 1) offsetFlip = width - 1 - x + 1 + y * (width + 1);
      if (direction == 2) offsetFlip = 0 + 1 + x + (height - 1 - y) * (width + 1);
      if (direction == 4) offsetFlip = width - 1 - x + 1 + (height - 1 - y) * (width + 1);
      outBuffer[outPos + offsetFlip] = color;
     }
     ++bitS;
    }
   }
   outPos += bitS;
  }
  // The checksum covers only the uncompressed block bytes written after the stored-block header.
  writeInt(((int) (adler32(checksum, outBuffer, start, length))));
  writeInt(0);
  writeChunk(iendType, 0);
  writeInt(0);
  image = Image.createImage(outBuffer, 0, outPos);
  if (cleanup)
  {
   // This clears the palettes field, so no remap can be done on this object after a cleanup build.
   palettes = null;
   chunkBuffer = null;
   GameScreen.collectGarbage();
  }
  return image;
 }

 /**
  * Reads a 16-bit little-endian value; the bytes 0x10 and 0x02 give 528.
  */
 short readShort(int index) { return (short) ((data[index] & 255) | ((data[index + 1] & 255) << 8)); }

 Image renderImage(int timeOfDay, int offset)
 {
  Image image = Image.createImage(width, height);
  // The Image's Graphics is kept in the field because drawRuns paints through fillRow.
  graphics = image.getGraphics();
  drawRuns(timeOfDay, offset, 0, 0);
  return image;
 }

 void decodePixels(int style, int timeOfDay, int offset, int x, int y, short[] pixels)
 {
  if ((format == PALETTIZED_PNG) || (format == 3))
  {
   // Only formats 1 and 3 decode; format 4 leaves the target array unchanged.
   decodeRows(style, timeOfDay, offset, x, y, pixels);
  }
  else
  if (format == 4)
  {
  }
 }

 void decodeRows(int style, int timeOfDay, int offset, int x, int y, short[] pixels)
 {
  int count = 0;
  int color;
  int bitW = 1;
  byte bitF = 0;
  while (bitW < palettes[timeOfDay].length)
  {
   bitW *= 2;
   ++bitF;
  }
  int bitD = bitF;
  byte bf = (byte) ((1 << bitD) - 1);
  byte bg = (byte) (255 - bitD);
  int i;
  int k;
  int length;
  i = 0;
  k = 0;
  length = 1 * width * height;
  int stride = width;
  // Without a flip or an offset, pixels are written in order; otherwise each pixel is placed with
  // stride width, which lets loadFrame stack frames vertically.
  if ((style == 0) && (x == 0) && (y == 0))
  {
   short[] ss = palettes[timeOfDay];
   int src = offset;
   while (k < length)
   {
    int b = data[src++] & 255;
    color = (int) (ss[((byte) (b & bf)) & 255]);
    int c = (b & bg) >>> bitD;
    count += c + 1;
    int end = k + (c + 1);
    while (k < end)
    {
     pixels[k++] = ((short) (color));
    }
   }
  }
  else
  {
   while (k < length)
   {
    int a = data[i + offset] & 255;
    ++i;
    color = (int) (palettes[timeOfDay][((byte) (a & bf)) & 255]);
    int b = (a & bg) >>> bitD;
    count += b + 1;
    for (int j = 0; j < b + 1; ++j)
    {
     int spx = k % width;
     int spy = k / width;
     // Style 1 mirrors the column; for width 16 the first pixel lands at column 15.
     if (style == 1) spx = width - 1 - spx;
     if (style == 2) spy = height - 1 - spy;
     if (style == 4)
     {
      spx = width - 1 - spx;
      spy = height - 1 - spy;
     }
     pixels[spx + x + (spy + y) * stride] = ((short) (color));
     ++k;
    }
   }
  }
 }

 /**
  * 255 marks 'no slot' in the frame tables and is read back through & 255.
  */
 void fillBytes(byte[] bytes)
 {
  int length = bytes.length;
  for (int i = 0; i < length; ++i)
   bytes[i] = ((byte) 255);
 }

 static final int PALETTIZED_SET = 6;
 static final int PNG_SHEET = 3;
 static final int PNG_IMAGE = 8;
 byte[] paletteIndex = null;
 byte[] imageIndex = null;
 Image[] subImages = null;
 int paletteCount;
 int imageCount;

 /**
  * First pass over data as a frame table. Each entry is a flag byte, and if bit 0 is set a 2-byte
  * length and that many run bytes follow. Every flag byte counts as a frame.
  */
 void mapFrames(byte[] horizontalFlip, boolean[] flipLocks)
 {
  int k = 0;
  byte f = 0;
  if (paletteIndex == null) paletteIndex = new byte[256];
  fillBytes(paletteIndex);
  if (imageIndex == null) imageIndex = new byte[256];
  fillBytes(imageIndex);
  int frame = 0;
  int pc = 0;
  int sc = 0;
  k = 0;
  while (k < data.length)
  {
   f = data[k++];
   if ((f & 1) != 0)
   {
    int flag = 0;
    if (flipLocks != null)
    {
     // Bit 1 of the flag gives the frame's transparency setting.
     flipLocks[frame] = (f & 2) != 0;
    }
    // The flag is always set to PALETTIZED_SET here, so every present frame gets a slot in pixels
    // and the image branch is not reached.
    flag = PALETTIZED_SET;
    if (flag == PALETTIZED_SET) paletteIndex[frame] = ((byte) pc++);
    else
    if ((flag == PNG_SHEET) || (flag == RAW) || (flag == PNG_IMAGE)) imageIndex[frame] = ((byte) sc++);
    else System.exit(0);
    runLength = readShort(k);
    k += 2;
    k += runLength;
   }
   ++frame;
  }
  // The frames are stacked vertically, so slot n starts at row n*height.
  if (pc > 0) pixels = new short[width * (pc * height)];
  if (sc > 0) subImages = new Image[sc];
  paletteCount = pc;
  imageCount = sc;
 }

 /**
  * Second pass over the same table layout as mapFrames, decoding each present frame into the slot
  * mapFrames assigned; it needs mapFrames to have run first.
  */
 void loadFrames(byte[] horizontalFlip, byte timeOfDay, boolean[] flipLocks, boolean cleanup)
 {
  int k = 0;
  byte f = 0;
  int frame = 0;
  boolean transparent;
  while (k < data.length)
  {
   f = data[k++];
   if ((f & 1) != 0)
   {
    runLength = readShort(k);
    k += 2;
    int pixelIndex = (int) ((paletteIndex[frame]) & 255);
    int subImageIndex = (int) ((imageIndex[frame]) & 255);
    int style = -1;
    byte destType = 0;
    if (pixelIndex != 255)
    {
     style = pixelIndex;
     destType = PALETTIZED_SET;
    }
    else
    if (subImageIndex != 255)
    {
     destType = PNG_SHEET;
     style = subImageIndex;
    }
    else System.exit(0);
    transparent = false;
    if (flipLocks != null) transparent = flipLocks[frame];
    int flip = 0;
    if (horizontalFlip != null) flip = horizontalFlip[frame];
    // The horizontalFlip value becomes the decode style: 1, 2 or 4 select the mirrors.
    loadFrame(destType, style, flip, 0, k, timeOfDay, transparent, flip);
    k += runLength;
   }
   ++frame;
  }
  if (cleanup)
  {
   data = null;
   GameScreen.collectGarbage();
  }
 }

 void selectFrame(byte[] horizontalFlip, byte timeOfDay, boolean[] flipLocks, boolean cleanup)
 {
  int k = 0;
  // Keeps applyFrame from changing currentIndex while this object manages several frames.
  indexLocked = true;
  this.transparentFlags = flipLocks;
  // As in applyFrame, a timeOfDay with no palette falls back to palette 0.
  if (timeOfDay >= frameCount) timeOfDay = 0;
  if (currentIndex == timeOfDay) return;
  // The first call builds everything; later calls only recolour what is already built.
  boolean setFrame = ((pixels == null) && (currentIndex == -1));
  if (!setFrame)
  {
   if ((pixels != null) && (palettes[timeOfDay] != null))
   {
    // type is set temporarily so that remapPalette takes the pixel-array branch.
    type = PALETTIZED;
    remapPalette(timeOfDay);
    type = 0;
   }
   for (int i = 0; i < imageCount; ++i)
   {
    remapImage(timeOfDay, subImages[i]);
   }
  }
  else
  {
   mapFrames(horizontalFlip, flipLocks);
   loadFrames(horizontalFlip, timeOfDay, flipLocks, cleanup);
  }
  // Set only after remapping, because the remaps read currentIndex as their source palette.
  currentIndex = timeOfDay;
 }

 void loadFrame(byte destType, int index, int altSource, int type, int offset, byte timeOfDay, boolean transparentFlip, int flip)
 {
  if (destType == PALETTIZED_SET)
  {
   // Slot index decodes at row index*height; slot 2 with a height of 16 starts at row 32.
   decodePixels(altSource, timeOfDay, offset, 0, index * height, pixels);
  }
  else
  if (destType == PNG_SHEET)
  {
   boolean transparency = false;
   writePngHeader(altSource, timeOfDay, palettes, width, height);
   // Passing false as cleanup keeps the palettes for the frames that follow.
   subImages[index] = encodePng(altSource, timeOfDay, transparency, offset);
  }
  else
  if (destType == 5)
  {
   short[] pixels = scratchPixels;
   indexLocked = false;
   decodePixels(altSource, timeOfDay, offset, 0, 0, pixels);
   indexLocked = true;
   subImages[index] = Image.createImage(width, height);
   Graphics graphics = subImages[index].getGraphics();
   GameScreen.clipTo(graphics, 0, 0, width, height);
   DirectGraphics g = DirectUtils.getDirectGraphics(graphics);
   g.drawPixels(
    pixels, false, 0, 16,
    0, 0, 16, 16,
    0, DirectGraphics.TYPE_USHORT_4444_ARGB
   );
   g = null;
  }
  else
  if (destType == RAW)
  {
   if (subImages[index] == null) subImages[index] = renderImage(timeOfDay, offset);
  }
  else System.exit(0);
 }

 /**
  * Maps style 1, 2 and 4 to DirectGraphics flips. A frame with neither a pixel slot nor an image
  * is drawn as a red 16 by 16 square.
  */
 void drawFrame(Graphics graphics, int style, int frameIndex, int x, int y, boolean transparent)
 {
  Image image;
  int direction = 0;
  if (style == 1) direction = DirectGraphics.FLIP_HORIZONTAL;
  else if (style == 2) direction = DirectGraphics.FLIP_VERTICAL;
  else if (style == 4) direction = DirectGraphics.ROTATE_180;
  GameScreen.clipTo(graphics, x, y, width, height);
  int palette = (int) ((paletteIndex[frameIndex]) & 255);
  if (palette != 255)
  {
   // Start of the frame's slot in the stacked array.
   int offset = palette * width * height;
   DirectGraphics g = DirectUtils.getDirectGraphics(graphics);
   g.drawPixels(
    pixels, transparent, offset,
    width, x, y, width, height,
    direction, DirectGraphics.TYPE_USHORT_4444_ARGB
   );
  }
  else
  {
   int sub = (int) ((imageIndex[frameIndex]) & 255);
   if (sub == 255)
   {
    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    graphics.setColor(0xFFFF0000);
    graphics.fillRect(x, y, 16, 16);
    return;
   }
   else image = subImages[sub];
   if (direction != 0)
   {
    DirectGraphics g = DirectUtils.getDirectGraphics(graphics);
    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, direction);
   }
   else graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }
 }

 /**
  * Replaces each pixel by the colour at the same index in the target palette, searching linearly
  * from the start. Duplicate source colours map to the first match, and unmatched colours become
  * 0, which is fully transparent.
  */
 void remapPalette(int destTimeOfDay)
 {
  if (type == PALETTIZED)
  {
   short[] srcPalette = palettes[currentIndex];
   short[] destPalette = palettes[destTimeOfDay];
   int len = srcPalette.length;
   int len2 = pixels.length;
   for (int offset = 0; offset < len2; ++offset)
   {
    short color = pixels[offset];
    int index = 0;
    while ((index < len) && (srcPalette[index] != color))
    {
     ++index;
    }
    if (index != len) pixels[offset] = destPalette[index];
    else pixels[offset] = 0;
   }
  }
  else
  if (type == RAW)
  {
   remapImage(destTimeOfDay, image);
  }
 }

 boolean indexLocked;
 boolean[] transparentFlags;
 short[] pixels;

 /**
  * Same recolouring done row by row, read back through getPixels; getGraphics needs a mutable
  * Image.
  */
 void remapImage(int destTimeOfDay, Image image)
 {
  short[] srcPalette;
  short[] destPalette;
  int len;
  short[] row;
  srcPalette = palettes[currentIndex];
  destPalette = palettes[destTimeOfDay];
  len = srcPalette.length;
  row = new short[width];
  Graphics g = image.getGraphics();
  DirectGraphics dg = DirectUtils.getDirectGraphics(g);
  for (int y = 0; y < height; ++y)
  {
   dg.getPixels(row, 0, width, 0, y, width, 1, DirectGraphics.TYPE_USHORT_4444_ARGB);
   for (int x = 0; x < width; ++x)
   {
    short color = row[x];
    int index = 0;
    while ((index < len) && (srcPalette[index] != color))
    {
     ++index;
    }
    if (index != len) row[x] = destPalette[index];
    else row[x] = 0;
   }
   dg.drawPixels(
    row, false, 0, width,
    0, y, width, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB
   );
  }
  g = null;
  GameScreen.collectGarbage();
 }

 /**
  * Expands 4444 to 8888 by multiplying each nibble by 17; 0xF80F gives 0xFF8800FF. A colour with
  * zero alpha returns 0, which drawRuns skips.
  */
 static int toArgb(short rgb)
 {
  if ((rgb & 61440) != 0)
  {
   int a = ((rgb & 61440) >> 12) * 17;
   int r = ((rgb & 3840) >> 8) * 17;
   int g = ((rgb & 240) >> 4) * 17;
   int b = (rgb & 15) * 17;
   return (a << 24) | (r << 16) | (g << 8) | b;
  }
  else return 0;
 }

 void fillRow(int ax, int bx, int y, int color)
 {
  graphics.setColor(color);
  // bx is inclusive, hence the +1.
  graphics.fillRect(ax, y, bx - ax + 1, 1);
 }

 /**
  * When set, drawRuns paints every visible run in opaque black and then clears the flag after that
  * one call.
  */
 static boolean shadowMode = false;
 static int selectedIndex = -1;

 /**
  * Paints each run with fillRow, skipping transparent colours. A run that passes the right edge is
  * split across rows: with width 16, px 12 and run 10, it fills 12..15, then 0..5 on the next row,
  * and px becomes 6.
  */
 void drawRuns(int timeOfDay, int offset, int x, int y)
 {
  if (timeOfDay >= palettes.length) timeOfDay = 0;
  else if (palettes[timeOfDay] == null) timeOfDay = 0;
  directGraphics = DirectUtils.getDirectGraphics(graphics);
  int bitW = 1;
  byte bitF = 0;
  while (bitW < palettes[timeOfDay].length)
  {
   bitW *= 2;
   ++bitF;
  }
  int bitD = bitF;
  byte bf = (byte) ((1 << bitD) - 1);
  byte bg = (byte) (255 - bf);
  int jb = 0;
  int length = 1 * width * height;
  short[] ss = palettes[timeOfDay];
  int k = offset;
  int px = 0;
  int py = 0;
  int palette = ss.length;
  // The palette is converted to ARGB once, before painting the runs.
  int[] pal = new int[palette];
  for (int ja = 0; ja < palette; ++ja)
  {
   pal[ja] = toArgb(ss[ja]);
  }
  while (jb < length)
  {
   int b = data[k++] & 255;
   int color = pal[((byte) (b & bf)) & 255];
   int c = 1 + ((b & bg) >>> bitD);
   if (color != 0)
   {
    if (shadowMode) color = 0xFF000000;
    if ((px + c) < width)
    {
     fillRow(px + x, px + c - 1 + x, py + y, color);
    }
    else
    {
     // the run wraps onto the next rows
     int wrap = (px + c) - width;
     int sx = px + x;
     int ex = (width - 1) + x;
     int sy = py + y;
     fillRow(sx, ex, sy, color);
     sx = 0 + x;
     for (; wrap > 0; wrap -= width)
     {
      ex = (0 + Math.min(wrap, width) - 1) + x;
      ++sy;
      fillRow(sx, ex, sy, color);
     }
    }
   }
   jb += c;
   px += c;
   if (px >= width)
   {
    py += px / width;
    px %= width;
   }
  }
  shadowMode = false;
 }

 static Effect load(String DAT, boolean cleanup)
 {
  try
  {
   // The Class used is String's, so a name without a leading slash resolves relative to the
   // java.lang package. Any failure returns null.
   InputStream input = DAT.getClass().getResourceAsStream(DAT);
   Effect effect = loadStream(input, cleanup);
   input.close();
   return effect;
  }
  catch (Exception e)
  {
   e.printStackTrace();
   return null;
  }
 }

 static Effect loadStream(InputStream input, boolean cleanup)
 {
  // The shared static fields mean that two loads must not run at once.
  Effect.input = input;
  instance = new Effect();
  readHeader();
  readPalettes();
  readData();
  return instance;
 }

 static void readData()
 {
  try
  {
   // 4-byte little-endian length; the bytes 0, 1, 0, 0 give 256.
   int len = input.read() & 255;
   len |= (input.read() & 255) << 8;
   len |= (input.read() & 255) << 16;
   len |= (input.read() & 255) << 24;
   instance.data = new byte[len];
   if (instance.format != 3) instance.runLength = len;
   GameScreen.readFully(input, instance.data, 0, len);
  }
  catch (Exception e)
  {
   e.printStackTrace();
  }
 }

 static void readHeader()
 {
  try
  {
   byte f = ((byte) input.read());
   instance.format = f;
   if (instance.format == PALETTIZED_PNG)
   {
    instance.width = (short) ((input.read() & 255) | ((input.read() & 255) << 8));
    instance.height = (short) ((input.read() & 255) | ((input.read() & 255) << 8));
   }
   else
   if (instance.format == 3)
   {
    // Format 3 stores width and height as single bytes, so each is at most 255; any other unknown
    // format leaves both at 0.
    instance.width = (short) (input.read());
    instance.height = (short) (input.read());
   }
   else
   if (instance.format == RAW)
   {
    instance.width = (short) ((input.read() & 255) | ((input.read() & 255) << 8));
    instance.height = (short) ((input.read() & 255) | ((input.read() & 255) << 8));
   }
  }
  catch (Exception e)
  {
   e.printStackTrace();
  }
 }

 static void readPalettes()
 {
  try
  {
   short c;
   byte count;
   instance.frameCount = ((byte) input.read());
   count = ((byte) input.read());
   // Only 16 slots exist, so frameCount must not exceed 16. Each palette holds count & 255 entries
   // of two bytes each.
   instance.palettes = new short[16][];
   for (int i = 0; i < instance.frameCount; ++i)
   {
    instance.palettes[i] = new short[count & 255];
    for (int ja = 0; ja < (count & 255); ++ja)
    {
     c = (short) ((input.read() & 255) | ((input.read() & 255) << 8));
     instance.palettes[i][ja] = c;
    }
   }
   // -1 matches no palette index, so the first applyFrame or selectFrame always builds.
   instance.currentIndex = -1;
  }
  catch (Exception e)
  {
   e.printStackTrace();
  }
 }
}

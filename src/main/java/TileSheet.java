/*
 * Loads a palette-indexed, run-length packed sprite sheet from a stream and turns it into
 * something drawable: an ARGB pixel array, MIDP2 RGB images, a MIDP1 mutable image painted span by
 * span, or a PNG built in memory and decoded by Image.createImage. Loading runs readHeader,
 * readPalettes and readPixelData in that order over the static input into the static instance,
 * then derives ARGB palettes from the 4-bit ones. Whole-sheet use goes through setFrame or
 * applyFrame and then drawFrame. Tiled use needs setFrameData, which runs scanChunks, then
 * loadTiles, then loadTile per chunk, before drawTile. The PNG path and the clipping helpers pass
 * their results through shared static fields.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// on-disk compressed sprite sheet
class TileSheet {
    /**
     * Values for kind and for the type argument of applyFrame and loadTile; drawFrame,
     * drawWithClip and loadTile branch on them.
     */
    static final int TYPE_ARGB = 6;
    static final int TYPE_PNG = 3;
    static final int TYPE_IMPORTED_MIDP2 = 8;
    static final int TYPE_IMPORTED_MIDP1 = 4;
    static final int TYPE_NONE = 7;

    /**
     * Set by applyFrame to the type actually used, which differs from the requested one when a
     * large MIDP2 sheet falls back to PNG.
     */
    byte kind; // one of the TYPE_* above
    short width;
    short height;
    /**
     * Read from the stream; applyFrame treats any palette index at or above this count as 0.
     */
    byte paletteCount;
    /**
     * First header byte. It decides how readHeader reads width and height, whether encodePng
     * decodes runs (types 1 and 3), and whether readPixelData sets chunkLength.
     */
    byte colorType;
    /**
     * Each short holds alpha, red, green and blue nibbles from high to low. There are 16 slots,
     * and only the first paletteCount are filled.
     */
    short[][] palettes; // 4-bit argb
    int[][] argbPalettes; // argb
    byte[] data;
    /**
     * Number of packed bytes encodePng decodes: the whole data length from readPixelData, or the
     * length of the chunk last read by scanChunks or loadTiles.
     */
    int chunkLength;
    Image image;
    /**
     * Palette index currently applied. readPalettes sets -1, so the first applyFrame or
     * setFrameData never returns early. remapColors uses it as the old palette.
     */
    byte frame;
    /**
     * Shared by the read methods during loadStream; every load replaces both.
     */
    static InputStream input;
    static TileSheet instance;
    /**
     * Target of fillSpan, so it must be set before renderRows runs; createBlankImage and drawFrame
     * set it.
     */
    Graphics graphics = null;
    /**
     * Results of intersectClip. The end is below the start when the two ranges do not overlap.
     */
    static int intersectStart;
    static int intersectEnd;
    /**
     * Visible rectangle written by clipToRect and read by drawClipped.
     */
    static int clipX;
    static int clipEndX;
    static int clipY;
    static int clipEndY;
    static boolean fullyDrawn = false;
    /**
     * Transform for the next drawRegion in drawWithClip. It is reset to TRANS_NONE after each draw
     * there and in drawClipped.
     */
    static int regionTransform = Sprite.TRANS_NONE;
    static boolean dirty = true;
    /**
     * Written by writePngHeader and encodePng: the signature first, then one of these tags per
     * chunk through writeChunk.
     */
    static byte[] pngSignature = new byte[]{(byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10};
    static byte[] ihdrType = new byte[]{(byte) 73, (byte) 72, (byte) 68, (byte) 82};
    static byte[] plteType = new byte[]{(byte) 80, (byte) 76, (byte) 84, (byte) 69};
    static byte[] trnsType = new byte[]{(byte) 116, (byte) 82, (byte) 78, (byte) 83};
    static byte[] idatType = new byte[]{(byte) 73, (byte) 68, (byte) 65, (byte) 84};
    static byte[] iendType = new byte[]{(byte) 73, (byte) 69, (byte) 78, (byte) 68};
    static byte[] ihdrTrueColorTail = new byte[]{(byte) 8, (byte) 6, (byte) 0, (byte) 0, (byte) 0};
    static byte[] ihdrIndexedTail = new byte[]{(byte) 8, (byte) 3, (byte) 0, (byte) 0, (byte) 0};

    /**
     * Allocated once at 33280 bytes and reused for every PNG. pngPos is its write cursor, reset to
     * 0 by writePngHeader, so each new image overwrites the last.
     */
    static byte[] pngBuffer = null;
    static int pngPos = 0;
    static int crcStart;
    static byte[] scratch = null;

    /**
     * For the whole sheet this holds width×(height+1) ints. With tiles, the slots are stacked
     * vertically, each height rows tall.
     */
    int[] argbPixels;
    boolean[] alphaFlags;
    /**
     * Once setFrameData sets this, applyFrame no longer updates frame.
     */
    boolean keepFrame;

    /**
     * Indexed by chunk number. A byte of -1 (0xFF after masking) means no slot; any other value is
     * a slot in argbPixels or tileImages.
     */
    byte[] argbIndexMap = null;
    byte[] imageIndexMap = null;

    /**
     * Sized by scanChunks. The flip arrays get an entry only for chunks whose variant mask has the
     * matching bit.
     */
    Image[] tileImages = null;
    Image[] flipXImages;
    Image[] flipYImages;
    Image[] flipXYImages;

    int argbTileCount;
    int imageCount;

    static int[] pixelBuffer = new int[256 * 256];
    /**
     * 256 ints hold exactly one 16×16 tile; loadTile reuses it for every MIDP2 tile.
     */
    static int[] tileBuffer = new int[256];

    /**
     * When set, renderRows paints every opaque run black and then clears the flag, so it covers a
     * single call.
     */
    static boolean forceBlack = false;
    static int noFrame = -1;

    
    // full frame

    void setFrame( byte type, byte paletteIndex, boolean releaseBuffer )
    {
      // Whole-sheet rendering: no flip, data offset 0, origin (0, 0).
      this.applyFrame( type, 0, paletteIndex, releaseBuffer, 0, 0, 0 );

      // After the packed data is dropped, a later palette change works only where applyFrame
      // reuses what it already built through remapColors, not where it decodes the data again.
      if( releaseBuffer && this.data != null )
      {
        this.data = null;

        GameCanvas.runGc();
      }
    }

    void applyFrame(byte type, int variant, byte paletteIndex, boolean releaseBuffer, int dataOffset, int originX, int originY)
    {
      // Example: paletteIndex 5 with paletteCount 3 renders palette 0.
      if( paletteIndex >= this.paletteCount )
        paletteIndex = 0;

      // same rendering data
      if( this.frame == paletteIndex )
        return;

      // RGB images are only built for sheets under 4096 pixels. For example, 32×32 (1024 pixels)
      // is handled here, while 64×64 (4096 pixels) is switched to the PNG path below.
      if( type == TYPE_IMPORTED_MIDP2 )
      {
        // too large for an RGB image; fall back to PNG
        if( ( this.width * this.height ) >= 4096 )
          type = TYPE_PNG;
        else {
          // Sized exactly width×height. unpackRow ignores the variant, so this image is never
          // flipped.
          final int[] pixels = new int[this.width * this.height];

          this.unpackRow( variant, paletteIndex, dataOffset, 0, 0, pixels );

          this.image = Image.createRGBImage( pixels, this.width, this.height, true /* hasAlpha */);

          // release rgb data
          System.gc();
        }
      }

      // writePngHeader resets pngPos and writes the header and palette chunks. encodePng then
      // appends IDAT and IEND to the same buffer, so the two calls must stay together and in this
      // order.
      if( type == TYPE_PNG )
      {
        writePngHeader( variant, paletteIndex, this.palettes, this.width, this.height );
        this.image = encodePng( variant, paletteIndex, releaseBuffer, 0 );
      }

      else if( type == TYPE_IMPORTED_MIDP1 )
      {
        // The first call paints a new mutable image; later calls go to remapColors instead of
        // drawing again.
        if( this.image == null )
          this.image = createBlankImage( paletteIndex, dataOffset );
        else
          this.remapColors( paletteIndex );
      }

      else if( type == TYPE_ARGB )
      {
        // The first call decodes the data. Later calls translate the existing pixels from the old
        // palette (frame) to the new one without reading data.
        if( this.argbPixels == null )
        {
          // One row larger than the image. The drawing calls read only width×height of it.
          this.argbPixels = new int[this.width * (this.height + 1)];

          // init data as ARGB
          this.unpackRow( variant, paletteIndex, dataOffset, originX, originY, this.argbPixels );
        }
        else
          this.remapColors( paletteIndex );
      }

      // After setFrameData, frame stays tied to the tile data rather than to this call.
      if( !this.keepFrame )
        this.frame = paletteIndex;

      // update
      this.kind = type;

      // Only scratch is dropped here; the packed data stays for setFrame to release.
      if( releaseBuffer )
      {
        // free up memory                          
        this.scratch = null;

        GameCanvas.runGc();
      }
    }

    /**
     * One-axis overlap of [rectStart, rectEnd) and [clipStart, clipEnd): the larger start and the
     * smaller end. Example: 10..30 with 25..41 gives 25..30.
     */
    static void intersectClip( int rectStart, int rectEnd, int clipStart, int clipEnd )
    {
      TileSheet.intersectStart = rectStart;

      if( clipStart > rectStart )
        TileSheet.intersectStart = clipStart;

      TileSheet.intersectEnd = rectEnd;

      if( clipEnd < rectEnd )
        TileSheet.intersectEnd = clipEnd;
    }

    static void clipToRect( int srcX, int srcY, int width, int height, int tileX, int tileY, int tileW, int tileH )
    {
      // X first, then Y. Both calls overwrite intersectStart and intersectEnd, so each result is
      // copied out before the next call.
      TileSheet.intersectClip( srcX, srcX + width, tileX, tileX + tileW );

      TileSheet.clipX = TileSheet.intersectStart;
      TileSheet.clipEndX = TileSheet.intersectEnd;

      TileSheet.intersectClip( srcY, srcY + height, tileY, tileY + tileH );

      TileSheet.clipY = TileSheet.intersectStart;
      TileSheet.clipEndY = TileSheet.intersectEnd;
    }
    
    // ARGB buffer / PNG image
    void drawFrame( final Graphics graphics, int x, int y )
    {
      boolean softwareRender = false;

      // from ARGB buffer?
      if( this.kind == TYPE_ARGB )
      {
        // ARGB kind without a buffer cannot use drawRGB, so it falls back to drawing the packed
        // data with renderRows.
        if( this.argbPixels == null )
        {
          softwareRender = true;
        }
        else
        {
          graphics.drawRGB( this.argbPixels, 0, this.width, x, y, this.width, this.height, /* hasAlpha */ true );
        }
      }

      // no image yet; draw from the packed data
      else if( this.image == null )
      {
        softwareRender = true;
      }
      else if( this.kind == TYPE_PNG )
      {
        // x,y is the top-left corner.
        graphics.drawImage( this.image, x, y, Graphics.TOP | Graphics.LEFT );
      }

      else if( this.kind == TYPE_NONE ||
               this.kind == TYPE_IMPORTED_MIDP1 ||
               this.kind == TYPE_IMPORTED_MIDP2 )
      {
        graphics.drawImage( this.image, x, y, Graphics.TOP | Graphics.LEFT );
      }

      // Draws with GameCanvas.paletteMode from data offset 0. this.graphics is left pointing at the
      // target.
      if( softwareRender )
      {
        this.graphics = graphics;

        // Transparent runs are skipped, so whatever is already on the target shows through them.
        this.renderRows( GameCanvas.paletteMode, 0, x, y );
      }
    }

    /**
     * Draws only the part of argbPixels inside the clip. The rectangle at (x, y) sized
     * width×height is intersected with the one at (clipX, clipY) sized clipW×clipH.
     */
    void drawClipped( final Graphics graphics, int srcX, int srcY, int width, int height, int x, int y, int clipX, int clipY, int clipW, int clipH )
    {
      // is any part of the sprite inside the clip rectangle?
      if( TileLayer.rectsOverlap( x, y, width, height, clipX, clipY, clipX + clipW, clipY + clipH ) == false )
        return;

      // Writes the visible rectangle into the clipX, clipEndX, clipY and clipEndY statics.
      TileSheet.clipToRect( x, y, width, height, clipX, clipY, clipW, clipH );

      final int drawX = TileSheet.clipX;
      final int drawY = TileSheet.clipY;
      final int drawW = TileSheet.clipEndX - TileSheet.clipX;
      final int drawH = TileSheet.clipEndY - TileSheet.clipY;

      // nothing visible
      if( drawW == 0 || drawH == 0 )
        return;

      // Offset of the first visible pixel: the source corner (srcX, srcY) moved by how far the
      // visible area starts inside the sprite. Example: width 64, srcX 16, srcY 32, sprite at
      // (100, 50), visible area from (104, 50) gives 16 + 4 + 32×64 = 2068.
      final int pixelOffset = srcX + (drawX - x) +
                              (srcY + (drawY - y)) * this.width;

      // setClip replaces the caller's clip, which is not restored afterwards.
      graphics.setClip( drawX, drawY, drawW, drawH );
      graphics.drawRGB( this.argbPixels, pixelOffset, this.width, drawX, drawY, drawW, drawH, /* hasAlpha */ true );

      // True only when the visible part has the full clipW×clipH size.
      TileSheet.fullyDrawn = ( drawW == clipW && drawH == clipH );

      // Set on every call that draws, so whoever reads it knows a draw happened.
      TileSheet.dirty = true;

      TileSheet.regionTransform = Sprite.TRANS_NONE;
    }

    void drawWithClip( final Graphics graphics, int regionX, int regionY, int regionW, int regionH, int drawX, int drawY, int clipX, int clipY, int clipW, int clipH )
    {
      if( this.kind == TYPE_ARGB )
      {
        this.drawClipped( graphics, regionX, regionY, regionW, regionH, drawX, drawY, clipX, clipY, clipW, clipH );
      }
      else
      {
        // The clip starts as the destination rectangle, and clipRect narrows it to the tile area,
        // so only their intersection is painted.
        GameCanvas.setClipRect( graphics, drawX, drawY, regionW, regionH );

        // clip to tile
        graphics.clipRect( clipX, clipY, clipW, clipH );

        // keep the region inside the image
        if( regionX + regionW > this.width )
          regionW = regionW - ( (regionX + regionW) - this.width );

        // Same trim for height. Example for width: an image 64 wide with regionX 56 and regionW 16
        // gives regionW 8.
        if( regionY + regionH > this.height )
          regionH = regionH - ( (regionY + regionH) - this.height );

        // A region that starts beyond the image edge becomes negative here and is not drawn.
        if( regionW < 0 || regionH < 0 )
          return;


        graphics.drawRegion( this.image,
                             regionX, regionY, regionW, regionH,
                             TileSheet.regionTransform,
                             drawX, drawY,
                             Graphics.TOP | Graphics.LEFT );

        // A transform set in regionTransform applies to one drawRegion only.
        TileSheet.regionTransform = Sprite.TRANS_NONE;
      }
    }

    // MIDP1 PNG export

    static void appendBytes( final byte[] src )
    {
      // append to buffer
      System.arraycopy( src, 0, TileSheet.pngBuffer, TileSheet.pngPos, src.length );

      // Moving pngPos past the copied bytes lets the next write append. The copy needs pngBuffer
      // allocated and with room, or System.arraycopy throws.
      TileSheet.pngPos += src.length;
    }

    /**
     * Big-endian, as PNG stores chunk lengths and checksums. Example: 13 becomes 00 00 00 0D.
     */
    static void writeInt( final int value )
    {
      pngBuffer[pngPos++] = (byte) ( (value >> 24) & 0xFF );
      pngBuffer[pngPos++] = (byte) ( (value >> 16) & 0xFF );
      pngBuffer[pngPos++] = (byte) ( (value >> 8) & 0xFF );
      pngBuffer[pngPos++] = (byte) ( value & 0xFF );
    }

    /**
     * Writes only the length and type. The caller then writes exactly length data bytes and a
     * 4-byte CRC, which is always written as 0 here.
     */
    static void writeChunk( final byte[] type, final int length )
    {
      // chunk data length
      writeInt( length );

      // set crc start
      crcStart = pngPos;

      // type
      appendBytes( type );
    }

    /**
     * Adler-32 as used by zlib: s1 sums the bytes, s2 sums the running s1 values, both mod 65521,
     * and the result is packed as s2<<16 | s1. Taking the modulo on every byte keeps the sums
     * small. Example: starting value 1 and one zero byte give s1 1, s2 1, result 0x00010001.
     */
    static long adler32( long adler, final byte[] buf, int offset, int len )
    {
      final int BASE = 65521; /* largest prime smaller than 65536 */
      long s1 = adler & 0xffff;
      long s2 = (adler >> 16) & 0xffff;
      while( len-- > 0 )
      {
        s1 = s1 + (buf[offset++] & 0xFF);
        s2 = s2 + s1;
        s1 = s1 % BASE;
        s2 = s2 % BASE;
      }
      return (s2 << 16) | s1;
    }

    /**
     * Starts a new PNG in pngBuffer: the signature, IHDR, then PLTE and tRNS for
     * palettes[paletteIndex]. encodePng must follow to add the pixels and IEND.
     */
    static void writePngHeader( int variant, int paletteIndex, short[][] palettes, final int pngWidth, final int pngHeight )
    {
      if( scratch == null )
      {
        scratch = new byte[1280];
      }

      // start at position zero
      TileSheet.pngPos = 0;

      // Allocated only on the first call; later images reuse and overwrite it.
      if( TileSheet.pngBuffer == null )
        pngBuffer = new byte[33280];

      appendBytes( pngSignature );

      // IHDR
      writeChunk( ihdrType, 13 );
      {
        // width
        writeInt( pngWidth );

        // height
        writeInt( pngHeight );

        // bit depth 8, indexed color, compression, filter, interlace
        appendBytes( ihdrIndexedTail );

        // CRC (not computed)
        writeInt( 0 );
      }

      // PNG palette

      {
        // readPalettes gives every palette the same length, so this matches the palettes[0] length
        // that encodePng uses for its index bits.
        final int colorCount = palettes[paletteIndex].length;

        // Three bytes per colour; for example, 16 colours make a 48-byte PLTE.
        writeChunk( plteType, colorCount * 3 );

        {
          for( int c = 0; c < colorCount; c++ )
          {
            final short colorValue = palettes[paletteIndex][c];

            int red = (colorValue & 0xF00) >>> 8;
            int green = (colorValue & 0xF0) >>> 4;
            int blue = (colorValue & 0xF);

            // 255 / 15 is the integer 17, so nibble 15 gives 255 and nibble 8 gives 136.
            pngBuffer[pngPos++] = (byte) ( red * (255 / 15) );
            pngBuffer[pngPos++] = (byte) ( green * (255 / 15) );
            pngBuffer[pngPos++] = (byte) ( blue * (255 / 15) );
          }
        }

        // CRC (not computed)
        writeInt( 0 );

        // alpha per palette entry
        writeChunk( trnsType, colorCount );

        {
          // Alpha is the top nibble times 17, so an entry with alpha nibble 0 is fully transparent
          // in the PNG.
          for( int c = 0; c < colorCount; c++ )
            pngBuffer[pngPos++] = (byte) ( ( ( palettes[paletteIndex][c] & 0xF000 ) >> 12 ) * ( 255 / 15 ) );
        }

        // CRC (not computed)
        writeInt( 0 );
      }
    }

    /**
     * Needs pos + 1 inside data. Values above 32767 come back negative because of the short cast.
     */
    short readShort( final int pos )
    {
      // encoded as little endian -- e.g. 0xfa00 == 250
      return (short) ( (this.data[pos] & 0x00FF) | ( (this.data[pos + 1] & 0x00FF) << 8) );
    }


    /**
     * Appends IDAT as a zlib stream holding one stored deflate block, then the Adler-32, the CRC
     * placeholder and IEND, and decodes the finished buffer into an Image.
     */
    Image encodePng( int variant, final int paletteIndex, final boolean releaseBuffer, final int dataOffset ) {
      // Counts raw bytes written to the block, filter bytes included, so rows are width + 1 bytes
      // apart.
      int pixelsBytesIndex = 0;

      final long initAdler = 1;

      // IDAT length is 2 header bytes, 1 block header byte, 4 LEN/NLEN bytes, width×height pixels
      // plus one filter byte per row, and 4 checksum bytes. A 16×16 image gives 2+1+4+256+16+4 =
      // 283.
      long adler = initAdler;

      // IDAT

      // [len\01][len\00][nlen\01][nlen\00]
      final int blockLength = 4;

      // |<header>|<block header>[<len=2byte>|<nlen=2byte>|<rawdata>]|<checksum=4byte>
      final int zlibLength = 2 /* 78 da */ + 1 /* block header */ + blockLength + this.width * this.height + this.height + /* checksum */ 4;

      // length
      writeChunk( idatType, zlibLength );

      // start compressed chunk
      {
        // zlib header
        pngBuffer[pngPos++] = (byte) 0x78;
        pngBuffer[pngPos++] = (byte) 0xda;

        // deflate non-compressed block
        final int nonCompressedBlockLength = ( this.width * this.height ) + this.height;

        // 0x01 sets BFINAL and selects a stored block (BTYPE 00), so the whole image is one final
        // uncompressed block.
        pngBuffer[pngPos++] = (byte) 0x01;

        // LEN length of non-compressed block
        pngBuffer[pngPos++] = (byte) ( ( nonCompressedBlockLength >>> 0 ) & 0xFF );
        // Deflate stores LEN little-endian, unlike PNG's big-endian integers. A stored block holds
        // at most 65535 bytes, and pngBuffer limits the image further.
        pngBuffer[pngPos++] = (byte) ( ( nonCompressedBlockLength >>> 8 ) & 0xFF );

        // NLEN complement of LEN
        pngBuffer[pngPos++] = (byte) ( ( ~nonCompressedBlockLength >>> 0 ) & 0xFF );
        // NLEN is the one's complement of LEN. For 272 (0x0110) the bytes are 0xEF, 0xFE.
        pngBuffer[pngPos++] = (byte) ( ( ~nonCompressedBlockLength >>> 8 ) & 0xFF );

        {
          // Start of the raw scanline bytes, kept for the Adler-32 below.
          final int adler32PosOffset = pngPos;

          // Runs are decoded only for colorType 1 or 3.
          if( this.colorType == 1 ||
              this.colorType == 3 )
          {
            int colorWidth = 1;
            byte indexBits = 0;

            // The smallest power of two not below the palette size gives the number of index bits.
            // For 5 colours, colorWidth is 8 and indexBits is 3.
            while( colorWidth < this.palettes [0].length )
            {
              indexBits++;
              colorWidth *= 2;
            }

            // The bits left over after the index bits hold the run length minus one.
            byte lengthBits = (byte) (8 - indexBits);

            // low bits: palette index, high bits: run length - 1
            final byte indexMask = (byte) ( ( (1 << indexBits) - 1 ) );
            // With 3 index bits, indexMask is 0x07 and lengthMask is 0xF8, so runs are 1 to 32
            // pixels. A one-colour palette has no index bits and runs of up to 256. As a byte,
            // lengthMask is negative, but ANDing it with the 0-255 int still keeps only the high
            // bits.
            final byte lengthMask = (byte) ( 255 - indexMask );
            final int maxRunLength = 1 << lengthBits;
            byte indexByte = 0;
            final int dataLength = data.length;
            int currentLength = 0;

            // Decodes exactly chunkLength packed bytes from dataOffset. Their runs must add up to
            // width×height pixels for the block to match LEN.
            for( int i = 0; i < this.chunkLength; i++ )
            {
              final int currentByte = this.data[ i + dataOffset ] & 0xFF;
              // Example with 3 index bits: byte 0x2D gives index 5 and run field 0x28 >> 3 = 5, so
              // 6 pixels.
              final int runLengthMinus1 = (currentByte & lengthMask) >>> indexBits;

              currentLength += runLengthMinus1 + 1;

              indexByte = (byte) ( currentByte & indexMask );

              // Each packed byte expands to runLengthMinus1 + 1 copies of its index.
              for( int l = 0; l <= runLengthMinus1; l++ )
              {
                // filter byte at the start of each row
                if( pixelsBytesIndex % (this.width + 1) == 0 )
                {
                  // filter type none
                  pngBuffer[pngPos + pixelsBytesIndex] = 0;

                  // Each row of width + 1 bytes begins with filter byte 0, so the row is stored as
                  // is.
                  pixelsBytesIndex++;
                }

                // Unflipped pixels are written in decode order.
                if( variant == /* no flip */ 0 )
                {
                  pngBuffer[pngPos + pixelsBytesIndex] = indexByte;
                }
                else {
                  final int srcRow = pixelsBytesIndex / ( this.width + 1 );

                  final int srcColumn = ( pixelsBytesIndex % ( this.width + 1 ) ) - 1; // -1 to jump over PNG row filter byte

                  int targetOffset = -1;

                  // Example with width 16: the first pixel of row 0 (srcColumn 0) goes to offset
                  // 16, the last slot of that row. The +1 steps over the filter byte.
                  if( variant == /* flip x */ 1 )
                    targetOffset = (this.width - 1 - srcColumn) + 1 + srcRow * (this.width + 1);

                  // Example with width 16 and height 16: column 3 of row 0 lands at 3 + 1 + 15×17
                  // = 259.
                  if( variant == /* flip y */ 2 )
                    targetOffset = srcColumn + 1 + ( (this.height - 1 - srcRow ) * ( this.width + 1 ) );

                  if( variant == /* flip x and y */ 4 )
                    targetOffset = (this.width - 1 - srcColumn) + 1 + ( (this.height - 1 - srcRow ) * ( this.width + 1 ) );


                  // Targets always fall in columns 1..width of a row, so the zero filter bytes
                  // written in order above are never overwritten.
                  pngBuffer[ pngPos + targetOffset ] = indexByte;
                }

                pixelsBytesIndex++;
              }
            }

            // Moves the cursor past the filter and pixel bytes written relative to pngPos.
            pngPos += pixelsBytesIndex;
          }

          // Adler32
          {
            // The zlib checksum covers the uncompressed stream, filter bytes included.
            adler = adler32( initAdler, pngBuffer, adler32PosOffset, nonCompressedBlockLength );
          }
        }
      }

      // zlib checksum
      writeInt( (int) adler );

      // CRC (not computed)
      writeInt( 0 );

      // IEND
      writeChunk( iendType, 0 );

      // IEND has no data; this is its CRC placeholder.
      writeInt( 0 );

      // create image
      final Image pngImage = Image.createImage( pngBuffer, 0, pngPos );

      // Once palettes is null, writePngHeader and renderRows can no longer run for this sheet, so
      // only the last image should release.
      if( releaseBuffer )
      {
        this.palettes = null;

        // free up memory                          
        this.scratch = null;

        GameCanvas.runGc();
      }

      return pngImage;
    }

    // MIDP1

    Image createBlankImage( int paletteIndex, int dataOffset ) {
      // A mutable image starts white, so transparent runs that renderRows skips stay white.
      final Image image = Image.createImage( this.width, this.height );

      // renderRows draws through fillSpan, which uses this.graphics.
      this.graphics = image.getGraphics();

      this.renderRows( paletteIndex, dataOffset, 0, 0 );

      return image;
    }

    // run-length indexed data to ARGB
    void unpackRow( int variant, int paletteIndex, int dataOffset, int x, int y, int[] pixelsBuffer ) {
      // always unflipped
      this.unpackPixels( /* FLIP_NONE */ 0, paletteIndex, dataOffset, x, y, pixelsBuffer );
    }

    void unpackPixels( int variant, int paletteIndex, int dataOffset, int originX, int originY, int[] pixelsBuffer ) {
      int pixelsBytesIndex = 0;
      int colorWidth = 1;
      byte indexBits = 0;

      // Index bits come from the ARGB palette, so argbPalettes must already be built, as
      // loadStream does.
      while( colorWidth < this.argbPalettes[paletteIndex].length )
      {
        indexBits++;
        colorWidth *= 2;
      }

      // low bits: palette index, high bits: run length - 1
      byte indexMask = (byte) ( ( (1 << indexBits) - 1 ) );
      final byte lengthMask = (byte) ( 255 - indexMask );
      int positionBytes = 0;
      int i = 0;
      final int bufferSize = this.width * this.height;

      final int drawWidth = this.width;

      // Fast path: pixels are written in order until width×height are filled. A run ending past
      // that point still writes all of its pixels.
      if( variant == /* FLIP_NONE */0 && originX == 0 && originY == 0 )
      {
        // palette index to ARGB
        final int[] colors = this.argbPalettes[paletteIndex];

        int currentLength = 0;

        for( int pixelIndex = dataOffset; pixelsBytesIndex < bufferSize; pixelIndex++ )
        {
          final int currentByte = this.data[pixelIndex] & 0xFF;

          // Low bits select the colour and high bits give the run length minus one.
          final int color = colors[currentByte & indexMask];

          final int runLengthMinus1 = (currentByte & lengthMask) >>> indexBits;

          currentLength += runLengthMinus1 + 1;

          // length
          final int nextPosition = pixelsBytesIndex + (runLengthMinus1 + 1);

          while( pixelsBytesIndex < nextPosition )
          {
            pixelsBuffer[pixelsBytesIndex] = color;

            pixelsBytesIndex++;
          }
        }

        return;
      }

      // with origin offset or flip

      // palette index to ARGB
      while( pixelsBytesIndex < bufferSize )
      {
        // i counts the packed bytes read so far in this path.
        final int currentByte = this.data[i + dataOffset] & 0xFF;

        i++;

        final int color = this.argbPalettes[paletteIndex][currentByte & indexMask];

        final int runLengthMinus1 = (currentByte & lengthMask) >>> indexBits;

        positionBytes += runLengthMinus1 + 1;

        for( int j = 0; j < runLengthMinus1 + 1; j++ )
        {
          int targetOffset = 0;

          // Source position from the running pixel count, before any flip.
          int targetX = pixelsBytesIndex % this.width;
          int targetY = pixelsBytesIndex / this.width;

          if( variant == /* flip x */ 1 )
            targetX = this.width - 1 - targetX;

          if( variant == /* flip y */ 2 )
            targetY = this.height - 1 - targetY;

          if( variant == /* flip x and y */ 4 )
          {
            targetX = this.width - 1 - targetX;
            targetY = this.height - 1 - targetY;
          }

          // originX and originY shift the tile inside a larger buffer with the same row width.
          // loadTile passes originY = typeIndex×height, so with 16×16 tiles, slot 2 and pixel (3,
          // 0) land at 3 + 32×16 = 515.
          targetOffset = targetX + originX + (targetY + originY) * drawWidth;

          pixelsBuffer[targetOffset] = color;

          pixelsBytesIndex++;
        }
      }
    }

    // mark all entries unused
    void fillNegOne( final byte[] indexArray )
    {
      // A byte of -1 reads as 0xFF after masking, the marker the maps use for no slot.
      final int indexArrayLength = indexArray.length;

      for( int i = 0; i < indexArrayLength; i++ )
        indexArray[i] = (byte) -1;
    }

    /**
     * Walks the packed layout: a flag byte per chunk, and when flag bit 1 is set, a two-byte
     * little-endian length followed by that many bytes. It fills both maps, allocates the slot
     * arrays and records the slot counts.
     */
    void scanChunks( final byte[] variantMasks, final boolean[] alphaFlags )
    {
      // 256 entries cover chunk numbers 0 to 255.
      if( this.argbIndexMap == null ) this.argbIndexMap = new byte[256];

      this.fillNegOne( this.argbIndexMap );

      if( this.imageIndexMap == null ) this.imageIndexMap = new byte[256];

      this.fillNegOne( this.imageIndexMap );

      int chunkIndex = 0;

      int argbIndex = 0;
      int imagesIndex = 0;

      // chunkIndex counts every flag byte, absent chunks included, so map positions match the
      // chunk numbers used by loadTiles and drawTile.
      for( int i = 0; i < this.data.length; chunkIndex++ )
      {
        // skip header byte
        final byte flags = this.data[i++];

        // tile chunk is included in compressed data?
        if( ( flags & /* TILE */1 ) != 0 )
        {
          // Flag bit 2 marks a chunk whose tile image has alpha.
          if( alphaFlags != null )
            alphaFlags[chunkIndex] = ( flags & 2 ) != 0;

          // The type is fixed, so every present chunk gets an image slot and argbIndexMap stays
          // all -1.
          final int type = TYPE_PNG;

          // ARGB pixel buffer
          if( type == TYPE_ARGB )
          {
            this.argbIndexMap[chunkIndex] = (byte) argbIndex++;
          } else if( type == TYPE_PNG ||
                     type == TYPE_IMPORTED_MIDP1 ||
                     type == TYPE_IMPORTED_MIDP2 )
          {
            // Slots are handed out in chunk order, starting at 0.
            this.imageIndexMap[chunkIndex] = (byte) imagesIndex++;
          }
          else
            System.exit( 0 );

          // The length follows the flag byte; i then skips the two length bytes and the chunk
          // data.
          this.chunkLength = this.readShort( i );

          i += 2;

          // skip to next (or eof)
          i += this.chunkLength;
        }
      }

      // allocate
      if( argbIndex > 0 )
        this.argbPixels = new int[this.width * ( argbIndex * this.height + 1 )];

      // allocate
      if( imagesIndex > 0 )
      {
        // All four arrays have one entry per image slot; loadTile fills the flip entries only
        // where the variant mask asks.
        this.tileImages = new Image[imagesIndex];
        this.flipXImages = new Image[imagesIndex];
        this.flipYImages = new Image[imagesIndex];
        this.flipXYImages = new Image[imagesIndex];
      }

      this.argbTileCount = argbIndex;
      this.imageCount = imagesIndex;
    }

    // array-to-tiles

    void loadTiles( final byte[] variantMasks, final byte frame, final boolean[] alphaFlags, final boolean releaseBuffer )
    {
      // Must run after scanChunks, which builds the maps and slot arrays read here.
      int chunkIndex = 0;

      for( int i = 0; i < this.data.length; chunkIndex++ )
      {
        // skip header byte
        final byte flags = this.data[i++];

        // An absent chunk has no length or data, so only its flag byte is skipped.
        if( ( flags & 1 ) == 0 ) continue;

        // tile chunk is included in compressed data
        {
          this.chunkLength = this.readShort( i );

          i += 2;

          int type = 0;
          int typeIndex = -1;

          // ARGB buffer tile?
          if( ( this.argbIndexMap[chunkIndex] & 0xFF ) != 0xFF )
          {
            type = TYPE_ARGB;
            typeIndex = this.argbIndexMap[chunkIndex] & 0xFF;
          }
          else
          {
            if( ( this.imageIndexMap[chunkIndex] & 0xFF ) != 0xFF )
            {
              // Image slots are built as RGB images through tileBuffer here, although scanChunks
              // assigned them under TYPE_PNG.
              type = TYPE_IMPORTED_MIDP2;
              typeIndex = this.imageIndexMap[chunkIndex] & 0xFF;
            } else
            {
              System.exit( 0 );
            }
          }

          boolean hasAlpha = false;

          if( alphaFlags != null )
            hasAlpha = alphaFlags[chunkIndex];

          byte variantMask = 0;

          if( variantMasks != null )
            variantMask = variantMasks[chunkIndex];

          {
            // i points at the packed bytes after the length. frame serves as the palette index.
            this.loadTile( (byte)type, typeIndex, /* FLIP_NONE */ 0, 0, i, frame, hasAlpha, variantMask );
          }

          // Skips this chunk's data to reach the next flag byte.
          i += this.chunkLength;
        }
      }

      if( releaseBuffer )
      {
        this.data = null;

        GameCanvas.runGc();
      }
    }

    void setFrameData( final byte[] variantMasks, final byte frame, final boolean[] alphaFlags, final boolean releaseBuffer ) {
      // From now on applyFrame leaves frame alone.
      this.keepFrame = true;
      {
        this.alphaFlags = alphaFlags;

        // skip same rendering data
        if( this.frame != frame )
        {
          boolean firstDraw;
          int i;

          // Nothing is built yet only right after loading: no ARGB buffer and frame still -1 from
          // readPalettes.
          firstDraw = this.argbPixels == null && this.frame == -1;

          if( firstDraw == false )
          {
            // Drops the old tile images so they can be collected before the rebuild.
            for( i = 0; i < this.imageCount; i++ )
              this.tileImages[i] = null;

            System.gc();

            // retry with clean buffer
            this.frame = -1;

            // With frame now -1, the retry takes the first-draw branch while argbPixels is null.
            // It passes false so the packed data survives the rebuild.
            this.setFrameData( variantMasks, frame, alphaFlags, false );
          }
          else {
            // scanChunks must come first because loadTiles reads the maps and arrays it allocates.
            this.scanChunks( variantMasks, alphaFlags );

            this.loadTiles( variantMasks, frame, alphaFlags, releaseBuffer );
          }

          // Recorded last, so the early-return check on the next call compares against the palette
          // just built.
          this.frame = frame;
        }
      }
    }

    // encode tile in ARGB/PNG
    void loadTile( byte type, int typeIndex, int variant, int tileChunkLength, int dataOffset, byte paletteIndex, boolean hasAlpha, int variantMask )
    {
      if( type == TYPE_ARGB )
      {
        // The tile goes into the shared buffer starting at row typeIndex×height.
        this.unpackRow( /* FLIP_NONE */ 0, paletteIndex, dataOffset, 0, typeIndex * this.height, this.argbPixels );
      }

      else if( type == TYPE_IMPORTED_MIDP2 )
      {
        // tileBuffer is shared by every tile, so each image is created from it before the next
        // tile overwrites it.
        this.unpackRow( /* FLIP_NONE */ 0, paletteIndex, dataOffset, 0, 0, tileBuffer );

        this.tileImages[ typeIndex ] = Image.createRGBImage( tileBuffer, 16, 16, hasAlpha );

        // create variants
        if( ( variantMask & 1 ) != 0 )
        {
          // A left-right flip. drawTile uses it for variant 1.
          this.flipXImages[ typeIndex ] = Image.createImage( this.tileImages[typeIndex], 0, 0, 16, 16, Sprite.TRANS_MIRROR );
        }
        if( ( variantMask & 2 ) != 0 )
        {
          // An upside-down flip, used for variant 2.
          this.flipYImages[ typeIndex ] = Image.createImage( this.tileImages[typeIndex], 0, 0, 16, 16, Sprite.TRANS_MIRROR_ROT180 );
        }
        if( ( variantMask & 4 ) != 0 )
        {
          // Flips both ways, used for variant 4.
          this.flipXYImages[ typeIndex ] = Image.createImage( this.tileImages[typeIndex], 0, 0, 16, 16, Sprite.TRANS_ROT180 );
        }
      }

      else if( type == TYPE_PNG )
      {
        // keep palettes for the following tiles
        final boolean incrementalLoading = false;

        // Passing false keeps palettes for the tiles after this one.
        writePngHeader( variant, paletteIndex, this.palettes, this.width, this.height );

        this.tileImages[typeIndex] = encodePng( variant, paletteIndex, incrementalLoading, dataOffset );
      }
      else if( type == TYPE_IMPORTED_MIDP1 )
      {
        // Built once; later calls keep the existing image.
        if( this.tileImages[typeIndex] == null )
          this.tileImages[typeIndex] = createBlankImage( paletteIndex, dataOffset );
      }
      else {
        System.exit( 0 );
      }
    }

    // array-to-offscreen
    void drawTile( final Graphics graphics, int /* flip */ variant, int chunkIndex, int x, int y, boolean scanline )
    {
      // Limits drawing to this tile's rectangle at (x, y).
      GameCanvas.setClipRect( graphics, x, y, this.width, this.height );

      // chunkIndex is a chunk index into the maps, where 0xFF means the chunk is not of that kind.
      final int argbSlot = this.argbIndexMap[chunkIndex] & 0xFF;

      if( argbSlot != 0xFF )
      {
        // Slots are stacked vertically; for example, slot 3 of a 16×16 sheet starts at 3×16×16 =
        // 768.
        graphics.drawRGB( this.argbPixels, argbSlot * this.height * this.width, this.width, x, y, this.width, this.height, true /* hasAlpha */ );
      }
      else
      {
        final int imageSlot = this.imageIndexMap[chunkIndex] & 0xFF;

        if( imageSlot == 0xFF )
        {
          // missing tile: red square
          graphics.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );

          // setColor ignores the top byte, so this is pure red.
          graphics.setColor( 0xFFFF0000 );
          graphics.fillRect( x, y, 16, 16 );
        } else
        {
          Image drawImage = this.tileImages[imageSlot];

          {
            // A flipped image exists only if loadTile got the matching variantMask bit. Other
            // nonzero variants draw the unflipped image.
            if( variant == /* FLIP_NONE */   0 ) graphics.drawImage( drawImage, x, y, Graphics.TOP | Graphics.LEFT );
            else {
              if( variant == /* FLIP_X */   1 ) drawImage = this.flipXImages[imageSlot];
              if( variant == /* FLIP_Y */   2 ) drawImage = this.flipYImages[imageSlot];
              if( variant == /* FLIP_XY */   4 ) drawImage = this.flipXYImages[imageSlot];

              graphics.drawImage( drawImage, x, y, Graphics.TOP | Graphics.LEFT );
            }
          }
        }
      }
    }

    // animation

    void remapColors( int paletteIndex )
    {
      if( this.kind == TYPE_ARGB )
      {
        // frame must be a valid palette index, which it is after the first applyFrame; it names
        // the palette the pixels currently use.
        final int[] oldColors = this.argbPalettes[this.frame];
        final int[] newColors = this.argbPalettes[paletteIndex];

        final int colorCount = oldColors.length;

        final int pixelCount = this.argbPixels.length;

        // Each pixel is looked up in the old palette by linear search, costing pixels × colours.
        // The first matching entry wins, and its index selects the new colour; a value found in no
        // entry becomes 0, which is transparent.
        for( int i = 0; i < pixelCount; i++ )
        {
          final int value = this.argbPixels[i];

          int k;

          for( k = 0; k < colorCount; k++ )
          {
            if( oldColors[k] == value )
              break;
          }

          // new color index
          if( k != colorCount )
            this.argbPixels[i] = newColors[k];
          else
            this.argbPixels[i] = 0;
        }
      }

      else if( this.kind == TYPE_IMPORTED_MIDP1 )
      {
        this.notifyImage( paletteIndex, this.image );
      }

    }

    void notifyImage( int paletteIndex, Image image ) {

    }

    // renderer (scanline)

    static int argbFromRgb4( final short rgb4 )
    {
      // each 4-bit channel scaled by 17 (15 * 17 == 255)
      if( (rgb4 & 0xF000) != 0 )
        return ( ( ( (rgb4 & 0xF000) >> 12 ) * 17 ) << 0x18 ) |
               ( ( ( (rgb4 & 0x0F00) >>  8 ) * 17 ) << 0x10 ) |
               ( ( ( (rgb4 & 0x00F0) >>  4 ) * 17 ) << 0x08 ) |
               ( ( ( (rgb4 & 0x000F) >>  0 ) * 17 ) << 0x00 );
      else
        return 0 /* transparent */;
    }

    /**
     * x_end is inclusive, so 10..15 fills 6 pixels of a 1-pixel-tall row. setColor ignores the
     * alpha byte, so spans are opaque.
     */
    void fillSpan( int x_start, int x_end, int y, int argbColor )
    {
      this.graphics.setColor( argbColor );

      this.graphics.fillRect( x_start, y, x_end - x_start + 1, 1 );
    }

    void renderRows( int paletteIndex, int dataOffset, int originX, int originY )
    {
      // An out-of-range or missing palette falls back to palette 0.
      if( paletteIndex >= this.palettes.length ||
          this.palettes[paletteIndex] == null )
        paletteIndex = 0;

      int colorWidth = 1;

      byte indexBits = 0;

      // Smallest power of two not below the palette size gives the index bits; 16 colours give 4
      // bits and runs of 1 to 16.
      while( colorWidth < this.palettes[paletteIndex].length )
      {
        indexBits++;
        colorWidth *= 2;
      }

      // low bits: palette index, high bits: run length - 1
      byte indexMask = (byte) ( ( (1 << indexBits) - 1 ) );
      final byte lengthMask = (byte) ( 255 - indexMask );

      // bytesRead is the position in data and bufferIndex the number of pixels decoded.
      int bytesRead = dataOffset;
      int bufferIndex = 0;
      int bufferEnd = this.width * this.height;

      int currentPixel = 0;
      int currentRow = 0;

      int currentLength;

      final short[] paletteRow = this.palettes[paletteIndex];
      final int[] colors = new int[paletteRow.length];

      for( int p = 0; p < colors.length; p++ )
      {
        // argbFromRgb4 scales each nibble by 17; for example, 0xF800 gives 0xFF880000, and any
        // alpha nibble of 0 gives 0, which the loop below treats as transparent.
        colors[p] = argbFromRgb4( paletteRow[p] );
      }
      // Runs until width×height pixels are accounted for, drawn or skipped.
      while( bufferIndex < bufferEnd )
      {
        final int currentByte = this.data[bytesRead++] & 0xFF;

        int color = colors[currentByte & indexMask];

        // The run field holds the length minus one, so a field of 0 is one pixel.
        currentLength = ( (currentByte & lengthMask) >>> indexBits ) + 1;

        // transparent runs are skipped
        if( color != 0x00000000 )
        {
          if( forceBlack )
          {
            color = 0xFF000000;
          }

          final int runStart = currentPixel;
          final int runRow = currentRow;

          final int runEnd = runStart + currentLength;

          // A run reaching the row end is split into the rest of this row, then the remainder from
          // originX on the next rows.
          if( runEnd < this.width )
          {
            // The run fits in the row; for example, start 3 with length 4 fills columns 3..6.
            this.fillSpan( runStart + originX, runEnd - 1 + originX, runRow + originY, color );
          }
          else {
            // Example with width 16: a run starting at column 10 with length 24 fills 10..15, then
            // a full row 0..15, then 0..1 on the third row, since 18 pixels remain after the first
            // row.
            int intWrapWidth = runEnd - this.width;

            // rest of the current row
            int intWrapX_start = runStart + originX;
            int intWrapX_end = this.width - 1 + originX;
            int intWrapY = runRow + originY;

            this.fillSpan( intWrapX_start, intWrapX_end, intWrapY, color );

            // wrap around to continue at the left of the next rows
            intWrapX_start = originX;

            for( ; intWrapWidth > 0; intWrapWidth -= this.width )
            {
              intWrapY++;

              // The last wrapped row is partial when fewer than width pixels remain.
              intWrapX_end = originX + Math.min( intWrapWidth, this.width ) - 1;

              this.fillSpan( intWrapX_start, intWrapX_end, intWrapY, color );
            }
          }
        }

        // Transparent runs advance the position too, so later runs land in the right place.
        currentPixel += currentLength;

        if( currentPixel >= this.width )
        {
          // Example with width 16: column 10 plus 24 pixels gives 34, so the row advances by 2 and
          // the column becomes 2.
          currentRow += currentPixel / this.width;

          currentPixel = currentPixel % this.width;
        }

        bufferIndex += currentLength;
      }

      // Cleared so that a forceBlack request covers one call only.
      forceBlack = false;
    }

    // chunky pixel tile sheet
    static TileSheet loadFromResource( String resourceName, boolean applyArgb )
    {
      try {
        // The lookup goes through String's class, so by the Class.getResourceAsStream rules a name
        // without a leading slash resolves relative to that class's package.
        final InputStream inputStream = resourceName.getClass().getResourceAsStream( resourceName );

        final TileSheet sheet = loadStream( inputStream, applyArgb );

        inputStream.close();

        return sheet;
      }
      catch( Exception exception )
      {
        // Any failure, including a missing resource whose null stream fails later in loadStream,
        // ends here with a null result.
        exception.printStackTrace();

        return null;
      }
    }

    static TileSheet loadStream( final InputStream inputStream, final boolean applyArgb )
    {
      // The read methods below work on these statics, so the calls must stay in stream order.
      TileSheet.input = inputStream;
      TileSheet.instance = new TileSheet();

      readHeader();
      readPalettes();

      readPixelData();

      // convert the 4-bit palettes to ARGB
      if( applyArgb )
      {
        // Each non-null 4-bit palette gets an ARGB copy; slots beyond paletteCount stay null.
        if( TileSheet.instance.argbPalettes == null )
        {
          final int rgbLength = TileSheet.instance.palettes.length;

          TileSheet.instance.argbPalettes = new int[rgbLength][];

          for( int i = 0; i < rgbLength; i++ )
          {
            if( TileSheet.instance.palettes [i] != null )
            {
              final int rgbColorLength = TileSheet.instance.palettes[i].length;

              TileSheet.instance.argbPalettes[i] = new int[rgbColorLength];

              for( int j = 0; j < rgbColorLength; j++ )
                TileSheet.instance.argbPalettes[i][j] = argbFromRgb4( TileSheet.instance.palettes[i][j] );
            }
          }
        }
      } else {
        if( TileSheet.instance.argbPalettes == null )
        {
          final int rgbLength = TileSheet.instance.palettes.length;

          TileSheet.instance.argbPalettes = new int[rgbLength][];

          for( int i = 0; i < rgbLength; i++ )
          {
            if( TileSheet.instance.palettes [i] != null )
            {
              final int rgbColorLength = TileSheet.instance.palettes[i].length;

              TileSheet.instance.argbPalettes[i] = new int[rgbColorLength];

              for( int j = 0; j < rgbColorLength; j++ )
                TileSheet.instance.argbPalettes[i][j] = argbFromRgb4( TileSheet.instance.palettes[i][j] );
            }
          }
        }
      }

      return TileSheet.instance;
    }

    static void readPixelData()
    {
      try
      {
        // Four-byte little-endian length of the packed data that follows.
        final int dataLength = ( ( TileSheet.input.read() & 0xFF ) ) |
                               ( ( ( TileSheet.input.read() & 0xFF ) ) << 8 ) |
                               ( ( ( TileSheet.input.read() & 0xFF ) ) << 16 ) |
                               ( ( ( TileSheet.input.read() & 0xFF ) ) << 24 );

        TileSheet.instance.data = new byte[dataLength];

        // For colorType 3, chunkLength is left for scanChunks and loadTiles to set per chunk.
        if( TileSheet.instance.colorType != 3 )
          TileSheet.instance.chunkLength = dataLength;

        // Reads all dataLength bytes into data.
        GameCanvas.readFully( TileSheet.input, TileSheet.instance.data, 0, dataLength );
      }
      catch( final Exception exception )
      {
        exception.printStackTrace();
      }
    }

    static void readHeader()
    {
      try
      {
        TileSheet.instance.colorType = (byte) TileSheet.input.read();

        // Types 1 and 4 store width and height as two little-endian bytes each; type 3 uses one
        // byte each. Any other type leaves them 0.
        if( TileSheet.instance.colorType == 1 )
        {
          // littleEndian
          TileSheet.instance.width = (short) ( (TileSheet.input.read() & 0xFF) |
                                              ((TileSheet.input.read() & 0xFF) << 8) );
          TileSheet.instance.height = (short) ( (TileSheet.input.read() & 0xFF) |
                                               ((TileSheet.input.read() & 0xFF) << 8) );
        }
        else
        if( TileSheet.instance.colorType == 3 )
        {
          // One byte each, so 0 to 255. At end of stream read() returns -1.
          TileSheet.instance.width = (short) TileSheet.input.read();
          TileSheet.instance.height = (short) TileSheet.input.read();
        }
        else
        if( TileSheet.instance.colorType == 4 )
        {
          // littleEndian
          TileSheet.instance.width = (short) ( (TileSheet.input.read() & 0xFF) |
                                               ((TileSheet.input.read() & 0xFF) << 8) );
          TileSheet.instance.height = (short) ( (TileSheet.input.read() & 0xFF) |
                                                ((TileSheet.input.read() & 0xFF) << 8) );
        }
      }
      catch( final Exception exception )
      {
        exception.printStackTrace();
      }
    }

    static void readPalettes()
    {
      try
      {
        // variants
        TileSheet.instance.paletteCount = (byte) TileSheet.input.read();

        // Masked with 0xFF wherever it is used, so it counts 0 to 255 colours per palette.
        final byte colorCount = (byte) TileSheet.input.read();

        // Fixed at 16 slots. A paletteCount above 16 makes the loop throw, and the exception is
        // printed below.
        TileSheet.instance.palettes = new short[16][];

        for( int i = 0; i < TileSheet.instance.paletteCount; i++ )
        {
          TileSheet.instance.palettes[i] = new short[colorCount & 0xFF];

          for( int k = 0; k < (colorCount & 0xFF); k++ )
            TileSheet.instance.palettes[i][k] = (short) ( (TileSheet.input.read() & 0xFF) |
                                                         ((TileSheet.input.read() & 0xFF) << 8) );
        }

        // No palette is applied yet, which lets the first applyFrame or setFrameData proceed.
        TileSheet.instance.frame = -1;
      }
      catch( final Exception exception )
      {
        exception.printStackTrace();
      }
    }
  }

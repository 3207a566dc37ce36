/*
 * Holds the level's tile maps and scenery objects and draws them. Background maps are laid side by
 * side along x and positioned vertically so each one's edge row meets the previous one's
 * (addTile), while alternate maps sit above a base line. selectCell caches which map covers a
 * world x, and tileAt, loadTileAt and rowOffset read tiles, collision bits and ground height from
 * that cached choice. Drawing goes into an offscreen image used as a wrap-around buffer: scrollBy
 * refreshes a 256-entry tile cache and redraws only newly exposed cells on small moves or repaints
 * everything on large ones, and drawEdgeTiles stitches that buffer onto the screen. Many methods
 * pass results through shared static fields such as scratch, curCell and the outputs of
 * selectObject, so call order matters, and loadMap must run after initTables.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance is one map read from a stream; the static members describe the single active
 * level, and loadMap resets them.
 */
class TileMap {
	/**
	 * Target of drawCell's sprite draws; scrollBy and redrawAt point it at the offscreen buffer
	 * before any cell is drawn.
	 */
	static Graphics graphics = null;
	static DirectGraphics directGraphics = null;
	static Animation sprite = null;
	/**
	 * objX, objY and objType are parallel arrays; readRules appends at index objectCount, and
	 * collectVisible, drawObjects and updateAnimations read entries 0 to objectCount-1.
	 */
	static int objectCount = 0;
	static short[] objX = null;
	static short[] objY = null;
	static byte[] objType = null;
	/**
	 * scratch and scratch2 are shared temporaries written by the constructor, findIndex,
	 * selectCell, tileAt, drawCellBackground, drawEdgeTiles, initTables, readHeader, updateMode
	 * and updateFollow; a value in them means something only until the next call to any of these.
	 */
	static int scratch;
	static int scratch2;
	/**
	 * Loaded maps, indexed by the ids stored in bgIndex (maps) and altIndex (altMaps).
	 */
	static TileMap[] maps;
	static TileMap[] altMaps;
	static int tileCount = 0;
	static int tileDim = 0;
	static int bgCount = 0;
	static int altCount = 0;
	/**
	 * bgIndex/bgOffset hold the map id and vertical offset of each background segment in
	 * left-to-right order, altIndex/altOffset the same for alternate segments; addTile allocates
	 * 256 slots on first use after loadMap nulls them.
	 */
	static byte[] bgIndex;
	static int[] bgOffset;
	static int[] altOffset;
	static byte[] altIndex;
	static Image tileImage;
	static byte[] tileBits;
	/**
	 * Four entries per tile reference, one per 8x8 quadrant at ref*4 + xq + 2*yq; each packs
	 * fields read by extractField.
	 */
	static short[] tileData;
	static int totalWidth;
	static int[] tileFlags;
	/**
	 * levelOffsets and frameStarts each receive three shorts from readHeader.
	 */
	static short[] levelOffsets = new short[3];
	static short[] frameStarts = new short[3];
	static Graphics offscreen;
	static byte[] tileAttrs;
	static Rect[] rects;
	static byte[][] tileMasks;
	static Animation spriteCache;
	static int spriteCount = 0;
	/**
	 * spriteKeys holds one packed key per scenery object, decoded by selectObject; spriteYs starts
	 * as an offset from the lane's ground (zero for most types) and linkObjects adds the ground
	 * height.
	 */
	static int[] spriteKeys;
	static short[] spriteYs;
	static byte visibleCount = 0;
	/**
	 * Up to 32 spriteKeys indices of objects near the camera, built by buildVisible; visibleCount
	 * says how many are valid.
	 */
	static short[] visibleIdx;
	/**
	 * layer, xPos, tileKind and spriteType are outputs of selectObject and are overwritten by
	 * every call.
	 */
	static byte layer;
	static int xPos;
	static byte tileKind;
	static byte spriteType;
	int width;
	int height;
	/**
	 * tiles holds one byte per cell in row-major order (width*height); tileRefs, the same size, is
	 * read only when mapId is not 0, and nibbles only when it is.
	 */
	byte[] tiles;
	byte[] tileRefs;
	/**
	 * Index into GameScreen.paletteData and shipSprites for this map; stays 0 unless mapId is 0.
	 */
	int mode = 0;
	byte[] nibbles;
	/**
	 * cursor[0] == 1 enables an offset in drawEdgeTiles: cursor[1] shifts x, cursor[2] sets the
	 * band height and the y shift.
	 */
	static byte[] cursor = new byte[3];
	/**
	 * Y at which the previous background segment's right edge lies; addTile chains the next
	 * segment from it.
	 */
	static int offsetSum = 0;
	static int mapW = 0;
	static int state = 0;
	/**
	 * Per-cell cache for the wrap-around buffer, indexed by buffer column + buffer row*16, so at
	 * most 16 by 16 cells; -1 means no tile.
	 */
	static byte[] tileFgIdx = new byte[256];
	static byte[] tileBgIdx = new byte[256];
	static byte[] tileLayer = new byte[256];
	static byte[] tileFlag = new byte[256];
	static boolean[] drawn = new boolean[256];
	static int yShift = 0;
	static Effect tileFx = null;
	/**
	 * Starts far from any camera position so the first scrollTo sees a delta above 16 and repaints
	 * the whole buffer.
	 */
	static int lastX = -1000;
	static int lastY = -1000;
	static boolean dirty = false;
	/**
	 * Camera cell at the last scrollBy; an incremental redraw happens only when it changes.
	 */
	static int cellX = -1;
	static int cellY = -1;
	static int cellsWide = 0;
	static int cellsHigh = 0;
	static int scrollDx = 0;
	/**
	 * Packed value left by loadTileAt or findEdge and read by extractField.
	 */
	static short curCell;
	/**
	 * Set by findIndex to the world x where the found segment starts.
	 */
	static int runTotal;
	/**
	 * Last key passed to selectCell; a repeat call returns at once.
	 */
	static int cacheKey = -1;
	/**
	 * Cached description of the background (curBg*) and alternate (curAlt*) segments covering
	 * cacheKey: list position, map id, start x, width and height in cells; curBgH is the
	 * background map's mode; -1 means none selected.
	 */
	static int curBgIdx = -1;
	static int curBgH = -1;
	static int curBgRow = -1;
	static int curBgW = -1;
	static int curBgRows = -1;
	static int curBgX = -1;
	static int curAltIdx = -1;
	/**
	 * shipSprites set used for alternate tiles and background fill; loadMap sets 2 for level ids
	 * from 100, otherwise 1.
	 */
	static int curLayerSet = -1;
	static int curAltRow = -1;
	static int curAltW = -1;
	static int curAltRows = -1;
	static int curAltX = -1;
	static int curAttr = 0;
	/**
	 * Objects that overlap the view, with their box width and height, at most 32, filled by
	 * collectVisible.
	 */
	static int[] visObj = new int[32];
	static int[] visW = new int[32];
	static int[] visH = new int[32];
	static int visCount = 0;
	static Tileset curTileset = null;
	static byte flagByte;
	static byte modeByte;
	/**
	 * frames[0..4] receive shorts from readHeader, appearing in the record in the order 4, 0, 1,
	 * 2, 3.
	 */
	static short[] frames = new short[5];
	static int mapCode = -1;
	/**
	 * hour is -1 when no clock is available and -2 when time of day comes from the option.
	 */
	static int hour;
	static int minute = -1;
	static int unitCount;
	static short[][] unitTable = null;
	static int[] distances = null;
	static int target = -1;
	static byte dirA = -1;
	static byte dirB = -1;
	/**
	 * Follower state for updateFollow: [0] the tracked spriteKeys index or -1, [1] its step
	 * counter, [2] the chosen lane or -1 while none is chosen.
	 */
	static int[] pendingCell = {-1, 0, 0};
	/**
	 * buildVisible remembers the camera x of its last completed scan and the first object it
	 * found, so a scan moving right can resume there.
	 */
	static int lastScrollX = -1;
	static int lastCell = -1;
	static int[] tmp16 = new int[16];

	/**
	 * Width and height are single bytes cast to byte, so values above 127 become negative. With
	 * mapId 0 the mode comes from tileSrc: 55 or more gives 2, else 1. Any read exception is
	 * swallowed and leaves the later fields unset.
	 */
	TileMap(InputStream is, int mapId, int tileSrc) {
		if (mapId == 0) {
			if (tileSrc >= 55) {
				mode = 2;
			} else {
				mode = 1;
			}
		}

		try {
			this.width = (byte) is.read();
			this.height = (byte) is.read();
			scratch = this.width * this.height;
			this.tiles = new byte[scratch];
			GameScreen.readFully(is, this.tiles, 0, scratch);
			if (mapId == 0) {
				// two bits per cell, packed four to a byte
				scratch2 = 0;

				// Counts ceil(cells/4) bytes; for 10 cells i takes 0, 4 and 8, giving 3.
				for (int i = 0; i < scratch; i += 4) {
					++scratch2;
				}

				scratch = scratch2;
				this.nibbles = new byte[scratch];
				GameScreen.readFully(is, this.nibbles, 0, scratch);

				// ORs each cell's one-hot code into the palette flags of its tile id, so
				// paletteData collects every code seen with that tile.
				for (scratch = 0; scratch < this.height; ++scratch) {
					for (scratch2 = 0; scratch2 < this.width; ++scratch2) {
						GameScreen.paletteData[this.mode][(this.tiles[scratch * this.width + scratch2]) & 255]
								|= this.pixelAt(scratch2, scratch);
					}
				}

				// Maps with id 0 stop here and get no tileRefs.
				return;
			}

			this.tileRefs = new byte[scratch];
			GameScreen.readFully(is, this.tileRefs, 0, scratch);
		} catch (Exception e) {
		}
	}

	/**
	 * The first cell of each byte sits in its top two bits. Example: width 8, x 5, y 0 gives bit
	 * 10, byte 1, shift 2, so bits 5-4 of that byte. Codes 0, 1, 2, 3 map to 0, 1, 2, 4 so they
	 * can be ORed as separate flags.
	 */
	int pixelAt(int x, int y) {
		int bit = x * 2 + y * 2 * this.width;
		int index = bit / 8;
		int shift = bit % 8;
		byte value = (byte) ((byte) (this.nibbles[index] >> 6 - shift) & 3);
		if (value == 0) {
			return 0;
		} else if (value == 1) {
			return 1;
		} else {
			return value == 2 ? 2 : 4;
		}
	}

	/**
	 * Scans one column of maps[count] from the top (first column for kind 1, last for kind 2) and
	 * returns the pixel y of the first row whose quadrant data has field 1 equal to 8, or 0 if
	 * none. half picks the left (0) or right (1) quadrants, and k steps 0 and 2 to visit the top
	 * and bottom quadrant of that side.
	 */
	static int findEdge(int idx, int count, byte kind) {
		TileMap map = maps[count];
		int column = 0;
		int half = 0;
		if (kind == 1) {
			half = 0;
			column = 0;
		} else if (kind == 2) {
			half = 1;
			column = map.width - 1;
		}

		int stride = 4;

		for (int row = 0; row < map.height; ++row) {
			byte ref = map.tileRefs[column + row * map.width];
			if (ref != -1) {
				int base = (ref & 255) * stride + half;

				for (int k = 0; k < stride; k += 2) {
					curCell = tileData[base + k];
					if (extractField(1) == 8) {
						return row * 16;
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Appends a segment to the background list (kind 1) or alternate list (kind 2) and always
	 * returns true; any exception, such as a 257th segment, is swallowed.
	 */
	static boolean addTile(int idx, int kind, int arg) {
		if (bgIndex == null) {
			bgIndex = new byte[256];
			bgOffset = new int[256];
			altIndex = new byte[256];
			altOffset = new int[256];
		}

		try {
			if (kind == 1) {
				bgIndex[bgCount] = (byte) idx;
				bgOffset[bgCount] = 0;
				++bgCount;
				int left = findEdge(bgCount - 1, idx, (byte) 1);
				int right = findEdge(bgCount - 1, idx, (byte) 2);
				--bgCount;
				// Each left edge row is placed at the previous segment's right edge y. Example: a
				// first map with left 64 and right 96 gets offset 368-64 = 304 and offsetSum 400;
				// a next map with left 32 gets offset 368, putting its left edge at 400.
				int base = 368;
				if (bgCount == 0) {
					bgOffset[bgCount] = base - left;
					offsetSum = base - left + right;
				} else {
					bgOffset[bgCount] = offsetSum - left;
					offsetSum = bgOffset[bgCount] + right;
				}

				++bgCount;
			} else if (kind == 2) {
				altIndex[altCount] = (byte) idx;
				// Alternate maps are placed so their bottom lies at 368 plus arg rows of 16
				// pixels.
				altOffset[altCount] = 368 - altMaps[idx].height * 16 + arg * 16;
				++altCount;
			}
		} catch (Exception e) {
		}

		return true;
	}

	/**
	 * Reads pixel (col, row) of an 8x8 one-bit mask; each tile has 8 row bytes and column 0 is the
	 * high bit.
	 */
	static byte bitAt(int tile, int col, int row) {
		return (byte) (tileBits[tile * 8 + row] >> 7 - col & 1);
	}

	/**
	 * Camera coordinates are 8-bit fixed point, hence the shift. Every cache entry is cleared
	 * first, then only cells in column skipCol or row skipRow (or all when force) are reloaded, so
	 * after an incremental call the other entries read as empty.
	 */
	static void refreshTiles(int skipCol, int skipRow, boolean force) {
		int firstCol = (GameScreen.cameraX >> 8) / 16;
		int firstRow = (GameScreen.cameraY >> 8) / 16;
		int endCol = firstCol + cellsWide;
		int endRow = firstRow + cellsHigh;

		for (int i = 0; i < 256; ++i) {
			tileFgIdx[i] = -1;
			tileBgIdx[i] = -1;
			tileFlag[i] = -1;
			tileLayer[i] = 0;
		}

		for (int col = firstCol; col < endCol; ++col) {
			int worldX = col * 16;
			// tileAt depends on the segments chosen here for this column's world x.
			selectCell(worldX);

			for (int row = firstRow; row < endRow; ++row) {
				if (col == skipCol || row == skipRow || force) {
					// Wraps the world cell into the buffer, matching drawCell's x/16 + y/16*16
					// when the buffer is cellsWide*16 pixels wide.
					int cell = col % cellsWide + row % cellsHigh * 16;
					int worldY = row * 16;
					tileFgIdx[cell] = tileAt(worldX, worldY, 0);
					tileBgIdx[cell] = tileAt(worldX, worldY, 1);
					// curAttr was just set by the layer 1 tileAt call above.
					tileLayer[cell] = (byte) curAttr;
					drawn[cell] = false;
				}
			}
		}

	}

	/**
	 * Anchor 20 is TOP|LEFT; offsetting by (sx, sy) and clipping to w by h copies that source
	 * rectangle to (dx, dy).
	 */
	static void drawClipped(Graphics dst, Image img, int dx, int dy, int sx, int sy, int w, int h) {
		GameScreen.clipTo(dst, dx, dy, w, h);
		dst.drawImage(img, dx - sx, dy - sy, 20);
	}

	/**
	 * x and y are buffer pixel positions. A foreground tile is drawn over its background only when
	 * the foreground id's seen flag is set; a cell with neither is filled with background unless
	 * drawObjects marked it with tileFlag 1, which keeps the fill from covering an object already
	 * drawn there.
	 */
	static void drawCell(int x, int y) {
		int cell = x / 16 + y / 16 * 16;
		byte fg = tileFgIdx[cell];
		byte bg = tileBgIdx[cell];
		int bgLayer = tileLayer[cell] & 255;
		boolean seen = GameScreen.seenFlags[fg & 255];
		if (fg != -1) {
			if (bg != -1 && seen) {
				GameScreen.shipSprites[curLayerSet].draw(graphics, bgLayer, bg & 255, x, y, false);
			}

			GameScreen.shipSprites[curBgH].draw(graphics, 0, fg & 255, x, y, seen);
		} else if (bg != -1) {
			GameScreen.shipSprites[curLayerSet].draw(graphics, bgLayer, bg & 255, x, y, false);
		} else if (tileFlag[cell] != 1) {
			drawCellBackground(x, y);
			drawn[cell] = true;
		}

	}

	/**
	 * Draws rows row0..row1-1 for cols buffer columns starting at world column x0, wrapping
	 * positions into the buffer.
	 */
	static void drawRows(int x0, int y0, int row0, int row1) {
		int cols = GameScreen.offscreenWidth / 16;

		for (int i = 0; i < cols; ++i) {
			int x = (x0 + i) * 16 % GameScreen.offscreenWidth;

			for (int row = row0; row < row1; ++row) {
				drawCell(x, row * 16 % GameScreen.offscreenHeight);
			}
		}

	}

	/**
	 * Draws columns col0..col1-1 for every buffer row, starting the rows at world row y0 and
	 * wrapping into the buffer.
	 */
	static void drawCols(int x0, int y0, int col0, int col1) {
		int rows = GameScreen.offscreenHeight / 16;

		for (int i = 0; i < rows; ++i) {
			int y = (y0 + i) * 16 % GameScreen.offscreenHeight;

			for (int col = col0; col < col1; ++col) {
				drawCell(col * 16 % GameScreen.offscreenWidth, y);
			}
		}

	}

	/**
	 * Draws scenery objects from visibleIdx into the buffer in five passes, lanes 1 to 5, so
	 * higher lanes end up on top; types 49 to 51 are left to updateFollow. Each object is drawn
	 * once per 16x16 cell its box covers, clipped to that cell, which keeps an object split by the
	 * buffer's wrap seam correct; only cells in column tx or row ty are touched unless night is
	 * true.
	 */
	static void drawBackSprites(Graphics g, int tx, int ty, boolean night) {
		Animation cache = spriteCache;
		yShift = 0;
		int camX = GameScreen.cameraX >> 8;
		int camY = GameScreen.cameraY >> 8;
		int minCol = camX / 16;
		int minRow = camY / 16;
		int maxCol = minCol + cellsWide;
		int maxRow = minRow + cellsHigh;

		for (int pass = 1; pass < 6; ++pass) {
			for (int n = 0; n < visibleCount; ++n) {
				short obj = visibleIdx[n];
				selectObject(obj);
				if (layer == pass && (spriteType < 49 || spriteType > 51)) {
					int ox = xPos;
					short oy = spriteYs[obj];
					Rect box = rects[spriteType];
					int left = ox + box.left;
					int top = oy + box.top;
					int right = ox + box.right;
					int bottom = oy + box.bottom;
					int col0 = left / 16;
					int row0 = top / 16;
					int col1 = (right + 16 - 1) / 16;
					int row1 = (bottom + 16 - 1) / 16;
					boolean outside = false;
					// Clamps the object's cell span to the visible window; a span entirely outside
					// sets outside.
					if (row1 < minRow) {
						outside = true;
					} else if (row1 > maxRow) {
						row1 = maxRow;
					}

					if (row0 >= maxRow) {
						outside = true;
					} else if (row0 < minRow) {
						row0 = minRow;
					}

					if (col1 < minCol) {
						outside = true;
					} else if (col1 > maxCol) {
						col1 = maxCol;
					}

					if (col0 >= maxCol) {
						outside = true;
					} else if (col0 < minCol) {
						col0 = minCol;
					}

					if (!outside) {
						for (int col = col0; col < col1; ++col) {
							for (int row = row0; row < row1; ++row) {
								if (col == tx || row == ty || night) {
									int px = col * 16;
									int py = row * 16;
									int dx = ox - px;
									int dy = oy - py;
									int sx = px % GameScreen.offscreenWidth;
									int sy = py % GameScreen.offscreenHeight;
									// Draws at the cell's buffer position plus the object's offset
									// from the cell, with a 16x16 clip at (sx, sy).
									cache.drawFrame(g, spriteType, 0, sx + dx, sy + dy, sx, sy, 16, 16, false);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Draws the objects gathered by collectVisible, in reverse order, taking only those whose
	 * isSolid result equals dynamic. Per cell it draws when the object is solid, the cell holds no
	 * tiles, or the cell's foreground has been seen. Non-solid objects first get the background
	 * fill under their top row of cells, and every cell drawn is flagged so drawCell will not fill
	 * over it.
	 */
	static void drawObjects(Graphics g, int tx, int ty, boolean dynamic, boolean night) {
		Animation anim = sprite;
		int camX = GameScreen.cameraX >> 8;
		int camY = GameScreen.cameraY >> 8;
		int minCol = camX / 16;
		int minRow = camY / 16;
		int maxCol = minCol + cellsWide;
		int maxRow = minRow + cellsHigh;

		for (int n = visCount - 1; n >= 0; --n) {
			int obj = visObj[n];
			int type = objType[obj] & 255;
			// Type 26 is not drawn here while currentScreen is 6.
			if (GameScreen.currentScreen != 6 || type != 26) {
				boolean solid = sprite.isSolid(type);
				if (solid == dynamic) {
					int w = visW[n];
					int h = visH[n];
					short ox = objX[obj];
					short oy = objY[obj];
					int col0 = ox / 16;
					int col1 = (ox + w + 16 - 1) / 16;
					int row0 = oy / 16;
					int row1 = (oy + h + 16 - 1) / 16;
					boolean outside = false;
					if (row1 < minRow) {
						outside = true;
					} else if (row1 > maxRow) {
						row1 = maxRow;
					}

					if (row0 >= maxRow) {
						outside = true;
					} else if (row0 < minRow) {
						row0 = minRow;
					}

					if (col1 < minCol) {
						outside = true;
					} else if (col1 > maxCol) {
						col1 = maxCol;
					}

					if (col0 >= maxCol) {
						outside = true;
					} else if (col0 < minCol) {
						col0 = minCol;
					}

					if (!outside) {
						for (int col = col0; col < col1; ++col) {
							int px = col * 16;

							for (int row = row0; row < row1; ++row) {
								if (col == tx || row == ty || night) {
									int py = row * 16;
									int sx = px % GameScreen.offscreenWidth;
									int sy = py % GameScreen.offscreenHeight;
									int cell = sx / 16 + sy / 16 * 16;
									byte fg = tileFgIdx[cell];
									byte bg = tileBgIdx[cell];
									if (solid || fg == -1 && bg == -1 || fg != -1 && GameScreen.seenFlags[fg & 255]) {
										int dx = ox - px;
										int dy = oy - py;
										if (row == row0 && !solid) {
											drawCellBackground(sx, sy);
										}

										anim.drawFrame(g, type, 0, sx + dx, sy + dy, sx, sy, 16, 16, false);
										tileFlag[cell] = 1;
									}
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Fills a 16x16 buffer cell with frame 171 when curLayerSet is 1, otherwise 133 on even and
	 * 117 on odd cell columns; dx 32 is column 2, so 133.
	 */
	static void drawCellBackground(int dx, int dy) {
		if (curLayerSet == 1) {
			scratch = 171;
		} else {
			scratch = 117;
			if (dx / 16 % 2 == 0) {
				scratch = 133;
			}
		}

		GameScreen.clipTo(offscreen, dx, dy, 16, 16);
		GameScreen.shipSprites[curLayerSet].draw(offscreen, 0, scratch, dx, dy, false);
	}

	/**
	 * Repaints the whole buffer in layering order: tile cache for every cell, non-solid objects,
	 * all tile columns, solid objects, then scenery objects.
	 */
	static void redrawAt(int dx, int dy) {
		graphics = offscreen;
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		refreshTiles(-1, -1, true);
		drawObjects(graphics, -1, -1, false, true);
		int col = dx / 16;
		drawCols(col, dy / 16, col, col + GameScreen.offscreenWidth / 16);
		drawObjects(graphics, -1, -1, true, true);
		drawBackSprites(graphics, -1, -1, true);
	}

	/**
	 * dx and dy are 8-bit fixed point. Example: lastX 100 and dx 0x6800 (104) pass a delta of 4.
	 */
	static void scrollTo(int dx, int dy) {
		scrollBy(dx >> 8, dy >> 8, (dx >> 8) - lastX, (dy >> 8) - lastY);
		lastX = dx >> 8;
		lastY = dy >> 8;
	}

	/**
	 * x1 and y1 are the camera's pixel position and dx, dy the move since the previous call.
	 */
	static void scrollBy(int x1, int y1, int dx, int dy) {
		Graphics g = offscreen;
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);
		cellsWide = GameScreen.offscreenWidth / 16;
		cellsHigh = GameScreen.offscreenHeight / 16;
		int col = x1 / 16;
		int row = y1 / 16;
		scrollDx = dx;
		// A move of at most one cell on each axis is drawn incrementally, and only when the camera
		// entered a new cell; larger jumps repaint everything.
		if (dx <= 16 && dx >= -16 && dy <= 16 && dy >= -16) {
			if (col != cellX || row != cellY) {
				// only the newly exposed column and row are redrawn
				int newCol = dx < 0 ? col : col + cellsWide - 1;
				// newCol is the right edge unless moving left, including when dx is 0; newRow
				// stays -1 when dy is 0, which matches no row in refreshTiles.
				int newRow = -1;
				if (dy > 0) {
					newRow = row + cellsHigh - 1;
				} else if (dy < 0) {
					newRow = row;
				}

				refreshTiles(newCol, newRow, false);
				// Same order as redrawAt, limited to the new column and row.
				drawObjects(g, newCol, newRow, false, false);
				drawCols(col, row, newCol, newCol + 1);
				if (dy != 0) {
					drawRows(col, row, newRow, newRow + 1);
				}

				drawObjects(g, newCol, newRow, true, false);
				drawBackSprites(g, newCol, newRow, false);
			}
		} else {
			int elapsed = GameScreen.currentTick() - Engine.baseTick;
			redrawAt(x1, y1);
		}

		// Recorded after a full redraw too, so the next small move compares against it.
		cellX = col;
		cellY = row;
	}

	/**
	 * (scratch, scratch2) is where the camera falls inside the wrap-around buffer, and the four
	 * draws stitch its pieces in place. Example: width 192 and dx 200 give scratch 8, so source
	 * 8..191 goes to x and source 0..7 to x+184.
	 */
	static void drawEdgeTiles(int dx, int dy) {
		scratch = dx % GameScreen.offscreenWidth;
		scratch2 = dy % GameScreen.offscreenHeight;
		int x = GameScreen.offsetX / 2;
		int y = GameScreen.offsetY;
		if (cursor[0] == 1) {
			int dir = 1;
			if (GameScreen.flags[2]) {
				dir = -1;
			}

			if (cursor[2] > 0) {
				GameScreen.fillRectColor((byte) 1, 0, y, GameScreen.screenWidth, cursor[2]);
			}

			x += cursor[1] * dir;
			// With dir 1, y moves down by cursor[2] rounded down to even; with dir -1 it does not
			// move.
			y += cursor[2] / 2 + cursor[2] / 2 * dir;
		}

		int w1 = GameScreen.offscreenWidth - scratch;
		int w2 = GameScreen.offscreenWidth - w1;
		int h1 = GameScreen.offscreenHeight - scratch2;
		int h2 = GameScreen.offscreenHeight - h1;
		drawClipped(GameScreen.screenGraphics, tileImage, x, y, scratch, scratch2, w1, h1);
		drawClipped(GameScreen.screenGraphics, tileImage, x, y + h1, scratch, 0, w1, h2);
		drawClipped(GameScreen.screenGraphics, tileImage, x + w1, y, 0, scratch2, w2, h1);
		drawClipped(GameScreen.screenGraphics, tileImage, x + w1, y + h1, 0, 0, w2, h2);
	}

	/**
	 * Field 1 is bits 6-9, field 2 bits 0-5 and field 3 bits 10-13 of curCell; any other tag gives
	 * 0.
	 */
	static byte extractField(int tag) {
		if (tag == 1) {
			return (byte) ((curCell & 0x3c0) >> 6);
		} else if (tag == 2) {
			return (byte) (curCell & 0x3f);
		} else {
			return tag == 3 ? (byte) ((curCell & 0x3c00) >> 10) : 0;
		}
	}

	/**
	 * Leaves in curCell the quadrant data of the background tile reference at (x, y), or 0. When
	 * the background has no reference there, the alternate layer is only checked for presence and
	 * curCell stays 0. Unless layer is 2, the 8x8 mask of the tile id in field 2 must have the
	 * pixel set, else curCell is cleared.
	 */
	static void loadTileAt(int x, int y, int layer) {
		boolean fromBg = true;
		curCell = 0;
		selectCell(x);
		byte tile = tileAt(x, y, 2);
		if (tile == -1) {
			fromBg = false;
			tile = tileAt(x, y, 1);
		}

		if (tile == -1) {
			return;
		}

		int localY;
		if (fromBg) {
			localY = y - bgOffset[curBgRow];
		} else {
			localY = y - altOffset[curAltRow];
		}

		// Quadrant is x bit 3 plus twice localY bit 3. Example: x%16 5 and localY%16 10 give 0 +
		// 2, entry ref*4+2. Segments start at multiples of 16, so world x modulo 16 is map-local.
		int index = (tile & 255) * 4 + (x % 16 / 8 + localY % 16 / 8 * 16 / 8);
		curCell = 0;
		if (fromBg) {
			curCell = tileData[index];
		}

		if (layer == 2) {
			return;
		}

		// The mask pixel uses coordinates within the 8x8 quadrant.
		if (bitAt((byte) (curCell & 0x3f), x % 8, localY % 8) == 0) {
			curCell = 0;
		}
	}

	/**
	 * cw and ch are the right and bottom edges of the second box, not sizes; a first box whose
	 * right edge equals cx or bottom equals cy still counts.
	 */
	static boolean overlaps(int x1, int y1, int w, int h, int cx, int cy, int cw, int ch) {
		if (x1 >= cw) {
			return false;
		} else if (x1 + w < cx) {
			return false;
		} else if (y1 >= ch) {
			return false;
		} else if (y1 + h < cy) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The argument is a world x given to selectCell. Returns the y of the bottom of the background
	 * segment there, or twice the screen height when no segment has been selected.
	 */
	static int rowOffset(int row) {
		selectCell(row);
		if (curBgRow == -1) {
			return GameScreen.screenHeight * 2;
		} else {
			return bgOffset[curBgRow] + maps[curBgIdx].height * 16;
		}
	}

	/**
	 * Walks the segments left to right summing widths in pixels and returns the position whose
	 * span holds targetX, leaving runTotal at that span's start. Example: widths 10 and 20 cover
	 * 0-159 and 160-479, so 200 gives 1 with runTotal 160. A miss returns -1.
	 */
	static int findIndex(int targetX, int count, byte[] idx, TileMap[] maps) {
		runTotal = 0;

		for (scratch = 0; scratch < count; ++scratch) {
			scratch2 = idx[scratch] & 255;
			scratch2 = maps[scratch2].width * 16;
			if (targetX >= runTotal && targetX < runTotal + scratch2) {
				return scratch;
			}

			runTotal += scratch2;
		}

		return -1;
	}

	/**
	 * Keeps the curBg* and curAlt* caches on the segments covering world x key; a list is searched
	 * only when key falls outside the cached span. When no segment covers key the previous one
	 * stays selected, though cacheKey is updated.
	 */
	static void selectCell(int key) {
		if (cacheKey == key) {
			return;
		}

		cacheKey = key;
		if (curBgRow == -1 || key < curBgX || key >= curBgX + curBgW * 16) {
			scratch = findIndex(key, bgCount, bgIndex, maps);
			if (scratch != -1 && scratch != curBgRow) {
				curBgRow = scratch;
				curBgIdx = bgIndex[curBgRow];
				curBgX = runTotal;
				curBgW = maps[curBgIdx].width;
				curBgRows = maps[curBgIdx].height;
				curBgH = maps[curBgIdx].mode;
			}
		}

		if (curAltRow == -1 || key < curAltX || key >= curAltX + curAltW * 16) {
			scratch = findIndex(key, altCount, altIndex, altMaps);
			if (scratch != -1 && scratch != curAltRow) {
				curAltRow = scratch;
				curAltIdx = altIndex[curAltRow];
				curAltX = runTotal;
				curAltW = altMaps[curAltIdx].width;
				curAltRows = altMaps[curAltIdx].height;
			}
		}
	}

	/**
	 * Needs selectCell(worldX) first. Layer 0 reads background tiles, 2 background tileRefs and 1
	 * alternate tiles, which also sets curAttr to the cell's 2-bit code. Positions above a segment
	 * give -1.
	 */
	static byte tileAt(int worldX, int y, int layer) {
		int localX = 0;
		boolean fromBg = layer == 0 || layer == 2;
		if (fromBg) {
			if (curBgRow == -1) {
				return -1;
			}

			y -= bgOffset[curBgRow];
			localX = worldX - curBgX;
		} else if (layer == 1) {
			if (curAltRow == -1) {
				return -1;
			}

			y -= altOffset[curAltRow];
			localX = worldX - curAltX;
		}

		if (y < 0) {
			return -1;
		}

		int col = localX / 16;
		int row = y / 16;
		// rows below the background map report tile 74
		if (fromBg && row >= curBgRows) {
			return 74;
		}

		if (fromBg && col >= curBgW) {
			return -1;
		}

		if (layer == 1 && curAltRow == -1) {
			return -1;
		}

		if (layer == 1 && row >= curAltRows) {
			return -1;
		}

		if (layer == 1 && col >= curAltW) {
			return -1;
		}

		// Row-major index into the chosen map; scratch is overwritten here.
		scratch = col;
		if (fromBg) {
			scratch += row * curBgW;
		} else {
			scratch += row * curAltW;
		}

		if (layer == 0) {
			return maps[curBgIdx].tiles[scratch];
		}

		if (layer == 2) {
			return maps[curBgIdx].tileRefs[scratch];
		}

		curAttr = altMaps[curAltIdx].pixelAt(col, row);
		return altMaps[curAltIdx].tiles[scratch];
	}

	/**
	 * Rebuilds visObj from every object whose frame box overlaps the camera's view rectangle;
	 * objects beyond the 32nd are dropped. boxTop is forced to 0 first, so the stored height is
	 * boxBottom.
	 */
	static void collectVisible() {
		visCount = 0;
		int left = GameScreen.cameraX >> 8;
		int top = GameScreen.cameraY >> 8;
		int right = (GameScreen.cameraX >> 8) + GameScreen.offscreenWidth;
		int bottom = (GameScreen.cameraY >> 8) + GameScreen.offscreenHeight;

		for (int n = 0; n < objectCount; ++n) {
			int type = objType[n] & 255;
			sprite.select(type);
			sprite.measure();
			sprite.boxTop = 0;
			if (overlaps(objX[n], objY[n], sprite.frameWidth, sprite.frameHeight, left, top, right, bottom)) {
				int w = sprite.boxRight - sprite.boxLeft;
				int h = sprite.boxBottom - sprite.boxTop;
				if (visCount < 32) {
					visObj[visCount] = n;
					visW[visCount] = w;
					visH[visCount] = h;
					++visCount;
				}
			}
		}

	}

	/**
	 * Draws overlays straight onto the screen for visible objects of type 42 or more, with frame
	 * type+1 and the phase alternating every 3 ticks of stateTimer. Type 26 instead gets frame 56
	 * at an offset of (11, 8) while engineMode is 2 and zTarget is set.
	 */
	static void updateAnimations() {
		for (int n = 0; n < visCount; ++n) {
			int obj = visObj[n];
			int type = objType[obj] & 255;
			boolean special = type == 26 && Engine.engineMode == 2 && Engine.zTarget != -1;
			if (type >= 42 || special) {
				int sx = objX[obj] - (GameScreen.cameraX >> 8);
				int sy = objY[obj] - (GameScreen.cameraY >> 8);
				int frame = type + 1;
				int phase = 0;
				if (special) {
					frame = 56;
					sx += 11;
					sy += 8;
				} else if (GameScreen.stateTimer % 6L < 3L) {
					phase = 1;
				}

				sprite.drawAt(GameScreen.screenGraphics, frame, phase, sx, sy);
			}
		}

	}

	/**
	 * Allocates the object arrays and builds per-type tables for 103 types: tileAttrs bit flags,
	 * tileFlags, the bounding Rect of each type's first frame and, for types with bit 2 or 4, a
	 * per-column height mask. Must run before loadMap, whose clearCaches writes spriteKeys.
	 */
	static void initTables() {
		spriteKeys = new int[256];
		spriteYs = new short[256];

		for (int i = 0; i < spriteCount; ++i) {
			spriteYs[i] = 0;
		}

		tileAttrs = new byte[103];

		for (int i = 0; i < tileAttrs.length; ++i) {
			// Every type starts at 0x10 and gains or loses bits below; bit 4 feeds tileFlags and
			// the masks, bit 1 keeps a type's stored y in readObjects and lets its lane drop in
			// drawSpritesInRange.
			tileAttrs[i] = 16;
		}

		tileAttrs[5] |= 0x44;
		tileAttrs[7] |= 0x44;
		tileAttrs[6] |= 0x44;
		tileAttrs[45] |= 0x44;
		tileAttrs[11] |= 0x44;
		tileAttrs[12] |= 0x44;
		tileAttrs[13] |= 0x44;
		tileAttrs[14] |= 0x44;
		tileAttrs[4] = 2;
		tileAttrs[8] = 20;
		tileAttrs[9] = 21;
		tileAttrs[10] = 20;
		tileAttrs[34] = 16;
		tileAttrs[35] = 16;
		tileAttrs[46] = 16;
		tileAttrs[47] = 16;
		tileAttrs[48] = 16;
		tileAttrs[15] |= 1;
		tileAttrs[16] |= 1;
		tileAttrs[17] |= 1;
		tileAttrs[49] = 16;
		tileAttrs[52] = 8;

		for (int i = 69; i <= 71; ++i) {
			tileAttrs[i] |= 4;
		}

		for (int i = 63; i <= 65; ++i) {
			tileAttrs[i] |= 4;
		}

		for (int i = 98; i <= 102; ++i) {
			tileAttrs[i] |= 4;
		}

		rects = new Rect[103];
		tileFlags = new int[103];
		tileMasks = new byte[103][];

		for (scratch = 0; scratch < 103; ++scratch) {
			scratch2 = 0;
			if ((tileAttrs[scratch] & 4) != 0) {
				scratch2 = -408;
			}

			tileFlags[scratch] = scratch2;
			spriteCache.select(scratch);
			spriteCache.setPhase(0);
			spriteCache.measure();
			// boxLeft is clamped to at most 0 so the box always reaches x 0.
			if (spriteCache.boxLeft > 0) {
				spriteCache.boxLeft = 0;
			}

			Rect box = new Rect(spriteCache.boxLeft, spriteCache.boxTop, spriteCache.boxRight, spriteCache.boxBottom);
			rects[scratch] = box;
			if ((tileAttrs[scratch] & 6) != 0) {
				// height profile of the sloped frame, one entry per pixel column
				scratch2 = box.right - box.left;
				tileMasks[scratch] = new byte[scratch2];
				Rect frame = spriteCache.frameBox(scratch, 0);
				if (frame != null) {
					int level = 0;
					// Type 4's frame is made relative to the box; the others have top and bottom
					// negated and the walk starts at height top in 8.8 fixed point.
					if (scratch == 4) {
						frame.left -= spriteCache.boxLeft;
						frame.right -= spriteCache.boxLeft;
						frame.top -= spriteCache.boxTop;
						frame.bottom -= spriteCache.boxTop;
					} else {
						frame.top *= -1;
						frame.bottom *= -1;
						level = frame.top << 8;
					}

					// Change in height per pixel column in 8.8 fixed point. Example: left 0, right
					// 16, negated top 4 and bottom 12 give slope 128 from 1024, so the mask reads
					// 4, 4, 5, 5, ... 11, 11.
					int slope = (frame.bottom - frame.top << 8) / (frame.right - frame.left);
					if (scratch == 4) {
						slope *= -1;
					}

					for (int i = 0; i < scratch2; ++i) {
						// -1 marks columns outside the sloped part; heights of 0 also stay -1.
						tileMasks[scratch][i] = -1;
					}

					for (int px = frame.left; px < frame.right; ++px) {
						if (px >= 0 && px < scratch2 && px >= frame.left && px < frame.right && level >> 8 != 0) {
							tileMasks[scratch][px] = (byte) (level >> 8);
						}

						level += slope;
					}
				}
			}
		}

		// Types 6 and 7 override the value set in the loop.
		tileFlags[6] = 3468;
		tileFlags[7] = -4352;
	}

	/**
	 * Little-endian signed 16-bit value: bytes 0x34, 0x12 give 0x1234.
	 */
	static short readShort(byte[] src, int offset) {
		int low = src[offset] & 255;
		return (short) ((src[offset + 1] & 255) << 8 | low);
	}

	/**
	 * Returns the first of count rows whose first byte equals key, or null; key is compared with
	 * the signed byte.
	 */
	static byte[] findRow(int key, byte[][] tbl, int count) {
		for (int i = 0; i < count; ++i) {
			if (tbl[i][0] == key) {
				return tbl[i];
			}
		}

		return null;
	}

	/**
	 * Loads level idx: its idTable row supplies units and objects, and the nameTable row named by
	 * entry[1] supplies rules and map placement. A negative entry[1] sets flags[12] and is used as
	 * its magnitude.
	 */
	static void loadMap(int idx) {
		byte[] entry = findRow(idx, GameScreen.idTable, 18);
		int nameId = entry[1];
		if (nameId < 0) {
			GameScreen.flags[12] = true;
			nameId *= -1;
		} else {
			GameScreen.flags[12] = false;
		}

		byte[] data = findRow(nameId, GameScreen.nameTable, 11);
		// Nulling the lists makes addTile allocate fresh ones; the counts restart at 0.
		bgIndex = null;
		bgOffset = null;
		altIndex = null;
		altOffset = null;
		altCount = 0;
		bgCount = 0;
		totalWidth = 0;
		clearCaches();
		objectCount = 0;
		// nameTable row after its id byte: rules, then a count and background map ids, then a
		// count and (alternate map id, row offset) pairs.
		int pos = readRules(data, 1);
		int bgTotal = data[pos++] & 255;

		for (int i = 0; i < bgTotal; ++i) {
			addTile(data[pos++] & 255, 1, 0);
		}

		int altTotal = data[pos++] & 255;

		for (int i = 0; i < altTotal; ++i) {
			addTile(data[pos++] & 255, 2, (int) data[pos++]);
		}

		totalWidth = 0;

		for (int i = 0; i < bgCount; ++i) {
			totalWidth += maps[bgIndex[i]].width;
		}

		// Width in cells times 16 pixels times 256 for 8-bit fixed point.
		totalWidth *= 4096;
		// Forgets every cached segment so the next selectCell searches the new lists.
		curBgIdx = -1;
		curBgH = -1;
		curBgRow = -1;
		curBgW = -1;
		curBgRows = -1;
		curBgX = -1;
		curAltIdx = -1;
		curLayerSet = -1;
		curAltRow = -1;
		curAltW = -1;
		curAltRows = -1;
		curAltX = -1;
		cacheKey = -1;
		runTotal = -1;
		if (idx >= 100) {
			curLayerSet = 2;
		} else {
			curLayerSet = 1;
		}

		// Parsed in record order since each reader returns the next offset: unit table from byte
		// 2, units, the 25-byte header, then objects. Placement must be done first because units
		// and objects find ground through rowOffset and Engine.
		readObjects(entry, readHeader(entry, readUnits(entry, readTable(entry, 2), false)));
		// Runs after readObjects so ground heights and chains apply to the full object list.
		linkObjects();
	}

	/**
	 * Each profile, options[3], owns 18 consecutive saveSlots.
	 */
	static int unitSlot(int slot) {
		byte profile = GameScreen.options[3];
		return GameScreen.saveSlots[slot + profile * 18];
	}

	/**
	 * idx is a row position in idTable. Skips the unit table (count*6 bytes from offset 3), the
	 * unit records and the one-byte map code, and returns the short readHeader stores in
	 * frames[4].
	 */
	static int getFrameIndex(int idx) {
		byte[] entry = GameScreen.idTable[idx];
		int pos = 2;
		int skip = (entry[pos++] & 255) * 3 * 2;
		// readUnits with skip true still resets Tileset and overwrites Tileset.count.
		int end = readUnits(entry, pos + skip, true);
		end++;
		return readShort(entry, end);
	}

	/**
	 * Returns the map code byte that starts the header, using the same skip as getFrameIndex; -1
	 * for a negative idx.
	 */
	static int getFrameValue(int idx) {
		if (idx < 0) {
			return -1;
		}

		byte[] entry = GameScreen.idTable[idx];
		int pos = 2;
		int skip = (entry[pos++] & 255) * 3 * 2;
		return entry[readUnits(entry, pos + skip, true)] & 255;
	}

	/**
	 * Parses count unit records from offset and returns the offset after them. Each record: short
	 * id, byte rise, byte bits (kind in bits 0-2, wrap bit 3, stop bit 4, extra byte count in bits
	 * 5-7), the extra bytes, a flags byte (hflip bit 0, extra short follows when bit 1, flagA bit
	 * 2, loop bit 3) and a delay byte. With skip true nothing is built but the same bytes are
	 * consumed.
	 */
	static int readUnits(byte[] src, int offset, boolean skip) {
		Tileset.reset();
		int count = src[offset++] & 255;
		Tileset.count = count;

		for (int n = 0; n < count; ++n) {
			if (!skip) {
				curTileset = new Tileset();
				Tileset.slots[n] = curTileset;
			}

			short id = readShort(src, offset);
			offset += 2;
			if (!skip) {
				curTileset.id = id;
			}

			int rise = src[offset++] & 255;
			int bits = src[offset++] & 255;
			if (!skip) {
				curTileset.kind = (byte) (bits & 7);
				curTileset.active = true;
				curTileset.hflip = false;
				curTileset.vflip = false;
				curTileset.wrap = (bits & 8) == 8;
				curTileset.stop = (bits & 16) == 16;
				curTileset.solid = false;
				// The id doubles as a world x: the unit is placed there against the bottom of that
				// x's background segment; on a hit, ry is the hit height and rx is rise less than
				// it.
				Engine.place(curTileset.id << 8, 0, rowOffset(curTileset.id) << 8, Engine.scaleTable[curTileset.kind]);
				if (Engine.hitX != -1) {
					curTileset.rx = (short) ((Engine.hitX >> 8) - rise);
					curTileset.ry = (short) (Engine.hitX >> 8);
				}
			}

			int extras = (bits & 224) >> 5;

			for (int k = 0; k < extras; ++k) {
				byte value = src[offset++];
				if (!skip) {
					curTileset.extraList.addElement(new Byte(value));
				}
			}

			if (!skip) {
				curTileset.commit();
			}

			byte flags = src[offset++];
			if (!skip && (flags & 1) == 1) {
				curTileset.hflip = true;
			}

			// The optional short is consumed in both modes so offsets stay aligned.
			if ((flags & 2) == 2) {
				short extra = readShort(src, offset);
				offset += 2;
				if (!skip) {
					curTileset.extra = extra;
				}
			}

			byte delay = src[offset++];
			if (!skip) {
				// Delay byte in units of 100, so 5 becomes 500.
				curTileset.delay = (short) ((delay & 255) * 100);
				curTileset.flagA = (flags & 4) == 4;
				curTileset.loop = (flags & 8) == 8;
			}
		}

		return offset;
	}

	/**
	 * options[1] 0 follows the clock; any other value fixes timeOfDay at options[1]-1 and sets
	 * hour -2. Clock hours 19 to 24 and 0 to 8 give timeOfDay 1, others 0, and hour -1 falls in
	 * neither.
	 */
	static void updateTime() {
		scratch = GameScreen.options[1];
		if (scratch == 0) {
			Calendar calendar;

			try {
				calendar = Calendar.getInstance();
			} catch (Exception e) {
				calendar = null;
			}

			if (calendar != null) {
				calendar.setTimeZone(TimeZone.getDefault());
				calendar.setTime(new Date(System.currentTimeMillis()));
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				minute = calendar.get(Calendar.MINUTE);
				System.gc();
			} else {
				// Without a Calendar, readTimer supplies an offset added to system time, and 0
				// means no time. Example: 30,600,000 ms into the day gives hour 8, minute 30.
				long offset = GameScreen.readTimer();
				if (offset == 0L) {
					hour = -1;
				} else {
					long now = System.currentTimeMillis() + offset;
					hour = (int) (now % 86400000L / 3600000L);
					minute = (int) ((now % 86400000L - hour * 3600000) / 60000L);
				}
			}

			GameScreen.timeOfDay = 0;
			if (hour >= 19 && hour <= 24) {
				GameScreen.timeOfDay = 1;
			}

			if (hour >= 0 && hour <= 8) {
				GameScreen.timeOfDay = 1;
			}
		} else {
			hour = -2;
			GameScreen.timeOfDay = (byte) (scratch - 1);
		}

	}

	/**
	 * True for chosenLevel 4, 101 and 102.
	 */
	static boolean isPaused() {
		return GameScreen.chosenLevel == 4 || GameScreen.chosenLevel == 101 || GameScreen.chosenLevel == 102;
	}

	/**
	 * For those levels timeOfDay is flipped between 0 and 1 after updateTime.
	 */
	static void updateState() {
		updateMode();
		updateTime();
		if (isPaused()) {
			++GameScreen.timeOfDay;
			GameScreen.timeOfDay %= 2;
		}

	}

	/**
	 * On screen 8 picks the next level from slotOrder whose team slot is still 0; otherwise moves
	 * on from the finished level using mapCode.
	 */
	static void updateMode() {
		if (GameScreen.currentScreen == 8) {
			scratch = 0;
			if (GameScreen.options[2] == 1) {
				byte profile = GameScreen.options[3];

				// This loop leaves scratch at 3, so with options[2] 1 the search below starts at
				// slotOrder[3]; otherwise it starts at 0.
				for (scratch = 0; scratch < 3; ++scratch) {
					if (unitSlot(scratch) == 0) {
						GameScreen.saveSlots[scratch + profile * 18] = 1;
					}
				}
			}

			// The first open slot chooses the level; selectedLevel becomes -1 below 4, 0 below 100
			// and 1 from 100, and level 1 also goes to screen 16 with sound 8.
			while (scratch < 18) {
				scratch2 = GameScreen.slotOrder[scratch];
				if (unitSlot(GameScreen.findTeam(scratch2)) == 0) {
					GameScreen.chosenLevel = scratch2;
					if (scratch2 < 4) {
						if (scratch2 == 1) {
							GameScreen.nextScreen = 16;
							GameScreen.playSound(8, 1);
						}

						GameScreen.selectedLevel = -1;
					} else if (scratch2 < 100) {
						GameScreen.selectedLevel = 0;
					} else {
						GameScreen.selectedLevel = 1;
					}

					return;
				}

				++scratch;
			}

			// No open slot falls back to level 9.
			GameScreen.selectedLevel = 0;
			GameScreen.chosenLevel = 9;
			return;
		}

		if (Engine.stageState == 0) {
			GameScreen.nextScreen = 9;
		} else if (GameScreen.selectedLevel == -1 && GameScreen.chosenLevel == 3) {
			GameScreen.selectedLevel = 0;
			GameScreen.chosenLevel = mapCode;
		} else {
			// mapCode 255 goes to screen 17 and leaves chosenLevel unchanged.
			if (mapCode == 255) {
				GameScreen.nextScreen = 17;
				return;
			}

			GameScreen.nextScreen = 9;
			// Crossing the 100 boundary in either direction switches selectedLevel and goes
			// through screen 16 with sound 8 (into below 100) or 5 (into 100 and up).
			if (mapCode < 100 && GameScreen.chosenLevel >= 100) {
				GameScreen.selectedLevel = 0;
				GameScreen.nextScreen = 16;
				GameScreen.playSound(8, 1);
			} else if (mapCode >= 100 && GameScreen.chosenLevel < 100) {
				GameScreen.selectedLevel = 1;
				GameScreen.nextScreen = 16;
				GameScreen.playSound(5, 1);
			}

			GameScreen.chosenLevel = mapCode;
		}
	}

	/**
	 * Reads the 25-byte header at length: map code, frames[4], frames[0], three levelOffsets,
	 * flagByte, frames[1], three frameStarts, modeByte, frames[2], frames[3]; returns the offset
	 * after it.
	 */
	static int readHeader(byte[] data, int length) {
		int pos = length;
		mapCode = data[pos++] & 255;
		frames[4] = readShort(data, pos);
		pos += 2;
		frames[0] = readShort(data, pos);
		pos += 2;

		for (scratch = 0; scratch < 3; ++scratch) {
			levelOffsets[scratch] = readShort(data, pos);
			pos += 2;
		}

		flagByte = data[pos++];
		frames[1] = readShort(data, pos);
		pos += 2;

		for (scratch = 0; scratch < 3; ++scratch) {
			frameStarts[scratch] = readShort(data, pos);
			pos += 2;
		}

		modeByte = data[pos++];
		frames[2] = readShort(data, pos);
		pos += 2;
		frames[3] = readShort(data, pos);
		pos += 2;
		return pos;
	}

	/**
	 * Reads a count byte and that many rows of three shorts into unitTable, created once with 32
	 * rows; rows past unitCount keep older values. Returns the offset after the table.
	 */
	static int readTable(byte[] data, int length) {
		if (unitTable == null) {
			unitTable = new short[32][];

			for (int i = 0; i < 32; ++i) {
				unitTable[i] = new short[3];
			}
		}

		int pos = length;
		unitCount = data[pos++] & 255;

		for (int i = 0; i < unitCount; ++i) {
			for (int k = 0; k < 3; ++k) {
				unitTable[i][k] = readShort(data, pos);
				pos += 2;
			}
		}

		return pos;
	}

	/**
	 * Reads count five-byte records (short x, short y, type) and appends each kept one to
	 * objX/objY/objType. A record is dropped when, for some k, the mask from applyMask marks k,
	 * menuData[3][k] is 1 and timeOfDay is not 1, so the result depends on timeOfDay at load time.
	 */
	static int readRules(byte[] data, int length) {
		int pos = length;
		byte count = data[pos++];

		for (int n = 0; n < (count & 255); ++n) {
			short x = readShort(data, pos);
			pos += 2;
			short y = readShort(data, pos);
			pos += 2;
			byte type = data[pos++];
			boolean keep = true;
			boolean[] mask = new boolean[33];
			sprite.applyMask(type, mask);

			for (int k = 0; k < 33; ++k) {
				GameScreen.currentMenu = GameScreen.menuData[3];
				if (mask[k] && GameScreen.currentMenu[k] == 1 && GameScreen.timeOfDay != 1) {
					keep = false;
				}
			}

			if (keep) {
				objX[objectCount] = x;
				objY[objectCount] = y;
				objType[objectCount] = type;
				++objectCount;
			}
		}

		return pos;
	}

	/**
	 * Probes ground on lanes within one of the current lane at the camera's y clamped to 0,
	 * setting the rest to -1, and stores field 3 of curCell as dirA for the current lane and dirB
	 * for the followed lane, 0 on a miss. target is then probed viewWidth-16 pixels ahead on lane
	 * 3 for current 0-1, 4 for 2 and 5 from 3.
	 */
	static void updateTargets() {
		System.currentTimeMillis();
		if (distances == null) {
			distances = new int[6];
		}

		int x = Engine.scrollX;
		int baseY = Engine.frameTime();
		int current = Engine.cellOf(Engine.currentLevel);

		for (int lane = 0; lane < 6; ++lane) {
			if ((lane - current > 0 ? lane - current : -(lane - current)) <= 1) {
				int y = GameScreen.cameraY;
				if (y < 0) {
					y = 0;
				}

				distances[lane] = Engine.probe(x, y, Engine.scaleTable[lane]);
				if (lane == current) {
					if (distances[lane] == -1) {
						dirA = 0;
					} else {
						dirA = extractField(3);
					}
				} else if (lane == Engine.cellOf(Engine.followId)) {
					if (distances[lane] == -1) {
						dirB = 0;
					} else {
						dirB = extractField(3);
					}
				}
			} else {
				distances[lane] = -1;
			}
		}

		target = distances[current];
		int ahead = GameScreen.viewWidth - 16 << 8;
		int probeLane;
		if (current >= 3) {
			probeLane = 5;
		} else if (current >= 2) {
			probeLane = 4;
		} else {
			probeLane = 3;
		}

		target = Engine.probe(x + ahead, baseY, Engine.scaleTable[probeLane]);
		if (Engine.paused) {
			return;
		}

		// Unless paused, a miss ahead or a value below the current lane's distance falls back to
		// probing at x itself.
		if (target == -1 || target < distances[current]) {
			target = Engine.probe(x, baseY, Engine.scaleTable[probeLane]);
		}
	}

	/**
	 * Animates the tracked type-49 object through frames 49, 50 and 51, acting only on calls whose
	 * tick equals the relevant lane. Under step 8 it shows frame 49 while the step counts up; from
	 * step 8 a lane is chosen, frame 50 moves toward the probed ground over lane steps, and frame
	 * 51 stays there and calls Engine.onHit(1) on box contact.
	 */
	static void updateFollow(int tick) {
		if (pendingCell[0] == -1) {
			return;
		}

		int step = pendingCell[1];
		selectObject(pendingCell[0]);
		int fx = xPos << 8;
		int fy = spriteYs[pendingCell[0]] << 8;
		int frame = 49;
		int phase = 0;
		if (step < 8) {
			// Before step 8 the object acts only on ticks equal to its own lane, and stepCount 0
			// resets the count.
			if (tick != layer) {
				return;
			}

			if (Engine.stepCount == 0) {
				pendingCell[1] = 0;
			} else if (Engine.playerState.value > 0 && GameScreen.currentScreen == 3 && Engine.animCode != 1) {
				++pendingCell[1];
			}

			pendingCell[2] = -1;
		} else {
			if (pendingCell[2] == -1) {
				int lane;
				if (Engine.followId != 0) {
					lane = Engine.cellOf(Engine.followId);
				} else {
					lane = Engine.stepCount;
				}

				if (tick != lane) {
					return;
				}

				// A lane is chosen once, on the first matching call, and that call draws nothing.
				pendingCell[2] = lane;
				return;
			}

			if (tick != pendingCell[2]) {
				return;
			}

			// targetX equals fx, so only y actually changes.
			int targetX = fx;
			int targetY = Engine.probe(targetX, GameScreen.cameraY, Engine.scaleTable[pendingCell[2]]);
			int lane = pendingCell[2];
			if (step < lane + 8) {
				step -= 8;
				// Progress in 1/256 units. Example: lane 4 and step 10 give (2<<8)/4 = 128,
				// halfway.
				int progress = (step << 8) / lane;
				fx = GameScreen.lerp(fx, targetX, progress);
				fy = GameScreen.lerp(fy, targetY, progress);
				frame = 50;
				++pendingCell[1];
			} else {
				fx = targetX;
				fy = targetY;
				frame = 51;
				phase = (int) (GameScreen.stateTimer % 2L);
				Rect box = spriteCache.frameBoxOffset(frame, phase, 0, 0);
				scratch = Engine.stepCount;
				scratch2 = Engine.followId;
				if (scratch2 != 0) {
					scratch = Engine.cellOf(scratch2);
				}

				// Hits only while flags[0] is set and the chosen lane matches the lane of
				// followId, or stepCount when followId is 0.
				if (Engine.flags[0] && pendingCell[2] == scratch
						&& Rect.intersects(Engine.hitBox, Engine.scrollX >> 8, (Engine.scrollY >> 8) + Engine.pad, box,
								fx >> 8, fy >> 8)) {
					Engine.onHit(1);
				}
			}
		}

		// fx and fy are 8-bit fixed point.
		int sx = fx - GameScreen.cameraX >> 8;
		int sy = fy - GameScreen.cameraY >> 8;
		spriteCache.drawAt(GameScreen.screenGraphics, frame, phase, sx, sy);
	}

	// key layout: bits 25-31 type, bits 21-24 layer, bits 0-20 x position
	static void selectObject(int idx) {
		// Callers must copy what they need before the next call, as linkObjects does with
		// chainLayer; xPos takes the low 21 bits, up to 2097151.
		int key = spriteKeys[idx];
		spriteType = (byte) (key >>> 25 & 255);
		layer = (byte) ((key & 0x1e00000) >>> 21);
		xPos = key & 0x1fffff;
		tileKind = tileAttrs[spriteType];
	}

	/**
	 * Drops the object when x is not below 2097151 or all 256 slots are used; type must fit 7 bits
	 * and layer 4 bits.
	 */
	static void addObject(int type, int x, int layer) {
		if (x < 2097151 && spriteCount < 256) {
			spriteKeys[spriteCount++] = type << 25 | layer << 21 | x;
		}
	}

	/**
	 * Reads count five-byte records (short x, short y, type) and adds each as a scenery object on
	 * one of lanes 1 to 5; returns the offset after them.
	 */
	static int readObjects(byte[] data, int length) {
		int pos = length;
		int count = data[pos++] & 255;

		for (int n = 0; n < count; ++n) {
			short x = readShort(data, pos);
			pos += 2;
			short y = readShort(data, pos);
			pos += 2;
			int type = data[pos++] & 255;
			int best = 1000;
			int bestLane = -1;
			int bestY = 0;

			// attach to the lane whose ground is closest to the stored y
			for (int lane = 1; lane < 6; ++lane) {
				int hit = Engine.probe(x << 8, 0, Engine.scaleTable[lane]);
				if (hit != -1) {
					int hitY = hit >> 8;
					// Only ground within 1000 pixels can be chosen, since best starts at 1000.
					int distance = y - hitY > 0 ? y - hitY : -(y - hitY);
					if (distance < best) {
						best = distance;
						bestLane = lane;
						bestY = hitY;
					}
				}
			}

			// For moveable types and types with attribute bit 1 the y is kept relative to that
			// ground; linkObjects later adds the ground height.
			if (isMoveable(type) || (tileAttrs[type] & 1) == 1) {
				spriteYs[n] = (short) (y - bestY);
			}

			// No lane hit falls back to lane 1.
			if (bestLane == -1 || bestLane == 0) {
				bestLane = 1;
			}

			addObject(type, x, bestLane);
		}

		return pos;
	}

	/**
	 * Types 5 to 7 and 45.
	 */
	static boolean isMoveable(int type) {
		return type >= 5 && type <= 7 || type == 45;
	}

	/**
	 * After rebuilding both visible lists, starts tracking the first visible type-49 object less
	 * than viewWidth right of the camera, keeping any object already tracked; with none in view,
	 * tracking stops.
	 */
	static void refreshVisible() {
		buildVisible();
		collectVisible();

		for (int n = 0; n < visibleCount; ++n) {
			selectObject(visibleIdx[n]);
			if (spriteType == 49 && xPos - (GameScreen.cameraX >> 8) < GameScreen.viewWidth) {
				if (pendingCell[0] == -1) {
					pendingCell[0] = visibleIdx[n];
					pendingCell[1] = 0;
				}

				return;
			}
		}

		pendingCell[0] = -1;
	}

	/**
	 * Collects up to 32 objects whose x lies from one box width left of the camera to viewWidth
	 * right of it. Nothing is done when the camera x has not changed, and a scan moving right
	 * resumes at the first object found last time.
	 */
	static void buildVisible() {
		if (visibleIdx == null) {
			visibleIdx = new short[32];
		}

		int camX = GameScreen.cameraX >> 8;
		if (lastScrollX == camX) {
			return;
		}

		int start;
		if (camX > lastScrollX && lastCell != -1) {
			start = lastCell;
		} else {
			start = 0;
		}

		visibleCount = 0;
		int first = -1;

		for (; start < spriteCount; ++start) {
			selectObject(start);
			int w = rects[spriteType].right - rects[spriteType].left;
			if (xPos >= camX - w && xPos < camX + GameScreen.viewWidth) {
				visibleIdx[visibleCount++] = (short) start;
				if (first == -1) {
					first = start;
				}

				// Stopping at 32 skips the bookkeeping below, so the next call rescans even at the
				// same camera x.
				if (visibleCount >= 32) {
					return;
				}
			} else if (xPos > camX + GameScreen.viewWidth) {
				break;
			}
		}

		lastScrollX = camX;
		if (first != -1) {
			lastCell = first;
		}
	}

	/**
	 * When the anchor box at (ax, ay) meets the object box at (rx, ry), redraws the object frame
	 * onto the screen clipped to the anchor's area, both shifted down by offsetY.
	 */
	static void drawSprite(Rect anchor, int ax, int ay, Rect rect, int rx, int ry, Animation anim, int frame) {
		if (Rect.intersects(anchor, ax, ay, rect, rx, ry)) {
			int sx = ax + anchor.left;
			int sy = ay + anchor.top;
			int w = anchor.right - anchor.left;
			int h = anchor.bottom - anchor.top;
			int shift = GameScreen.offsetY;
			anim.drawFrame(GameScreen.screenGraphics, frame, 0, rx, ry + shift, sx, sy + shift, w, h, true);
		}
	}

	/**
	 * Redraws scenery objects from lanes above the current lane onto the screen, clipped to the
	 * span and dot boxes, one pass per lane 1 to 5. tx and ty are subtracted from object positions
	 * to get screen positions.
	 */
	static void drawSpritesInRange(int tx, int ty) {
		Animation cache = spriteCache;
		Animation span = Engine.animSpan;
		Animation dot = Engine.animDot;
		Rect dotBox = new Rect();
		dot.measure();
		// Box edges are cast to byte, so they must lie in -128..127.
		dotBox.left = (byte) dot.boxLeft;
		dotBox.top = (byte) dot.boxTop;
		dotBox.right = (byte) dot.boxRight;
		dotBox.bottom = (byte) dot.boxBottom;
		Rect spanBox = new Rect();
		span.measure();
		spanBox.left = (byte) span.boxLeft;
		spanBox.top = (byte) span.boxTop;
		spanBox.right = (byte) span.boxRight;
		spanBox.bottom = (byte) span.boxBottom;
		int spanX = Engine.scrollX - GameScreen.cameraX >> 8;
		int spanY = Engine.scrollY - GameScreen.cameraY >> 8;
		int dotX = Engine.scrollX - GameScreen.cameraX >> 8;
		int dotY = Engine.scrollEndY - GameScreen.cameraY >> 8;

		for (int pass = 1; pass < 6; ++pass) {
			for (int n = 0; n < visibleCount; ++n) {
				short obj = visibleIdx[n];
				selectObject(obj);
				int objLayer = layer;
				if (objLayer == pass) {
					int current = Engine.cellOf(Engine.currentLevel);
					// Objects with attribute bit 1 count as one lane lower while paused or while
					// animCode is 1 or 128.
					if ((tileAttrs[spriteType] & 1) != 0
							&& (Engine.paused || Engine.animCode == 1 || Engine.animCode == 128) && objLayer > 1) {
						--objLayer;
					}

					if (objLayer > current) {
						int rx = xPos - tx;
						int ry = spriteYs[obj] - ty;
						Rect box = rects[spriteType];
						drawSprite(spanBox, spanX, spanY, box, rx, ry, cache, spriteType);
						drawSprite(dotBox, dotX, dotY, box, rx, ry, cache, spriteType);
					}
				}
			}
		}

	}

	/**
	 * Makes each object's y absolute by adding the ground height found on its lane, then gives
	 * chains of touching moveable objects a common lane.
	 */
	static void linkObjects() {
		for (int n = 0; n < spriteCount; ++n) {
			selectObject(n);
			// Ground is probed from the bottom of the background segment at the object's x.
			int ground = rowOffset(xPos) << 8;
			Engine.place(xPos << 8, 0, ground, Engine.scaleTable[layer]);
			if (Engine.hitX != -1) {
				spriteYs[n] += (short) (Engine.hitX >> 8);
			}
		}

		boolean[] linked = new boolean[spriteCount];

		for (int n = 0; n < spriteCount; ++n) {
			linked[n] = false;
		}

		// adjacent moveable objects take over the layer of the first one in their chain
		for (int n = 0; n < spriteCount; ++n) {
			selectObject(n);
			if (!linked[n] && isMoveable(spriteType)) {
				linked[n] = true;
				byte chainLayer = layer;
				Rect box = rects[spriteType];
				int nextX = xPos + (box.right - box.left);

				// One pass over k, so a piece is linked only if it comes after the piece it
				// touches in index order.
				for (int k = 0; k < spriteCount; ++k) {
					selectObject(k);
					if (!linked[k] && isMoveable(spriteType) && xPos == nextX) {
						linked[k] = true;
						// Clears bits 21-24 and writes the chain's lane there; a key on lane 3
						// becomes lane 1 when chainLayer is 1.
						spriteKeys[k] &= 0xfe1fffff;
						spriteKeys[k] |= chainLayer << 21;
						Rect next = rects[spriteType];
						nextX = xPos + (next.right - next.left);
					}
				}
			}
		}
	}

	/**
	 * Empties the object list and the visible-scan bookkeeping, so buildVisible restarts from
	 * object 0.
	 */
	static void clearCaches() {
		for (int i = 0; i < 256; ++i) {
			spriteKeys[i] = 0;
			spriteYs[i] = 0;
		}

		spriteCount = 0;
		lastScrollX = -1;
		lastCell = -1;
	}
}

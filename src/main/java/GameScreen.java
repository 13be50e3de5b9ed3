/*
 * Runs the isometric zoo map screen. It holds the terrain cells, a doubly linked list of placed
 * objects, the cursor and the view offset, and it turns key presses and command codes into editing
 * modes: placing terrain, placing or moving objects, cleaning, photographing and choosing a zoo.
 * onShow is the per-frame update. It advances the tutorial, cursor, sparks, visitors and score,
 * then rebuilds per-row object lists that drawObjects and updateHover walk in screen order.
 * Background drawing is incremental: scroll and edit code record rectangles with addDirtyRect,
 * layout repaints just those, and paint draws animals, droppings, signs, held items, score,
 * happiness bar and side menu on top. While the store stream is set, the drawing methods also
 * write what they draw into it, which is how the photo command records a view.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameScreen extends Node
{
    // Writes the current spark positions to the photo stream.
    public final void writeSparks()
    {
        // The stream comes from the store field, which the photo command in onKey sets just before
        // calling this.
        RmsStream stream = this.store;
        try
        {
            // Screen point (0,0) converted to map units gives the base that each spark's x and y
            // offsets are measured from.
            tmpPoint[0] = 0;
            tmpPoint[1] = 0;
            screenToMap(tmpPoint, tmpPoint2);
            short baseX = tmpPoint2[0];
            short baseY = tmpPoint2[1];
            // Sparks are four-byte records (x, lift, y, life), so the 40-byte array writes a count
            // of 10.
            int length = sparks.length;
            stream.writeByte(length >> 2);
            for(int i = 0; i < length; i += 4)
            {
                // The fourth byte, the life counter, is not needed to record a position and is not
                // read here.
                byte sparkX = sparks[i + 0];
                byte sparkLift = sparks[i + 1];
                byte sparkY = sparks[i + 2];
                // Offsets are added in map units, where a cell is 256 wide, so a spark stays close
                // to the base point; the cast keeps the 16-bit map coordinates used throughout.
                tmpPoint[0] = (short)(sparkX + baseX);
                tmpPoint[1] = (short)(sparkY + baseY);
                // mapToScreen takes its output array first, so tmpPoint2 receives the screen
                // position of the spark's ground point.
                mapToScreen(tmpPoint2, tmpPoint);
                stream.writeShort(tmpPoint2[0]);
                // Lift is added after projection as a screen-pixel offset. It is zero or negative,
                // so the spark is recorded above its ground point, the same way drawSparks places
                // it.
                stream.writeShort(tmpPoint2[1] + sparkLift);
            }
            return;
        }
        catch(IOException e)
        {
            return;
        }
    }

    public final void drawSparks(Painter g, int res, int wx, int wy, int progress)
    {
        // Draws sparks with resource res relative to the map origin wx, wy. progress is a
        // percentage of the array counted in bytes: 50 gives 20 bytes, which the step of four
        // turns into 5 sparks. Values above 100 would run past the end, so the clamp caps them at
        // all ten sparks.
        int count = sparks.length * progress / 100;
        if(count > sparks.length)
            count = sparks.length;
        for(int i = 0; i < count; i += 4)
        {
            byte sparkX = sparks[i + 0];
            byte sparkLift = sparks[i + 1];
            byte sparkY = sparks[i + 2];
            tmpPoint[0] = (short)(sparkX + wx);
            tmpPoint[1] = (short)(sparkY + wy);
            // Same projection as writeSparks; here the lift is applied to the drawn position
            // instead of being recorded.
            mapToScreen(tmpPoint2, tmpPoint);
            g.drawResource(res, tmpPoint2[0], tmpPoint2[1] + sparkLift, 3);
        }
    }

    /**
     * Each spark goes through stages set by its life byte. While life is positive it counts down
     * as the spark jitters and drifts. At zero it either joins the rising group or gets a new
     * life. From zero down to heightValue it rises one pixel per call, and at heightValue it
     * respawns at a random spot. sparkCount is the size of the rising group.
     */
    public final void updateSparks(int heightValue)
    {
        // sparkTimer drops once per call, whatever the sparks do, and gates entry to the rising
        // stage below.
        sparkTimer--;
        for(int i = 0; i < sparks.length; i += 4)
        {
            int sparkX = sparks[i + 0];
            int sparkLift = sparks[i + 1];
            int sparkY = sparks[i + 2];
            int life = sparks[i + 3];
            if(life > 0)
            {
                // Lift moves by 1 minus a random value, then is held within -10..0 pixels while
                // the spark is alive.
                sparkLift += 1 - ZooMIDlet.nextRandom(3);
                if(sparkLift < -10)
                    sparkLift = -10;
                else
                if(sparkLift > 0)
                    sparkLift = 0;
                if((i & 1) == 1)
                {
                    if(sparkX + 8 > 127)
                        sparkX = -128;
                } else
                {
                    // Offsets go back into signed bytes, so they wrap between -128 and 127 instead
                    // of overflowing when cast.
                    sparkX -= 8;
                    if(sparkX < -128)
                        sparkX = 127;
                }
                if((i & 1) == 0)
                {
                    sparkY += 8;
                    if(sparkY > 127)
                        sparkY = -128;
                } else
                {
                    sparkY -= 8;
                    if(sparkY < -128)
                        sparkY = 127;
                }
                // When life reaches zero, the spark enters the rising stage only if fewer than six
                // sparks are rising and sparkTimer has run out. The timer is then reset to 5 plus
                // a random amount, which spaces out later entries. Otherwise the spark gets a new
                // positive life and keeps drifting.
                if(--life == 0)
                {
                    if(sparkCount < 6 && sparkTimer <= 0)
                    {
                        sparkTimer = (byte)(5 + ZooMIDlet.nextRandom(5));
                        sparkCount++;
                    } else
                    {
                        life = 1 + ZooMIDlet.nextRandom(80);
                    }
                }
            } else
            if(life > heightValue)
            {
                life--;
                sparkLift--;
            } else
            {
                // Respawn: new random offsets across the byte range, zero lift and a new positive
                // life. sparkCount falls because the spark has left the rising group.
                sparkX = 127 - ZooMIDlet.nextRandom(256);
                sparkLift = 0;
                sparkY = 127 - ZooMIDlet.nextRandom(256);
                life = 1 + ZooMIDlet.nextRandom(80);
                sparkCount--;
            }
            // All four fields are written back every pass, including those of sparks that did not
            // change stage.
            sparks[i + 0] = (byte)sparkX;
            sparks[i + 1] = (byte)sparkLift;
            sparks[i + 2] = (byte)sparkY;
            sparks[i + 3] = (byte)life;
        }
    }

    public GameScreen()
    {
        // -1 serves as "none" for these fields: fillColor -1 means normal drawing, phase -1 means
        // no tutorial step and subState -1 means no photo step.
        fillColor = -1;
        phase = -1;
        subState = -1;
        tileIndices = null;
        tileData = null;
        tileOffsets = null;
        tileOrigins = null;
        dirtyRects = new Vector();
        selectedIndex = 0;
        // Screen offset of the map in pixels. screenToMap adds it and mapToScreen subtracts it, so
        // changing it scrolls the view.
        viewOffset = new short[] {
            0, 0
        };
        // Histogram of terrain kinds 0 to 7 over tile 0's cells, kept in step by setTileType.
        cellCounts = new short[8];
        // One counter per registered sprite kind, indexed by profile.registryIndex and kept in
        // step by addObject, removeObject and takeResources.
        typeCounts = new short[ResourceSprite.registry.length];
        // The cursor starts in the middle of the screen.
        cursorPos = new short[] {
            (short)(screen.width >> 1), (short)(screen.height >> 1)
        };
        cursorVel = new byte[2];
        cursorDelta = new byte[2];
        tmpPoint = new short[2];
        tmpPoint2 = new short[2];
        // 32767 is far from any real view offset, so the first scrollBackground call sees a delta
        // larger than the screen and marks everything dirty.
        lastViewOffset = new short[] {
            32767, 32767
        };
        sinkingPos = new short[2];
        sinkSpeed = 2;
        // Ten sparks of four bytes each: x offset, lift, y offset and life.
        sparks = new byte[40];
        // One depth-list head per screen row, keyed by the ground y of each object on screen.
        rowHeads = new Track[screen.height];
        hintIcon = -1;
        // Generation stamps for rowHeads. A row's list counts only when its stamp equals
        // rowGeneration, which spares clearing every row each frame.
        rowGenerations = new byte[screen.height];
        nextWearTime = 0L;
        lastUpdateTime = 0L;
        pendingMessage = false;

        // Set before any Track is used; chooseObject and enterStage set it again before calling
        // reset on new objects.
        Track.world = this;
        // Tag read by code that tests screen.currentItem.itemType; code here also checks item
        // types 0 and 8.
        itemType = 9;
    }

    public final void addObject(Track npc)
    {
        // A null source means every visitor is notified of the new object.
        addObject(npc, null);
    }

    public final void addObject(Track npc, Track source)
    {
        // Inserts at the head of the world list and counts the object by kind. A non-null source
        // suppresses the visitor notification. The whole screen is marked dirty because layout
        // draws every object into the background with the terrain.
        npc.apply();
        npc.next = firstObject;
        npc.previous = null;
        if(firstObject != null)
            firstObject.previous = npc;
        firstObject = npc;
        typeCounts[npc.profile.registryIndex]++;
        objectCount++;
        // In clean-up mode the header shows the count of registry kind 0 and is refreshed each
        // time droppings are added.
        if(mode == 5 && npc.isDroppings())
            setHint(20, (new StringBuffer()).append(ZooResources.getString(29)).append(" (").append(typeCounts[0]).append(")").toString());
        if(source == null)
            notifyVisitors(npc, null);
        invalidateAll();
    }

    public final void removeObject(Track npc)
    {
        removeObject(npc, null);
    }

    public final void removeObject(Track npc, Track source)
    {
        // Unlinks from the doubly linked list. An object with no previous node is the head, so
        // firstObject moves on. The removed node's own next and previous fields are not cleared.
        if(npc.next != null)
            npc.next.previous = npc.previous;
        if(npc.previous != null)
            npc.previous.next = npc.next;
        else
            firstObject = npc.next;
        typeCounts[npc.profile.registryIndex]--;
        objectCount--;
        if(mode == 5 && npc.isDroppings())
            setHint(20, (new StringBuffer()).append(ZooResources.getString(56)).append(" (").append(typeCounts[0]).append(")").toString());
        if(source == null)
            notifyVisitors(npc, null);
        Visitor visitor;
        // A removed animal ends any pairing with its foe in both directions, so neither keeps a
        // reference to the other.
        if(npc.isAnimal() && (visitor = (Visitor)npc).foe != null)
        {
            visitor.foe.foe = null;
            visitor.foe = null;
        }
        // If the animal whose menu is open is removed, the screen falls back to the main menu.
        // When the details panel (item type 0) is current, event 0 with value 4 is queued first.
        if(mode == 4 && anchor == npc)
        {
            if(screen.currentItem.itemType == 0)
                screen.queueEvent(0, 4);
            openMainMenu();
        }
        invalidateAll();
    }

    public static final int tileX(int packed)
    {
        // High nibble of a packed byte. For a tileData entry it is the tile's largest column
        // index: 0x75 gives 7, that is 8 columns.
        return packed >> 4 & 0xf;
    }

    public static final int tileY(int packed)
    {
        // Low nibble of a packed byte. For a tileData entry it is the largest row index: 0x75
        // gives 5, that is 6 rows.
        return packed & 0xf;
    }

    public final int getTileValue(int tile, int indexX, int indexY)
    {
        if(tile == 0)
        {
            // two cells are packed into each byte
            int stride = tileX(tileData[tile]) + 2 >> 1;
            // The row stride is half the width rounded up: a tile with largest column 6 (7 cells)
            // uses (6+2)>>1 = 4 bytes per row. Even columns sit in the high nibble and odd columns
            // in the low one.
            byte b = tileIndices[tileOffsets[tile] + indexY * stride + (indexX >> 1)];
            if((indexX & 1) == 0)
                return tileX(b);
            return tileY(b);
        }
        // Tiles other than 0 have one terrain for every cell, the low nibble of their cellValues
        // entry for the current zoo kind and level, so indexX and indexY are not used.
        return cellValues[ZooMIDlet.currentKind][ZooMIDlet.currentLevel][tile] & 0xf;
    }

    public final void setTileType(int tile, int indexX, int indexY, int type)
    {
        // Same layout as getTileValue reads for tile 0, and cellCounts is kept as a histogram: the
        // old kind loses one cell and the new kind gains one. Example: even column 4 in byte 0x23
        // with type 5 becomes 0x53, moving one cell from kind 2 to kind 5.
        int stride = tileX(tileData[tile]) + 2 >> 1;
        int i = tileOffsets[tile] + indexY * stride + (indexX >> 1);
        byte b0 = tileIndices[i];
        int packed;
        if((indexX & 1) == 0)
        {
            cellCounts[tileX(b0)]--;
            packed = b0 & 0xf | type << 4;
        } else
        {
            cellCounts[tileY(b0)]--;
            packed = b0 & 0xf0 | type;
        }
        cellCounts[type]++;
        tileIndices[i] = (byte)packed;
    }

    // Converts screen coordinates to isometric map coordinates (8.8 fixed point).
    public final void screenToMap(short[] screenPos, short[] mapPos)
    {
        // Map units are 8.8 fixed point, 256 per cell. With a zero view offset, screen (16, 8)
        // becomes map (256, 0) and screen (0, 16) becomes (256, 256). One map step in x is 16
        // pixels right and 8 down on screen; one step in y is 16 left and 8 down.
        int tx = screenPos[0] + viewOffset[0];
        int ty = screenPos[1] + viewOffset[1];
        mapPos[0] = (short)((tx << 3) + (ty << 4));
        mapPos[1] = (short)((ty << 4) - (tx << 3));
    }

    // Converts isometric map coordinates back to screen coordinates.
    public final void mapToScreen(short[] screenPos, short[] mapPos)
    {
        // Exact inverse of screenToMap for whole units: map (256, 0) gives screen (16, 8). The
        // output array comes first. The shifts floor, so fractions smaller than one screen pixel
        // are dropped.
        short mx = mapPos[0];
        short my = mapPos[1];
        screenPos[0] = (short)((mx >> 4) - (my >> 4) - viewOffset[0]);
        screenPos[1] = (short)((mx >> 5) + (my >> 5) - viewOffset[1]);
    }

    private final void screenToMap(short[] screenPos, short[] mapPos, int tile)
    {
        // viewOffset itself is refused as the screen array, because the conversion also reads
        // viewOffset and would use the value twice.
        if(screenPos == viewOffset)
            throw new IllegalArgumentException();
        screenToMap(screenPos, mapPos);
        // Tile origins are stored in whole cells, so shifting by 8 turns them into map units; the
        // result is measured from the tile's own top corner.
        mapPos[0] -= tileOrigins[(tile << 1) + 0] << 8;
        mapPos[1] -= tileOrigins[(tile << 1) + 1] << 8;
    }

    private final void mapToScreen(short[] screenPos, short[] mapPos, int tile)
    {
        if(screenPos == viewOffset)
            throw new IllegalArgumentException();
        // Adds the tile origin, projects, then subtracts the origin again, so the caller's
        // tile-relative map point is unchanged on return.
        mapPos[0] += tileOrigins[(tile << 1) + 0] << 8;
        mapPos[1] += tileOrigins[(tile << 1) + 1] << 8;
        mapToScreen(screenPos, mapPos);
        mapPos[0] -= tileOrigins[(tile << 1) + 0] << 8;
        mapPos[1] -= tileOrigins[(tile << 1) + 1] << 8;
    }

    // Intersects the segment with the vertical line at x inside the clip height.
    private final boolean intersectColumn(Painter g, int x1, int y1, int x2, int y2, int x, short[] out)
    {
        // Returns false when both ends lie on one side of x or the segment is vertical. y is
        // interpolated in 8-bit fixed point with rounding: from (0,0) to (32,16) at x 16 gives
        // ((16*16<<8)/32 + 128) >> 8 = 8. The crossing counts only if it falls within the clip's
        // vertical span, both ends included.
        int clipY = g.getClipY();
        int clipY2 = clipY + g.getClipHeight();
        if(x1 < x && x2 < x || x1 > x && x2 > x || x1 == x2)
            return false;
        int y = y1 + (((x - x1) * (y2 - y1) << 8) / (x2 - x1) + 128 >> 8);
        if(y >= clipY && y <= clipY2)
        {
            out[0] = (short)x;
            out[1] = (short)y;
            return true;
        }
        return false;
    }

    // Intersects the segment with the horizontal line at y inside the clip width.
    private final boolean intersectRow(Painter g, int x1, int y1, int x2, int y2, int y, short[] out)
    {
        // Mirror of intersectColumn with the axes swapped: x is interpolated at row y with the
        // same rounding, and the crossing must lie within the clip's horizontal span.
        int clipX = g.getClipX();
        int clipX2 = clipX + g.getClipWidth();
        if(y1 < y && y2 < y || y1 > y && y2 > y || y1 == y2)
            return false;
        int x = x1 + (((y - y1) * (x2 - x1) << 8) / (y2 - y1) + 128 >> 8);
        if(x >= clipX && x <= clipX2)
        {
            out[0] = (short)x;
            out[1] = (short)y;
            return true;
        }
        return false;
    }

    private final void drawRegion(Painter g, int tile)
    {
        // Draws the diamond cells of one tile that fall in the clip, one 8-pixel screen line at a
        // time. When store is set it also writes them out: a start y, then for each line an x,
        // run-length terrain bytes and a -1 end byte, then a closing 32767. A tile wholly outside
        // the clip writes only the 32767.
        RmsStream stream = this.store;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipX2 = clipX + g.getClipWidth();
        int clipY2 = clipY + g.getClipHeight();
        // The clip is limited to the screen so the line walk stops at the screen edges.
        if(clipX < 0)
            clipX = 0;
        if(clipY < 0)
            clipY = 0;
        if(clipX2 > screen.width)
            clipX2 = screen.width;
        if(clipY2 > screen.height)
            clipY2 = screen.height;
        // Cell counts, one more than the largest indices held in tileData.
        int numX = tileX(tileData[tile]) + 1;
        int numY = tileY(tileData[tile]) + 1;
        tmpPoint2[0] = (short)clipX;
        tmpPoint2[1] = (short)clipY;
        // Map position of the clip's top-left corner, relative to this tile's corner.
        screenToMap(tmpPoint2, tmpPoint, tile);
        short mx = tmpPoint[0];
        short my = tmpPoint[1];
        // When that corner is outside the tile, the walk needs another start point that lies on
        // the tile and inside the clip.
        if(mx < 0 || mx >= numX << 8 || my < 0 || my >= numY << 8)
        {
            // Screen position of the tile's top corner, map point (0,0).
            tmpPoint[0] = 0;
            tmpPoint[1] = 0;
            mapToScreen(tmpPoint2, tmpPoint, tile);
            short lx = tmpPoint2[0];
            short ly = tmpPoint2[1];
            // The tile is skipped only if its top corner is not near the clip and none of the
            // tested edges crosses the clip's top line or its left or right side. A test that
            // succeeds leaves its crossing point in tmpPoint2 as the start of the walk; when the
            // corner is near, tmpPoint2 still holds the corner itself.
            if((lx <= clipX - 16 || lx >= clipX2 + 16 || ly <= clipY - 16 || ly >= clipY2)
                    && !intersectRow(g, lx, ly, lx - 16 * numY + 2, ly + 8 * numY - 1, clipY, tmpPoint2)
                    && !intersectRow(g, lx - 16 * numY + 2, ly + 8 * numY - 1, lx + 16 * (numX - numY), ly + 8 * (numX + numY) - 2, clipY, tmpPoint2)
                    && !intersectColumn(g, lx, ly, lx + 16 * numX - 2, ly + 8 * numX - 1, clipX, tmpPoint2)
                    && !intersectColumn(g, lx, ly, lx - 16 * numY + 2, ly + 8 * numY - 1, clipX2, tmpPoint2))
            {
                if(stream != null)
                {
                    try
                    {
                        // 32767 marks a tile with nothing drawn, the same value that closes a
                        // drawn tile.
                        stream.writeShort(32767);
                        return;
                    }
                    catch(IOException e)
                    {
                        return;
                    }
                }
                return;
            }
        }
        screenToMap(tmpPoint2, tmpPoint, tile);
        int col = tmpPoint[0] >> 8;
        // The shifts floor, so col and row name the cell containing the start point.
        int row = tmpPoint[1] >> 8;
        if(col >= 0 && row >= 0)
        {
            // Clearing the fraction gives that cell's top corner, which is projected back to
            // screen.
            tmpPoint[0] &= 0xff00;
            tmpPoint[1] &= 0xff00;
            short prevY = tmpPoint2[1];
            short prevX = tmpPoint2[0];
            mapToScreen(tmpPoint2, tmpPoint, tile);
            // If the start point lies within 8 pixels below the corner, the cell one row back can
            // still reach into the clip, so the walk starts there (screen x +16, y -8). Likewise
            // it steps one column back (x -16, y -8) when the start point is within 16 pixels of
            // the corner horizontally.
            if(row > 0 && prevY <= tmpPoint2[1] + 8)
            {
                row--;
                tmpPoint2[0] += 16;
                tmpPoint2[1] -= 8;
            }
            if(col > 0 && prevX <= tmpPoint2[0] + 16)
            {
                col--;
                tmpPoint2[0] -= 16;
                tmpPoint2[1] -= 8;
            }
            g.pushState();
            int py = tmpPoint2[1];
            if(stream != null)
            {
                try
                {
                    // Screen y of the first line, the base for the rows that follow.
                    stream.writeShort(py);
                }
                catch(IOException e) { }
            }
            int terrain = 0;
            // tiles other than the base map have one terrain for all cells
            boolean flatTile = mode == 10 || tile != 0;
            // Tiles other than 0, and every tile in mode 10, take one terrain from cellValues, so
            // the per-cell lookup is skipped.
            if(flatTile)
                terrain = cellValues[ZooMIDlet.currentKind][ZooMIDlet.currentLevel][tile] & 0xf;
            // One pass per 8-pixel line. The loop ends at the clip bottom or when the walk leaves
            // the tile's rows or columns.
            for(; py < clipY2 && col < numX && row < numY; py += 8)
            {
                int cx = col;
                int cy = row;
                // Left edge of the first cell's 32x16 box, 16 pixels left of its top corner.
                int px = tmpPoint2[0] - 16;
                if(stream != null)
                {
                    try
                    {
                        stream.writeShort(px);
                    }
                    catch(IOException e) { }
                }
                // terrains are written to the stream run-length encoded
                int runValue = -1;
                int runLength = 0;
                // Walking one column on and one row back moves 32 pixels right at the same y, so
                // each pass draws one horizontal line of diamonds.
                while(px < clipX2 && cy >= 0 && cx < numX)
                {
                    if(!flatTile)
                        terrain = getTileValue(tile, cx, cy);
                    if(stream != null)
                    {
                        // A run ends when the terrain changes. Each byte holds the run length
                        // above three bits of terrain, so three cells of kind 2 give 3<<3|2 = 26.
                        if(runValue == -1)
                            runValue = terrain;
                        if(runValue != terrain)
                        {
                            try
                            {
                                stream.writeByte(runLength << 3 | runValue);
                            }
                            catch(IOException e) { }
                            runValue = terrain;
                            runLength = 0;
                        }
                        runLength++;
                    }
                    // Resource 13 stacks the terrain images 16 pixels apart, so drawing at py -
                    // terrain * 16 inside a 32x16 clip shows only the wanted one.
                    g.clipTo(px, py, 32, 16);
                    g.drawResource(13, px, py - terrain * 16, 20);
                    g.restoreState();
                    cx++;
                    cy--;
                    px += 32;
                }
                if(stream != null)
                {
                    try
                    {
                        // The last run is flushed, then -1 ends the line.
                        if(runLength != 0)
                            stream.writeByte(runLength << 3 | runValue);
                        stream.writeByte(-1);
                    }
                    catch(IOException e) { }
                }
                // The next line steps one row on (16 pixels left) while rows remain and the line
                // still starts at or right of the clip's left edge; otherwise it steps one column
                // on (16 pixels right). Both also move 8 pixels down.
                if(row != numY - 1 && tmpPoint2[0] >= clipX)
                {
                    tmpPoint2[0] -= 16;
                    row++;
                } else
                {
                    tmpPoint2[0] += 16;
                    col++;
                }
            }
            if(stream != null)
            {
                try
                {
                    stream.writeShort(32767);
                }
                catch(IOException e) { }
            }
            mapToScreen(tmpPoint2, tmpPoint, tile);
            g.popState(true);
            return;
        }
        // Reached only when the start cell has a negative column or row.
        System.out.println("mx or my less 0");
        throw new IllegalStateException();
    }

    private final void drawTileLayer(Painter g)
    {
        // Locks the screen object, as paint and addDirtyRect do. The clip is first filled dark
        // grey so areas outside every tile show a backdrop, then the tile count goes to the photo
        // stream before each region is drawn.
        synchronized(screen)
        {
            g.setColor(0x2D2D2D);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            if(store != null)
            {
                try
                {
                    store.writeByte(tileData.length);
                }
                catch(IOException e) { }
            }
            for(int tile = 0; tile < tileData.length; tile++)
                drawRegion(g, tile);
        }
    }

    private final int clampScroll(int diff)
    {
        // Eases a distance toward zero. Distances of -2..2 are returned whole; 3 gives 1 and -3
        // gives -2, since the shift floors. Larger ones move a quarter of the way, at most 12: 20
        // gives 5 and 100 gives 12. Used to recentre the view and to slide the menu.
        if(diff > -4 && diff < 4)
        {
            if(diff >= -2 && diff <= 2)
                return diff;
            return diff >> 1;
        }
        int step = diff >> 2;
        if(step > 12)
            step = 12;
        else
        if(step < -12)
            step = -12;
        return step;
    }

    public final void drawObjects(Painter g, boolean all)
    {
        // Rows are walked from the top of the screen down, so objects lower on screen are drawn
        // over those above. With all set, every object is rendered, as layout does for the
        // background; otherwise only animals, droppings and signs are drawn, as paint does each
        // frame.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipX2 = clipX + g.getClipWidth();
        int clipY2 = clipY + g.getClipHeight();
        RmsStream stream = this.store;
        // With a photo stream, a first pass counts the objects whose outline meets the clip, so
        // the count precedes the object records.
        if(stream != null)
        {
            int count = 0;
            int length = rowHeads.length;
            for(int row = 0; row < length; row++)
            {
                // Rows whose stamp does not match the current generation hold lists left from
                // earlier frames and are skipped.
                if(rowGenerations[row] == rowGeneration)
                {
                    for(Track obj = rowHeads[row]; obj != null; obj = obj.nextInRow)
                    {
                        if(all || obj.isAnimal() || obj.isDroppings() || obj.isSign())
                        {
                            // Outline is x1, y1, x2, y2 on screen; it is cut to the clip, and an
                            // empty result skips the object.
                            short[] bounds = obj.getOutline();
                            int px1 = bounds[0] < clipX ? clipX : bounds[0];
                            int py1 = bounds[1] < clipY ? clipY : bounds[1];
                            int px2 = bounds[2] > clipX2 ? clipX2 : bounds[2];
                            int py2 = bounds[3] > clipY2 ? clipY2 : bounds[3];
                            if(px1 < px2 && py1 < py2)
                                count++;
                        }
                    }
                }
            }
            try
            {
                stream.writeShort(count);
            }
            catch(IOException e) { }
        }
        int length = rowHeads.length;
        int slot = 0;
        for(int row = 0; row < length; row++)
        {
            if(rowGenerations[row] == rowGeneration)
            {
                for(Track obj = rowHeads[row]; obj != null; obj = obj.nextInRow)
                {
                    if(all || obj.isAnimal() || obj.isDroppings() || obj.isSign())
                    {
                        short[] bounds = obj.getOutline();
                        int px1 = bounds[0] < clipX ? clipX : bounds[0];
                        int py1 = bounds[1] < clipY ? clipY : bounds[1];
                        int px2 = bounds[2] > clipX2 ? clipX2 : bounds[2];
                        int py2 = bounds[3] > clipY2 ? clipY2 : bounds[3];
                        if(px1 < px2 && py1 < py2)
                        {
                            // Background rendering also gives each drawn object a slot number in
                            // the photo stream, counting up in drawing order.
                            if(all)
                            {
                                obj.render(g);
                                if(this.store != null)
                                    this.store.setSlot(obj, slot++);
                            } else
                            {
                                // The focused object in modes 4 and 10 gets marker resource 18
                                // above the left part of its outline, unless the screen is busy.
                                if(!screen.busy && (mode == 4 || mode == 10) && obj == focus)
                                    g.drawResource(18, bounds[0] - 12, bounds[1], 36);
                                obj.draw(g);
                            }
                        }
                    }
                }
            }
        }
    }

    public final void layout(Painter g)
    {
        // When fillColor is set, the screen is one colour, which the photo command uses; in mode 8
        // subState picks what is shown over it: the viewfinder at 0 and 4, resource 36 at 2 and a
        // text at 3. Otherwise each dirty rectangle is redrawn with terrain and all objects under
        // a clip. The list is emptied either way.
        g.pushState();
        if(fillColor >= 0)
        {
            g.setColor(fillColor);
            g.fillRect(0, 0, screen.width, screen.height);
            if(mode == 8)
            {
                g.setFont(2);
                g.setColor(0xFFD95A);
                if(subState != 0 && subState != 4)
                {
                    if(subState == 2)
                        g.drawResource(36, screen.width >> 1, screen.height >> 1, 3);
                    else
                    if(subState == 3)
                        g.drawString(ZooResources.getString(190), screen.width >> 1, screen.height >> 1, 17);
                } else
                {
                    drawViewfinder(g);
                }
            }
        } else
        {
            int size = dirtyRects.size();
            for(int i = 0; i < size; i++)
            {
                short[] bounds = (short[])dirtyRects.elementAt(i);
                g.clipTo(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                drawTileLayer(g);
                drawObjects(g, true);
                g.restoreState();
            }
        }
        dirtyRects.removeAllElements();
        g.popState(true);
    }

    private final void scrollBackground()
    {
        // Compares the view offset with the one seen last time. Example: the view moves 16 right,
        // so xDelta is -16; the buffer is shifted left by blitAndSwap and the exposed strip from
        // width-16 to width is marked dirty.
        int xDelta = lastViewOffset[0] - viewOffset[0];
        int yDelta = lastViewOffset[1] - viewOffset[1];
        lastViewOffset[0] = viewOffset[0];
        lastViewOffset[1] = viewOffset[1];
        if(xDelta != 0 || yDelta != 0)
        {
            int absX = xDelta < 0 ? -xDelta : xDelta;
            int absY = yDelta < 0 ? -yDelta : yDelta;
            // A shift of a whole screen or more cannot reuse any pixels, so everything is marked
            // dirty; invalidateAll relies on this through its 32767 offsets.
            if(absX >= screen.width || absY >= screen.height)
            {
                addDirtyRect(0, 0, screen.width, screen.height);
                return;
            }
            screen.blitAndSwap(xDelta, yDelta);
            if(xDelta < 0)
                addDirtyRect(screen.width - absX, 0, screen.width, screen.height);
            else
            if(xDelta > 0)
                addDirtyRect(0, 0, absX, screen.height);
            if(yDelta < 0)
            {
                addDirtyRect(0, screen.height - absY, screen.width, screen.height);
                return;
            }
            if(yDelta > 0)
                addDirtyRect(0, 0, screen.width, absY);
        }
    }

    public final int findTileAt(int x, int y, int margin)
    {
        // Returns the first tile whose cell range, widened or narrowed by margin cells, contains
        // the point, or -1. With margin -2 and largest column 7, map columns -2 to 9 count; with
        // 0, only the tile's own cells.
        tmpPoint[0] = (short)x;
        tmpPoint[1] = (short)y;
        for(int tile = 0; tile < tileData.length; tile++)
        {
            int maxX = tileX(tileData[tile]);
            int maxY = tileY(tileData[tile]);
            screenToMap(tmpPoint, tmpPoint2, tile);
            int mx = tmpPoint2[0] >> 8;
            int my = tmpPoint2[1] >> 8;
            if(mx >= margin && mx <= maxX - margin && my >= margin && my <= maxY - margin)
                return tile;
        }
        return -1;
    }

    public final void notifyVisitors(Track changedObject, Track excluded)
    {
        // Visitors are linked through nextVisitor. excluded is skipped, and a null changedObject
        // is passed after terrain edits.
        for(Visitor t = this.firstVisitor; t != null; t = t.nextVisitor)
            if(t != excluded)
                t.reactTo(changedObject);
    }

    // Draws the 2x2 placement preview, or applies it to the map when g is null.
    public final void drawPlacement(Painter g)
    {
        // With a Painter the 2x2 block is drawn as a preview; with null it is committed to tile 0.
        if(g != null)
            g.pushState();
        // Terrain previews in resource 14 are 16 pixels apart, one per kind.
        int yOffset = selectedKind * 16;
        // Rounds the cursor's map point to the nearest cell corner by adding half a cell (128) and
        // clearing the low byte.
        screenToMap(cursorPos, tmpPoint);
        tmpPoint[0] = (short)(tmpPoint[0] + 128 & 0xff00);
        tmpPoint[1] = (short)(tmpPoint[1] + 128 & 0xff00);
        mapToScreen(tmpPoint2, tmpPoint);
        int sx = tmpPoint2[0];
        int sy = tmpPoint2[1];
        // The block reaches toward the side the cursor is further off: 16 pixels sideways if the
        // horizontal offset is larger, else 8 pixels up or down.
        int dx = cursorPos[0] - sx;
        int dy = cursorPos[1] - sy;
        if((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy))
        {
            if(dx < 0)
                sx -= 16;
            else
                sx += 16;
        } else
        if(dy < 0)
        {
            sy -= 8;
        } else
        {
            sy += 8;
        }
        sy -= 16;
        // valid holds one bit per cell, bit 2*i + k, set when that cell's centre lies on tile 0.
        int valid = 0;
        int bit = 1;
        int outlineX = sx;
        int outlineY = sy;
        boolean changed = false;
        for(int i = 0; i < 2; i++)
        {
            int x = sx;
            int y = sy;
            for(int k = 0; k < 2; k++)
            {
                // The cell centre is 16 right and 8 down from its box corner. Only tile 0 has
                // editable cells, so only cells found there count.
                tmpPoint[0] = (short)(x + 16);
                tmpPoint[1] = (short)(y + 8);
                int tile = findTileAt(tmpPoint[0], tmpPoint[1], 0);
                if(tile == 0)
                {
                    valid |= bit;
                    screenToMap(tmpPoint, tmpPoint2, tile);
                    int cellX = tmpPoint2[0] >> 8;
                    int cellY = tmpPoint2[1] >> 8;
                    // Without a Painter the call commits: each valid cell takes the selected
                    // terrain and cellCounts follows.
                    if(g == null)
                    {
                        changed = true;
                        setTileType(tile, cellX, cellY, selectedKind);
                    } else
                    {
                        g.clipTo(x, y, 32, 16);
                        g.drawResource(14, x, y - yOffset, 20);
                        g.restoreState();
                    }
                }
                // Next cell of the pair is one map column on (16 right, 8 down); the outer loop
                // moves one map row on (16 left, 8 down).
                x += 16;
                y += 8;
                bit <<= 1;
            }
            sx -= 16;
            sy += 8;
        }
        if(g == null)
        {
            // The terrain cost is charged once per block, however many of its cells were valid,
            // and only if at least one changed. Visitors are told with a null object.
            if(changed)
            {
                score -= costs[selectedKind];
                notifyVisitors(null, null);
            }
            return;
        }
        g.setColor(0xFFFFFF);
        int mask = 1;
        // Outline: each valid cell draws each of its four edges unless the neighbouring cell on
        // that side is also valid, so the block gets a single outer border. The k loop draws each
        // edge twice, one pixel apart, for a 2-pixel line.
        for(int i = 0; i < 2; i++)
        {
            int x = outlineX;
            int y = outlineY;
            for(int i2 = 0; i2 < 2; i2++)
            {
                if((valid & mask) != 0)
                {
                    for(int k = 0; k < 2; k++)
                    {
                        if(i2 == 0 || (valid & mask >> 1) == 0)
                            g.drawLine(x + 16 - k, y, x - k, y + 8);
                        if(i == 0 || (valid & mask >> 2) == 0)
                            g.drawLine(x + 16 - k, y, x + 32 - k, y + 8);
                        if(i2 == 1 || (valid & mask << 1) == 0)
                            g.drawLine(x + 32 + k - 2, y + 8 + 1, x + 16 + k, y + 16);
                        if(i == 1 || (valid & mask << 2) == 0)
                            g.drawLine(x + 16 - k, y + 16, x - k, y + 8);
                    }
                }
                x += 16;
                y += 8;
                mask <<= 1;
            }
            outlineX -= 16;
            outlineY += 8;
        }
        // A non-zero price is shown next to the cursor as "(-$cost)".
        int cost = costs[selectedKind];
        if(cost != 0)
        {
            int textX = cursorPos[0] + 8;
            int textY = cursorPos[1] + 8;
            String s = (new StringBuffer()).append("(-$").append(cost).append(")").toString();
            g.setFont(0);
            g.drawShadowedText(0, 0xF0F000, s, textX, textY, 17);
        }
        g.popState(true);
        // Commands are set only when they differ from the current ones.
        if(rightCommand != 15)
            setRightCommand(15);
        if(leftCommand != 4)
            setLeftCommand(4);
    }

    public final boolean drawHeldObject(Painter g)
    {
        Track obj = this.focus;
        // The held object is laid out so its outline is centred on the cursor horizontally with
        // its top at the cursor. Objects taller than 48 pixels are raised so their bottom ends 48
        // pixels below the cursor.
        short[] bounds = obj.getOutline();
        int w = bounds[2] - bounds[0];
        int h = bounds[3] - bounds[1];
        mapToScreen(tmpPoint, obj.position);
        // Offset from the outline's corner to the object's projected position, used to turn the
        // wanted outline corner back into a position.
        int xDiff = tmpPoint[0] - bounds[0];
        int yDiff = tmpPoint[1] - bounds[1];
        short wx = cursorPos[0];
        int wy = cursorPos[1];
        if(h >= 48)
            wy -= h - 48;
        tmpPoint2[0] = (short)(wx - (w >> 1) + xDiff);
        tmpPoint2[1] = (short)(wy + yDiff);
        // The screen target in map units, passed to tryPlace.
        screenToMap(tmpPoint2, tmpPoint);
        // Mode 7 previews the chosen colour frame at the spot, moved down by animLevel; its
        // placement result does not change the commands.
        if(mode == 7)
        {
            obj.tryPlace(tmpPoint[0], tmpPoint[1]);
            obj.profile.paintFrame(g, obj.state, tmpPoint2[0], tmpPoint2[1] + animLevel, false, 0);
        } else
        if(mode != 2 || !obj.isToy())
        {
            // Right command: 15 when the spot is accepted, 9 while moving an existing object
            // outside the tutorial, otherwise none.
            if(obj.tryPlace(tmpPoint[0], tmpPoint[1]))
            {
                if(rightCommand != 15)
                    setRightCommand(15);
            } else
            if(mode == 3 && phase == -1)
            {
                if(rightCommand != 9)
                    setRightCommand(9);
            } else
            if(rightCommand != -1)
            {
                setRightCommand(-1);
            }
            if(leftCommand != 4)
                setLeftCommand(4);
            // render proposed item placement
            g.translate(-2, -2);
            obj.render(g);
            g.translate(2, 2);
        }
        // The price is the high 16 bits of property 15. Moving an object (mode 3) shows no price.
        int price = obj.profile.getProperty(15) >> 16;
        if(price != 0 && mode != 3)
        {
            int textX = cursorPos[0] + 20;
            int textY = cursorPos[1] + 20;
            g.drawShadowedText(0, 0xF0F000, (new StringBuffer()).append("(-$").append(price).append(")").toString(), textX, textY, 20);
            // Animals with a price also show a sex icon at the outline's bottom-right: 32 for sex
            // 0, 33 otherwise.
            if(obj.isAnimal())
            {
                if(((Visitor)obj).sex == 0)
                    g.drawResource(32, bounds[2], bounds[3], 24);
                else
                    g.drawResource(33, bounds[2], bounds[3], 3);
            }
        }
        return true;
    }

    public final void advanceAnim()
    {
        // State 0 raises animLevel by 4 per call up to 10 (0, 4, 8, 10), then state 1 lowers it by
        // 4 back to 0 (6, 2, 0). State 3 waits until command 12 sets state 0 again; other states
        // leave it alone. toyPlayed tells checkTimers that a play happened.
        switch(animState)
        {
        case 0:
            toyPlayed = true;
            animLevel += 4;
            if(animLevel >= 10)
            {
                animLevel = 10;
                animState = 1;
                return;
            }
            break;

        case 1:
            animLevel -= 4;
            if(animLevel <= 0)
            {
                animState = 3;
                animLevel = 0;
            }
            break;

        default:
            break;
        }
    }

    private final void showTutorialStep(int textId, int wait, int timeout)
    {
        // Cursor motion is stopped so the dialog does not leave the cursor drifting.
        cursorDelta[0] = 0;
        cursorVel[0] = 0;
        cursorDelta[1] = 0;
        cursorVel[1] = 0;
        // wait defaults to 1000 ms; timeout 0 disarms the step-back cooldown for this step.
        if(wait == 0)
            wait = 1000;
        if(timeout == 0)
            cooldownEnd = Long.MAX_VALUE;
        // Choosing 19 advances phase and arms phaseDeadline, plus cooldownEnd when timeout is set;
        // checkTimers steps back when that cooldown runs out first.
        if(this.screen.showChoiceDialog(ZooResources.getString(57), ZooResources.getString(textId), 8, 19, 34) == 19)
        {
            phase++;
            invalidateAll();
            if(timeout != 0)
                cooldownEnd = System.currentTimeMillis() + timeout;
            phaseDeadline = System.currentTimeMillis() + wait;
            return;
        }
        // Any other choice saves the game and swaps this screen for the main menu, the same
        // sequence as command 17.
        invalidateAll();
        ZooResources.playSound(0);
        this.screen.busy = true;
        this.screen.flushRepaints();
        ZooMIDlet.saveGame(this);
        this.screen.removeItem(this);
        MenuScreen menuScreen = null;
        try
        {
            menuScreen = MenuScreen.create(1);
        }
        catch(Exception e) { }
        this.screen.inGame = true;
        this.screen.pushItem(menuScreen);
        this.screen.busy = false;
        this.screen.flushRepaints();
    }

    // Advances the tutorial phases.
    public final void checkTimers()
    {
        // A step runs when phaseDeadline has passed, or early once the player has done what the
        // phase asks: phase 3 with registry kind 1 focused, phase 7 with terrain kind 4 being
        // placed, or phase 12 with right command 12 showing.
        long now = System.currentTimeMillis();
        if(now > phaseDeadline || phase == 3 && focus != null && focus.profile.registryIndex == 1 && screen.currentItem == this
                || phase == 7 && mode == 1 && selectedKind == 4 && screen.currentItem == this || phase == 12 && rightCommand == 12)
        {
            // Nothing runs while an item of type 8 is current.
            if(screen.currentItem == null || screen.currentItem.itemType != 8)
            {
                switch(phase)
                {
                case 0:
                    showTutorialStep(202, 0, 0);
                    break;

                case 1:
                    // Phase 1 also opens the side menu through command 18.
                    showTutorialStep(203, 1500, 0);
                    onKey(18);
                    break;

                case 2:
                    showTutorialStep(204, 3000, 15000);
                    break;

                case 3:
                    if(focus != null && focus.profile.registryIndex == 1 && screen.currentItem == this)
                        showTutorialStep(205, 0, 0);
                    break;

                case 4:
                    if(focus != null && focus.profile.registryIndex == 1 && screen.currentItem == this)
                        showTutorialStep(206, 0, 15000);
                    // Phase 4 clears the deadline, so phase 5 arms its own wait.
                    phaseDeadline = 0L;
                    break;

                case 5:
                    // Phase 5 waits until an object of kind 1 exists outside mode 2. Its first
                    // pass arms a 3-second deadline; the next pass shows the text.
                    if(typeCounts[1] != 0 && mode != 2)
                    {
                        if(phaseDeadline == 0L)
                        {
                            phaseDeadline = System.currentTimeMillis() + 3000L;
                            break;
                        }
                        showTutorialStep(207, 3000, 0);
                    }
                    break;

                case 6:
                    showTutorialStep(208, 3000, 15000);
                    break;

                case 7:
                    // Phase 7 advances itself before showTutorialStep advances again, so an
                    // accepted step jumps to phase 9; phase 8 has no case.
                    if(mode == 1 && selectedKind == 4 && screen.currentItem == this)
                    {
                        phase++;
                        showTutorialStep(210, 0, 15000);
                    }
                    break;

                case 9:
                    // Phase 9 waits for seven or more cells of terrain kind 4, then returns to the
                    // main menu.
                    if(cellCounts[4] >= 7)
                    {
                        showTutorialStep(211, 3000, 0);
                        returnToMainMode();
                    }
                    break;

                case 10:
                    showTutorialStep(212, 5000, 15000);
                    break;

                case 11:
                    if(mode == 4)
                        showTutorialStep(213, 5000, 15000);
                    break;

                case 12:
                    if(rightCommand == 12)
                    {
                        showTutorialStep(214, 5000, 7000);
                        toyPlayed = false;
                    }
                    break;

                case 13:
                    // Phase 13 waits until advanceAnim reports a play; command 4 then backs out if
                    // the play command is still showing.
                    if(toyPlayed)
                    {
                        showTutorialStep(215, 0, 0);
                        if(rightCommand == 12)
                            onKey(4);
                    }
                    break;

                case 14:
                    showTutorialStep(216, 0, 0);
                    break;

                case 15:
                    showTutorialStep(217, 0, 0);
                    break;

                case 16:
                    showTutorialStep(218, 0, 0);
                    break;

                case 17:
                    showTutorialStep(219, 0, 0);
                    break;

                case 18:
                    // Phase 18 ends the tutorial.
                    phase = -1;
                    break;

                default:
                    break;
                }
            }
            // When a timed step's cooldown runs out before the player acts, the tutorial steps
            // back. Phases 3 to 5 go to 2 (phase 5 goes to 4 while kind 1 is still focused), phase
            // 9 goes to 6, and others go back one. The cooldown is then disarmed.
            if(System.currentTimeMillis() > cooldownEnd && phase > -1)
            {
                if(phase > 2 && phase < 6)
                {
                    if(phase == 5 && focus != null && focus.profile.registryIndex == 1 && screen.currentItem == this)
                        phase--;
                    else
                        phase = 2;
                } else
                if(phase == 9)
                {
                    phase = 6;
                } else
                {
                    phase--;
                }
                cooldownEnd = Long.MAX_VALUE;
            }
        }
    }

    public final void onShow()
    {
        // Runs one frame of game logic: blink timer, queued message, level progress, tutorial,
        // cursor, sparks, animation, visitors, row lists, happiness, focus, menu and delayed hint,
        // in that order.
        long now = System.currentTimeMillis();
        // blinkOn toggles at most every 250 ms and drives the happiness face's blinking in paint.
        if(blinkTime < now)
        {
            blinkTime = now + 250L;
            blinkOn = !blinkOn;
        }
        // Command 25 only sets this flag; the message is shown here on the next frame.
        if(pendingMessage)
        {
            pendingMessage = false;
            this.screen.showChoiceDialog(null, ZooResources.getString(249), -1, 23, -1);
            invalidateAll();
        }
        // If the animal whose menu is open has input pending, the screen returns to the main menu.
        if(mode == 4 && anchor.inputPending)
        {
            openMainMenu();
            if(this.screen.currentItem.itemType == 0)
                this.screen.queueEvent(0, 4);
        }
        // Score at the start of the frame, compared at the end to set previousScore.
        int scoreCopy = score;
        if(lastScore < score && mode != 10 && mode != 9)
        {
            int newKind = ZooMIDlet.currentKind;
            int newLevel = ZooMIDlet.currentLevel;
            int threshold = levelThresholds[newKind][newLevel];
            // Progress fires once, on the frame the score first crosses the current level's
            // threshold above lastScore. Example: threshold 500, lastScore 400, score 520 fires;
            // the next frame has lastScore 520 and does not.
            if(lastScore < threshold && score >= threshold)
            {
                newLevel++;
                // Past the kind's level count, progress moves to level 1 of the next kind.
                if(newLevel >= ZooMIDlet.levelCounts[newKind])
                {
                    newKind++;
                    newLevel = 1;
                }
                // Kind 3 lies past the last kind: a completion message and a 250000 bonus instead
                // of an unlock.
                if(newKind == 3)
                {
                    this.screen.showChoiceDialog(ZooResources.getString(60), ZooResources.getString(181), -1, 23, 34);
                    scoreBonus += 250000;
                    score += 250000;
                } else
                if((ZooMIDlet.kindLockMask & 1 << newKind) == 0)
                {
                    long oldFlags = levelFlags[ZooMIDlet.currentKind][ZooMIDlet.currentLevel];
                    long newFlags = levelFlags[newKind][newLevel];
                    boolean announced = false;
                    int index = 0;
                    // Announces the first type-1 sprite whose availability bit differs between the
                    // old and new level's flags. If no sprite differs, a general unlock message is
                    // shown instead.
                    while(index < ResourceSprite.registry.length)
                    {
                        ResourceSprite sprite;
                        if((oldFlags & 1 << index) == (newFlags & 1 << index) || (sprite = ResourceSprite.registry[index]).type != 1)
                        {
                            index++;
                            continue;
                        }
                        this.screen.showChoiceDialog(ZooResources.getString(60),
                                (new StringBuffer()).append(ZooResources.getString(175)).append(sprite.getName()).append(ZooResources.getString(176))
                                .append(ZooMIDlet.zooNames[newKind][newLevel]).append("!").toString(), -1, 23, 34);
                        ZooMIDlet.zooLockMasks[newKind] &= ~(1 << newLevel);
                        announced = true;
                        break;
                    }
                    if(!announced)
                    {
                        this.screen.showChoiceDialog(ZooResources.getString(60), ZooResources.getString(174), -1, 23, 34);
                        ZooMIDlet.zooLockMasks[newKind] &= ~(1 << newLevel);
                    }
                } else
                {
                    this.screen.showChoiceDialog(ZooResources.getString(60), ZooResources.getString(177), -1, 23, 34);
                    ZooMIDlet.kindLockMask &= ~(1 << newKind);
                }
                // lastScore moves up so the same threshold does not fire again, and progress is
                // saved.
                lastScore = score;
                invalidateAll();
                ZooMIDlet.saveGameData();
            }
        }
        if(phase > -1 && mode != 9)
            checkTimers();
        updateCursor();
        updateSparks(-20);
        advanceAnim();
        int oldHappiness = this.averageHappiness;
        updated = false;
        Visitor nextVisitor;
        // The next pointer is read before the update calls, so the walk continues even if they
        // change this visitor's link.
        for(Visitor t = this.firstVisitor; t != null; t = nextVisitor)
        {
            nextVisitor = t.nextVisitor;
            t.update();
            t.updateVisitor();
        }
        // Bumping the generation invalidates every row list at once; when the byte wraps to 0, the
        // heads are cleared too.
        if(++rowGeneration == 0)
        {
            int length = rowGenerations.length;
            for(int i = 0; i < length; i++)
                rowHeads[i] = null;
        }
        this.averageHappiness = 0;
        int visitorCount = 0;
        // Fence wear starts from zoo kind 1. The check is decided once per frame, so several
        // fences can wear in the same pass; each wear pushes the next check 30 s away.
        boolean wearDue = ZooMIDlet.currentKind >= 1 && nextWearTime < now;
        for(Track obj = this.firstObject; obj != null; obj = obj.next)
        {
            if(wearDue && obj.isFence() && ZooMIDlet.nextRandom(100) <= 5)
            {
                // frame counts wear; takeResources resets it to 0 and charges for any fence above
                // 0.
                obj.frame++;
                short[] bounds = obj.getOutline();
                // The fence's area is redrawn into the background.
                addDirtyRect(bounds[0], bounds[1], bounds[2], bounds[3]);
                nextWearTime = now + 30000L;
            }
            // Happiness is the mean of stats[0] over the animals in the object list.
            if(obj.isAnimal())
            {
                this.averageHappiness += ((Visitor)obj).stats[0];
                visitorCount++;
            }
            // Every object is re-listed by screen row for this frame's drawing and hover tests.
            insertIntoRow(obj);
        }
        if(visitorCount > 0)
            this.averageHappiness /= visitorCount;
        // Warns once, on the frame the mean falls from 20 or more to below 20.
        if(this.firstVisitor != null && mode != 9 && mode != 10 && this.averageHappiness < 20 && oldHappiness >= 20)
        {
            this.screen.showChoiceDialog(ZooResources.getString(161), ZooResources.getString(182), -1, 23, 34);
            invalidateAll();
        }
        updateFocus();
        if(mode == 0 || mode == 5)
        {
            updateHover();
            updateMenu();
        }
        // previousScore keeps the value before this frame's change, so paint colours the score red
        // after a drop.
        if(scoreCopy != score)
            previousScore = scoreCopy;
        // A pending hint fires command 7 after hintDelay frames, then resets the delay to 3.
        if(hintPending && hintDelay-- <= 0)
        {
            onKey(7);
            hintPending = false;
            hintDelay = 3;
        }
    }

    public final void updateFocus()
    {
        // For a focused animal, refreshes the cursor bubble when bubbleStyle is 0 and any stat
        // differs from Visitor.lowMarks, and redraws the details panel rows when that overlay
        // (item type 0) is current.
        if(this.focus != null && this.focus.isAnimal())
        {
            Visitor visitor = (Visitor)this.focus;
            switch(screen.bubbleStyle)
            {
            case 0:
            {
                boolean changed = false;
                int length = visitor.stats.length;
                for(int i = 0; i < length; i++)
                {
                    if(visitor.stats[i] != Visitor.lowMarks[i])
                    {
                        changed = true;
                        break;
                    }
                }
                if(changed)
                    screen.setBubbleText(describeVisitor(visitor), true);
                break;
            }

            default:
                break;
            }
            if(screen.currentItem != null && screen.currentItem != this)
            {
                switch(screen.currentItem.itemType)
                {
                case 0:
                {
                    // showDetailsPanel makes the grid the overlay's lastChild, so the cast finds
                    // it.
                    ItemGrid grid = (ItemGrid)((Screen)screen.currentItem).lastChild;
                    int length = visitor.stats.length;
                    for(int i = 0; i < length; i++)
                    {
                        int val = visitor.stats[i];
                        int lowMark = Visitor.lowMarks[i];
                        Object[] item = grid.items[i];
                        // Redraws each bar into the grid's existing image, so the open panel
                        // follows live stats.
                        drawDetailRow(Painter.wrapImage(item[0]), i, val, Painter.getImageWidth(item[0]), Painter.getImageHeight(item[0]));
                        // update the text of the selected row
                        if(grid.selectedIndex == i && val != lowMark)
                        {
                            item[1] = (new StringBuffer()).append(ZooResources.getString(statLabelIds[i])).append(": ").append(val).toString();
                            screen.setBubbleText((String)item[1], true);
                        }
                    }
                    break;
                }

                default:
                    break;
                }
            }
        }
    }

    // Links the object into the depth list of its screen row.
    public final void insertIntoRow(Track obj)
    {
        // Objects whose outline is wholly off screen are not listed, so drawObjects and
        // updateHover skip them this frame.
        short[] bounds = obj.getOutline();
        short bx1 = bounds[0] < 0 ? 0 : bounds[0];
        short by1 = bounds[1] < 0 ? 0 : bounds[1];
        short bx2 = bounds[2] > screen.width ? screen.width : bounds[2];
        short by2 = bounds[3] > screen.height ? screen.height : bounds[3];
        if(bx1 < bx2 && by1 < by2)
        {
            mapToScreen(tmpPoint2, obj.position);
            // The row is the screen y of the object's ground position, clamped to the screen,
            // which orders the lists by depth.
            int row = tmpPoint2[1];
            if(row < 0)
                row = 0;
            else
            if(row >= screen.height)
                row = screen.height - 1;
            // The first object in a stale row starts a new list and stamps the row; later ones are
            // pushed at the head.
            if(rowGenerations[row] != rowGeneration)
            {
                obj.nextInRow = null;
                rowHeads[row] = obj;
                rowGenerations[row] = rowGeneration;
                return;
            }
            obj.nextInRow = rowHeads[row];
            rowHeads[row] = obj;
        }
    }

    public final void updateMenu()
    {
        // The right command follows what the cursor is over. In mode 0 with the cursor shown: 20
        // for signs, 14 for other selectable objects, 18 over nothing, fences or droppings. In
        // mode 5: 16 over droppings, none elsewhere.
        switch(mode)
        {
        case 0:
            if((flags & 8) != 0)
            {
                if(focus != null && !focus.isFence() && !focus.isDroppings())
                {
                    if(focus.isSign())
                    {
                        setRightCommand(20);
                        return;
                    }
                    setRightCommand(14);
                    return;
                }
                setRightCommand(18);
            }
            break;

        case 5:
            if(focus != null && focus.isDroppings())
            {
                setRightCommand(16);
                return;
            }
            setRightCommand(-1);
            return;

        default:
            break;
        }
    }

    public final void drawViewfinder(Painter g)
    {
        // Draws the camera frame twice, in yellow and then in a dark colour one pixel inward, so
        // the lines look outlined. The frame spans two thirds of the width and half the height, 4
        // pixels below centre. Each side is two corner pieces with a 20-pixel gap between them,
        // plus a centre dot of radius 9, then 8.
        for(int n = 0; n < 2; n++)
        {
            int minX = screen.width / 2 - screen.width / 3 + n;
            int minY = 4 + screen.height / 2 - screen.height / 4 + n;
            int maxX = minX + 2 * screen.width / 3 - n - n;
            int maxY = minY + screen.height / 2 - n - n;
            int edgeW = (maxX - minX >> 1) - 10;
            int edgeH = (maxY - minY >> 1) - 10;
            g.setColor(n == 0 ? 0xFFD95A : 0x2E3B30);
            g.fillRect(minX, minY, edgeW + 1, 1);
            g.fillRect(maxX - edgeW, minY, edgeW + 1, 1);
            g.fillRect(minX, maxY, edgeW + 1, 1);
            g.fillRect(maxX - edgeW, maxY, edgeW + 1, 1);
            g.fillRect(minX, minY, 1, edgeH + 1);
            g.fillRect(minX, maxY - edgeH, 1, edgeH + 1);
            g.fillRect(maxX, minY, 1, edgeH + 1);
            g.fillRect(maxX, maxY - edgeH, 1, edgeH + 1);
            int radius = 9 - n;
            g.fillArc((minX + maxX >> 1) - radius, (maxY + minY >> 1) - radius, radius << 1, radius << 1, 0, 360);
        }
        if(leftCommand != 4)
            setLeftCommand(4);
        if(rightCommand != 10)
            setRightCommand(10);
    }

    public final void paint(Painter g)
    {
        synchronized(this.screen)
        {
            // Mode 9 draws every object and nothing else.
            if(mode == 9)
            {
                drawObjects(g, true);
                return;
            }
            switch(mode)
            {
            case 1:
                drawPlacement(g);
                break;

            case 8:
                if(fillColor < 0)
                    drawViewfinder(g);
                break;

            default:
                break;
            }
            // While a fill colour is set (the photo sequence), an empty clip makes the object pass
            // draw nothing.
            if(fillColor != -1)
                g.clipTo(0, 0, 0, 0);
            drawObjects(g, false);
            // When another item sits above this one, only the map layers are drawn.
            if(this.above != null)
                return;
            switch(mode)
            {
            case 2:
            case 3:
            case 7:
            {
                drawHeldObject(g);
                break;
            }

            default:
                break;
            }
            if(sinkingObject != null)
                drawSinking(g);
            // The score box sits at the top centre unless a hint header is shown there.
            if(mode != 9 && mode != 10 && hint == null)
            {
                String s = (new StringBuffer()).append("$").append(score).toString();
                g.setFont(0);
                g.setColor(0x796832);
                int textWidth = Painter.getTextWidth(0, s);
                int boxHeight = Painter.getFontLineHeight(0) + 2;
                g.fillRect((this.screen.width - textWidth >> 1) - 4, 4, textWidth + 8, boxHeight);
                g.setColor(0xFFD95A);
                g.drawRect((this.screen.width - textWidth >> 1) - 4, 4, textWidth + 8, boxHeight);
                // Green unless the score dropped this frame.
                if(previousScore <= score)
                    g.setColor(0x00F000);
                else
                    g.setColor(0xF00000);
                g.drawString(s, this.screen.width >> 1, 8, 17);
            }
            if(mode != 9 && mode != 10 && firstVisitor != null)
            {
                int x = this.screen.width - 64 >> 1;
                int y = this.screen.height - 4 - 12;
                y -= 20;
                // Face frame from animation group 0 when happiness is above 50, else group 1.
                byte frame = ZooResources.groupIndices[averageHappiness > 50 ? 0 : 1][0];
                // The face blinks when happiness is 45 or less and is drawn only while this screen
                // is current; above 90, resource 40 replaces it.
                if(this.screen.currentItem == this && (blinkOn || averageHappiness > 45))
                {
                    if(averageHappiness > 90)
                        g.drawResource(40, x, y, 20);
                    else
                        g.drawFrame(26, ZooResources.animData, x, y, frame);
                }
                // The bar starts 2 pixels right of the face, is vertically centred on it, and is
                // 50 pixels wide and 8 high.
                int barX = x + (ZooResources.getFrameWidth(ZooResources.animData, frame) + 2);
                int barY = y + (ZooResources.getFrameHeight(ZooResources.animData, frame) - 8 >> 1);
                int barX2 = barX + 64 - 14;
                int barY2 = barY + 8;
                g.setColor(0x796832);
                g.fillRect(barX, barY, barX2 - barX, barY2 - barY);
                g.setColor(0xFFD95A);
                g.drawRect(barX, barY, barX2 - barX - 1, barY2 - barY - 1);
                g.setColor(ZooMIDlet.scoreColorValue(averageHappiness));
                barX += 2;
                barX2 -= 2;
                barY += 2;
                barY2 -= 2;
                // Fill width is proportional to happiness over a 46-pixel inner width: happiness
                // 50 fills 23 pixels.
                g.fillRect(barX, barY, (barX2 - barX) * averageHappiness / 100, barY2 - barY);
            }
            if(!this.screen.busy && (flags & 8) != 0)
            {
                int icon;
                // Icon 16 when over something selectable (droppings count in mode 5), otherwise
                // icon 30.
                if(focus != null && !focus.isFence() && (!focus.isDroppings() || mode == 5))
                    icon = 16;
                else
                    icon = 30;
                g.drawResource(icon, cursorPos[0] - 3, cursorPos[1] - 11, 20);
            }
            // Map-select mode: arrows point to the next and previous signs in the object list,
            // wrapping at the ends, only when that neighbour lies exactly in line on one axis.
            if(mode == 10)
            {
                Track current = this.anchor;
                Track following = this.anchor.next;
                Track preceding = this.anchor.previous;
                if(following == null)
                    following = firstObject;
                if(preceding == null)
                {
                    // The head has no previous node, so its predecessor is the list's last node.
                    for(preceding = current; preceding.next != null; preceding = preceding.next) { }
                }
                if(following != null)
                {
                    mapToScreen(tmpPoint, current.position);
                    mapToScreen(tmpPoint2, following.position);
                    int dx = tmpPoint2[0] - tmpPoint[0];
                    int dy = tmpPoint2[1] - tmpPoint[1];
                    if(dx < 0 && dy == 0)
                        drawArrow(g, 2);
                    else
                    if(dx > 0 && dy == 0)
                        drawArrow(g, 0);
                    else
                    if(dy < 0 && dx == 0)
                        drawArrow(g, 1);
                    else
                    if(dx == 0)
                        drawArrow(g, 3);
                }
                if(preceding != null)
                {
                    mapToScreen(tmpPoint, current.position);
                    mapToScreen(tmpPoint2, preceding.position);
                    int dx = tmpPoint2[0] - tmpPoint[0];
                    int dy = tmpPoint2[1] - tmpPoint[1];
                    if(dx < 0 && dy == 0)
                        drawArrow(g, 2);
                    else
                    if(dx > 0 && dy == 0)
                        drawArrow(g, 0);
                    else
                    if(dy < 0 && dx == 0)
                        drawArrow(g, 1);
                    else
                    if(dx == 0)
                        drawArrow(g, 3);
                }
            }
            // The header is drawn when either a hint text or an icon is set.
            if(hint != null || hintIcon != -1)
            {
                g.setFont(2);
                g.drawHeader(0, 0, this.screen.width, hint, hintIcon);
            }
            drawMenu(g);
            return;
        }
    }

    public static final void drawIconAt(Painter g, int centerX, int centerY, int direction)
    {
        // Clipping to half of resource 31 shows one direction: 0 the right half, 2 the left, 3 the
        // bottom and 1 the top. Example: width 20 with direction 0 gives a clip 11 wide and the
        // image drawn 10 pixels further left, so only its right part shows.
        g.pushState();
        int w = Painter.getResourceWidth(31);
        int h = Painter.getResourceHeight(31);
        int padX = 0;
        int padY = 0;
        if(direction != 2 && direction != 0)
        {
            h = (h >> 1) + 1;
            if(direction == 3)
            {
                padY = h - 1;
                centerY -= h;
            }
            centerX -= w >> 1;
        } else
        {
            w = (w >> 1) + 1;
            if(direction == 0)
            {
                padX = w - 1;
                centerX -= w;
            }
            centerY -= h >> 1;
        }
        g.clipTo(centerX, centerY, w, h);
        g.drawResource(31, centerX - padX, centerY - padY, 20);
        g.popState(true);
    }

    public final void drawArrow(Painter g, int dir)
    {
        // Arrows sit at the middle of the screen edges: 0 right, 1 top (y 37, below the header), 2
        // left, 3 bottom. Side arrows are centred in the area below the top 32 pixels.
        int centerX = 0;
        int centerY = 0;
        switch(dir)
        {
        case 0:
            centerX = screen.width - 5;
            centerY = 32 + (screen.height - 32 >> 1);
            break;

        case 1:
            centerX = screen.width >> 1;
            centerY = 37;
            break;

        case 2:
            centerX = 5;
            centerY = 32 + (screen.height - 32 >> 1);
            break;

        case 3:
            centerX = screen.width >> 1;
            centerY = screen.height - 5;
            break;

        default:
            break;
        }
        drawIconAt(g, centerX, centerY, dir);
    }

    // Animates the removed object sinking into its hole.
    public final void drawSinking(Painter g)
    {
        // Two phases set by sinkEndDepth. At 0, a black hole opens under the object while the
        // object is moved down into it. After that, the hole closes and the animation ends.
        // sinkDepth grows by sinkSpeed each frame.
        short[] bounds = sinkingObject.getOutline();
        int h = bounds[3] - bounds[1];
        int w = bounds[2] - bounds[0];
        mapToScreen(tmpPoint, sinkingPos);
        short cx = tmpPoint[0];
        int cy = tmpPoint[1];
        // The hole sits at the object's ground point plus its height, at most 48 pixels down.
        if(h > 48)
            cy += 48;
        else
            cy += h;
        // Depth since the phase began, capped at 10; it sets the hole's height and width.
        int size = sinkDepth - sinkEndDepth;
        if(size > 10)
            size = 10;
        g.setColor(0);
        // Closing phase: the hole shrinks from 10 to 0 high, as wide as (10 - size) fifths of the
        // object.
        if(sinkEndDepth != 0)
        {
            int holeW = (10 - size) * w / 5;
            g.fillRect(cx - (holeW >> 1), cy - (10 - size >> 1), holeW, 10 - size);
        } else
        {
            // Opening phase: the hole grows to 10 high and twice the object's width. The object is
            // drawn rise pixels above the hole, and rise falls as sinkDepth grows.
            int holeW = size * w / 5;
            g.fillRect(cx - (holeW >> 1), cy - (size >> 1), holeW, size);
            int rise = h - sinkDepth + 10;
            mapToScreen(tmpPoint, sinkingObject.position);
            tmpPoint[1] = (short)(cy - rise);
            // The object's map position is rewritten from its new screen y before rendering.
            screenToMap(tmpPoint, sinkingObject.position);
            sinkingObject.render(g);
            // Once the object is fully below the hole, the closing phase starts from the current
            // depth.
            if(rise <= 0)
            {
                sinkSpeed = 2;
                sinkEndDepth = sinkDepth;
            } else
            if(size == 10 && sinkSpeed < 6)
            {
                sinkSpeed++;
            }
        }
        sinkDepth += sinkSpeed;
        // Ends 10 units after the closing phase began and resets every sinking field.
        if(sinkEndDepth != 0 && sinkDepth - 10 >= sinkEndDepth)
        {
            sinkingObject = null;
            sinkEndDepth = 0;
            sinkSpeed = 2;
            sinkDepth = 0;
        }
    }

    public final void showCursor()
    {
        // Flags bit 8 shows the cursor; bit 2 marks the menu open and bit 4 marks it visible.
        flags |= 8;
    }

    public final void hideCursor()
    {
        flags &= ~8;
    }

    public final String formatStat(String s, int val)
    {
        // The leading # and hex colour from scoreColorHex colour the line in bubble text, as in
        // the other strings built here.
        return (new StringBuffer()).append("#").append(ZooMIDlet.scoreColorHex(val)).append(s).append(": ").append(val).toString();
    }

    public final String describeVisitor(Visitor v)
    {
        // Label on the first line, then one coloured "name: value" line per stat, with no newline
        // after the last.
        String s = (new StringBuffer()).append(v.label).append("\n").toString();
        int n = v.stats.length;
        for(int i = 0; i < n; i++)
        {
            int val = v.stats[i];
            s = (new StringBuffer()).append(s).append(formatStat(ZooResources.getString(statLabelIds[i]), val)).toString();
            if(i < n - 1)
                s = (new StringBuffer()).append(s).append("\n").toString();
        }
        return s;
    }

    public final void drawHint()
    {
        // Shows a bubble at the cursor icon's corner for the focused object: animal stats, a
        // sign's zoo name, droppings age, food amount or plain name. Without a focus it names the
        // terrain under the cursor, except in modes 9 and 10.
        Track obj = this.focus;
        if(obj != null)
        {
            if(obj.isAnimal())
            {
                this.screen.showBubbleNoDelay(describeVisitor((Visitor)obj), cursorPos[0] + Painter.getResourceWidth(16) - 3, cursorPos[1] + Painter.getResourceHeight(16) - 11, false, 0);
                return;
            }
            int yOffset = 0;
            String s;
            if(obj.isSign())
            {
                // A sign's cooldown holds the level index that enterStage stored there, used to
                // look up the zoo name.
                s = ZooMIDlet.zooNames[ZooMIDlet.currentKind][obj.cooldown];
                yOffset = 16;
            } else
            if(obj.isDroppings())
            {
                String agePrefix;
                // cooldown picks the text: up to 42, 43 to 84, or above 84, the same bands used
                // for food below.
                if(obj.cooldown <= 42)
                    agePrefix = (new StringBuffer()).append(ZooResources.getString(194)).append(" ").toString();
                else
                if(obj.cooldown <= 84)
                    agePrefix = "";
                else
                    agePrefix = (new StringBuffer()).append(ZooResources.getString(195)).append(" ").toString();
                s = (new StringBuffer()).append(agePrefix).append(obj.profile.getName()).toString();
            } else
            if(obj.isFood())
            {
                String namePart = (new StringBuffer()).append(obj.profile.getName()).append(" (").toString();
                String amountPart;
                if(obj.cooldown <= 42)
                    amountPart = (new StringBuffer()).append(namePart).append(ZooResources.getString(196)).toString();
                else
                if(obj.cooldown <= 84)
                    amountPart = (new StringBuffer()).append(namePart).append(ZooResources.getString(197)).toString();
                else
                    amountPart = (new StringBuffer()).append(namePart).append(ZooResources.getString(198)).toString();
                s = (new StringBuffer()).append(amountPart).append(")").toString();
            } else
            {
                s = obj.profile.getName();
            }
            this.screen.showBubbleNoDelay(s, cursorPos[0] + Painter.getResourceWidth(16) - 3, cursorPos[1] + Painter.getResourceHeight(16) - 11 + yOffset, false, -1);
            return;
        }
        if(mode != 10 && mode != 9)
        {
            // Exact tile test with no margin; a cursor off every tile clears the bubble timers
            // instead.
            int tile = findTileAt(cursorPos[0], cursorPos[1], 0);
            if(tile == -1)
            {
                this.screen.resetBubbleTimes();
                return;
            }
            screenToMap(cursorPos, tmpPoint, tile);
            int value = getTileValue(tile, tmpPoint[0] >> 8, tmpPoint[1] >> 8);
            this.screen.showBubbleNoDelay(ZooResources.getString(terrainNameIds[value]), cursorPos[0] + Painter.getResourceWidth(16) - 3, cursorPos[1] + Painter.getResourceHeight(16) - 11, false, 1);
            return;
        }
        this.screen.resetBubbleTimes();
    }

    public final void updateHover()
    {
        // Throttled to once per 200 ms. Focus is rebuilt from objects whose outline contains the
        // cursor, walking rows top to bottom.
        long tick = System.currentTimeMillis();
        if(tick - lastUpdateTime < 200L)
            return;
        lastUpdateTime = tick;
        focus = null;
        int length = rowHeads.length;
        for(int idx = 0; idx < length; idx++)
        {
            if(rowGenerations[idx] == rowGeneration)
            {
                for(Track elem = rowHeads[idx]; elem != null; elem = elem.nextInRow)
                {
                    short[] bounds = elem.getOutline();
                    if(cursorPos[0] >= bounds[0] && cursorPos[0] <= bounds[2] && cursorPos[1] >= bounds[1] && cursorPos[1] <= bounds[3])
                    {
                        if(mode != 5)
                        {
                            // Later matches replace earlier ones, except that a non-animal never
                            // replaces an animal and a fence is taken only when nothing is focused
                            // yet.
                            if((focus == null || elem.isAnimal() || !focus.isAnimal()) && (!elem.isFence() || focus == null))
                                focus = elem;
                        } else
                        if(elem.isDroppings())
                        {
                            // In clean-up mode only droppings count; break leaves the current row,
                            // so a match in a lower row can still replace it.
                            focus = elem;
                            break;
                        }
                    }
                }
            }
        }
    }

    public final void updateCursor()
    {
        // Not the current item: motion is cleared and nothing moves.
        if(screen.currentItem != this)
        {
            this.cursorDelta[0] = 0;
            cursorVel[0] = 0;
            this.cursorDelta[1] = 0;
            cursorVel[1] = 0;
            return;
        }
        // Movement runs on new input, after 200 ms without input, or every frame in mode 10.
        if(inputPending || System.currentTimeMillis() - lastInputTime > 200L || mode == 10)
        {
            short oldViewX = viewOffset[0];
            short oldViewY = viewOffset[1];
            // Modes 4, 6 and 10 lock the cursor above the anchored object; mode 7 puts it right of
            // the anchor's outline and 16 above its top.
            if(mode != 4 && mode != 6 && mode != 10)
            {
                if(mode == 7)
                {
                    Track obj = this.anchor;
                    this.cursorDelta[0] = 0;
                    cursorVel[0] = 0;
                    this.cursorDelta[1] = 0;
                    cursorVel[1] = 0;
                    short[] bounds = obj.getOutline();
                    cursorPos[0] = (short)(bounds[2] + 8);
                    cursorPos[1] = (short)(bounds[1] - 16);
                }
            } else
            {
                Track obj = this.anchor;
                this.cursorDelta[0] = 0;
                cursorVel[0] = 0;
                this.cursorDelta[1] = 0;
                cursorVel[1] = 0;
                mapToScreen(cursorPos, obj.position);
                short[] bounds = obj.getOutline();
                // h includes marker resource 18; the cursor is lifted three quarters of h, so h 40
                // lifts it by 30.
                int h = bounds[3] - bounds[1] + Painter.getResourceHeight(18);
                // keep the cursor above the anchored object
                cursorPos[1] -= (h >> 1) + (h >> 2);
            }
            screenToMap(cursorPos, tmpPoint);
            int halfW = Painter.getResourceWidth(16) >> 1;
            int halfH = Painter.getResourceHeight(16) >> 1;
            // Only the sign of cursorDelta matters: a step is 16 pixels across or 8 down, one cell
            // edge in each direction.
            for(int axis = 0; axis < 2; axis++)
            {
                int step = axis == 0 ? 16 : 8;
                cursorVel[axis] = 0;
                if(this.cursorDelta[axis] > 0)
                    cursorVel[axis] = (byte)step;
                else
                if(this.cursorDelta[axis] < 0)
                    cursorVel[axis] = (byte)-step;
                cursorPos[axis] += cursorVel[axis];
            }
            boolean moved = false;
            // The cursor is kept on screen, leaving half the icon visible at the right and bottom.
            if(cursorPos[0] < 0)
                cursorPos[0] = 0;
            else
            if(cursorPos[0] > screen.width - halfW)
                cursorPos[0] = (short)(screen.width - halfW);
            if(cursorPos[1] < 0)
                cursorPos[1] = 0;
            else
            if(cursorPos[1] > screen.height - halfH)
                cursorPos[1] = (short)(screen.height - halfH);
            // At an edge, or always in camera mode 8, the view scrolls by the step instead.
            if(cursorPos[0] == 0 || cursorPos[0] == screen.width - halfW || mode == 8)
                viewOffset[0] += cursorVel[0];
            if(cursorPos[1] == 0 || cursorPos[1] == screen.height - halfH || mode == 8)
                viewOffset[1] += cursorVel[1];
            // On an axis without input, the cursor eases back toward the screen centre while the
            // view moves the other way, so the map stays in place under it. Mode 10 jumps straight
            // there.
            if(this.cursorDelta[0] == 0)
            {
                int diffX = (screen.width >> 1) - cursorPos[0];
                if(mode != 10)
                    diffX = clampScroll(diffX);
                viewOffset[0] -= diffX;
                cursorPos[0] += diffX;
                moved = diffX != 0;
            }
            if(this.cursorDelta[1] == 0)
            {
                int diffY = (screen.height >> 1) - cursorPos[1];
                if(mode != 10)
                    diffY = clampScroll(diffY);
                viewOffset[1] -= diffY;
                cursorPos[1] += diffY;
                moved = moved || diffY != 0;
            }
            if(mode == 10)
            {
                if(moved)
                    focus = null;
                else
                    focus = this.anchor;
                drawHint();
            }
            // visible stays true only if the view did not move this frame.
            visible = visible && oldViewX == viewOffset[0] && oldViewY == viewOffset[1];
            // keep the cursor near the tile it was last on
            if(findTileAt(cursorPos[0], cursorPos[1], -2) == -1 && currentTile != -1)
            {
                int numX = tileX(tileData[currentTile]) + 1;
                int numY = tileY(tileData[currentTile]) + 1;
                screenToMap(cursorPos, tmpPoint2, currentTile);
                // The cursor may drift at most about two cells outside the tile it was last over:
                // relative map units are kept within -496 and the tile size plus 496.
                if(tmpPoint2[0] < -496)
                    tmpPoint2[0] = -496;
                else
                if(tmpPoint2[0] > (numX << 8) + 512 - 16)
                    tmpPoint2[0] = (short)((numX << 8) + 512 - 16);
                if(tmpPoint2[1] < -496)
                    tmpPoint2[1] = -496;
                else
                if(tmpPoint2[1] > (numY << 8) + 512 - 16)
                    tmpPoint2[1] = (short)((numY << 8) + 512 - 16);
                mapToScreen(cursorPos, tmpPoint2, currentTile);
            }
            // Margin -2 counts points up to two cells outside a tile as on it.
            currentTile = findTileAt(cursorPos[0], cursorPos[1], -2);
            // snap the cursor to the tile grid
            for(int axis = 0; axis < 2; axis++)
            {
                int step = axis == 0 ? 16 : 8;
                // Rounds to the nearest 16 by 8 grid point in map-aligned screen space. Example
                // with a zero view offset: x 37 plus 8 is 45; 45 + 3200 = 3245, masked by -16
                // gives 3232, so x becomes 32.
                int origin = -viewOffset[axis] - 3200;
                short mask = (short)(step - 1 ^ 0xffff);
                cursorPos[axis] += step >> 1;
                cursorPos[axis] = (short)(origin + (cursorPos[axis] - origin & mask));
            }
            scrollBackground();
        }
        // Axes whose keys are not held stop at once.
        if(!verticalKeyHeld)
        {
            cursorVel[1] = 0;
            cursorDelta[1] = 0;
        }
        if(!horizontalKeyHeld)
        {
            cursorVel[0] = 0;
            cursorDelta[0] = 0;
        }
        inputPending = false;
    }

    public final int translateKey(int key)
    {
        // Game actions 1, 2, 5, 6 and 8 become the character codes of '2', '4', '6', '8' and '5',
        // so directional keys behave like the number pad; other keys pass through.
        switch(screen.getGameAction(key))
        {
        case 1:
            return 50;

        case 2:
            return 52;

        case 5:
            return 54;

        case 6:
            return 56;

        case 8:
            return 53;

        default:
            return key;
        }
    }

    public final boolean handleKey(int rawKey)
    {
        // '2' and '8' mark the vertical axis held, '4' and '6' the horizontal one.
        int key = translateKey(rawKey);
        if(key == 50 || key == 56)
            verticalKeyHeld = true;
        if(key == 52 || key == 54)
            horizontalKeyHeld = true;
        if(mode == 10)
        {
            // Map-select mode moves the anchor to the next or previous sign in the list when it
            // lies exactly in the pressed direction; '5' runs the right command.
            Track current = this.anchor;
            for(int k = 0; k < 2; k++)
            {
                Track other;
                if(k == 0)
                {
                    if((other = this.anchor.next) == null)
                        other = firstObject;
                } else
                if((other = this.anchor.previous) == null)
                {
                    for(other = current; other.next != null; other = other.next) { }
                }
                if(other != null)
                {
                    mapToScreen(tmpPoint, current.position);
                    mapToScreen(tmpPoint2, other.position);
                    int dx = tmpPoint2[0] - tmpPoint[0];
                    int dy = tmpPoint2[1] - tmpPoint[1];
                    if(key == 50 && dy < 0 && dx == 0)
                    {
                        this.anchor = other;
                        return true;
                    }
                    if(key == 56 && dy > 0 && dx == 0)
                    {
                        this.anchor = other;
                        return true;
                    }
                    if(key == 52 && dx < 0 && dy == 0)
                    {
                        this.anchor = other;
                        return true;
                    }
                    if(key == 54 && dx > 0 && dy == 0)
                    {
                        this.anchor = other;
                        return true;
                    }
                }
            }
            if(key == 53)
                onKey(rightCommand);
        } else
        {
            // Elsewhere, '0' opens the menu (backing out first outside mode 0), direction keys set
            // cursorDelta and '5' runs the right command. Other keys return false.
            switch(key)
            {
            case 48:
                if(mode == 0)
                {
                    onKey(18);
                    break;
                }
                onKey(4);
                onKey(18);
                break;

            case 50:
                cursorDelta[1] = -4;
                break;

            case 52:
                cursorDelta[0] = -8;
                break;

            case 53:
                onKey(rightCommand);
                break;

            case 54:
                cursorDelta[0] = 8;
                break;

            case 56:
                cursorDelta[1] = 4;
                break;

            default:
                return false;
            }
        }
        return true;
    }

    public final void setMenuConfig(Object[] config)
    {
        // Selection returns to the first entry whenever the menu changes.
        this.menuConfig = config;
        menuSelection = 0;
    }

    public final void hideMenu()
    {
        // menuAnim 0 closes the menu at once, and drawMenu then returns early.
        menuAnim = 0;
        flags &= ~4;
    }

    public final void showMenu()
    {
        // Keeps whatever open or closed state bit 2 holds and marks the menu visible.
        clearHint();
        if((flags & 2) != 0)
            setMenuOpen();
        else
            setMenuClosed();
        flags |= 4;
    }

    public final void setMenuOpen()
    {
        // The open menu slides out to the full width of resource 3 and hides the cursor.
        menuTarget = (byte)Painter.getResourceWidth(3);
        flags |= 2;
        hideCursor();
    }

    public final void setMenuClosed()
    {
        // The closed menu shows a quarter of that width and brings the cursor back.
        menuTarget = (byte)(Painter.getResourceWidth(3) >> 2);
        flags &= ~2;
        showCursor();
    }

    public final void drawMenu(Painter g)
    {
        // Slides menuAnim toward menuTarget with clampScroll, draws black side bars half its
        // width, then icons: entries 0 to 3 on the left and 4 to 7 on the right. The selection is
        // highlighted only while the menu is open, and the label bubble is refreshed while it
        // slides.
        if(this.menuAnim == 0 && (flags & 4) == 0)
            return;
        boolean refresh = false;
        byte sel = this.menuSelection;
        if((flags & 2) == 0)
            sel = -1;
        else
            refresh = this.menuAnim != menuTarget;
        int step = clampScroll(menuTarget - this.menuAnim);
        this.menuAnim += step;
        if(refresh && this.menuAnim != menuTarget)
            showMenuLabel();
        byte anim = this.menuAnim;
        int iconH = Painter.getResourceHeight(4);
        g.setColor(0);
        g.fillRect(0, 0, anim >> 1, screen.height);
        g.fillRect(screen.width - (anim >> 1), 0, anim >> 1, screen.height);
        // Four rows share the height minus 20 pixels; gap is a quarter of what the icons leave.
        int gap = screen.height - 20 - (iconH << 2) >> 2;
        int spacing = iconH + gap;
        int rows = ((int[])menuConfig[1]).length > 4 ? 4 : ((int[])menuConfig[1]).length;
        int iconW = Painter.getResourceWidth(4);
        int y = gap >> 1;
        int i = 0;
        while(i < rows)
        {
            g.drawIcon(i == sel ? 4 : 3, ((int[])menuConfig[1])[i], anim - iconW, y);
            if(i + 4 < ((int[])menuConfig[1]).length)
                g.drawIcon(i + 4 == sel ? 4 : 3, ((int[])menuConfig[1])[i + 4], screen.width - anim, y);
            i++;
            y += spacing;
        }
    }

    public final boolean handleMenuKey(int key)
    {
        // '#' in modes 0, 4 and 5 shows the info bubble instead of acting as a menu key.
        if(mode != 5 && mode != 0 && mode != 4 || key != 35)
        {
            if(mode != 10 && mode != 9)
            {
                switch(key)
                {
                case 42:
                    // Back steps reach mode 0 from every mode except 9 and 10, which is why those
                    // modes are excluded above; '*' then leaves for the main menu.
                    while(mode != 0)
                        onKey(4);
                    onKey(17);
                    return true;

                case 48:
                    while(mode != 0)
                        onKey(4);
                    // '0' opens the menu unless it is already visible and open (flags 6), in which
                    // case it closes.
                    if((flags & 6) != 6)
                        onKey(18);
                    else
                        onKey(13);
                    return true;

                // '1', '3', '7' and '9' pick entries 0, 4, 1 and 7 and run them straight away.
                case 49:
                    while(mode != 0)
                        onKey(4);
                    this.menuSelection = 0;
                    runMenuAction();
                    return true;

                case 51:
                    while(mode != 0)
                        onKey(4);
                    this.menuSelection = 4;
                    runMenuAction();
                    return true;

                case 55:
                    while(mode != 0)
                        onKey(4);
                    this.menuSelection = 1;
                    runMenuAction();
                    return true;

                case 57:
                    while(mode != 0)
                        onKey(4);
                    this.menuSelection = 7;
                    runMenuAction();
                    return true;

                default:
                    break;
                }
            }
            // Menu navigation needs the menu visible and open.
            if((flags & 6) != 6)
                return false;
            byte oldSelection = this.menuSelection;
            int max = ((int[])menuConfig[1]).length - 1;
            switch(translateKey(key))
            {
            case 50:
                this.menuSelection--;
                verticalKeyHeld = true;
                break;

            // Left and right jump between columns, four entries apart; up and down step through
            // entries. The result is clamped to the menu's range.
            case 52:
                if(this.menuSelection > 3)
                    this.menuSelection -= 4;
                horizontalKeyHeld = true;
                break;

            case 53:
                onKey(7);
                break;

            case 54:
                if(this.menuSelection < 4)
                    this.menuSelection += 4;
                horizontalKeyHeld = true;
                break;

            case 56:
                this.menuSelection++;
                verticalKeyHeld = true;
                break;

            default:
                break;
            }
            if(this.menuSelection < 0)
                this.menuSelection = 0;
            else
            if(this.menuSelection > max)
                this.menuSelection = (byte)max;
            if(oldSelection != this.menuSelection)
            {
                ZooResources.playSound(7);
                showMenuLabel();
            }
            return true;
        }
        drawHint();
        return true;
    }

    public final void showMenuLabel()
    {
        // Places the label next to the selected icon, on the side its column is on, with the same
        // row spacing as drawMenu.
        int iconH = Painter.getResourceHeight(3);
        int gap = screen.height - 20 - (iconH << 2) >> 2;
        int spacing = iconH + gap;
        if(menuSelection < 4)
        {
            screen.showBubbleDefault(ZooResources.getString(((int[])menuConfig[0])[menuSelection]), menuAnim - 4, (gap >> 1) + spacing * menuSelection + 16, false, 2);
            return;
        }
        screen.showBubbleDefault(ZooResources.getString(((int[])menuConfig[0])[menuSelection]), screen.width - menuAnim + 4, (gap >> 1) + spacing * (menuSelection - 4) + 16, true, 2);
    }

    public final void selectFocus()
    {
        // Droppings, fences and signs cannot be selected. Animals open the animal menu (mode 4);
        // other objects are picked up for moving (mode 3), removed from the world, with their
        // position saved for a cancel.
        if(focus != null && !focus.isDroppings() && !focus.isFence() && !focus.isSign())
        {
            anchor = focus;
            if(focus.isAnimal())
            {
                setMenuConfig(altMenu);
                mode = 4;
                setMenuOpen();
                setLeftCommand(4);
                setRightCommand(7);
                return;
            }
            hideMenu();
            setHint(focus.slot, ZooResources.getString(33));
            screen.enterBusy();
            screen.exitBusy();
            setLeftCommand(4);
            setRightCommand(15);
            focus.applyOutline();
            removeObject(focus);
            savedX = focus.position[0];
            savedY = focus.position[1];
            showCursor();
            mode = 3;
            return;
        }
    }

    public final void onMove(int key)
    {
        // The menu gets the key first. lastInputTime and inputPending let updateCursor move on
        // this frame.
        if(!handleMenuKey(key))
            handleKey(key);
        lastInputTime = System.currentTimeMillis();
        inputPending = true;
    }

    public final void onAction(int key)
    {
        // Clears the held flag for the axis of the key, which stops that axis in updateCursor.
        switch(translateKey(key))
        {
        case 50:
        case 56:
            verticalKeyHeld = false;
            return;

        case 52:
        case 54:
            horizontalKeyHeld = false;
            break;

        default:
            break;
        }
    }

    public final void invalidateAll()
    {
        // 32767 makes the next scrollBackground see a whole-screen shift, and the full-screen
        // rectangle is added at once as well.
        lastViewOffset[0] = 32767;
        lastViewOffset[1] = 32767;
        visible = false;
        addDirtyRect(0, 0, screen.width, screen.height);
    }

    public final void setHint(int icon, String s)
    {
        this.hint = s;
        this.hintIcon = icon;
    }

    public final void clearHint()
    {
        hint = null;
        hintIcon = -1;
    }

    public final void showTerrainMenu()
    {
        this.screen.enterBusy();
        // The number of terrain kinds is the height of resource 13 in 16-pixel images; the level's
        // mask picks the allowed ones.
        int n = Painter.getResourceHeight(13) / 16;
        int mask = levelTileMasks[ZooMIDlet.currentKind][ZooMIDlet.currentLevel];
        int count = 0;
        int[] indexArr = new int[n];
        for(int k = 0; k < n; k++)
        {
            if((mask & 1 << k) != 0)
            {
                indexArr[count] = k;
                count++;
            }
        }
        Object[][] choices = new Object[count][];
        for(int k = 0; k < count; k++)
        {
            choices[k] = new Object[2];
            choices[k][0] = Painter.createPatternImage(indexArr[k], 44, 36, 266);
            choices[k][1] = (new StringBuffer()).append(ZooResources.getString(terrainNameIds[indexArr[k]])).append("\n#00FF00$").append(costs[indexArr[k]]).toString();
        }
        this.screen.exitBusy();
        hideMenu();
        // Cancel redraws and brings the menu back. A choice enters terrain mode 1 with
        // selectedKind set.
        int selection = this.screen.showImageChoice(6, ZooResources.getString(46), choices, (byte)2);
        if(selection == -1)
        {
            invalidateAll();
            showMenu();
            return;
        }
        invalidateAll();
        setHint(6, ZooResources.getString(47));
        selectedKind = (byte)indexArr[selection];
        mode = 1;
        setLeftCommand(4);
        setRightCommand(15);
        showCursor();
    }

    public final void showAnimalList()
    {
        // Lists visitors in list order. The chosen index is matched back to a visitor by walking
        // the list again, then selected as with the cursor.
        int count = 0;
        for(Visitor t = this.firstVisitor; t != null; t = t.nextVisitor)
            count++;
        if(count == 0)
        {
            this.screen.showChoiceDialog(null, ZooResources.getString(163), -1, 23, -1);
            invalidateAll();
            return;
        }
        this.screen.enterBusy();
        Object[][] choices = new Object[count][];
        int i = 0;
        Visitor t = this.firstVisitor;
        while(t != null)
        {
            choices[i] = new Object[2];
            choices[i][0] = Painter.createCenteredImage(t.profile, 62, 75, -1);
            choices[i][1] = t.label;
            t = t.nextVisitor;
            i++;
        }
        this.screen.exitBusy();
        hideMenu();
        int selection = this.screen.showImageChoice(25, ZooResources.getString(55), choices, (byte)-1);
        if(selection == -1)
        {
            invalidateAll();
            showMenu();
            return;
        }
        invalidateAll();
        showMenu();
        int index = 0;
        Visitor v = this.firstVisitor;
        while(v != null)
        {
            if(index == selection)
            {
                focus = v;
                break;
            }
            v = v.nextVisitor;
            index++;
        }
        selectFocus();
    }

    public final void chooseObject(int icon, String title, ResourceSprite[] profiles, Track track, byte style)
    {
        this.screen.enterBusy();
        // Profiles are offered only when the level's flags have the bit for their registry index.
        long allowed = levelFlags[ZooMIDlet.currentKind][ZooMIDlet.currentLevel];
        int n = profiles.length;
        int count = 0;
        int[] indexArr = new int[n];
        for(int k = 0; k < n; k++)
        {
            if(profiles[k] != null && (allowed & 1 << profiles[k].registryIndex) != 0L)
            {
                indexArr[count] = k;
                count++;
            }
        }
        Object[][] choices = new Object[count][];
        for(int k = 0; k < count; k++)
        {
            int c = indexArr[k];
            String name = profiles[c].getName();
            int price = profiles[c].getProperty(15) >> 16;
            // Type 3 is priced by takeResources as the cost of refitting every fence. A price is
            // green when strictly below the score, red otherwise.
            if(profiles[c].type == 3)
                price = takeResources(profiles[c], false);
            if(price != 0)
            {
                String priced;
                if(price < score)
                    priced = (new StringBuffer()).append(name).append("\n#00FF00$ ").toString();
                else
                    priced = (new StringBuffer()).append(name).append("\n#FF0000$ ").toString();
                name = (new StringBuffer()).append(priced).append(price).toString();
            }
            choices[k] = new Object[2];
            choices[k][0] = Painter.createCenteredImage(profiles[c], 62, 75, -1);
            choices[k][1] = name;
        }
        this.screen.exitBusy();
        hideMenu();
        int selection = this.screen.showImageChoice(icon, title, choices, style);
        if(selection == -1)
        {
            invalidateAll();
            showMenu();
            return;
        }
        invalidateAll();
        // Type 5 profiles allow one object per kind; a second is refused with a notice.
        if(profiles[0].type == 5 && typeCounts[profiles[indexArr[selection]].registryIndex] >= 1)
        {
            this.screen.showChoiceDialog(ZooResources.getString(161), ZooResources.getString(187), -1, 23, 34);
            invalidateAll();
            showMenu();
            return;
        }
        if(profiles[0].type == 1)
            setHint(icon, ZooResources.getString(54));
        else
        if(profiles[0].type == 5)
            setHint(icon, ZooResources.getString(51));
        else
        if(icon != 24)
            setHint(icon, ZooResources.getString(49));
        selectedIndex = (short)indexArr[selection];
        Track.world = this;
        track.slot = icon;
        track.profile = profiles[indexArr[selection]];
        track.reset();
        // Fences and toys are prepared without the busy state.
        if(!track.isFence() && !track.isToy())
            this.screen.enterBusy();
        if(track.isAnimal())
        {
            // give the new visitor the less common sex of its kind
            byte females = 0;
            byte males = 0;
            for(Visitor t = this.firstVisitor; t != null; t = t.nextVisitor)
            {
                if(t.profile == track.profile)
                {
                    if(t.sex == 0)
                        females++;
                    else
                        males++;
                }
            }
            // Ties give sex 0.
            if(females > males)
                ((Visitor)track).sex = 1;
            else
                ((Visitor)track).sex = 0;
            int suffix = 1;
            // Names take the smallest unused suffix from 1 up; any clash restarts the scan with
            // the next number.
            naming:
            while(true)
            {
                String s = (new StringBuffer()).append(track.profile.getName()).append(" ").append(suffix).toString();
                for(Visitor t = this.firstVisitor; t != null; t = t.nextVisitor)
                {
                    if(t.label.equals(s))
                    {
                        suffix++;
                        continue naming;
                    }
                }
                track.label = s;
                break;
            }
        } else
        {
            track.label = track.profile.getName();
        }
        // The new object becomes the held one in placing mode 2.
        this.focus = track;
        mode = 2;
        if(!track.isFence() && !track.isToy())
            this.screen.exitBusy();
        setLeftCommand(4);
        setRightCommand(15);
    }

    public final void showDetailsPanel()
    {
        // Builds an overlay with one grid row per stat, then runs its own event loop until closed.
        this.screen.enterBusy();
        int icon = ((Visitor)focus).sex != 0 ? 33 : 32;
        Screen overlay = new Screen(focus.label, icon);
        overlay.color = 0x393C39;
        overlay.setMargins(4, 2, 4, 4, false);
        ItemGrid itemGrid = new ItemGrid();
        itemGrid.cellWidth = overlay.lastSize[0] - 16;
        itemGrid.cellHeight = 24;
        itemGrid.scrollOnLeft = true;
        int w = itemGrid.cellWidth - 4;
        int h = itemGrid.cellHeight - 4;
        int length = ((Visitor)focus).stats.length;
        Object[][] items = new Object[length][];
        for(int i = 0; i < length; i++)
        {
            int val = ((Visitor)focus).stats[i];
            items[i] = new Object[2];
            items[i][1] = (new StringBuffer()).append(ZooResources.getString(statLabelIds[i])).append(": ").append(val).toString();
            Image image = Painter.getImage(w, h, 0x100 | length);
            drawDetailRow(Painter.wrapImage(image), i, val, w, h);
            items[i][0] = image;
        }
        itemGrid.items = items;
        itemGrid.dock = 4;
        itemGrid.setMargins(2, 2, 2, 2, false);
        overlay.appendChild(itemGrid);
        overlay.rightCommand = 22;
        overlay.leftCommand = 4;
        overlay.color = 0x393C39;
        this.screen.exitBusy();
        hideMenu();
        overlay.itemType = 0;
        overlay.lastChild = itemGrid;
        this.screen.pushItem(overlay);
        while(true)
        {
            this.screen.flushRepaints();
            int event;
            // Polls until an event arrives.
            while((event = this.screen.pollEvent(true)) == -1) { }
            this.screen.flushRepaints();
            // Event 22 renames the visitor and stays open; any other event closes the overlay and
            // restores the menu.
            if(event != 22 || focus == null || !focus.isAnimal())
            {
                this.screen.removeItem(overlay);
                showMenu();
                return;
            }
            invalidateAll();
            focus.label = ZooMIDlet.askText(ZooResources.getString(44), ZooResources.getString(153), focus.label);
            overlay.name = focus.label;
            this.screen.flushRepaints();
            invalidateAll();
        }
    }

    public final void drawDetailRow(Painter g, int index, int val, int w, int h)
    {
        // Fills the background, draws the stat icon centred at (12,12), frames the bar and fills
        // it in proportion. Example: w 100, val 50 gives (68 * 50) / 100 = 34 pixels; values of 0
        // or less still show 2 pixels.
        g.setColor(0x393C39);
        g.fillRect(0, 0, w, h);
        g.drawResource(statIconIds[index], 12, 12, 3);
        g.setColor(0x808080);
        g.drawRect(28, 0, w - 29, h - 1);
        g.setColor(ZooMIDlet.scoreColorValue(val));
        int barWidth = (w - 32) * val / 100;
        if(barWidth <= 0)
            barWidth = 2;
        g.fillRect(30, 2, barWidth, h - 4);
    }

    public final void startCleanUp()
    {
        hideMenu();
        showCursor();
        // Clean-up mode 5: the header counts kind 0 and the right command removes droppings.
        mode = 5;
        setHint(20, (new StringBuffer()).append(ZooResources.getString(56)).append(" (").append(typeCounts[0]).append(")").toString());
        setLeftCommand(4);
        setRightCommand(16);
    }

    public final void showColourChoice(String title, int icon)
    {
        Track npc = this.focus;
        this.screen.enterBusy();
        // Three colour variants of the focused animal's profile, made with variant arguments -1,
        // -2 and -3.
        Object[][] choices = new Object[3][];
        choices[0] = new Object[2];
        choices[0][0] = Painter.createCenteredImage(npc.profile, 40, 40, -1);
        choices[0][1] = ZooResources.getString(158);
        choices[1] = new Object[2];
        choices[1][0] = Painter.createCenteredImage(npc.profile, 40, 40, -2);
        choices[1][1] = ZooResources.getString(160);
        choices[2] = new Object[2];
        choices[2][0] = Painter.createCenteredImage(npc.profile, 40, 40, -3);
        choices[2][1] = ZooResources.getString(159);
        this.screen.exitBusy();
        hideMenu();
        int selection = this.screen.showImageChoice(icon, title, choices, (byte)4);
        // Cancel restores the anchor as focus and returns to the animal menu.
        if(selection == -1)
        {
            this.focus = anchor;
            returnToAnimalMenu();
            return;
        }
        mode = 7;
        setHint(24, ZooResources.getString(36));
        invalidateAll();
        selectedIndex = (short)selection;
        Track.world = this;
        npc.slot = icon;
        // The stored state is -(choice + 1), matching the variant numbers used for the images
        // above.
        npc.state = (byte)(-selectedIndex - 1);
        showCursor();
        setLeftCommand(4);
        setRightCommand(12);
    }

    public final int countKindOf(int category)
    {
        int count = 0;
        // Counts objects by profile type, used for the animal and item limits.
        for(Track obj = this.firstObject; obj != null; obj = obj.next)
            if(obj.profile.type == category)
                count++;
        return count;
    }

    // Returns the cost of replacing every worn or different fence with the given profile; applies it when commit is set.
    public final int takeResources(ResourceSprite profile, boolean commit)
    {
        int total = 0;
        int price = profile.getProperty(15) >> 16;
        for(Track obj = this.firstObject; obj != null; obj = obj.next)
        {
            // A fence counts when its profile differs from the chosen one or its wear frame is
            // above 0, each at the chosen price. Example: one worn fence of the same kind and two
            // of another kind at price 5 cost 15.
            if(obj.isFence() && (obj.profile != profile || obj.frame > 0))
            {
                total += price;
                if(commit)
                {
                    obj.frame = 0;
                    if(obj.profile != profile)
                    {
                        // Swapping keeps typeCounts right and closes the old profile before
                        // opening the new one; a failed open is ignored.
                        typeCounts[obj.profile.registryIndex]--;
                        obj.profile.close();
                        obj.profile = profile;
                        try
                        {
                            obj.profile.open();
                        }
                        catch(Exception e) { }
                        typeCounts[obj.profile.registryIndex]++;
                    }
                }
            }
        }
        // A commit postpones fence wear by 120 s.
        if(commit)
            nextWearTime = System.currentTimeMillis() + 120000L;
        return total;
    }

    public final void runMenuAction()
    {
        boolean refresh = true;
        ZooResources.playSound(8);
        // The action code comes from the active menu's action array at the selected entry.
        switch(((byte[])menuConfig[2])[menuSelection])
        {
        case 0:
            // Picks up the focused object for moving, as selectFocus does for non-animals.
            hideMenu();
            setHint(this.focus.slot, ZooResources.getString(33));
            this.screen.enterBusy();
            this.screen.exitBusy();
            setLeftCommand(4);
            setRightCommand(15);
            showCursor();
            mode = 3;
            this.focus.applyOutline();
            removeObject(this.focus);
            savedX = this.focus.position[0];
            savedY = this.focus.position[1];
            break;

        case 1:
            showDetailsPanel();
            break;

        case 2:
            // Toy choice, then colour choice once a toy is held (mode 2).
            chooseObject(24, ZooResources.getString(36), ZooResources.sprites[4], new Track(), (byte)3);
            if(mode == 2)
                showColourChoice(ZooResources.getString(45), 24);
            break;

        case 3:
        {
            // Care action: only when the previous timer has run out. It clears the other care
            // timer, starts a new one of 3 plus a random number of seconds, raises need 2 by 30 up
            // to 100 and starts a cooldown when full.
            Visitor visitor = (Visitor)this.focus;
            long now = System.currentTimeMillis();
            if(visitor.batheUntil < now)
            {
                visitor.healUntil = 0L;
                visitor.batheUntil = now + 1000 * (3 + ZooMIDlet.nextRandom(5));
                int need = visitor.needs[2];
                visitor.addPoint(need < 100 ? 0 : 1);
                need += 30;
                if(need >= 100)
                {
                    need = 100;
                    visitor.startCooldown(2, 0);
                }
                visitor.needs[2] = (byte)need;
            }
            // Care actions only change stats, so no full redraw follows.
            refresh = false;
            break;
        }

        case 4:
            startCleanUp();
            break;

        case 5:
            placeOnce = true;
            chooseObject(21, ZooResources.getString(50), ZooResources.sprites[5], new Track(), (byte)5);
            break;

        case 6:
        {
            Visitor visitor = (Visitor)this.focus;
            long now = System.currentTimeMillis();
            if(visitor.healUntil < now)
            {
                visitor.batheUntil = 0L;
                visitor.healUntil = now + 1000 * (3 + ZooMIDlet.nextRandom(5));
                int need = visitor.needs[1];
                visitor.addPoint(need < 100 ? 0 : 1);
                need += 30;
                if(need >= 100)
                {
                    need = 100;
                    visitor.startCooldown(1, 0);
                }
                visitor.needs[1] = (byte)need;
            }
            refresh = false;
            break;
        }

        case 7:
            mode = 8;
            hideMenu();
            setHint(5, ZooResources.getString(59));
            hideCursor();
            setLeftCommand(4);
            setRightCommand(10);
            refresh = false;
            break;

        case 8:
            placeOnce = false;
            showTerrainMenu();
            break;

        case 9:
            // New animals are refused at four or more type-1 objects, or while a visitor exists
            // and happiness is under 40.
            if(countKindOf(1) >= 4)
            {
                this.screen.showChoiceDialog(ZooResources.getString(161), ZooResources.getString(173), -1, 23, 34);
                break;
            }
            if(averageHappiness < 40 && firstVisitor != null)
            {
                this.screen.showChoiceDialog(ZooResources.getString(161), ZooResources.getString(182), -1, 23, 34);
                break;
            }
            placeOnce = true;
            chooseObject(8, ZooResources.getString(53), ZooResources.sprites[1], new Visitor(), (byte)1);
            break;

        case 10:
            // Items are refused at ten or more type-2 objects.
            if(countKindOf(2) >= 10)
            {
                this.screen.showChoiceDialog(ZooResources.getString(161), ZooResources.getString(188), -1, 23, 34);
                break;
            }
            placeOnce = false;
            chooseObject(10, ZooResources.getString(48), ZooResources.sprites[2], new Track(), (byte)6);
            break;

        case 12:
            placeOnce = false;
            chooseObject(9, ZooResources.getString(52), ZooResources.sprites[3], new Track(), (byte)7);
            if(mode == 2)
            {
                // Choosing a fence type refits every fence at once and charges the total, then
                // returns to the main menu.
                score -= takeResources(this.focus.profile, true);
                this.focus.profile.close();
                returnToMainMode();
                this.focus = null;
            }
            break;

        case 13:
            showAnimalList();
            break;

        case 14:
        {
            // Species text is indexed by registry index minus 1.
            int index = this.focus.profile.registryIndex - 1;
            this.screen.showMessageDialog(this.focus.profile.getName(), ZooResources.getString(speciesTextIds[index]), -1, 23, -1);
            break;
        }

        case 15:
            // Cycles to the next visitor, wrapping to the first.
            this.focus = ((Visitor)this.focus).nextVisitor;
            if(this.focus == null)
                this.focus = firstVisitor;
            anchor = this.focus;
            break;

        default:
            break;
        }
        if(refresh)
            invalidateAll();
    }

    public final void returnToMainMode()
    {
        // Shows the menu closed with the main commands; unlike openMainMenu it keeps the current
        // menu config.
        showMenu();
        setMenuClosed();
        setLeftCommand(17);
        setRightCommand(14);
        mode = 0;
        showCursor();
    }

    public final void openMainMenu()
    {
        // Switches back to the build menu config before closing it.
        setMenuConfig(goMenu);
        setMenuClosed();
        setLeftCommand(17);
        setRightCommand(14);
        mode = 0;
        showCursor();
    }

    public final void returnToAnimalMenu()
    {
        showMenu();
        setLeftCommand(4);
        setRightCommand(7);
        mode = 4;
    }

    public final int findFreeSlot()
    {
        // Empty photostore records are those of one byte or less. Returns the smallest such id
        // minus 1, since record ids are slot plus 1, or -1 when none is free.
        int[] sizes = RmsStream.listRecordSizes("photostore");
        int[] ids = RmsStream.listRecordIds("photostore");
        int minId = Integer.MAX_VALUE;
        for(int k = 0; k < sizes.length; k++)
            if(sizes[k] <= 1 && ids[k] < minId)
                minId = ids[k];
        if(minId == Integer.MAX_VALUE)
            return -1;
        return minId - 1;
    }

    public final void warnFull()
    {
        this.screen.showChoiceDialog(null, ZooResources.getString(193), -1, 23, 34);
    }

    public final boolean tryEnterZoo(int level)
    {
        // Returns false and only redraws when the purchase is not confirmed. Otherwise saves the
        // current zoo, switches currentLevel and loads that zoo's save, ignoring load failures.
        if(!ZooMIDlet.confirmPurchase(ZooMIDlet.currentKind, level))
        {
            invalidateAll();
            return false;
        }
        ZooMIDlet.saveGame(this);
        invalidateAll();
        screen.flushRepaints();
        screen.enterBusy();
        ZooMIDlet.currentLevel = level;
        try
        {
            ZooMIDlet.loadSavedGame(this);
        }
        catch(Exception e) { }
        screen.exitBusy();
        return true;
    }

    public static final boolean checkCollection()
    {
        // Counts filled objstore records, more than one byte, among the first 11 entries, the
        // length of rewardIds and codeStrings, and compares with ZooLevel.collectibleCount.
        int[] sizes = RmsStream.listRecordSizes("objstore");
        int count = 0;
        for(int k = 0; k < 11; k++)
            if(sizes != null && sizes[k] > 1)
                count++;
        if(count == ZooLevel.collectibleCount)
            return true;
        return false;
    }

    public final void onKey(int btn)
    {
        // Dispatches command codes: 25 message, 18 and 13 menu open and close, 20 and 7 enter or
        // run, 14 select, 4 back, 16 clean, 17 exit, 9 delete, 10 photo, 12 play and 15 confirm.
        boolean showLimit = false;
        if(btn == 25)
        {
            pendingMessage = true;
            return;
        }
        if(btn == 18)
        {
            setMenuOpen();
            setLeftCommand(13);
            setRightCommand(7);
            return;
        }
        if(btn == 13)
        {
            setMenuClosed();
            setLeftCommand(17);
            setRightCommand(14);
            return;
        }
        if(btn == 20)
        {
            // A sign's cooldown is the level it leads to; locked levels show a notice instead.
            if((ZooMIDlet.zooLockMasks[ZooMIDlet.currentKind] & 1 << focus.cooldown) != 0)
            {
                this.screen.showChoiceDialog(null, ZooResources.getString(199), -1, 23, -1);
                invalidateAll();
                return;
            }
            tryEnterZoo(focus.cooldown);
            return;
        }
        if(btn == 7)
        {
            // In map-select mode, 7 enters the anchored sign's level after the lock and purchase
            // checks, then queues event 4 with the command code.
            if(mode == 10)
            {
                if((ZooMIDlet.zooLockMasks[ZooMIDlet.currentKind] & 1 << this.anchor.cooldown) != 0)
                {
                    this.screen.showChoiceDialog(null, ZooResources.getString(199), -1, 23, -1);
                    ZooResources.playSound(0);
                    invalidateAll();
                    return;
                }
                if(!ZooMIDlet.confirmPurchase(ZooMIDlet.currentKind, this.anchor.cooldown))
                {
                    invalidateAll();
                    return;
                }
                invalidateAll();
                this.screen.flushRepaints();
                ZooMIDlet.currentLevel = this.anchor.cooldown;
                this.screen.queueEvent(4, btn);
                return;
            }
            runMenuAction();
            return;
        }
        if(btn == 14)
        {
            selectFocus();
            return;
        }
        if(btn == 4)
        {
            // Back depends on the mode: mode 3 puts the carried object back at its saved position;
            // modes 4 and 8 and terrain placement return to the main menu; toy and colour modes
            // return to the animal menu.
            switch(mode)
            {
            case 1:
                returnToMainMode();
                break;

            case 2:
                focus = null;
                if(menuConfig == goMenu)
                {
                    returnToMainMode();
                    break;
                }
                focus = this.anchor;
                returnToAnimalMenu();
                break;

            case 3:
                focus.position[0] = savedX;
                focus.position[1] = savedY;
                addObject(focus);
                if(focus.isAnimal())
                {
                    returnToAnimalMenu();
                    break;
                }
                returnToMainMode();
                break;

            case 4:
                openMainMenu();
                break;

            case 5:
                focus = this.anchor;
                returnToMainMode();
                break;

            case 6:
                returnToAnimalMenu();
                break;

            case 7:
                focus = this.anchor;
                returnToAnimalMenu();
                break;

            case 8:
                returnToMainMode();
                break;

            case 10:
                // Map-select mode passes back on as event 4.
                if(mode == 10)
                    this.screen.queueEvent(4, btn);
                break;

            default:
                break;
            }
            return;
        }
        if(btn == 16)
        {
            // Removes the droppings under the cursor.
            if(focus != null && focus.isDroppings())
            {
                removeObject(focus);
                focus = null;
                return;
            }
        } else
        if(btn == 17)
        {
            // Saves, swaps this screen for the main menu screen and marks the game as running,
            // with busy set around the swap.
            ZooResources.playSound(0);
            this.screen.busy = true;
            this.screen.flushRepaints();
            ZooMIDlet.saveGame(this);
            this.screen.removeItem(this);
            MenuScreen menuScreen = null;
            try
            {
                menuScreen = MenuScreen.create(1);
            }
            catch(Exception e) { }
            this.screen.inGame = true;
            this.screen.pushItem(menuScreen);
            this.screen.busy = false;
            this.screen.flushRepaints();
            return;
        } else
        if(btn == 9)
        {
            if(focus != null)
            {
                String savedHint = this.hint;
                int savedHintIcon = this.hintIcon;
                clearHint();
                // Choice 6 keeps the object and restores the saved hint. Any other choice starts
                // the sinking animation for it; in mode 3, where this command is offered, the
                // object was already removed when picked up.
                if(this.screen.showChoiceDialog(ZooResources.getString(161),
                        (new StringBuffer()).append(ZooResources.getString(183)).append(focus.label != null ? focus.label : focus.profile.getName())
                        .append("?").toString(), 6, 5, 34) == 6)
                {
                    invalidateAll();
                    setHint(savedHintIcon, savedHint);
                } else
                {
                    invalidateAll();
                    sinkingObject = focus;
                    focus = null;
                    sinkingPos[0] = sinkingObject.position[0];
                    sinkingPos[1] = sinkingObject.position[1];
                    showMenu();
                    openMainMenu();
                }
                return;
            }
        } else
        if(btn == 10)
        {
            // take a photo of the current view and store it
            this.store = new RmsStream();
            this.store.beginWrite();
            // The repaint is flushed while store is still set; drawTileLayer, drawRegion and
            // drawObjects write to store whenever it is non-null.
            writeSparks();
            invalidateAll();
            this.screen.flushRepaints();
            RmsStream photo = this.store;
            this.store = null;
            fillColor = 0;
            // A collectible slot is kept only if its objstore record, id slot + 1, is still empty
            // (one byte or less).
            int slot = ZooLevel.findNearestSlot(photo);
            if(slot >= 0)
            {
                int[] sizes = RmsStream.listRecordSizes("objstore");
                int[] ids = RmsStream.listRecordIds("objstore");
                int index = 0;
                for(int k = 0; k < ids.length; k++)
                {
                    if(slot + 1 == ids[k])
                    {
                        index = k;
                        break;
                    }
                }
                if(sizes[index] > 1)
                    slot = -1;
            }
            // A kept slot saves to objstore as a collectible; otherwise the photo goes to the
            // first free photostore record.
            boolean isCollectible = slot >= 0;
            String storeName = isCollectible ? "objstore" : "photostore";
            if(slot == -1)
                slot = findFreeSlot();
            if(slot == -1)
            {
                fillColor = -1;
                invalidateAll();
                this.screen.flushRepaints();
                warnFull();
            } else
            {
                // Five steps, each shown by a flushed repaint: step 3 saves the record and
                // announces it for ordinary photos, the others pause 300 ms.
                subState = 0;
                while(subState < 5)
                {
                    invalidateAll();
                    this.screen.flushRepaints();
                    if(subState == 3)
                    {
                        int recordId = slot + 1;
                        photo.saveRecord(storeName, recordId);
                        photo.closeOutput();
                        if(!isCollectible)
                        {
                            String s = (new StringBuffer()).append(ZooResources.getString(191)).append(ZooResources.getString(127)).append(recordId)
                                    .append(ZooResources.getString(192)).toString();
                            this.screen.showBubble(s, this.screen.width >> 1, this.screen.height * 3 / 4, false, -1, 0, 4000);
                        }
                    } else
                    {
                        try
                        {
                            Thread.sleep(300L);
                        }
                        catch(Exception e) { }
                    }
                    subState++;
                }
                fillColor = -1;
                invalidateAll();
                this.screen.flushRepaints();
                // Key events queued during the sequence are dropped.
                synchronized(GameCanvas.events)
                {
                    GameCanvas.events.removeAllElements();
                }
                // A new collectible shows its reward text and code; completing the set shows one
                // more message.
                if(isCollectible)
                {
                    fillColor = -1;
                    invalidateAll();
                    this.screen.flushRepaints();
                    String msg = (new StringBuffer()).append(ZooResources.getString(221)).append(ZooResources.getString(rewardIds[slot])).append(ZooResources.getString(222))
                            .append("\n#FFFFFF").append(ZooResources.getString(224)).append("\n#FFF4B9").append(ZooResources.getString(223))
                            .append("\n#FFFFFF").append(codeStrings[slot]).toString();
                    this.screen.showChoiceDialog(ZooResources.getString(220), msg, -1, 23, 34);
                    if(checkCollection())
                    {
                        String bonusMsg = (new StringBuffer()).append(ZooResources.getString(225)).append("\n#FFFFFF").append(ZooResources.getString(224))
                                .append("\n#FFF4B9").append(ZooResources.getString(226)).append("\n#FFFFFF")
                                .append("396-344-120-893").toString();
                        this.screen.showChoiceDialog(ZooResources.getString(220), bonusMsg, -1, 23, 34);
                    }
                }
            }
            invalidateAll();
            this.screen.flushRepaints();
            fillColor = -1;
            return;
        } else
        if(btn == 12)
        {
            long now = System.currentTimeMillis();
            // Play starts only when the animation is idle and at least a second has passed since
            // the last one. A matching favourite colour adds 10 to need 4 up to 100.
            if(animState == 3 && timerDeadline < now)
            {
                animState = 0;
                Visitor target = (Visitor)this.anchor;
                int need = target.needs[4];
                byte state = focus.state;
                target.addPoint(need < 100 && state == target.favoriteColor ? 0 : 1);
                if(state == target.favoriteColor)
                {
                    need += 10;
                    if(need >= 100)
                    {
                        need = 100;
                        target.startCooldown(2, 0);
                    }
                }
                target.needs[4] = (byte)need;
                timerDeadline = now + 1000L;
            }
            return;
        } else
        if(btn == 15)
        {
            switch(mode)
            {
            // Terrain mode commits the previewed block.
            case 1:
                drawPlacement(null);
                invalidateAll();
                break;

            case 2:
            {
                // A rejected spot keeps the object held.
                if(!focus.tryPlace(focus.position[0], focus.position[1]))
                    break;
                Track nextFocus = null;
                // With nine type-2 objects already placed, this one reaches the limit of ten
                // checked by the menu, so placing stops after it and a notice follows.
                if(!placeOnce && !focus.isAnimal() && countKindOf(2) >= 9)
                {
                    showLimit = true;
                    placeOnce = true;
                }
                // copyTo prepares the next item to place; a null result ends repeated placing.
                if(!placeOnce && (nextFocus = focus.copyTo(null)) == null)
                    placeOnce = true;
                score -= focus.profile.getProperty(15) >> 16;
                addObject(focus);
                // A placed animal gets babyUntil 120 s ahead.
                if(focus.isAnimal())
                    ((Visitor)focus).babyUntil = System.currentTimeMillis() + 120000L;
                focus = nextFocus;
                break;
            }

            case 3:
                addObject(focus);
                if(!focus.isAnimal())
                {
                    returnToMainMode();
                    return;
                }
                returnToAnimalMenu();
                return;

            default:
                break;
            }
            // One-off placements return to the menu they came from.
            if(placeOnce)
            {
                if(menuConfig == goMenu)
                {
                    returnToMainMode();
                } else
                {
                    focus = this.anchor;
                    returnToAnimalMenu();
                }
                if(showLimit)
                {
                    invalidateAll();
                    this.screen.flushRepaints();
                    this.screen.showChoiceDialog(ZooResources.getString(161), ZooResources.getString(188), -1, 23, 34);
                    invalidateAll();
                }
            }
        }
    }

    // Adds a dirty rectangle, merging it with rectangles it mostly overlaps or exactly adjoins.
    public final void addDirtyRect(int x1, int y1, int x2, int y2)
    {
        // the painting thread empties the list while it draws
        synchronized(screen)
        {
        // Merges as it scans. A rectangle overlapping the new one by at least half of either area
        // is absorbed into the bounding box. A disjoint one is absorbed when both exactly fill
        // their bounding box: (0,0,10,10) with (10,0,20,10) gives 200 = 100 + 100, so one
        // rectangle (0,0,20,10).
        int area = (x2 - x1) * (y2 - y1);
        int size = dirtyRects.size();
        for(int k = 0; k < size; k++)
        {
            short[] bounds = (short[])dirtyRects.elementAt(k);
            int ix1 = x1 > bounds[0] ? x1 : bounds[0];
            int iy1 = y1 > bounds[1] ? y1 : bounds[1];
            int ix2 = x2 < bounds[2] ? x2 : bounds[2];
            int iy2 = y2 < bounds[3] ? y2 : bounds[3];
            int area2 = (bounds[2] - bounds[0]) * (bounds[3] - bounds[1]);
            if(ix2 > ix1 && iy2 > iy1)
            {
                int overlap = (ix2 - ix1) * (iy2 - iy1);
                if((overlap << 8) / area >= 128 || (overlap << 8) / area2 >= 128)
                {
                    // Removing shifts later elements down, so the index and size are stepped back
                    // to visit the next one.
                    dirtyRects.removeElementAt(k);
                    k--;
                    size--;
                    if(x1 > bounds[0])
                        x1 = bounds[0];
                    if(y1 > bounds[1])
                        y1 = bounds[1];
                    if(x2 < bounds[2])
                        x2 = bounds[2];
                    if(y2 < bounds[3])
                        y2 = bounds[3];
                }
            } else
            {
                int ux1 = x1 < bounds[0] ? x1 : bounds[0];
                int uy1 = y1 < bounds[1] ? y1 : bounds[1];
                int ux2 = x2 > bounds[2] ? x2 : bounds[2];
                int uy2 = y2 > bounds[3] ? y2 : bounds[3];
                if(area + area2 == (ux2 - ux1) * (uy2 - uy1))
                {
                    dirtyRects.removeElementAt(k);
                    k--;
                    size--;
                    x1 = ux1;
                    y1 = uy1;
                    x2 = ux2;
                    y2 = uy2;
                }
            }
        }
        // Rectangles are stored as x1, y1, x2, y2 with x2 and y2 exclusive; layout clips to x2 -
        // x1 by y2 - y1.
        dirtyRects.addElement(new short[] {
            (short)x1, (short)y1, (short)x2, (short)y2
        });
        visible = false;
        }
    }

    public final void enterStage(int newMode, boolean keepLayout)
    {
        // Loads the current zoo kind and level: tile tables, view centred on tile 0, terrain
        // cells, sparks, plants, score and menu, signs, border fences and the tutorial layout.
        mode = newMode;
        int zooKind = ZooMIDlet.currentKind;
        int level = ZooMIDlet.currentLevel;
        tileData = levelTileData[zooKind][level];
        currentTile = -1;
        tileOffsets = levelOffsets[zooKind][level];
        tileOrigins = levelTileOrigins[zooKind][level];
        int xMax = tileX(tileData[0]);
        int yMax = tileY(tileData[0]);
        // Tile 0's centre in map units is its origin plus half its size in cells; projecting it
        // then moving the view centres it on screen.
        tmpPoint[0] = (short)((tileOrigins[0] << 8) + (tileX(tileData[0]) + 1 << 7));
        tmpPoint[1] = (short)((tileOrigins[1] << 8) + (tileY(tileData[0]) + 1 << 7));
        mapToScreen(cursorPos, tmpPoint);
        int diffX = (screen.width >> 1) - cursorPos[0];
        viewOffset[0] -= diffX;
        cursorPos[0] += diffX;
        int diffY = (screen.height >> 1) - cursorPos[1];
        viewOffset[1] -= diffY;
        cursorPos[1] += diffY;
        // two cells are packed into each byte
        int cellsTotal = 2 * ((xMax + 2) / 2) * (yMax + 1) >> 1;
        // One byte per two cells of tile 0, rows padded to whole bytes.
        tileIndices = new byte[cellsTotal];
        // Sparks get random offsets, zero lift and a life from 1 upward.
        for(int i = 0; i < sparks.length; i += 4)
        {
            sparks[i + 0] = (byte)(127 - ZooMIDlet.nextRandom(255));
            sparks[i + 1] = 0;
            sparks[i + 2] = (byte)(127 - ZooMIDlet.nextRandom(255));
            sparks[i + 3] = (byte)(1 + ZooMIDlet.nextRandom(80));
        }
        if(!keepLayout && newMode == 0)
        {
            byte fillRate = levelPlantPercents[zooKind][level];
            long allowed = levelFlags[zooKind][level];
            int placed = 0;
            int[] kinds = new int[9];
            int kindCount = 0;
            for(int i = 0; i < kinds.length; i++)
            {
                // Plant kinds come from registry entries 9 to 17 that the level allows and that
                // exist.
                int kind = 9 + i;
                if((allowed & 1 << kind) != 0L && ResourceSprite.registry[kind] != null)
                    kinds[kindCount++] = kind;
            }
            // placed counts up by 2 per object until it reaches the level's percentage of cells.
            // Example: 64 cells and 10 percent place four objects, since 100 * 6 / 64 = 9 still
            // continues and 8 gives 12.
            for(; 100 * placed / ((xMax + 1) * (yMax + 1)) < fillRate; placed += 2)
            {
                int pick = ZooMIDlet.nextRandom(kindCount);
                Track npc = new Track();
                npc.profile = ResourceSprite.registry[kinds[pick]];
                npc.reset();
                // Each plant goes to the centre of a random inner cell of tile 0.
                npc.position[0] = (short)((tileOrigins[0] << 8) + ((1 + ZooMIDlet.nextRandom(xMax - 2) << 8) + 128));
                npc.position[1] = (short)((tileOrigins[1] << 8) + ((1 + ZooMIDlet.nextRandom(yMax - 2) << 8) + 128));
                npc.slot = 10;
                addObject(npc);
            }
        }
        if(newMode == 0)
        {
            score = levelScores[zooKind][level];
            lastScore = 0;
            scoreBonus = 0;
            setMenuConfig(goMenu);
            showMenu();
            // Outside kind 0 level 1 the menu opens at once.
            if(zooKind != 0 || level != 1)
                onKey(18);
        } else
        if(newMode == 10)
        {
            setLeftCommand(4);
            setRightCommand(7);
            setHint(25, ZooResources.getString(58));
        }
        if(!keepLayout)
        {
            // Each byte takes tile 0's cell value, and every cell is counted under its low nibble.
            for(int i = 0; i < cellsTotal; i++)
                tileIndices[i] = cellValues[zooKind][level][0];
            int n = tileX(tileData[0]) + 1;
            int m = tileY(tileData[0]) + 1;
            cellCounts[cellValues[zooKind][level][0] & 0xf] = totalCells = (short)(n * m);
        }
        // One entry per tile; a non-zero value places a sign whose cooldown holds that value.
        byte[] landmarks = levelSigns[zooKind][level];
        if(landmarks != null)
        {
            ResourceSprite sprite = ZooResources.sprites[6][0];
            Track first = null;
            for(int i = 0; i < landmarks.length; i++)
            {
                if(landmarks[i] != 0)
                {
                    Track npc = new Track();
                    npc.profile = sprite;
                    Track.world = this;
                    npc.reset();
                    // In map-select mode a sign stands at its tile's centre; otherwise at the
                    // centre of the cell nearest the middle.
                    if(newMode == 10)
                    {
                        npc.position[0] = (short)((tileOrigins[(i << 1) + 0] << 8) + (tileX(tileData[i]) + 1 << 7));
                        npc.position[1] = (short)((tileOrigins[(i << 1) + 1] << 8) + (tileY(tileData[i]) + 1 << 7));
                    } else
                    {
                        npc.position[0] = (short)((tileOrigins[(i << 1) + 0] << 8) + (tileX(tileData[i]) + 1 >> 1 << 8) + 128);
                        npc.position[1] = (short)((tileOrigins[(i << 1) + 1] << 8) + (tileY(tileData[i]) + 1 >> 1 << 8) + 128);
                    }
                    npc.cooldown = landmarks[i];
                    addObject(npc);
                    if(first == null)
                        first = npc;
                }
            }
            // Map-select mode anchors and focuses the first sign and centres the view on the
            // cursor above it.
            if(newMode == 10)
            {
                anchor = first;
                focus = first;
                cursorDelta[0] = 0;
                cursorVel[0] = 0;
                cursorDelta[1] = 0;
                cursorVel[1] = 0;
                mapToScreen(cursorPos, first.position);
                short[] bounds = first.getOutline();
                int h = bounds[3] - bounds[1] + Painter.getResourceHeight(18);
                cursorPos[1] -= (h >> 1) + (h >> 2);
                int centerDiffX = (screen.width >> 1) - cursorPos[0];
                viewOffset[0] -= centerDiffX;
                cursorPos[0] += centerDiffX;
                int centerDiffY = (screen.height >> 1) - cursorPos[1];
                viewOffset[1] -= centerDiffY;
                cursorPos[1] += centerDiffY;
                invalidateAll();
            }
        }
        if(newMode == 0)
        {
            // border fences around the map
            byte fenceKind = levelFences[ZooMIDlet.currentKind][ZooMIDlet.currentLevel];
            ResourceSprite sprite = ResourceSprite.registry[fenceKind];
            int offsetX = tileOrigins[0] << 8;
            int offsetY = tileOrigins[1] << 8;
            // Fences run along tile 0's four borders: for each column at map y 0 and y
            // (yMax+1)*256, for each row at map x 0 and x (xMax+1)*256. A failure skips that pair.
            for(int i = 0; i <= xMax; i++)
            {
                try
                {
                    Track npc = new Track();
                    npc.profile = sprite;
                    Track.world = this;
                    npc.reset();
                    npc.label = npc.profile.getName();
                    npc.position[0] = (short)((i << 8) + 128);
                    npc.position[1] = 0;
                    npc.position[0] += offsetX;
                    npc.position[1] += offsetY;
                    npc.state = npc.profile.getRightFrames(1)[0];
                    addObject(npc);
                    Track npc2 = new Track();
                    npc2.profile = sprite;
                    Track.world = this;
                    npc2.reset();
                    npc2.label = npc2.profile.getName();
                    npc2.position[0] = (short)((i << 8) + 128);
                    npc2.position[1] = (short)(yMax + 1 << 8);
                    npc2.position[0] += offsetX;
                    npc2.position[1] += offsetY;
                    npc2.state = npc2.profile.getRightFrames(1)[0];
                    addObject(npc2);
                }
                catch(Exception e) { }
            }
            for(int j = 0; j <= yMax; j++)
            {
                try
                {
                    Track npc = new Track();
                    npc.profile = sprite;
                    Track.world = this;
                    npc.reset();
                    npc.label = npc.profile.getName();
                    npc.position[0] = 0;
                    npc.position[1] = (short)((j << 8) + 128);
                    npc.position[0] += offsetX;
                    npc.position[1] += offsetY;
                    npc.state = npc.profile.getUpFrames(1)[0];
                    addObject(npc);
                    Track npc2 = new Track();
                    npc2.profile = sprite;
                    Track.world = this;
                    npc2.reset();
                    npc2.label = npc2.profile.getName();
                    npc2.position[0] = (short)(xMax + 1 << 8);
                    npc2.position[1] = (short)((j << 8) + 128);
                    npc2.position[0] += offsetX;
                    npc2.position[1] += offsetY;
                    npc2.state = npc2.profile.getUpFrames(1)[0];
                    addObject(npc2);
                }
                catch(Exception e) { }
            }
        }
        // Fence wear begins 120 s after entering.
        nextWearTime = System.currentTimeMillis() + 120000L;
        phase = -1;
        // One update pass so the row lists and happiness are ready before the first paint.
        onShow();
        invalidateAll();
        if(ZooMIDlet.currentKind == 0 && ZooMIDlet.currentLevel == 1)
        {
            // the first level starts with a fixed layout for the tutorial
            for(int i = 0; i < tutorialTiles.length; i++)
                tileIndices[i] = tutorialTiles[i];
            // Cell counts are rebuilt from the copied layout, and the tutorial starts at phase 0.
            int n = tileX(tileData[0]) + 1;
            int m = tileY(tileData[0]) + 1;
            totalCells = (short)(n * m);
            for(int i = 0; i < cellCounts.length; i++)
                cellCounts[i] = 0;
            for(int y = 0; y < m; y++)
            {
                for(int x = 0; x < n; x++)
                    cellCounts[getTileValue(0, x, y)]++;
            }
            phase = 0;
        }
    }

    public final void resetState()
    {
        // Closes every object's profile and drops all objects, counters, focus and pending
        // drawing.
        phase = -1;
        for(Track npc = this.firstObject; npc != null; npc = npc.next)
            npc.profile.close();
        cellCounts = new short[8];
        totalCells = 0;
        typeCounts = new short[ResourceSprite.registry.length];
        objectCount = 0;
        this.firstObject = null;
        firstVisitor = null;
        hint = null;
        hintIcon = -1;
        focus = null;
        anchor = null;
        sinkingObject = null;
        phase = -1;
        rowHeads = new Track[screen.height];
        dirtyRects.removeAllElements();
        lastScore = 0;
        score = 0;
    }

    /**
     * Cleared at the start of each visitor pass in onShow.
     */
    public boolean updated;

    /**
     * Packed terrain for kind 0 level 1, two cells per byte as getTileValue reads them.
     */
    public static byte[] tutorialTiles = {68, 66, 34, 34, 68, 34, 34, 34, 66, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34,
            34, 34, 17, 34, 34, 51, 17, 34, 34, 51};

    /**
     * Build menu: entry i uses the text id, icon and action code at index i; entries 0 to 3 show
     * on the left, 4 to 7 on the right.
     */
    public static int[] buildMenuTextIds = {24, 25, 26, 27, 28, 30, 29, 31};
    public static int[] buildMenuIcons = {8, 6, 10, 9, 25, 21, 20, 5};
    public static byte[] buildMenuActions = {9, 8, 10, 12, 13, 5, 4, 7};

    /**
     * Animal menu with seven entries, laid out the same way.
     */
    public static int[] animalMenuTextIds = {32, 33, 35, 36, 37, 38, 34};
    public static int[] animalMenuIcons = {18, 16, 23, 24, 19, 22, 34};
    public static byte[] animalMenuActions = {15, 0, 1, 2, 3, 6, 14};

    /**
     * Indexed by terrain kind 0 to 7, matching the nibble values.
     */
    public static int[] terrainNameIds = {74, 75, 76, 77, 78, 79, 80, 81};
    public static int[] statLabelIds = {149, 150, 151, 152};
    public static int[] speciesTextIds = {141, 142, 143, 144, 145, 146, 147, 148};
    /**
     * Terrain price per kind, charged once per placed block and shown in the terrain menu.
     */
    public static int[] costs = {70, 40, 50, 20, 30, 30, 80, 100};
    public static int[] statIconIds = {8, 21, 22, 10};
    /**
     * Indexed by a collectible slot; rewardIds and codeStrings each hold eleven entries, the
     * number checkCollection scans.
     */
    public static int[] rewardIds;
    public static String[] codeStrings;

    /**
     * Per zoo kind and level, indexed [ZooMIDlet.currentKind][ZooMIDlet.currentLevel]: the
     * registry index of the border fence.
     */
    public static byte[][] levelFences;
    /**
     * Per kind and level, one byte per tile; non-zero places a sign.
     */
    public static byte[][][] levelSigns;
    /**
     * Per kind and level, one byte per tile holding its terrain in the low nibble.
     */
    public static byte[][][] cellValues;
    /**
     * Per kind and level, one byte per tile with its largest column and row in the two nibbles.
     */
    public static byte[][][] levelTileData;
    /**
     * Start of each tile's rows in tileIndices.
     */
    public static short[][][] levelOffsets;
    public static byte[][] levelPlantPercents;
    /**
     * Two bytes per tile, its origin column and row in cells.
     */
    public static byte[][][] levelTileOrigins;
    /**
     * Bit per terrain kind the level allows in the terrain menu.
     */
    public static int[][] levelTileMasks;
    /**
     * Bit per registry index the level allows to be bought or planted.
     */
    public static long[][] levelFlags;
    public static int[][] levelScores;
    /**
     * Score at which each level unlocks the next.
     */
    public static int[][] levelThresholds;

    // menu configurations: text ids, icons and actions
    public static final Object[] goMenu;
    public static final Object[] altMenu;

    /**
     * Frames between a pending hint and command 7.
     */
    public static int hintDelay;

    static
    {
        rewardIds = new int[] {129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139};
        codeStrings = new String[] {"123-244-521-651", "154-543-321-624", "134-343-331-354", "143-543-321-644",
                "165-578-341-664", "127-543-321-454", "183-343-351-634", "193-545-323-354", "152-946-431-783",
                "648-725-329-843", "499-428-642-235"};
        goMenu = new Object[] {buildMenuTextIds, buildMenuIcons, buildMenuActions};
        altMenu = new Object[] {animalMenuTextIds, animalMenuIcons, animalMenuActions};
        hintDelay = 3;
    }

    /**
     * -1 draws normally; 0 or more fills the screen with that colour during the photo sequence.
     */
    public int fillColor;
    /**
     * Photo stream, non-null only while a photo is being recorded.
     */
    public RmsStream store;
    /**
     * Tutorial phase, -1 when no tutorial runs.
     */
    public int phase;
    /**
     * Photo sequence step 0 to 4, read by layout in mode 8.
     */
    public int subState;
    /**
     * Tile 0's terrain cells, two per byte.
     */
    public byte[] tileIndices;
    public byte[] tileData;
    public short[] tileOffsets;
    public byte[] tileOrigins;
    /**
     * Pending background rectangles, each a short[4]; paint-side code and updates share it under
     * the screen lock.
     */
    public Vector dirtyRects;
    public short selectedIndex;
    public short[] viewOffset;
    /**
     * Cell count per terrain kind on tile 0.
     */
    public short[] cellCounts;
    public short totalCells;
    public short[] typeCounts;
    public short objectCount;
    /**
     * Earliest time of the next play.
     */
    public long timerDeadline;
    public int score;
    public int scoreBonus;
    /**
     * Score before the last change, for the score colour.
     */
    public int previousScore;
    public int lastScore;
    /**
     * Cursor position on screen in pixels.
     */
    public short[] cursorPos;
    /**
     * Per-axis step this frame, 16 or 8 pixels with the key's sign.
     */
    public byte[] cursorVel;
    /**
     * Per-axis direction from the keys; only its sign is used.
     */
    public byte[] cursorDelta;
    public int flags;
    /**
     * Editing mode: 0 main, 1 terrain, 2 placing, 3 moving, 4 animal menu, 5 clean-up, 7 colour
     * play, 8 camera, 9 objects only, 10 map select.
     */
    public int mode;
    public long blinkTime;
    public boolean blinkOn;
    public long lastInputTime;
    public boolean inputPending;
    public boolean horizontalKeyHeld;
    public boolean verticalKeyHeld;
    /**
     * Scratch points shared by many methods; a call that converts coordinates may overwrite them.
     */
    public short[] tmpPoint;
    public short[] tmpPoint2;
    /**
     * View offset at the last scroll, compared to find the shift.
     */
    public short[] lastViewOffset;
    public byte selectedKind;
    /**
     * Object under the cursor or held; anchor is the object a menu or mode is about.
     */
    public Track focus;
    public Track anchor;
    /**
     * Position restored when a move is cancelled.
     */
    public short savedX;
    public short savedY;
    /**
     * True ends placing after one object; false keeps placing copies.
     */
    public boolean placeOnce;
    public Track sinkingObject;
    /**
     * Map position the sinking animation started from.
     */
    public short[] sinkingPos;
    public short sinkDepth;
    public short sinkEndDepth;
    /**
     * Sinking speed in depth units per frame, 2 to 6.
     */
    public byte sinkSpeed;
    public int averageHappiness;
    public byte[] sparks;
    public byte sparkCount;
    public byte sparkTimer;
    /**
     * advanceAnim state: 0 rising, 1 falling, 3 idle.
     */
    public int animState;
    public int animLevel;
    public Track firstObject;
    public Visitor firstVisitor;
    public Track[] rowHeads;
    public String hint;
    public int hintIcon;
    /**
     * Byte counter compared with rowGenerations; wraps every 256 frames.
     */
    public byte rowGeneration;
    public byte[] rowGenerations;
    /**
     * Time of the next tutorial step.
     */
    public long phaseDeadline;
    /**
     * Time after which an unfinished tutorial step goes back.
     */
    public long cooldownEnd;
    public boolean toyPlayed;
    public long nextWearTime;
    public boolean hintPending;
    public long lastUpdateTime;
    /**
     * Tile the cursor was last over, or -1.
     */
    public int currentTile;
    public Object[] menuConfig;
    /**
     * Selected menu entry, 0 to 7.
     */
    public byte menuSelection;
    /**
     * Width the menu slides toward; menuAnim is its current width.
     */
    public byte menuTarget;
    public byte menuAnim;
    public boolean pendingMessage;
}

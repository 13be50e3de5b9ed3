/*
 * Holds one placed map object, such as an animal, fence, toy, food, sign or droppings as chosen by
 * profile.type. It also holds a small ring buffer of floating trail icons that rise above the
 * object. Each tick update() moves these icons, and addEntry/addPoint queue new ones that start
 * only when update reaches them. render() paints the object's sprite, and draw() paints the icon,
 * the trail and the spark effects on top. When world.store is non-null, each drawing method also
 * writes what it drew to that stream. getOutline caches the screen bounds that apply/applyOutline
 * report as dirty rectangles, and tryPlace snaps the position to the grid and checks it against
 * the world.
 */
import java.io.IOException;

public class Track {
   /**
    * Position with 256 units per tile: the high byte is the tile index (render shifts by 8) and
    * the low byte is the offset inside the tile.
    */
   public short[] position = new short[2];
   public ResourceSprite profile;
   public int slot;
   /**
    * Starts at -1; tryPlace sets -2 for an accepted spot or -3 for a rejected one, and apply turns
    * anything below -1 back to -1.
    */
   public byte state = -1;
   public byte cooldown;
   public static GameScreen world;
   /**
    * One shared buffer for every Track, filled by mapToScreen with screen x and y in slots 0 and
    * 1.
    */
   public static short[] scratchPos;
   /**
    * Link in the world.firstObject list that tryPlace walks.
    */
   public Track next;
   public Track nextInRow;
   public boolean locked;
   public boolean inputPending;
   public Track previous;
   public short[] outlinePoints;
   public byte cachedState;
   public short[] cachedPos;
   public short cachedFrame;
   public boolean fighting;
   public int stepCount;
   public boolean flipped;
   public int animation;
   public byte action;
   /**
    * batheUntil and healUntil are compared with System.currentTimeMillis() in draw, not with the
    * tick clock.
    */
   public long batheUntil;
   public long healUntil;
   /**
    * When positive, this count is passed to drawSparks and recorded.
    */
   public short flies;
   public byte frame;
   public boolean showIcon;
   public String label;
   public boolean showBaby;
   // Ring buffer of up to 8 trail entries, indexed from head with wrap-around.
   public byte[] ids;
   public byte[] offsetX;
   public byte[] offsetY;
   // Negative values hold a pending duration; positive values hold an expiry time.
   public long[] timestamps;
   public int head;
   public int size;

   public final void update() {
      int head = this.head;
      int size = this.size;
      byte[] offsetX = this.offsetX;
      byte[] offsetY = this.offsetY;
      long[] timestamps = this.timestamps;
      long now = GameCanvas.lastTickTime;
      int visible = size;
      // Only the first four entries are moved or drawn; addEntry caps the buffer at seven.
      if (size > 4) {
         visible = 4;
      }

      for(int n = 0; n < visible; ++n) {
         // The & 7 wraps into the 8-slot arrays: with head 6 and n 3, 9 & 7 gives slot 1.
         int index = head + n & 7;
         // The front entry keeps rising once its expiry has passed, or when four are visible and
         // it has to make room. From -12 it needs ten more steps to reach -32, and at that point
         // it is dropped by advancing head. The head is reset to 0 when the buffer empties.
         if (n == 0 && (timestamps[index] > 0L && timestamps[index] < now || visible > 3)) {
            offsetY[index] -= 2;
            if (offsetY[index] < -30) {
               if (--size == 0) {
                  head = 0;
               } else {
                  head = head + 1 & 7;
               }
            }
         } else if (offsetY[index] > -12) {
            if (timestamps[index] < 0L) {
               // The pending duration, stored as a negative value, becomes an expiry time when the
               // entry starts rising: -2500 at tick 1000 gives 3500.
               timestamps[index] = now - timestamps[index];
            }

            offsetY[index] -= 2;

            // While an entry rises, every entry ahead of it shifts 2 to the right.
            for(int k = 0; k < n; ++k) {
               offsetX[head + k & 7] += 2;
            }
         }
      }

      // stepCount drives the frame cycling in drawTrail and in the icon strip in draw.
      ++this.stepCount;
      this.size = size;
      this.head = head;
   }

   public final void drawTrail(Painter painter, int x, int y) {
      RmsStream store = world.store;
      int head = this.head;
      int step = this.stepCount;
      byte[] ids = this.ids;
      byte[] offsetX = this.offsetX;
      byte[] offsetY = this.offsetY;
      long[] timestamps = this.timestamps;
      byte[][] groups = ZooResources.groupIndices;
      short[] anim = ZooResources.animData;
      int count = this.size;
      if (count > 4) {
         count = 4;
      }

      if (store != null) {
         // Counting stops at the first pending entry, exactly where the drawing loop below
         // returns, so the count matches the frame records that follow it.
         int active = 0;

         for(int n = 0; n < count; ++n) {
            int index = head + n & 7;
            if (timestamps[index] < 0L) {
               break;
            }

            ++active;
         }

         try {
            // Write failures are ignored so that recording never stops drawing.
            store.writeByte(active);
         } catch (IOException e) {
         }
      }

      for(int n = 0; n < count; ++n) {
         int index = head + n & 7;
         if (timestamps[index] < 0L) {
            return;
         }

         byte[] frames = groups[ids[index]];
         byte frameIndex = frames[step % frames.length];
         // (f << 2) + (f << 1) is 6f, because each frame takes six shorts in animData and slots 4
         // and 5 are its anchor. Frame 3 gives base 18 and reads anim[22] and anim[23].
         int base = (frameIndex << 2) + (frameIndex << 1);
         int drawX = x + offsetX[index] - anim[base + 4];
         int drawY = y + offsetY[index] - anim[base + 5];
         painter.drawFrame(26, anim, drawX, drawY, frameIndex);
         if (store != null) {
            try {
               store.writeByte(frameIndex);
               store.writeShort(drawX);
               store.writeShort(drawY);
            } catch (IOException e) {
            }
         }
      }

   }

   public final boolean contains(int id) {
      int head = this.head;
      byte[] ids = this.ids;
      long[] timestamps = this.timestamps;
      int size = this.size;

      // The scan stops at the first pending entry, so an id that is only queued reports false.
      for(int n = 0; n < size; ++n) {
         int index = head + n & 7;
         if (timestamps[index] < 0L) {
            break;
         }

         if (ids[index] == id) {
            return true;
         }
      }

      return false;
   }

   public void addEntry(int id, int duration) {
      // In mode 9 new entries are ignored.
      if (world.mode != 9) {
         int size = this.size;
         int head = this.head;
         byte[] ids = this.ids;
         long[] timestamps = this.timestamps;
         int index;
         if (size > 0) {
            long now = GameCanvas.lastTickTime;
            // This slot holds the newest entry, and a repeat of the same id extends it instead of
            // adding a duplicate.
            index = head + size - 1 & 7;
            if (ids[index] == id) {
               long stamp = timestamps[index];
               // A running entry gets a new expiry of now plus twice the duration, and a pending
               // one gets a doubled pending duration. An expired entry falls through and a fresh
               // one is appended.
               if (stamp > now) {
                  timestamps[index] = now + (duration << 1);
                  return;
               }

               if (stamp < 0L) {
                  timestamps[index] = -(duration << 1);
                  return;
               }
            }
         }

         // When seven entries are held, the new one is dropped.
         if (size != 7) {
            index = head + size++ & 7;
            ids[index] = (byte)id;
            timestamps[index] = -duration;
            this.offsetX[index] = 0;
            this.offsetY[index] = 0;
            this.size = size;
         }
      }
   }

   public final void addPoint(int id) {
      this.addEntry(id, 2500);
   }

   public final short[] getOutline() {
      world.mapToScreen(scratchPos, this.position);
      short x = scratchPos[0];
      short y = scratchPos[1];
      byte state = this.state;
      byte frame = this.frame;
      // The bounds are recomputed only when the state, screen position or frame has changed. The
      // constructor's -128 sentinels force the first computation in most cases.
      if (state != this.cachedState || x != this.cachedPos[0] || y != this.cachedPos[1] || frame != this.cachedFrame) {
         this.cachedState = state;
         this.cachedPos[0] = x;
         this.cachedPos[1] = y;
         this.cachedFrame = frame;
         short[] bounds = this.profile.computeBounds(state, x, y, frame);
         this.outlinePoints[0] = bounds[0];
         this.outlinePoints[1] = bounds[1];
         this.outlinePoints[2] = bounds[2];
         this.outlinePoints[3] = bounds[3];
      }

      // This is the Track's own array, and it is overwritten on the next change.
      return this.outlinePoints;
   }

   public final void render(Painter painter) {
      GameScreen screen = world;
      RmsStream store = world.store;
      ResourceSprite profile = this.profile;
      short[] position = this.position;
      byte frame = this.frame;
      // These are tile coordinates relative to the screen's tile origin, bounds-checked before
      // getTileValue is called.
      int tileX = (position[0] >> 8) - screen.tileOrigins[0];
      int tileY = (position[1] >> 8) - screen.tileOrigins[1];
      int width = GameScreen.tileX(screen.tileData[0]) + 1;
      int height = GameScreen.tileY(screen.tileData[0]) + 1;
      // Objects other than fences and droppings use frame 4 on a tile whose layer-0 value is 4,
      // and frame 0 elsewhere. Fences keep their current frame, and droppings on any tile fall to
      // the branch below, which gives frame 0.
      if (profile.type != 3 && profile.type != 0 && tileX >= 0 && tileX < width && tileY >= 0 && tileY < height && screen.getTileValue(0, tileX, tileY) == 4) {
         frame = 4;
      } else if (profile.type != 3) {
         frame = 0;
      }

      screen.mapToScreen(scratchPos, position);
      profile.paintFrame(painter, this.state, scratchPos[0], scratchPos[1], this.flipped, frame);
      if (store != null) {
         try {
            store.writeByte(profile.registryIndex);
            store.writeShort(scratchPos[0]);
            store.writeShort(scratchPos[1]);
            store.writeShort(this.state);
            store.writeBoolean(this.flipped);
            store.writeShort(frame);
         } catch (IOException e) {
         }
      }

      // The chosen frame is stored so that getOutline sees it.
      this.frame = frame;
   }

   public final void draw(Painter painter) {
      RmsStream store = world.store;
      // Each overlay drawn sets one bit here (icon 1, baby 2, fighting 4, heal 8, bathe 16, flies
      // 32), and the result is recorded.
      byte flags = 0;
      short iconX = 0;
      int iconY = 0;
      painter.pushState();
      short[] outline = this.getOutline();
      short x = outline[0];
      short y = outline[1];
      if (this.showIcon) {
         // The icon sits 19 pixels above the outline, at outline[0] when flipped and at outline[2]
         // otherwise.
         iconX = this.flipped ? outline[0] : outline[2];
         iconY = outline[1] - 19;
         painter.clipTo(iconX, iconY, 24, 19);
         // The strip holds three 24-pixel cells, and the clip shows one cell. The frame changes
         // every two steps: stepCount 5 gives cell 2, which shifts the strip left by 48.
         painter.drawResource(0, iconX - 24 * ((this.stepCount >> 1) % 3), iconY, 20);
         painter.restoreState();
         flags = 1;
      }

      if (this.showBaby) {
         world.drawSparks(painter, 35, this.position[0], this.position[1], 4);
         flags |= 2;
      }

      this.drawTrail(painter, x, y);
      long now = System.currentTimeMillis();
      if (this.fighting) {
         world.drawSparks(painter, 28, this.position[0], this.position[1], 100);
         flags |= 4;
      }

      if (this.healUntil > now) {
         world.drawSparks(painter, 1, this.position[0], this.position[1], 100);
         flags |= 8;
      }

      if (this.batheUntil > now) {
         world.drawSparks(painter, 27, this.position[0], this.position[1], 100);
         flags |= 16;
      }

      if (this.flies > 0) {
         world.drawSparks(painter, 29, this.position[0], this.position[1], this.flies);
         flags |= 32;
      }

      if (store != null) {
         world.mapToScreen(scratchPos, this.position);

         try {
            store.writeByte(flags);
            store.writeShort(scratchPos[0]);
            store.writeShort(scratchPos[1]);
            store.writeShort(iconX);
            store.writeShort(iconY);
            store.writeByte(this.flies);
         } catch (IOException e) {
         }
      }

      // This balances the pushState at the start of the method.
      painter.popState(true);
   }

   public final boolean isAnimal() {
      return this.profile.type == 1;
   }

   public final boolean isSign() {
      return this.profile.type == 6;
   }

   public final boolean isDroppings() {
      return this.profile.type == 0;
   }

   public final boolean isFence() {
      return this.profile.type == 3;
   }

   public final boolean isFood() {
      return this.profile.type == 5;
   }

   public final boolean isToy() {
      return this.profile.type == 4;
   }

   public void reset() {
      this.cooldown = 100;

      try {
         this.profile.open();
      } catch (Exception e) {
      }
   }

   public void apply() {
      // A locked object is skipped. Otherwise its current outline is marked dirty and a placement
      // state of -2 or -3 returns to -1.
      if (!this.locked) {
         short[] outline = this.getOutline();
         world.addDirtyRect(outline[0], outline[1], outline[2], outline[3]);
         if (this.state < -1) {
            this.state = -1;
         }
      }

   }

   public void applyOutline() {
      short[] outline = this.getOutline();
      world.addDirtyRect(outline[0], outline[1], outline[2], outline[3]);
   }

   /**
    * Copies only state, cooldown, position, profile and slot. A new Track is created when target
    * is null, and profile is shared by reference.
    */
   public Track copyTo(Track target) {
      if (target == null) {
         target = new Track();
      }

      target.state = this.state;
      target.cooldown = this.cooldown;
      target.position[0] = this.position[0];
      target.position[1] = this.position[1];
      target.profile = this.profile;
      target.slot = this.slot;
      return target;
   }

   public final boolean tryPlace(int x, int y) {
      // Toys keep the exact position and pass without any tile or overlap check.
      if (this.profile.type == 4) {
         this.position[0] = (short)x;
         this.position[1] = (short)y;
         return true;
      } else {
         int result;
         if (this.profile.type != 3) {
            // Other non-fence objects snap to the tile centre: x 0x0345 becomes 0x0380.
            this.position[0] = (short)((x & -256) + 128);
            this.position[1] = (short)((y & -256) + 128);
         } else {
            int offsetX = x & 255;
            int offsetY = y & 255;
            // A fence snaps to the middle of the tile edge nearer the point, and flipped records
            // which edge. In-tile offsets of 40 and 200 give (0, 128) with flipped true, and equal
            // offsets keep the raw position.
            if (offsetX < offsetY) {
               offsetX = 0;
               offsetY = 128;
               this.flipped = true;
            } else if (offsetY < offsetX) {
               offsetX = 128;
               offsetY = 0;
               this.flipped = false;
            }

            this.position[0] = (short)((x & -256) + offsetX);
            this.position[1] = (short)((y & -256) + offsetY);
         }

         world.mapToScreen(scratchPos, this.position);
         // A result of 0 from findTileAt is treated as a free spot, and then the tile is checked
         // for other objects.
         result = world.findTileAt(scratchPos[0], scratchPos[1], 1);
         if (result == 0) {
            // Reject the tile if another object already occupies it.
            for(Track object = world.firstObject; object != null; object = object.next) {
               // Only the high bytes are compared, so any object on the same tile counts.
               if ((this.position[0] & 0xff00) == (object.position[0] & 0xff00) && (this.position[1] & 0xff00) == (object.position[1] & 0xff00)) {
                  result = -1;
                  break;
               }
            }
         }

         // -3 marks a rejected spot and -2 an accepted one, and apply clears either.
         this.state = (byte)(result != 0 ? -3 : -2);
         return result == 0;
      }
   }

   static {
      scratchPos = new short[4];
   }

   public Track() {
      // The trail arrays have 8 slots each to match the & 7 wrap, and -128 is the sentinel for
      // cachedState and cachedFrame.
      this.outlinePoints = new short[4];
      this.cachedState = -128;
      this.cachedPos = new short[2];
      this.cachedFrame = -128;
      this.ids = new byte[8];
      this.offsetX = new byte[8];
      this.offsetY = new byte[8];
      this.timestamps = new long[8];
   }
}

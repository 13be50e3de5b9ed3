/*
 * Loads sprites from named resource streams in two stages and draws their frames. load reads only
 * the header, which holds the properties, the raw default image data and the default bounds, and
 * registers the sprite. open, on the first reference, reopens the stream, skips that header and
 * reads the sprite sheet, per-frame bounds and animation tables; refCount counts the open
 * references. All the read helpers share the static input and skipping fields, so only one stream
 * can be read at a time. computeBounds and paintFrame place a frame by its hotspot, optionally
 * mirrored, and getVariantImage decodes plain, tinted or shaded versions of the default image.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ResourceSprite {

  // string ids of the sprite names, indexed by registry index
  public final static int[] NAME_IDS =
  { 189, 82, 86, 84, 85, 89, 83, 88, 87, 73, 67, 68, 69, 65, 70, 66, 72, 71, 164, 165,
    166, 154, 155, 156, 157, 90, 91, 92, 92 };

  /**
   * Slots follow construction order, because the constructor takes loadCount as its index. load
   * also advances loadCount when a resource can't be opened, so later sprites keep their slot and
   * their NAME_IDS entry.
   */
  public static ResourceSprite[] registry = new ResourceSprite[29];
  public static int loadCount = 0;
  public int registryIndex;
  /**
   * Shared result buffer of computeBounds: each call overwrites the array returned by the call
   * before it.
   */
  private static short[] boundsBuffer = new short[4];

  /**
   * Two one-entry caches: slot 0 holds a tinted image and slot 1 a shaded one, and cachedOwners
   * records the sprite that produced each.
   */
  private static Object[] cachedValues = new Object[2];
  private static ResourceSprite[] cachedOwners = new ResourceSprite[2];

  private static DataInputStream input;
  /**
   * When set, the read helpers move past their field without keeping it and return null.
   */
  private static boolean skipping;

  private byte[] data;
  private byte[] nameBytes;
  private int[] properties;
  private short[] defaultBounds;
  private short[] frameBounds;
  private byte[][][] animations;
  private short refCount;
  private Object image;
  private Object cachedImage;
  private Object tintedImage;
  private Object shadedImage;
  public byte type;

  private ResourceSprite() {
    registryIndex = loadCount++;
    registry[registryIndex] = this;
  }

  /**
   * Reads an int length followed by that many bytes; a zero length gives null.
   */
  private final static byte[] readBlock()
    throws IOException {

    byte[] block = null;

    if( skipping ) {
      input.skip( input.readInt() );
      return null;
    }

    int size = input.readInt();

    if( size != 0 ) {
      block = new byte[size];
      input.readFully( block );
    }

    return block;
  }

  /**
   * A short count comes before the values; a count of zero returns null before any skip, and
   * skipping moves two bytes per short.
   */
  private final static short[] readShortArray()
    throws IOException {
    short[] array = null;
    short count = input.readShort();

    if( count == 0 ) {
      return null;
    }

    if( skipping ) {
      input.skip( count << 1 );
      return null;
    }

    array = new short[ count ];
    for( int i = 0; i < count; ++i ) {
      array[i] = input.readShort();
    }

    return array;
  }

  private final static int[] readIntArray()
    throws IOException {
    int[] array = null;
    short count = input.readShort();

    if( count == 0 ) {
      return null;
    }

    if( skipping ) {
      input.skip( count << 2 );
      return null;
    }

    array = new int[ count ];

    for( int i = 0; i < count; ++i ) {
      array[i] = input.readInt();
    }

    return array;
  }

  /**
   * Each animation starts with a short. A zero leaves the entry null; otherwise two lists, each
   * with a byte length, follow, and getUpFrames and getRightFrames return them.
   */
  private final static byte[][][] readAnimations()
    throws IOException {
    short count = input.readShort();
    byte[][][] frames = new byte[count][][];
    short fsize = 0;
    for( int i = 0; i < count; ++i ) {
      fsize = input.readShort();
      if( fsize != 0 ) {
        frames[i] = new byte[2][];
        byte bsize = 0;
        for( int k = 0; k < 2; ++k ) {
          bsize = input.readByte();
          if( bsize != 0 ) {
            frames[i][k] = new byte[bsize];
            for( int n = 0; n < bsize; ++n ) {
              frames[i][k][n] = input.readByte();
            }
          }
        }
      }
    }

    return frames;
  }

  private final static byte[] readByteBlock() throws IOException {

    byte[] block = null;

    if( skipping ) {
      input.skip( input.readByte() );
      return null;
    }

    block = new byte[ input.readByte() ];
    input.readFully( block );

    return block;
  }

  /**
   * The header fields are skipped in exactly the order readHeader read them, which leaves the
   * stream at the sprite sheet; changing either order breaks the other.
   */
  private final void loadAll()
    throws IOException {

    skipping = true;
    readByteBlock();
    readIntArray();
    readBlock();
    readShortArray();
    skipping = false;

    byte[] block;
    if( data != null ) {
      cachedImage = Painter.decodeImage( data,
                                         0,
                                         data.length );
    }

    block = readBlock();
    if( block != null ) {
      image = Painter.decodeImage( block, 0, block.length );
    }

    frameBounds = readShortArray();
    animations = readAnimations();
  }

  private final static ResourceSprite readHeader()
    throws IOException {
    ResourceSprite sprite;
    sprite = new ResourceSprite();
    readByteBlock();
    sprite.properties = readIntArray();
    sprite.data = readBlock();
    sprite.defaultBounds = readShortArray();
    return sprite;
  }

  private final static boolean openStream( String name ) {

    input = RmsStream.openResource( name );

    if( input != null ) {
      return true;
    }

    return false;
  }

  public final int getProperty( int index ) {
    return properties[index];
  }

  public final String getName() {
    return ZooResources.getString(
    ResourceSprite.NAME_IDS[ registryIndex ] );
  }

  public final boolean hasAnimation( int anim ) {
    return animations[anim] != null;
  }

  public final byte[] getUpFrames( int anim ) {
    return animations[anim][0];
  }

  public final byte[] getRightFrames( int anim ) {
    return animations[anim][1];
  }

  /**
   * Variant 0 decodes data afresh while the sprite isn't open and otherwise caches it in
   * cachedImage. Variant 1 tints and any other value shades; each keeps its result per sprite and
   * reuses the shared slot if this sprite filled it last. If filtering or decoding throws, the
   * plain image is used instead.
   */
  public final Object getVariantImage( int variant ) {

    switch( variant ) {

      case 0:
        if( refCount == 0 ) {
          return Painter.decodeImage( data,
                                      0,
                                      data.length );
        }

        if( cachedImage == null ) {
          cachedImage = Painter.decodeImage( data,
                                             0,
                                             data.length );
        }

        return cachedImage;

      case 1:
        if( tintedImage != null ) {
          return tintedImage;
        }

        if( cachedOwners[0] != this ) {
          try {
            byte[] tinted =
              ZooResources.applyTintFilter( data );
            cachedValues[0] =
              Painter.decodeImage( tinted,
                                   0,
                                   tinted.length );
            cachedOwners[0] = this;
          } catch( Exception e ) {
            cachedValues[0] = getVariantImage( 0 );
          }
        }

        tintedImage = cachedValues[0];

        return cachedValues[0];

      default:
        if( shadedImage != null ) {
          return shadedImage;
        }

        if( cachedOwners[1] != this ) {
          try {
            byte[] shaded = ZooResources.applyShadeFilter( data );
            cachedValues[1] = Painter.decodeImage
              (shaded, 0, shaded.length );
            cachedOwners[1] = this;
          } catch( Exception e ) {
            cachedValues[1] = getVariantImage( 0 );
          }
        }

        shadedImage = cachedValues[1];

        return cachedValues[1];
    }
  }

  public static final ResourceSprite load( String name,
                                           int type )
    throws IOException {

    // A missing name or stream still uses up a registry index, so indices stay in step with the
    // load order; the caller gets null.
    if( name == null || !openStream( name ) ) {
      ResourceSprite.loadCount++;
      return null;
    }

    ResourceSprite sprite = readHeader();

    sprite.nameBytes = name.getBytes();
    sprite.type = (byte)type;

    input.close();

    input = null;

    return sprite;
  }

  /**
   * Only the first open reads the stream. The finally block closes it even when loading throws,
   * and refCount rises only when loading succeeds.
   */
  public final void open()
    throws IOException {
    if( refCount == 0 ) {
      String name = new String( nameBytes );
      if( !openStream( name ) ) {
        throw new IOException();
      }
      try {
        loadAll();
      } finally {
        input.close();
        input = null;
      }
    }
    refCount++;
  }

  public final void close() {
    refCount--;
    if( refCount == 0 ) {
      return;
    }
  }

  /**
   * frameBounds holds eight shorts per frame: offsets, width, height and hotspot, then at 6 and 7
   * the sheet position that paintFrame reads; negative frames use defaultBounds. Half the hotspot
   * is subtracted from the anchor, so x 100, hotX 20 and xOffset -3 give a left edge of 87 and,
   * with width 16, a right edge of 103. sinkDepth moves the top down and shortens the height by
   * the same amount.
   */
  public final short[] computeBounds( int frame,
                                      int x,
                                      int y,
                                      int sinkDepth ) {
    int xOffset;
    int yOffset;
    int width;
    int height;
    int hotX;
    int hotY;

    if( frame >= 0 ) {
      frame <<= 3;

      xOffset = frameBounds[frame];
      yOffset = frameBounds[frame + 1];
      width = frameBounds[frame + 2];
      height = frameBounds[frame + 3];
      hotX = frameBounds[frame + 4];
      hotY = frameBounds[frame + 5];
    } else {
      xOffset = defaultBounds[0];
      yOffset = defaultBounds[1];
      width = defaultBounds[2];
      height = defaultBounds[3];
      hotX = defaultBounds[4];
      hotY = defaultBounds[5];
    }

    boundsBuffer[0] = (short)( x - ( hotX >> 1 ) + xOffset );
    boundsBuffer[1] = (short)( y - ( hotY >> 1 ) + yOffset + sinkDepth );
    boundsBuffer[2] = (short)( boundsBuffer[0] + width );
    boundsBuffer[3] = (short)( boundsBuffer[1] + ( height - sinkDepth ) );

    return boundsBuffer;
  }

  public final void paintFrame( Painter p,
                                int frame,
                                int x,
                                int y,
                                boolean flip,
                                int sinkDepth ) {

    p.pushState();

    short[] bounds = computeBounds( frame, x, y, sinkDepth );

    // Negative frames select a variant of the default image: -1 is plain, -2 tinted, and lower
    // values shaded.
    if( frame < 0 ) {
      frame = -1 - frame;
      Object variantImage = getVariantImage( frame );
      int clipX = bounds[0];
      int clipY = bounds[1];
      int clipWidth = bounds[2] - bounds[0];
      int clipHeight = bounds[3] - bounds[1];

      if( !flip ) {
        p.clipTo( clipX, clipY + sinkDepth, clipWidth, clipHeight - sinkDepth );
        p.drawImage( variantImage,
                     clipX,
                     clipY + sinkDepth,
                     Graphics.TOP | Graphics.LEFT );
      } else {
        // Mirroring draws one-pixel columns: screen column o shows image column clipWidth - 1 - o,
        // so with a width of 10 the first column shows image column 9.
        for( int o = 0; o < clipWidth; ++o ) {
          p.clipTo( clipX + o, clipY + sinkDepth, 1, clipHeight - sinkDepth );
          p.drawImage( variantImage,
                       clipX - clipWidth + ( o << 1 ) + 1,
                       clipY + sinkDepth,
                       Graphics.TOP | Graphics.LEFT );
          p.restoreState();
        }
      }

    } else {
      int clipX = bounds[0];
      int clipY = bounds[1];
      int clipWidth = bounds[2] - bounds[0];
      int clipHeight = bounds[3] - bounds[1];
      // Positions 6 and 7 of the frame's bounds locate the frame inside the sprite sheet, so the
      // sheet is shifted back by them and clipped to the frame.
      int boundsOffset = frame << 3;

      if( !flip ) {
        p.clipTo( clipX, clipY + sinkDepth, clipWidth, clipHeight - sinkDepth );
        p.drawImage( image,
                     clipX - frameBounds[boundsOffset + 6],
                     clipY - frameBounds[boundsOffset + 7] + sinkDepth,
                     Graphics.TOP | Graphics.LEFT );
      } else {
        for( int o = 0; o != clipWidth; ++o ) {
          p.clipTo( clipX + o, clipY + sinkDepth, 1, clipHeight - sinkDepth );
          p.drawImage( image,
                       clipX - frameBounds[boundsOffset + 6] - clipWidth + ( o << 1 ) + 1,
                       clipY - frameBounds[boundsOffset + 7] + sinkDepth,
                       Graphics.TOP | Graphics.LEFT );
          p.restoreState();
        }
      }
    }

    p.popState( true );
  }
}

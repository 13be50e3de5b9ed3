/*
 * Loads the game's text, images, sprites and sounds, paints a progress bar while they load, reads
 * menu definitions from /menu.dat and recolours PNG data with a fresh CRC-32. loadStrings must run
 * before getString or paint, since paint draws string 115. loadResources loads images, then
 * sprites, then sounds, and each item raises loadedCount, which paint compares with loadTotal to
 * size the bar. The CRC helpers share the static crc, so resetCrc, the updateCrc calls and getCrc
 * must run in that order without interleaving.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;

public final class ZooResources extends Node
{
	public static String[] strings;

	/**
	 * Each file is stored at the same index of Painter.resources by loadResources, so the order
	 * here fixes resource numbers; index 12 is /zoologo.png, which paint draws.
	 */
	public static String[] imageFiles = 
	{
		"/zzz.png",
		"/cross.png", "/header.png", "/uinormal.png", "/uiselect.png", "/uiphoto.png", "/uiterrain.png", "/uicallkeeper.png", "/uianimal.png", "/uifence.png",
		"/uitree.png", "/uistone.png", "/zoologo.png", "/tiles0.png", "/tiles1.png", "/bubble.png", "/hand.png", "/clock.png", "/pointer.png",
		"/uibathe.png", "/uiclean.png", "/uifeed.png", "/uiheal.png", "/uiinfo.png", "/uiplay.png", "/uilist.png", "/icons.png",
		"/bathe.png", "/dust.png", "/fly.png", "/handcross.png", "/arrow.png", "/female.png", "/male.png",
		"/uiexclamation.png", "/baby.png",
		"/flash.png", "/lock.png", "/photoempty.png", "/photoicon.png", "/extra.png"
	};

	/**
	 * Both this array and commandTypes hold 26 entries; -1 marks an entry with no string id.
	 */
	public static int[] commandLabelIds = {-1, -1, 99, 100, 98, 99, 100, 97, 95, 103, 96, -1, 105, 106, 101, 102, 104, 107, 112, 113, 109, 108, 110, 111, 114, -1};
	public static int[] commandTypes = {4, 2, 3, 4, 2, 4, 3, 8, 7, 1, 4, 4, 8, 2, 8, 8, 8, 6, 8, 4, 4, 4, 4, 4, 4, 4};

	/**
	 * Row index is passed to loadSprite as the sprite type, and sprites mirrors this shape; null
	 * entries are still attempted and counted.
	 */
	public static String[][] spriteFiles =
	{
		{"/Poo.zoo"},
		{"/BengalTiger.zoo", null, "/Chimpanzee.zoo", "/Giraffe.zoo", "/GiantPanda.zoo", null, null, null},
		{"/BambooTree.zoo", "/RainforestFern.zoo", null, "/UmbrellaAcacia.zoo", null, "/OrchidTree.zoo", "/MangroveFern.zoo", null, null},
		{"/StrongFence.zoo", "/MediumFence.zoo", "/SmallFence.zoo"},
		{"/Ball.zoo", "/RubberDucky.zoo", "/Teddy.zoo", "/Bone.zoo"},
		{"/Meat.zoo", "/FruitLeaves.zoo", "/BambooShoots.zoo"}, 
		{"/Sign.zoo"}
	};
	
	/**
	 * Order gives the index used by playSound and stopSound; each name is read from "/<name>.ott".
	 */
	public static String[] soundNames = {"menu","happy","ultrahappy","sadicon","event","placeobj","removeobj","changesel","confirm","loveheart"};

	// Entries are six shorts wide; getFrameWidth and getFrameHeight read the values at positions 2 and 3 of an entry.
	public static short[] animData = {
		0, 57, 11, 8, -3, -8, 0, 38, 9, 10, -4, -2, 0, 48, 9, 9, -4, 0, 9, 48, 9, 9, -4, 0, 18,
		48, 9, 9, -4, -3, 16, 0, 12, 12, 0, 0, 0, 65, 7, 7, -5, -5, 7, 65, 7, 7, -5, -5, 11, 57, 9, 8, -3, -5, 14,
		65, 7, 7, -5, -5, 21, 65, 7, 7, -5, -5, 20, 57, 9, 8, -5, -4, 0, 14, 12, 12, -2, -2, 9, 38, 10, 9, -3, -4,
		12, 14, 12, 12, -2, -2, 19, 38, 10, 9, -3, -3, 0, 0, 16, 14, 0, 0, 12, 26, 16, 10, 0, 0, 0, 26, 12, 12, 0,
		0
	};
	
	public static byte[][] groupIndices = {new byte[]{5}, new byte[]{18}, new byte[]{16}, new byte[]{17}, new byte[]{0,1,2,3,4},  new byte[]{6,7,8,9,10,11}, new byte[]{12,13,14,15}};

	public static Sound[] sounds;
	public static ResourceSprite[][] sprites; 
	private int loadedCount;
	/**
	 * Starts at 1 so paint does not divide by zero before loadResources sets the real total.
	 */
	private int loadTotal = 1;
	private boolean skipLoading;
	
	public final void loadSounds() throws IOException {
		sounds = new Sound[soundNames.length];
		for (int i = 0; i < soundNames.length; i++) {
			sounds[i] = new Sound(RmsStream.readAll("/"+soundNames[i]+".ott"),Sound.FORMAT_TONE);
			if (i == 0) {
			// Index 0, "menu", gets gain 150; every other sound gets 240.
			sounds[i].setGain(150);
			}
			else {sounds[i].setGain(240);}
			
			loadedCount++;
			visible = false;
			screen.flushRepaints();
			screen.pollEvent(false);
		}
	}
	
	public static final void playSound(int soundIndex) {
		// A soundFlag of 0 mutes all playback; the catch also absorbs calls made before loadSounds
		// has filled sounds.
		if (ZooMIDlet.soundFlag == 0) {return;}	
		try {	
			// Stopping first restarts a sound that is still playing.
			stopSound(soundIndex);
			sounds[soundIndex].play(1);
		}
		catch(Exception e) {}
	}
	
	public static final void stopSound(int soundIndex) {
		try {sounds[soundIndex].stop();} catch (Exception e) {}
	}
	
	public ZooResources()
	{
		rightCommand = 8;
	}
	
	private final Object loadObject(String fileName)
	{
		// When skipLoading is set nothing is loaded or counted and the slot gets null.
		if (skipLoading) return null;
		loadedCount++;
		Object o = Painter.loadImage(fileName);
		visible = false;
		screen.flushRepaints();
		return o;
	}

	//--------------------------------------------------------------------------
	public final void paint(Painter g)
	{
		// The bar sits 24 pixels above the bottom edge and is one font line plus 8 pixels tall.
		int h = Painter.getFontLineHeight(4) + 8;
		int y = screen.height - h - 4;
		y -= 20;

		if (Painter.getResource(12) != null) g.drawResource(12, screen.width >> 1, 2, 17);

		if (loadedCount < loadTotal)
		{
			final int w = screen.width - 8;

			final int ty = y + ((h - Painter.getFontLineHeight(4)) >> 1);

			g.setColor(0x404040);
			g.fillRect(4, y, w, 1);
			g.fillRect(4, y, 1, h);
			g.setColor(0xC0C0C0);
			g.fillRect(4, y + h - 1, w, 1);
			g.fillRect(4 + w - 1, y, 1, h);

			// Fill width scales with progress; for a 176-pixel screen w is 168, so 40 of 80 items
			// gives 40*164/80 = 82 pixels.
			final int p = ((loadedCount * (w-4)) / loadTotal);
			y += 2;
			h -= 6;
			g.setColor(0xC0C0C0);
			g.drawRect(6, y, p, h);
			g.setColor(0x404040);
			g.drawRect(7, y + 1, p, h);
			g.setColor(0x808080);
			g.fillRect(7, y + 1, p, h);

			g.drawShadowedText(4, 0xFFFFFF, getString(115), screen.width >> 1, ty, 17);

		}
	}
	
	public final ResourceSprite loadSprite(String fileName, int type) throws IOException
	{
		// Counted before loading, so a failed or null file still advances the bar.
		loadedCount++;
		ResourceSprite s = ResourceSprite.load(fileName, type);
		visible = false;
		screen.flushRepaints();
		return s;
	}

	public static final void loadStrings() {
		try { 
			byte[] data;
			int i, j, offset, count;

			// Layout is a two-byte little-endian count followed by zero-terminated strings; bytes
			// 0x03 0x00 give 3 strings.
			data = RmsStream.readAll("strings.dat");
			offset = 2;
			count = (data[0]&0xFF) + ((data[1]&0xFF)<<8);
			strings = new String[count];
			for (i = 0; i < count; i++) {
				// A string with no terminator within 5000 bytes stays null and the offset does not
				// move, so the next entry rescans the same bytes; any exception leaves the table
				// partly filled.
				for (j = 0; j < 5000; j++) {
					if (data[offset+j] == 0) {strings[i] = new String(data, offset, j); offset+=j+1; break;}
				}
			}

		} catch (Exception e) {}
	}	

	public static final String getString(int stringID)
	{
		return strings[stringID];
	}

	//--------------------------------------------------------------------------
	public final void loadResources() throws IOException
	{
		// Matches the item count: 41 images, 29 sprite entries including nulls, and 10 sounds.
		loadTotal = 80;
		screen.flushRepaints();
			
		for(int i= 0 ; i < imageFiles.length ; i++) {
			Painter.resources[i] = loadObject(imageFiles[i]);
			screen.pollEvent(false);
		}
		
		sprites = new ResourceSprite[spriteFiles.length][];
		
		for (int i = 0; i < spriteFiles.length; i++)
		{
			sprites[i] = new ResourceSprite[spriteFiles[i].length];
			
			for (int j = 0; j < spriteFiles[i].length; j++)
			{
				try {
					sprites[i][j] = loadSprite(spriteFiles[i][j], i);
				} catch (Exception e) {
				sprites[i][j] = null;
				}
				if (sprites[i][j] == null) {System.out.println (spriteFiles[i][j] + "not found");}
				screen.pollEvent(false);
			}
		}
		
		loadSounds();
	}
	
	//--------------------------------------------------------------------------
	public final void onKey(final int command)
	{
		switch (command)
		{
		case 25:
			break;
			
		default:
			// Only command 25 is accepted here; any other command throws.
			throw new IllegalThreadStateException();
		}
	}
	
	public static final int getFrameWidth(short animData[], int idx)
	{
		// Entries are six shorts wide, so (idx<<2)+(idx<<1) is idx*6; for idx 1 this reads
		// animData[8], which is 9 in the table above.
		return animData[(idx << 2) + (idx << 1) + 2];
	}

	public static final int getFrameHeight(short animData[], int idx)
	{
		return animData[(idx << 2) + (idx << 1) + 3];
	}
	
	private static final long readInt32(byte[] data, int offset)
	{
		int r0, r1, r2, r3;
		// Big-endian read; negative bytes are shifted into 0..255 before combining.
		r0 = data[offset++]; r1 = data[offset++]; r2 = data[offset++]; r3 = data[offset];
		if (r0 < 0) r0 += 256; if (r1 < 0) r1 += 256; if (r2 < 0) r2 += 256; if (r3 < 0) r3 += 256;
		return ((r0 << 24)) | ((r1 << 16)) | ((r2 << 8)) | (r3);
	}

	public static int crc;
	public static final int[] crcTable = new int[256];
    static {
    	byte[] poly = {0,1,2,4,5,7,8,10,11,12,16,22,23,26};
        //  x32 + x26 + x23 + x22 + x16 + x12 + x11 + x10 + x8 + x7 + x5 + x4 + x2 + x + 1
    	int polynomial = 0;
        // Each exponent k sets bit 31-k, giving the bit-reversed polynomial for a right-shifting
        // CRC.
        for (int p = 0; p < poly.length; p++) 
        	polynomial |= (1 << (31 - poly[p]));
        for (int i = 0; i < 256; i++)
        {
        	int c = i;
            for (int j = 0; j < 8; j++)
	            c = (c&1) !=0 ? polynomial ^ (c >> 1) & 0x7fffffff : (c >> 1) & 0x7fffffff;
            crcTable[i] = c;
        }
    }
	public static final void resetCrc() {
		crc = 0xffffffff;
	}
	public static final int getCrc() {
		return ~crc;
	}
	public static final void updateCrc(byte octet)
	{
		// Table-driven step over the low byte; the mask after >> 8 again drops sign bits.
		crc = crcTable[ (crc ^ octet) & 0xff] ^ ((crc >> 8) & 0x00ffffff);
	}
	public static final void updateCrcRange(byte[] data, int offset, int length)
	{
		for (int i = 0; i < length; i++)
			updateCrc(data[i+offset]);
	}
	// Returns the data offset and length of the chunk that follows the header chunk.
	private static final int[] parseChunkHeader(byte[] imageData)
	{
		// The first chunk length sits after the 8-byte PNG signature; 12 covers its length, type
		// and CRC fields. The next chunk's data starts 8 bytes later, past its length and type.
		final int endOfIhdr = 8+12+(int)readInt32(imageData, 8);
		return new int[] { endOfIhdr+8, (int)readInt32(imageData, endOfIhdr) };
	}
	private static final void writeCrcChunk(byte[] filteredImageData,int dataOffset, int length)
	{
		resetCrc();
		// Starting 4 bytes early includes the chunk type, which the PNG CRC covers along with the
		// data.
		updateCrcRange(filteredImageData, dataOffset-4, length+4);
		int theCrc = getCrc();
		{
			int a = (theCrc >> 24) & 0xff;
			int b = (theCrc >> 16) & 0xff;
			int c = (theCrc >> 8) & 0xff;
			int d = theCrc & 0xff;
			
			if (a > 127) a += 256;
			if (b > 127) b += 256;
			if (c > 127) c += 256;
			if (d > 127) d += 256;
			
			// The CRC is written big-endian directly after the chunk data.
			filteredImageData[ dataOffset+length ] = (byte) a;
			filteredImageData[ dataOffset+length+1 ] = (byte) b;
			filteredImageData[ dataOffset+length+2 ] = (byte) c;
			filteredImageData[ dataOffset+length+3 ] = (byte) d;
		}
	}
	public static final byte[] applyTintFilter(byte[] imageData)
	{
		int[] chunk = parseChunkHeader(imageData);
		int dataOffset = chunk[0];
		int length = chunk[1];
		
		// Works on a copy, so the caller's array is left unchanged.
		final byte[] filteredImageData = new byte[imageData.length];
		System.arraycopy(imageData, 0, filteredImageData, 0, imageData.length);
		imageData = filteredImageData;
		
		for (int p=1; p < length; p+=3)
		{
			int s = imageData[dataOffset+p]&255, t = imageData[dataOffset+p+1]&255, u = imageData[dataOffset+p+2]&255;
			// The first byte of each group becomes a ninth of the sum plus 170 and the other two a
			// ninth of the sum; grey 90,90,90 gives 200,30,30. The sum is at most 765, so the
			// result never passes 255.
			int qw = Math.min(255, Math.max( ((s + t + u) / 9)+170, 0));
			int s2 = Math.min(255, Math.max( ((s + t + u) / 9), 0));
			if (qw > 127) qw += 256;
			if (s2 > 127) s2 += 256;
			imageData[dataOffset+p] = (byte) (qw);
			imageData[dataOffset+p+1] = (byte) (s2);
			imageData[dataOffset+p+2] = (byte) (s2);
		}
		
		writeCrcChunk( imageData, dataOffset, length );
		
		return imageData;
	}
	public static final byte[] applyShadeFilter(byte[] imageData)
	{
		int[] chunk = parseChunkHeader(imageData);
		int dataOffset = chunk[0];
		int length = chunk[1];
		
		final byte[] filteredImageData = new byte[imageData.length];
		System.arraycopy(imageData, 0, filteredImageData, 0, imageData.length);
		imageData = filteredImageData;
		
		for (int p=1; p < length; p+=3)
		{
			int s = imageData[dataOffset+p]&255, t = imageData[dataOffset+p+1]&255, u = imageData[dataOffset+p+2]&255;
			// The first two bytes become a sixth of the sum and the third that plus 127; 90,90,90
			// gives 45,45,172, and the maximum is 127 and 254.
			int s2 = Math.min(255, Math.max( ((s + t + u) / 6), 0));
			int qw = Math.min(255, Math.max( s2+127, 0));
			if (s2 > 127) s2 += 256;
			if (qw > 127) qw += 256;
			
			imageData[dataOffset+p] = (byte) (s2);
			imageData[dataOffset+p+1] = (byte) (s2);
			imageData[dataOffset+p+2] = (byte) (qw);
		}
		
		writeCrcChunk( imageData, dataOffset, length );
		
		return imageData;
	}
	
	public static final boolean loadMenuData(final MenuScreen m, int menuId)
	{
		try {
			DataInputStream f = RmsStream.openResource("/menu.dat");
			int items;
			// Skip the menus that precede the requested one.
			while (true) {
				items = f.readByte() + 1;
				if (menuId-- == 0) break;
				f.readShort();
				for (int i = 1; i < items; i++) {
					f.readInt();
					f.readByte();
					f.readInt();
				}
			}
			
			// Slot 0 holds only the mask, so its label id and action stay 0; cursors is only
			// allocated here.
			m.labelIds = new int[items];
			m.itemActions = new byte[items];
			m.itemMasks = new int[items];
			m.cursors = new byte[items];

			m.itemMasks[0] = f.readShort();
			for (int i = 1; i < items; i++) {
				
				final int labelId = f.readInt();
				final int action = f.readByte();
				final int flags = f.readInt();

				m.labelIds[i] = labelId;
				m.itemActions[i] = (byte)action;
				m.itemMasks[i] = flags;
				
				// An action 20 item clears its own bit from the masks of every earlier item, slot
				// 0 included.
				if (m.itemActions[i] == 20)
				{
					for (int q=0; q < i; q++)
						m.itemMasks[q] &= ~(1<<i);
				}
				
				boolean firstKind = ZooMIDlet.currentKind == 0;
				boolean	firstZoo = ZooMIDlet.currentLevel == 1;
				boolean isZooInfo = m.itemActions[i] == 8;
				// In the first zoo of kind 0, action 8 items get the same bit clearing.
				if ( firstKind && firstZoo && isZooInfo ) {
					for (int q=0; q < i; q++)
						m.itemMasks[q] &= ~(1<<i);
				}
			}
			f.close();
		} catch (Exception e) {return false;}
		return true;
	}
}

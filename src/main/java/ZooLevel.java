/*
 * Loads a level from a record stream into flat arrays and draws it: a list of points, tiled layers
 * stored as run-length rows, placed sprite objects, and overlay records that carry trails and
 * flag-selected effects. loadLevel must run before layout or resetObjects, because both read the
 * arrays it fills, and resetObjects closes each sprite that loadLevel opened. The static
 * findNearestSlot does not use level data. It scans a photo's tracks for ones that meet per-type
 * conditions and returns the matching slot nearest the screen centre. onKey asks for confirmation
 * before passing on the left command.
 */
import java.io.IOException;

public final class ZooLevel extends Node
{
	/**
	 * Indexed by the match slot used in findNearestSlot.
	 */
	public static final boolean []collectible = { true, false, false, true, true, true, true, false, false, false, true };
	public static int collectibleCount;
	
    /**
     * Read from the start on each loadLevel call.
     */
    public RmsStream levelData;
    /**
     * Interleaved x,y pairs, so the point count is half the length.
     */
    public short [] points;
    /**
     * One start y per layer. 32767 marks a layer with no rows, and its entries in rowStartX and
     * layerPatterns stay null.
     */
    public short [] layerStartY;
    /**
     * Start x of each row in a layer. A stored 32767 ends the rows.
     */
    public short [][] rowStartX;
    /**
     * Run-length bytes per row, ended by -1 (255 once masked).
     */
    public byte [][][] layerPatterns;
    /**
     * One record per overlay: [0] is the trail length L, then L trail values in triples, then six
     * tail values (flags, object x, y, icon x, y, flies).
     */
    public short [][] sprites;
    /**
     * Flat records of six shorts: registry index, x, y, frame, flip (0/1), and a sixth value
     * passed to paintFrame.
     */
    public short [] objects; 
    
    public String caption;
    public boolean captionShown;

    // Picks the matching slot closest to the screen centre; -1 if none or if it is not collectible.
    public static final int findNearestSlot(RmsStream photo)
    {
        // result[0] is the best slot so far, and -1 means no track matched.
        int []result=new int[]{-1,0};
        // One candidate per slot. A later track that meets the same slot's condition replaces an
        // earlier one.
        Track []match=new Track[collectible.length];
        Track track;
        {
            // Counting per registry index first lets type 0 match only when a type-3 track exists,
            // and type 5 only when more than one type-5 track exists.
            byte []typeCounts=new byte[ResourceSprite.registry.length];
            int n=photo.slotCount();
            for(int i=0;i<n;){
        	typeCounts[((Track)photo.getSlot(i)).profile.registryIndex]++;
        	++i;
        	}
        	for(int i=0;i<n;++i)
            {
                track=(Track)photo.getSlot(i);
                switch(track.profile.registryIndex)
                {
                    case 0:
                        if(typeCounts[3] != 0)
                            match[0] = track;
                        break;
                    case 1:
                        if(track.frame != 0)
                            match[3] = track;
                        if(track.animation == 4)
                            match[6] = track;
                        break;
                    case 3:
                        // Type-3 tracks are read as Visitor and match when their third need is at
                        // or below the matching low limit.
                        if(((Visitor)track).needs[2] <= Visitor.lowLimits[2])
                            match[4] = track;
                        break;
                    case 4:
                        if(track.animation == 5)
                            match[5] = track;
                        break;
                    case 5:
                        if(typeCounts[5] > 1 && track.contains(6))
                            match[10] = track;
                        break;
                }
            }
        }
        {
            short []screenPos=new short[2];
            // Squared distance is enough for comparison and avoids a square root. For example, on
            // a 240x320 canvas a track at screen (100,150) gives dx=20, dy=10, dist=500.
            for(int i=0,bestDist=Integer.MAX_VALUE,dx,dy,dist;i<match.length;++i)
            if(match[i]!=null){
        		Track.world.mapToScreen(screenPos,match[i].position);
                dx=(ZooMIDlet.canvas.width/2)-screenPos[0];
                dy=(ZooMIDlet.canvas.height/2)-screenPos[1];
                dist=dx*dx+dy*dy;
                // Strict less-than keeps the lower slot on a tie.
                if(dist<bestDist){
                    result[0]=i; bestDist=dist;
                	}
            }
        }
        if(result[0]==-1)
            return -1;
        if(collectible[result[0]])
            return result[0];
        return -1;
    }
    
    /**
     * Runs after collectible is initialised because it comes later in the class. With the values
     * above it sets collectibleCount to 6.
     */
    static
    {
    	int count=0;
    	for(int i=0;i!=collectible.length;++i)if(collectible[i])++count;   	
    	ZooLevel.collectibleCount=count;
    }
    
    public final void loadLevel()
    {
        try
        {
            RmsStream in=levelData;
            // The stream is rewound so that each call parses from the first section.
            levelData.rewind();
            sparks:
            {
                // The count is of pairs, so 5 gives a 10-short array.
                byte pointCount=in.readByte();
                short[] pts=new short[pointCount<<1];
                for(int i=0;i<pts.length;i+=2)
                {
                    pts[i+0]=in.readShort();
                    pts[i+1]=in.readShort();
                }
                points=pts;
            }
            layers:
            {
                byte amount=in.readByte();
                // Buffer sizes come from the screen. A 240x320 screen gives 8+40=48 rows and
                // 8+15=23 pattern bytes per row.
                int rows=8+((screen.height)/8);
                int cols=8+((screen.width)/16);
                layerStartY=new short[amount];
                rowStartX=new short[amount][];
                layerPatterns=new byte[amount][][];
                for(int i=0;i<amount;++i)
                {
                    short startY=in.readShort();
                    if(i<layerStartY.length) layerStartY[i]=startY;
                    if(startY!=32767)
                    {
                        rowStartX[i]=new short[rows];
                        layerPatterns[i]=new byte[rows][];
                        for(int row=0;;++row)
                        {
                            short startX=in.readShort();
                            // Rows past capacity are still read so the stream stays aligned, but
                            // they are dropped. layout stops on the stored 32767.
                            if(row<rowStartX[i].length) rowStartX[i][row]=startX;
                            if(startX!=32767)
                            {
                                byte[] pattern=new byte[cols];
                                if(row<layerPatterns[i].length) layerPatterns[i][row]=pattern;
                                for(int k=0;;++k)
                                {
                                    byte value=in.readByte();
                                    // Bytes past cols are read and discarded in the same way.
                                    if(k<pattern.length) pattern[k]=value;
                                    if(value==-1)
                                        break;
                                }
                            }
                            else break;
                        }
                    }
                }
            }
            objects:
            {
                short objectCount=in.readShort();
                // count*4 + count*2 = count*6, so 3 objects take 18 shorts.
                int length=(objectCount<<2)+(objectCount<<1);
                objects=new short[length];
                for(int i=0;i<objects.length;i+=6)
                {
                    objects[i+0]=in.readByte(); // sprite registry index
                    objects[i+1]=in.readShort(); // x
                    objects[i+2]=in.readShort(); // y
                    objects[i+3]=in.readShort(); // frame
                    objects[i+4]=(short)(in.readBoolean()?1:0); // flip
                    objects[i+5]=in.readShort();
                    // Each object opens its sprite once, and resetObjects closes once per object
                    // over the same array.
                    ResourceSprite.registry[objects[i]].open();
                }
            }
            overlays:
            {
                short cnt=in.readShort();
                sprites=new short[cnt][];
                for(int i=0,trailCount, length=0;i<cnt;++i)
                {
                    trailCount=in.readByte();
                    // Three values per trail entry. For trailCount 2, L=6 and the array holds 13
                    // shorts: [0]=6, trail at 1..6, tail at 7..12.
                    length=(trailCount<<1)+trailCount;
                    sprites[i]=new short[length+6+1];
                    sprites[i][0]=(short)length;
                    for(int k=1;k<length;k+=3)
                    {
                        sprites[i][k+0]=in.readByte();
                        sprites[i][k+1]=in.readShort();
                        sprites[i][k+2]=in.readShort();
                    }
                    sprites[i][1+length+0]=in.readByte();
                    sprites[i][1+length+1]=in.readShort();
                    sprites[i][1+length+2]=in.readShort();
                    sprites[i][1+length+3]=in.readShort();
                    sprites[i][1+length+4]=in.readShort();
                    sprites[i][1+length+5]=in.readByte();
                }
            }
        }
        catch(IOException e)
        {
        }
    }

    public final void resetObjects()
    {
        for(int i=0;i<objects.length;i+=6)
        {
            ResourceSprite.registry[objects[i]].close();
        }
    }

    public final void layout(Painter g)
    {
        // The caption bubble appears only on the first layout after captionShown is cleared.
        if(!captionShown)
        {
            screen.showBubbleDefault(caption,screen.width-4,screen.height-4,true,-1);
            captionShown=true;
        }
        g.pushState();
        g.clipTo(0,0,screen.width,screen.height);
        int rowY, x;
        int layerAmount=layerStartY.length;
        // Each pass clears the screen to the background colour and then draws every layer.
        for(int pass=0;pass!=2;++pass)
        {
            g.setColor(0x2D2D2D);
            g.fillRect(0,0,screen.width,screen.height);
            for(int layer=0;layer<layerAmount;++layer)
            {
                if((rowY=layerStartY[layer])!=32767)
                {
                    short[] coords;
                    byte[][] patterns;
                    byte[] runs;
                    coords=rowStartX[layer];
                    patterns=layerPatterns[layer];
                    // each row of the layer sits 8 pixels below the previous one
                    for(int idx=0;idx<coords.length&&coords[idx]!=32767;++idx,rowY+=8)
                    {
                        runs=patterns[idx];
                        x=coords[idx];
                        for(int j=0,terrain,runLength;;)
                        {
                            // Masking to 0..255 makes the -1 terminator read as 255. For example,
                            // 0x1A (26) gives runLength 3 and terrain 2.
                            terrain=runs[j]&255;
                            if(terrain==255) break;
                            runLength=terrain>>3;
                            terrain=terrain&7;
                            for(int k=0;k<runLength;++k)
                            {
                                // Each tile is clipped to one 32x16 cell and the image is drawn
                                // terrain*16 pixels higher, so terrain selects a 16-pixel strip;
                                // terrain 2 shifts it up 32.
                                g.clipTo(x,rowY,32,16);
                                g.drawResource(13,x,rowY-terrain*16,20);
                                g.restoreState();
                                x+=32;
                            }
                            ++j;
                        }
                    }
                }
            }
        }
        for(int i=0;i<objects.length;i+=6)
        {
            // Arguments are frame, x, y, flip as a boolean, and the sixth record value.
            ResourceSprite.registry[objects[i]].paintFrame(g,objects[i+3],objects[i+1],objects[i+2],objects[i+4]==1,objects[i+5]);
        }
        short[] animData=ZooResources.animData;
        for(int i=0,length=sprites.length;i<length;++i)
        {
            short[] spr=sprites[i];
            int trailLength=spr[0],flags,objX,objY,iconX,iconY,flies,resource,scale,count;
            // Each trail triple is drawn as frame spr[k] at (spr[k+1], spr[k+2]).
            for(int k=1;k<trailLength;k+=3)
                g.drawFrame(26,animData,spr[k+1], spr[k+2], spr[k+0]);
            {
                int id=1+trailLength;
                flags=spr[id+0];
                objX=spr[id+1];
                objY=spr[id+2];
                iconX=spr[id+3];
                iconY=spr[id+4];
                flies=spr[id+5];
            }
            // flags is a bit mask; each set bit selects what is drawn
            for(int itr=flags,flag=1;itr!=0x0;flag<<=1,itr>>=1)
            {
                scale=100;
                // Bit 0x01 draws only the 24x19 icon and uses no points.
                if((flags&flag)==0x01)
                {
                    g.clipTo(iconX,iconY,24,19);
                    g.drawResource(0,iconX,iconY,20);
                    g.restoreState();
                    continue;
                }
                else if((flags&flag)==0x04)
                {
                    resource=28;
                }
                else if((flags&flag)==0x02)
                {
                    resource=35;
                    scale=4;
                }
                else if((flags&flag)==0x08)
                {
                    resource=1;
                }
                else if((flags&flag)==0x10)
                {
                    resource=27;
                }
                else if((flags&flag)==0x20)
                {
                    resource=29;
                    scale=flies;
                }
                else continue;
                // Scale sets how many points are drawn. With 10 points (length 20), scale 100
                // gives 40, which is capped to 20. Scale 4 gives 1.
                if((count=(points.length*scale/50))>points.length)
                    count=points.length;
                for(int k=0;k<count;k+=4)
                {
                    // k steps by 4 and k>>1 by 2, so consecutive x,y pairs are used. A count of 20
                    // draws pairs 0..4, which is the first half of the points.
                    g.drawResource(resource,points[(k>>1)+0]+objX,points[(k>>1)+1]+objY,3);
                }
            }
        }
        // Matches the pushState at the start of layout.
        g.popState(true);
    }

    public final void paint(Painter g){}

    public final void onKey(int command){
        // Command 25 is ignored.
        if(command==25) return;
        if(command==leftCommand)
        {
            // Asks with string 186 followed by the quoted caption. The event is queued only if the
            // dialog returns 5.
            if(screen.showChoiceDialog(null,ZooResources.getString(186)+("\""+caption+"\"?"),6,5,-1)==5)
                screen.queueEvent(4,command);
        }
        else screen.queueEvent(4,command);
    }
}

import java.io.IOException;

public final class ZooLevel extends Node
{
	public static final boolean []collectible = { true, false, false, true, true, true, true, false, false, false, true };
	public static int collectibleCount;
	
    public RmsStream levelData;
    public short [] points;
    public short [] layerIds;
    public short [][] layerCoords;
    public byte [][][] layerPatterns;
    public short [][] sprites;
    public short [] objects; 
    
    public String caption;
    public boolean backgroundDrawn;

    // Picks the matching slot closest to the screen centre; -1 if none or if it is not collectible.
    public static final int findNearestSlot(RmsStream p)
    {
        int []result=new int[]{-1,0};
        Track []match=new Track[11];
        Track e;
        {
            byte []registry=new byte[29];
            int n=p.slotCount();
            for(int i=0;i<n;){
        	registry[((Track)p.getSlot(i)).profile.registryIndex]++;
        	++i;
        	}
        	for(int i=0;i<n;++i)
            {
                e=(Track)p.getSlot(i);
                switch(e.profile.registryIndex)
                {
                    case 0:
                        if(registry[3] != 0)
                            match[0] = e;
                        break;
                    case 1:
                        if(e.frame != 0)
                            match[3] = e;
                        if(e.tick == 4)
                            match[6] = e;
                        break;
                    case 3:
                        if(((Visitor)e).needs[2] <= Visitor.lowLimits[2])
                            match[4] = e;
                        break;
                    case 4:
                        if(e.tick == 5)
                            match[5] = e;
                        break;
                    case 5:
                        if(registry[5] > 1 && e.contains(6))
                            match[10] = e;
                        break;
                }
            }
        }
        {
            short []d=new short[2];
            for(int i1=0,hypot=Integer.MAX_VALUE,dx,dy,l;i1<match.length;++i1)
            if(match[i1]!=null){
        		Track.world.mapToScreen(d,(e=match[i1]).position);
                if((l=((dx=(ZooMIDlet.canvas.width/2)-d[0])*dx)+((dy=(ZooMIDlet.canvas.height/2)-d[1])*dy))<hypot){
                    result[0]=i1; hypot=l;
                	}
            }
        }
        if(result[0]==-1)
            return -1;
        if(collectible[result[0]])
            return result[0];
        return -1;
    }
    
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
            RmsStream l1=levelData;
            levelData.rewind();
            pair:
            {
                byte l=l1.readByte();
                short[] v=new short[l<<(1)];
                for(int i=(0);i<v.length;i+=2)
                {
                    v[i+0]=l1.readShort();
                    v[i+1]=l1.readShort();
                }
                points=v;
            }
            layers:
            {
                byte amount=l1.readByte();
                int rows=8+((screen.height)/8);
                int cols=8+((screen.width)/16);
                layerIds=new short[amount];
                layerCoords=new short[amount][];
                layerPatterns=new byte[amount][][];
                for(int i=(0);i<amount;++i)
                {
                    short type=l1.readShort();
                    if(i<layerIds.length) layerIds[i]=type;
                    if(type!=32767)
                    {
                        layerCoords[i]=new short[rows];
                        layerPatterns[i]=new byte[rows][];
                        for(int g=(0);;++g)
                        {
                            short coord=l1.readShort();
                            if(g<layerCoords[i].length) layerCoords[i][g]=coord;
                            if(coord!=32767)
                            {
                                byte[] pattern=new byte[cols];
                                if(g<layerPatterns[i].length) layerPatterns[i][g]=pattern;
                                for(int k=(0);;++k)
                                {
                                    byte value=l1.readByte();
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
                short vop=l1.readShort();
                int gg=(vop<<2)+(vop<<1);
                objects=new short[gg];
                for(int i=0;i<objects.length;i+=6)
                {
                    objects[i+0]=(l1.readByte()); // resource id
                    objects[i+1]=(l1.readShort()); // x
                    objects[i+2]=(l1.readShort()); // y
                    objects[i+3]=(l1.readShort()); // frame
                    objects[i+4]=(short)(l1.readBoolean()?1:0); // flip
                    objects[i+5]=(l1.readShort());
                    ResourceSprite rs=ResourceSprite.registry[objects[i]];
                   rs.open();
                }
            }
            lines:
            {
                short cnt=l1.readShort();
                sprites=new short[cnt][];
                for(int row=0,polyPts, length=0;row<cnt;++row)
                {
                    length=((polyPts=l1.readByte())<<(1))+polyPts;
                    sprites[row]=new short[length+6+1];
                    sprites[row][0]=(short)length;
                    for(int g=(1);g<length;g+=3)
                    {
                        sprites[row][g+0]=l1.readByte();
                        sprites[row][g+1]=l1.readShort();
                        sprites[row][g+2]=l1.readShort();
                    }
                    sprites[row][1+length+0]=(short)l1.readByte();
                    sprites[row][1+length+1]=(short)l1.readShort();
                    sprites[row][1+length+2]=(short)l1.readShort();
                    sprites[row][1+length+3]=(short)l1.readShort();
                    sprites[row][1+length+4]=(short)l1.readShort();
                    sprites[row][1+length+5]=(short)l1.readByte();
                }
            }
        }
        catch(IOException e)
        {
        }
    }

    public final void resetObjects()
    {
        ResourceSprite rs;
        for(int i=0;i<objects.length;i+=6)
        {
            rs=ResourceSprite.registry[objects[i]];
            rs.close();
        }
    }

    public final void layout(Painter lo)
    {
        if(!backgroundDrawn)
        {
            screen.showBubbleDefault(caption,screen.width-4,screen.height-4,true,-1);
            backgroundDrawn=true;
        }
        lo.pushState();
        lo.clipTo(0,0,screen.width,screen.height);
        int layerId, typex;
        int layerAmount=layerIds.length;
        for(int RES_BACKGROUND_FONT=0;RES_BACKGROUND_FONT!=2;++RES_BACKGROUND_FONT)
        {
            lo.setColor(0x2D2D2D);
            lo.fillRect(0,0,screen.width,screen.height);
            for(int layer=0;layer<layerAmount;++layer)
            {
                if((layerId=layerIds[layer])!=32767)
                {
                    short[] coords;
                    byte[][] patterns;
                    byte[] cols;
                    coords=layerCoords[layer];
                    patterns=layerPatterns[layer];
                    // each row of the layer sits 8 pixels below the previous one
                    for(int idx=0;idx<coords.length&&coords[idx]!=32767;++idx,layerId+=8)
                    {
                        cols=patterns[idx];
                        typex=coords[idx];
                        for(int j=0,num1,XOffset;;)
                        {
                            if((num1=cols[j]&255)==255) break;
                            XOffset=num1>>3;
                            num1=num1&7;
                            for(int k=(0);k<XOffset;++k)
                            {
                                lo.clipTo(typex,layerId,32,16);
                                lo.drawResource(13,typex,layerId-num1*16,20);
                                lo.restoreState();
                                typex+=32;
                            }
                            ++j;
                        }
                    }
                }
            }
        }
        ResourceSprite sprite;
        for(int i=0;i<objects.length;i+=6)
        {
            (sprite=ResourceSprite.registry[objects[i]]).paintFrame(lo,objects[i+3],objects[i+1],objects[i+2],objects[i+4]==1,objects[i+5]);
        }
        short[] ANIMATION_DATA=ZooResources.animData;
        for(int i=0,length=sprites.length;i<length;++i)
        {
            short[] spr=sprites[i];
            int polyLength=spr[0],srcX,srcY,srcWidth,srcHeight,oy,fy,resource,scale,count;
            for(int k=1;k<polyLength;k+=3)
                lo.drawFrame(26,ANIMATION_DATA,spr[k+1], spr[k+2], spr[k+0]);
            {
                int id=1+polyLength;
                srcX=spr[id+0];
                srcY=spr[id+1];
                srcWidth=spr[id+2];
                srcHeight=spr[id+3];
                oy=spr[id+4];
                fy=spr[id+5];
            }
            // srcX is a bit mask; each set bit selects what is drawn
            for(int itr=srcX,flag=1;itr!=0x0;flag<<=(1),itr>>=1)
            {
                scale=100;
                if((srcX&flag)==0x01)
                {
                    lo.clipTo(srcHeight,oy,24,19);
                    lo.drawResource(0,srcHeight,oy,20);
                    lo.restoreState();
                    continue;
                }
                else if((srcX&flag)==0x04)
                {
                    resource=28;
                }
                else if((srcX&flag)==0x02)
                {
                    resource=35;
                    scale=4;
                }
                else if((srcX&flag)==0x08)
                {
                    resource=1;
                }
                else if((srcX&flag)==0x10)
                {
                    resource=27;
                }
                else if((srcX&flag)==0x20)
                {
                    resource=29;
                    scale=fy;
                }
                else continue;
                if((count=(points.length*scale/50))>points.length)
                    count=points.length;
                for(int k=0;k<count;k+=4)
                {
                    lo.drawResource(resource,points[(k>>1)+0]+srcY,points[(k>>1)+1]+srcWidth,3);
                }
            }
        }
        lo.popState(true);
    }

    public final void paint(Painter lo){}

    public final void onKey(int keyCode){
        if(keyCode==25) return;
        if(keyCode==leftCommand)
        {
            if(screen.showChoiceDialog(null,ZooResources.getString(186)+("\""+caption+"\"?"),6,5,-1)==5)
                screen.queueEvent(4,keyCode);
        }
        else screen.queueEvent(4,keyCode);
    }
}

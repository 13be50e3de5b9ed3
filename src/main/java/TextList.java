import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextList
  extends Widget {

  public final void setText( String string, int i ) {
    lines = ZooMIDlet.wrapText( string, font, textSize, i );
  }

  public final void setText( String string ) {
    setText( string, 2147483647 );
  }

  public final void measure( short[] size ) {
    size[0] = textSize[0];
    size[1] = textSize[1];
  }

  public final void drawContent( Painter p ) {

    int lineHeight = Painter.getFontLineHeight( font );
    int firstLine =  scrollPos[1] / lineHeight;
    int lastLine = 1 + ( lastSize[1] + lineHeight - 1 ) / lineHeight;
    int x = 0;
    int y = 0;
    int width = scrollSize[0] < lastSize[0] ? lastSize[0] : scrollSize[0];
    int height = lastSize[1];
    int dy = 0;
    int step;
    int align0;
    int align1;

    switch( alignment & 3 ) {
      default:
        x = ( width ) >> 1;
        align0 = Graphics.HCENTER;
        break;

      case 0:
        x = 0;
        align0 = Graphics.LEFT;
        break;
    }

    switch( alignment & ( 8 | 4 ) ) {
      case 4:
        y = lastLine * lineHeight;
        dy = -lineHeight;
        firstLine += lastLine - 1;
        step = -1;
        align1 = Graphics.BOTTOM;
        break;

      case 0:
        y = firstLine * lineHeight;
        dy = lineHeight;
        step = 1;
        align1 = Graphics.TOP;
        break;

      default:
        y = ( height - lineHeight ) >> 1;
        dy = 0;
        step = 0;
        align1 = Graphics.TOP;
        break;
    }

    align0 |= align1;

    p.setColor( textColor );
    p.setFont( font );

    int numLines = lines.length;

    for( ; --lastLine >= 0;
         y += dy, firstLine += step ) {
      if( firstLine >= 0 && firstLine < numLines ) {
        ZooMIDlet.drawTextWithColor( p, lines[firstLine], x, y, align0 );
      }
    }
  }

  public final void update() {
    if( lastSize[0] < textSize[0] ) {
      scrollSize[0] = textSize[0];
    } else {
      scrollSize[0] = 0;
    }
    if( lastSize[1] < textSize[1] ) {
      scrollSize[1] = textSize[1];
    } else {
      scrollSize[1] = 0;
    }
    if( dirty ) {
      scrollSize[0] = 0;
      scrollSize[1] = 0;
    }
  }

  public String[] lines;
  public int alignment;
  public short[] textSize = new short[2];
  public int font;
  public int textColor;
  {
    font = 4;
    alignment = 0;
    textColor = 0xFFF4B9;
  }

  public final void onMove( int command ) {

    int oldX = scrollPos[0];
    int oldY = scrollPos[1];
    switch( screen.toGameAction( command ) ) {
      case Canvas.UP:
        command = Canvas.KEY_NUM2;
        break;

      case Canvas.LEFT:
        command = Canvas.KEY_NUM4;
        break;

      case Canvas.RIGHT:
        command = Canvas.KEY_NUM6;
        break;

      case Canvas.DOWN:
        command = Canvas.KEY_NUM8;
        break;
    }

    int lineHeight = Painter.getFontLineHeight( font );
    int dx = lastSize[0];
    int dy = lineHeight * ( lastSize[1] / lineHeight );

    switch( command ) {
      case Canvas.KEY_NUM2:
        oldY -= dy;
        break;

      case Canvas.KEY_NUM4:
        oldX -= dx;
        break;

      case Canvas.KEY_NUM6:
        oldX += dx;
        break;

      case Canvas.KEY_NUM8:
        oldY += dy;
        break;
    }

    if( oldX > textSize[0] - lastSize[0] ) {
      oldX = textSize[0] - lastSize[0];
    }

    if( oldX < 0 ) {
      oldX = 0;
    }

    if( oldY > textSize[1] - lastSize[1] ) {
      oldY = textSize[1] - lastSize[1];
    }

    if( oldY < 0 ) {
      oldY = 0;
    }

    if( oldX != scrollPos[0] || oldY != scrollPos[1] ) {
      setTarget( oldX, oldY );
    }
  }

}

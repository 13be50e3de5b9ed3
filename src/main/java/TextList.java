/*
 * Shows wrapped lines of text and pages through them by key. setText wraps a string into lines and
 * fills textSize. measure reports textSize as the preferred size, and update compares it with the
 * laid-out size to set scroll extents. drawContent draws only the lines visible at the current
 * scroll, aligned by the bits of alignment. onMove moves the scroll target by a whole page,
 * clamped to the text size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextList
  extends Widget {

  /**
   * wrapText is given textSize to store the wrapped size that measure, update and onMove read.
   */
  public final void setText( String string, int maxWidth ) {
    lines = ZooMIDlet.wrapText( string, font, textSize, maxWidth );
  }

  public final void setText( String string ) {
    setText( string, Integer.MAX_VALUE );
  }

  public final void measure( short[] size ) {
    size[0] = textSize[0];
    size[1] = textSize[1];
  }

  public final void drawContent( Painter p ) {

    int lineHeight = Painter.getFontLineHeight( font );
    int firstLine =  scrollPos[1] / lineHeight;
    // One extra line covers a line cut at both edges.
    int lineCount = 1 + ( lastSize[1] + lineHeight - 1 ) / lineHeight;
    int x = 0;
    int y = 0;
    int width = scrollSize[0] < lastSize[0] ? lastSize[0] : scrollSize[0];
    int height = lastSize[1];
    int dy = 0;
    int step;
    int anchor;
    int vAnchor;

    // The low two bits give left alignment when they are zero and centring for any other value.
    switch( alignment & 3 ) {
      default:
        x = ( width ) >> 1;
        anchor = Graphics.HCENTER;
        break;

      case 0:
        x = 0;
        anchor = Graphics.LEFT;
        break;
    }

    // Bit 4 alone draws upward from the bottom of the visible lines, and neither bit draws
    // downward from the first scrolled line. Any other value keeps dy and step at zero, so only
    // line firstLine is drawn, centred vertically.
    switch( alignment & ( 8 | 4 ) ) {
      case 4:
        y = lineCount * lineHeight;
        dy = -lineHeight;
        firstLine += lineCount - 1;
        step = -1;
        vAnchor = Graphics.BOTTOM;
        break;

      case 0:
        y = firstLine * lineHeight;
        dy = lineHeight;
        step = 1;
        vAnchor = Graphics.TOP;
        break;

      default:
        y = ( height - lineHeight ) >> 1;
        dy = 0;
        step = 0;
        vAnchor = Graphics.TOP;
        break;
    }

    anchor |= vAnchor;

    p.setColor( textColor );
    p.setFont( font );

    int numLines = lines.length;

    for( ; --lineCount >= 0;
         y += dy, firstLine += step ) {
      // Indices outside the wrapped lines, such as those past the end of short text, are skipped.
      if( firstLine >= 0 && firstLine < numLines ) {
        ZooMIDlet.drawTextWithColor( p, lines[firstLine], x, y, anchor );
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

  public final void onMove( int key ) {

    int newX = scrollPos[0];
    int newY = scrollPos[1];
    switch( screen.toGameAction( key ) ) {
      case Canvas.UP:
        key = Canvas.KEY_NUM2;
        break;

      case Canvas.LEFT:
        key = Canvas.KEY_NUM4;
        break;

      case Canvas.RIGHT:
        key = Canvas.KEY_NUM6;
        break;

      case Canvas.DOWN:
        key = Canvas.KEY_NUM8;
        break;
    }

    int lineHeight = Painter.getFontLineHeight( font );
    int dx = lastSize[0];
    // Vertical paging moves by the whole lines that fit, so a height of 50 with a lineHeight of 12
    // gives a 48-pixel page.
    int dy = lineHeight * ( lastSize[1] / lineHeight );

    switch( key ) {
      case Canvas.KEY_NUM2:
        newY -= dy;
        break;

      case Canvas.KEY_NUM4:
        newX -= dx;
        break;

      case Canvas.KEY_NUM6:
        newX += dx;
        break;

      case Canvas.KEY_NUM8:
        newY += dy;
        break;
    }

    // Clamping to the text size minus the view keeps the last page flush with the end. The zero
    // clamp comes last, so text shorter than the view stays at 0.
    if( newX > textSize[0] - lastSize[0] ) {
      newX = textSize[0] - lastSize[0];
    }

    if( newX < 0 ) {
      newX = 0;
    }

    if( newY > textSize[1] - lastSize[1] ) {
      newY = textSize[1] - lastSize[1];
    }

    if( newY < 0 ) {
      newY = 0;
    }

    if( newX != scrollPos[0] || newY != scrollPos[1] ) {
      setTarget( newX, newY );
    }
  }

}

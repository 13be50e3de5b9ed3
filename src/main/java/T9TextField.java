/*
 * Edits text by multi-tap keypad entry. Each press of a digit, '*' or '#' becomes a pending key
 * index from 0 to 11. Pressing the same key again cycles charIndex through that key's entry in
 * keyTable. A different key, a getText call, or a frame drawn more than a second after the last
 * press commits the pending character to text. Each press redraws the field: a pending character
 * is highlighted after the text, and otherwise a caret blinks, timed from the last press.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class T9TextField
  extends Widget {

  private String text;
  private int font;
  private int maxLength;
  // pending key
  private int pendingKey;
  // char index
  private int charIndex;
  /**
   * Every key press in onMove sets this and onAction clears it; while it is set, a pending digit
   * key commits as the digit itself.
   */
  private boolean keyHeld;
  // time of previous key press
  private long lastKeyTime;
  // key table
  private String[] keyTable;

  public final void onAction( int key ) {
    keyHeld = false;
  }

  public final void update() {
  }

  public final String getText() {
    commitPending();
    return text;
  }

  /**
   * Keys 10 and 11 always commit their cycled character; -1 means nothing is pending.
   */
  private void commitPending() {
    if( pendingKey >= 0 ) {
      if( !keyHeld || pendingKey > 9 ) {
        text += keyTable[pendingKey].charAt( charIndex );
      } else {
        text += String.valueOf( pendingKey );
      }

      pendingKey = -1;
    }
  }

  public final void onMove( int key ) {
    int newKey = -1;
    if( key >= '0' && key <= '9' ) {
      newKey = key - '0';
    } else if( key == '*' ) {
      newKey = 10;
    } else if( key == '#' ) {
      newKey = 11;
    }

    if( newKey >= 0 ) {
      // A new key is taken only while the text plus any pending character stays below maxLength:
      // with maxLength 5, text "abcd" and a pending key, 4 + 1 is not below 5, so the press is
      // ignored and the pending character stays.
      if( newKey == pendingKey ) {
        // cycle
        charIndex++;
        if( charIndex >= keyTable[newKey].length() ) {
          charIndex = 0;
        }
      } else {
        // new key
        if( text.length() + ( pendingKey >= 0 ? 1 : 0 ) < maxLength ) {
          commitPending();
          pendingKey = newKey;
          charIndex = 0;
        }
      }

      keyHeld = true;
    } else if( screen.toGameAction( key ) == Canvas.LEFT ) {
      // backspace
      if( pendingKey >= 0 ) {
        // Backspace first drops an uncommitted character, and only then removes the last committed
        // one.
        pendingKey = -1;
      } else if( text.length() > 0 ) {
        text = text.substring( 0, text.length() - 1 );
      }
    }

    lastKeyTime = System.currentTimeMillis();

    screen.repaint();
    screen.serviceRepaints();
  }

  public T9TextField( String string, int maxLength ) {
    pendingKey = -1;
    charIndex = 0;

    // keyTable is indexed by key number 0 to 11, so this table must yield twelve entries in that
    // order.
    keyTable =
      ZooMIDlet.wrapText( " 0\n.,-_'@:!?/1\nabcABC2\ndefDEF3\nghiGHI4\njklJKL5\nmnoMNO6\npqrsPQRS7\ntuvTUV8\nwxyzWXYZ9\n*\n#",
                           -1,
                           null,
                           Integer.MAX_VALUE );

    font = 4;

    text = string;
    this.maxLength = maxLength;
  }

  public final void measure( short[] size ) {
    size[0] = (short)Painter.getTextWidth( font, text );
    size[1] = (short)( Painter.getFontLineHeight( font ) + 2 );
  }

  public final void drawContent( Painter p ) {

    int lineHeight = Painter.getFontLineHeight( font );

    int x = 0;

    p.setColor( 0x004C00 );
    p.fillRect( 0, 0, lastSize[0], lineHeight + 2 );

    p.setColor( 0x00BF00 );

    p.setFont( font );

    int textWidth = Painter.getTextWidth( font, text );

    int textX = ( lastSize[0] - textWidth );

    textX >>= 1;

    p.drawString( text,
                   textX,
                   1,
                   Graphics.TOP | Graphics.LEFT );
    x = textWidth + textX;
    if( pendingKey >= 0 ) {
      String string = keyTable[pendingKey];
      string = string.substring( charIndex, charIndex + 1 );
      p.setColor( 0xD0D0D0 );
      p.fillRect( x, 1, Painter.getTextWidth( font, string ), Painter.getFontLineHeight( font ) );
      p.setColor( 0 );
      p.drawString( string,
                     x,
                     1,
                     Graphics.TOP | Graphics.LEFT );
    } else {
      // The caret is drawn during the first half of each second since the last key press.
      if( ( ( System.currentTimeMillis() - lastKeyTime ) % 1000 ) < 500 ) {
        p.setColor( 0xD0D0D0 );
        p.fillRect( x, 1, 2, Painter.getFontLineHeight( font ) );
      }
    }

    // Committing after the text is drawn keeps the pending character highlighted until a frame
    // drawn more than a second after the last press.
    if( (System.currentTimeMillis() - lastKeyTime  ) > 1000 ) {
      commitPending();
    }
  }

}

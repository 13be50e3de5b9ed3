/*
 * Lays out items as a grid of fixed-size cells, drawing the image in items[i][0] centred in each
 * cell and showing the optional text in items[i][1] for the selected cell. measure fits whole
 * columns across the screen width, and update compares the laid-out size with the grid to set
 * scroll extents. drawContent paints only the rows at and below the current vertical scroll.
 * onMove moves selectedIndex by key and scrolls to keep its row in view. lastSelected records that
 * the selected item's text was shown; onMove resets it to -1 when the selection changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ItemGrid
  extends Widget {

  public Object[][] items;
  public TextList detailText;
  public int cellWidth;
  public int cellHeight;

  public int selectedIndex;
  public int lastSelected;
  public int bubbleDuration;
  public boolean wrapAround;
  {
    cellWidth = 32;
    cellHeight = 32;
    lastSelected = -1;
    bubbleDuration = 2000;
    wrapAround = false;
  }

  /**
   * Columns are whole cells that fit the screen width, and rows round up, so a 240-pixel screen
   * with 32-pixel cells and 20 items gives 7 columns, 3 rows and a size of 224 by 96.
   */
  public final void measure( short[] size ) {
    int cols = ( screen.width ) / cellWidth;
    int rows = ( items.length + cols - 1 ) / cols;
    size[0] = (short)( cols * cellWidth );
    size[1] = (short)( rows * cellHeight );
  }

  public final void update() {

    if( lastSize[0] == 0 || lastSize[1] == 0 ) {
      return;
    }

    int cols = lastSize[0] / cellWidth;
    if( cols < 1 ) {
      cols = 1;
    }
    int rows = ( items.length + cols - 1 ) / cols;

    int scrollWidth = ( cols ) * cellWidth ;
    int scrollHeight = rows * cellHeight;

    // A scroll extent is set only on an axis where the grid is larger than the visible size; zero
    // means no scrolling on that axis, and a dirty widget clears both.
    if( lastSize[0] < scrollWidth ) {
      scrollSize[0] = (short)( scrollWidth );
    } else {
      scrollSize[0] = 0;
    }

    if( lastSize[1] < scrollHeight ) {
      scrollSize[1] = (short)( scrollHeight );
    } else {
      scrollSize[1] = 0;
    }

    if( dirty ) {
      scrollSize[0] = 0;
      scrollSize[1] = 0;
    }
  }

  public final void drawContent( Painter p ) {

    if( lastSize[0] <= 0 ) {
      return;
    }

    // One extra row covers rows cut at the top and bottom edges; firstIndex and y start at the row
    // holding the scroll offset, so rows above it are never visited.
    int cols = lastSize[0] / cellWidth;
    int rows = 1 + ( lastSize[1] + cellHeight - 1 ) / cellHeight;
    int firstIndex = cols * ( scrollPos[1] / cellHeight );
    int hwidth = cellWidth >> 1;
    int hheight = cellHeight >> 1;
    int numItems = items.length;
    // Leftover width is shared out as a gap between cells, with half a gap before the first: 240
    // pixels with 7 columns of 32 leave 16, so dx is 2 and x starts at 1.
    int dx = ( lastSize[0] - ( cols * cellWidth ) ) ;

    dx /= cols;

    int x = dx >> 1;
    int y = cellHeight * ( scrollPos[1] / cellHeight );

    int tx = p.getTranslateX();
    int ty = p.getTranslateY();

    for( ; --rows >= 0 && firstIndex < numItems; ) {
      p.pushState();
      for( int i = 0; i < cols && firstIndex < numItems; i++, firstIndex++ ) {
        p.drawImage( items[firstIndex][0],
                     x + hwidth,
                     y + hheight,
                     Graphics.VCENTER | Graphics.HCENTER );
        if( firstIndex == selectedIndex ) {
          p.setColor( 0xFFD95A );
          p.drawRect( x, y, cellWidth - 1, cellHeight - 1 );

          if( items[firstIndex][1] != null ) {
            // The text is shown only after scrolling has reached its target, and only once per
            // selection, because lastSelected then equals selectedIndex until onMove resets it.
            if( scrollPos[1] == targetPos[1] ) {
              if( lastSelected != selectedIndex ) {
                if( detailText != null ) {
                  detailText.setText( (String)items[firstIndex][1],
                                        detailText.lastSize[0] );
                } else {
                  screen.showBubble( (String)items[firstIndex][1],
                                     tx + x + cellWidth - 4,
                                     ty + y + cellHeight - 4,
                                     false,
                                     2,
                                     800,
                                     bubbleDuration );
                }
                lastSelected = selectedIndex;
              }
            }
          }
        }

        x += cellWidth + dx;
      }
      p.popState( true );
      y += cellHeight;
      x = dx >> 1;
    }
  }

  public final void onMove( int key ) {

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

    int cols = lastSize[0] / cellWidth;
    int rows = ( items.length + cols - 1 ) / cols;

    int top = 0;
    int bottom = 0;
    int height = rows * cellHeight;
    switch( key ) {
      case Canvas.KEY_NUM2:
        // Up and down move a whole row only when that row exists, so at the edges the selection
        // keeps its column; left and right step one index and can cross rows.
        if( selectedIndex >= cols ) {
          selectedIndex -= cols;
        }
        break;

      case Canvas.KEY_NUM4:
        selectedIndex--;
        break;

      case Canvas.KEY_NUM6:
        selectedIndex++;
        break;

      case Canvas.KEY_NUM8:
        if( selectedIndex < ( items.length - cols ) ) {
          selectedIndex += cols;
        }
        break;
    }

    int maxItems = items.length;
    // With wrapAround set, the last item falls outside the clamp range below.
    if( wrapAround ) {
      maxItems--;
    }

    if( selectedIndex < 0 ) {
        selectedIndex = 0;
    } else
    if( selectedIndex >= maxItems ) {
      selectedIndex = maxItems - 1;
    }

    // A changed selection resets the bubble timing and clears lastSelected, so drawContent shows
    // the new item's text.
    if( lastSelected != selectedIndex ) {
      screen.resetBubbleTimes();
      lastSelected = -1;
    }

    // The pixel top and bottom of the selected row decide the scroll: it scrolls up to the row's
    // top if the row lies above the view, or down until the row's bottom meets the view's bottom;
    // the result is then clamped to the content height and to zero.
    top = selectedIndex / cols;
    bottom = top + 1;
    top *= cellHeight;
    bottom *= cellHeight;

    if( top < newY ) {
      newY = top;
    } else if( bottom > newY + lastSize[1] ) {
      newY = bottom - lastSize[1];
    }

    if( newY > ( height - lastSize[1] ) ) {
      newY = ( height - lastSize[1] );
    }

    if( newY < 0 ) {
      newY = 0;
    }

    if( newY != scrollPos[1] ) {
      setTarget( scrollPos[0], newY );
    }
  }
}

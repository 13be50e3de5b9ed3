/**
 * Base for screen items shown on the shared GameCanvas. Each item keeps soft key commands that
 * reach the canvas only while it is the current item, and render runs layout before paint; the
 * input and show hooks default to doing nothing.
 */
public abstract class Node
{
  /**
   * Read from ZooMIDlet.canvas at construction, so the canvas must exist before any node is built.
   */
  public GameCanvas screen = ZooMIDlet.canvas;
  public int rightCommand;
  public int leftCommand;
  public Node below;
  public Node above;
  public boolean visible;
  public byte itemType = -1;

  public final void setRightCommand(int val) { 
    if (this.rightCommand == val) return;
    this.rightCommand = val;
    if (this.screen.currentItem == this)
      this.screen.setRightKey(val); 
  }

  public final void setLeftCommand(int val) { 
    if (this.leftCommand == val) return;
    this.leftCommand = val;
    if (this.screen.currentItem == this)
      this.screen.setLeftKey(val); 
  }

  public final void render(Painter g) { layout(g);
    paint(g); }

  public abstract void paint(Painter painter);

  public void layout(Painter g) {
  }
  public void onMove(int key) {
  }

  public void onAction(int action) {
  }

  public void onKey(int key) {
  }

  public void onShow() { }
}

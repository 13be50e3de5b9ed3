public abstract class Node
{
  public GameCanvas screen = ZooMIDlet.canvas;
  public int posX;
  public int posY;
  public Node sibling;
  public Node parent;
  public boolean visible;
  public byte focusSlot = -1;

  public final void setX(int val) { 
    if (this.posX == val) return;
    this.posX = val;
    if (this.screen.currentItem == this)
      this.screen.setRightKey(val); 
  }

  public final void setY(int val) { 
    if (this.posY == val) return;
    this.posY = val;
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

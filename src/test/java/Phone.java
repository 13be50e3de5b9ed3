import org.microemu.app.Headless;

/**
 * Starts the game once per test class on MicroEmulator's headless phone, in the test's own
 * class loader with record stores in memory, and drives it with the phone's keys.
 */
public final class Phone {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  public interface Condition {
    boolean holds();
  }

  private Phone() {
  }

  /** Starts the suite and waits until the MIDlet runs. */
  public static synchronized void start() {
    // The emulator starts once per JVM; later test classes reuse the running MIDlet.
    if (ZooMIDlet.instance == null)
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "ZooMIDlet"});
    waitFor("the MIDlet to start", 20000, new Condition() {
      public boolean holds() {
        return ZooMIDlet.canvas != null;
      }
    });
  }

  /** Starts the suite and waits for the main menu, pressing a key to skip the start-up screens. */
  public static MenuScreen startToMenu() {
    start();
    long deadline = System.currentTimeMillis() + 60000;
    // The menu counts only once the canvas is not busy.
    while (!(ZooMIDlet.canvas.currentItem instanceof MenuScreen) || ZooMIDlet.canvas.busy) {
      if (System.currentTimeMillis() > deadline)
        throw new AssertionError("the main menu did not show");
      if (!ZooMIDlet.gameThread.isAlive()) {
        // MicroEmulator's event queue can fail a Canvas.repaint while the start-up screens spin;
        // the game's thread then ends before anything is loaded, so it is started again
        System.out.println("the game stopped during start-up; starting it again");
        // These are cleared so startApp loads everything and starts its thread again.
        ResourceSprite.loadCount = 0;
        ZooMIDlet.gameThread = null;
        ZooMIDlet.instance.startApp();
      }
      if (ZooMIDlet.canvas.loading)
        ZooMIDlet.canvas.keyPressed('1');
      sleep(20);
    }
    // The pause lets the menu draw before tests press keys.
    sleep(300);
    return (MenuScreen)ZooMIDlet.canvas.currentItem;
  }

  /** Presses and releases a key, then lets the game handle it. */
  public static void press(int keyCode) {
    ZooMIDlet.canvas.keyPressed(keyCode);
    ZooMIDlet.canvas.keyReleased(keyCode);
    settle();
  }

  public static void press(int keyCode, int times) {
    for (int i = 0; i < times; i++)
      press(keyCode);
  }

  /** Waits until the game has taken every queued key and waits for the next in its event loop. */
  public static void settle() {
    waitFor("the game to take its keys", 20000, new Condition() {
      public boolean holds() {
        // An empty queue alone is not enough: it is already empty while the last key is still
        // being handled.
        return GameCanvas.events.isEmpty() && idle();
      }
    });
    // The pause lets effects that follow over later ticks show.
    sleep(250);
  }

  /**
   * Each name is padded with spaces so indexOf matches whole names only; for example, "Key" does
   * not match " onKey ".
   */
  private static final String BUSY = " onKey onMove onAction pushItem removeItem enterBusy exitBusy ";

  /** Whether the game's thread is in its innermost event loop, handling nothing. */
  static boolean idle() {
    StackTraceElement[] stack = ZooMIDlet.gameThread.getStackTrace();
    // The stack is read from the top. If pollEvent comes before any handler, the thread is
    // waiting, even inside a loop nested under a handler.
    for (int i = 0; i < stack.length; i++) {
      String method = stack[i].getMethodName();
      if (method.equals("pollEvent"))
        return true;
      if (BUSY.indexOf(" " + method + " ") >= 0)
        return false;
    }
    // Neither was found, for example during start-up, so the thread is not counted as idle.
    return false;
  }

  /** Waits until the item on top of the screen is of the given class. */
  public static Node waitForItem(final Class kind) {
    waitFor(kind.getName() + " on the screen", 20000, new Condition() {
      public boolean holds() {
        return kind.isInstance(ZooMIDlet.canvas.currentItem) && !ZooMIDlet.canvas.busy && idle();
      }
    });
    sleep(300);
    return ZooMIDlet.canvas.currentItem;
  }

  /** Waits for a list of pictures to choose from and returns it. */
  public static ItemGrid waitForChoice() {
    waitFor("a choice on the screen", 20000, new Condition() {
      public boolean holds() {
        Node item = ZooMIDlet.canvas.currentItem;
        return item instanceof Screen && ((Screen)item).lastChild instanceof ItemGrid && !ZooMIDlet.canvas.busy && idle();
      }
    });
    sleep(300);
    return (ItemGrid)((Screen)ZooMIDlet.canvas.currentItem).lastChild;
  }

  /** The text of the dialog on top of the screen. */
  public static String dialogText() {
    Node item = ZooMIDlet.canvas.currentItem;
    if (!(item instanceof Screen))
      return null;
    StringBuffer text = new StringBuffer();
    for (Widget w = ((Screen)item).firstChild; w != null; w = w.next)
      if (w instanceof TextList)
        for (int i = 0; i < ((TextList)w).lines.length; i++)
          text.append(((TextList)w).lines[i]).append(' ');
    return text.toString();
  }

  /** Waits until the dialog on top of the screen shows the given text. */
  public static void waitForText(final String text) {
    waitFor("\"" + text + "\" on the screen", 20000, new Condition() {
      public boolean holds() {
        String shown = dialogText();
        // Spaces are mapped to newlines on both sides so a text with line breaks matches lines
        // joined by spaces.
        return shown != null && shown.replace(' ', '\n').indexOf(text.replace(' ', '\n')) >= 0 && !ZooMIDlet.canvas.busy && idle();
      }
    });
    sleep(300);
  }

  /**
   * Key k cycles through T9[k]; for example, 'c' is third on key 2, so it takes three presses.
   */
  private static final String[] T9 = {" 0", ".,-_'@:!?/1", "abcABC2", "defDEF3", "ghiGHI4", "jklJKL5", "mnoMNO6", "pqrsPQRS7", "tuvTUV8", "wxyzWXYZ9"};

  /** Types the text into the text field on the screen by repeated presses of the number keys. */
  public static void type(String text) {
    int last = -1;
    for (int i = 0; i < text.length(); i++) {
      int key = 0;
      // Only characters in the table can be typed.
      while (T9[key].indexOf(text.charAt(i)) < 0)
        key++;
      if (key == last)
        sleep(1200);
      press('0' + key, T9[key].indexOf(text.charAt(i)) + 1);
      last = key;
    }
  }

  public static void waitFor(String what, long millis, Condition condition) {
    long deadline = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > deadline) {
        // On time-out, the first 12 frames of every thread are printed before failing.
        java.util.Map stacks = Thread.getAllStackTraces();
        for (java.util.Iterator i = stacks.keySet().iterator(); i.hasNext();) {
          Thread t = (Thread)i.next();
          System.out.println(t);
          StackTraceElement[] trace = (StackTraceElement[])stacks.get(t);
          for (int j = 0; j < trace.length && j < 12; j++)
            System.out.println("    " + trace[j]);
        }
        throw new AssertionError("timed out waiting for " + what);
      }
      sleep(20);
    }
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // An interrupt fails the test.
      throw new AssertionError(e);
    }
  }
}

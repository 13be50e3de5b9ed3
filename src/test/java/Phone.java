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
    if (ZooMIDlet.instance == null)
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "ZooMIDlet"});
    waitFor("the MIDlet to start", 20000, new Condition() {
      public boolean holds() {
        return ZooMIDlet.canvas != null;
      }
    });
  }

  public static void waitFor(String what, long millis, Condition condition) {
    long deadline = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > deadline)
        throw new AssertionError("timed out waiting for " + what);
      sleep(20);
    }
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}

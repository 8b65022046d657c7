package belnorix.util;

/**
 * Sleeps the current thread; an interrupt ends the sleep early, printing its trace by default.
 */
public class SleepUtil {
  public static void sleep(long msec) {
    sleep(msec, true);
  }

  public static void sleep(long msec, boolean printException) {
    try {
      Thread.sleep(msec);
    } catch (InterruptedException e) {
      if (printException) {
        e.printStackTrace();
      }
    }
  }
}

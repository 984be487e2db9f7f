package de.obvetec.util;

import java.text.MessageFormat;

import sun.misc.Perf;

/**
 * This Timer class tries to use sun.misc.Perf if available.
 * 
 * <p>It seams that the time of getMillisFromHighResCounter is not the same as compared by 
 * System.currentMillis() (see timeOffSet). </p>
 * 
 */
public class Timer {
  
  private static ErrorLogger logger = ErrorLogger.getLogger(Timer.class);
  private static Perf perf = null;
  private static long ticksPerSecond = 1;
  private static long timeOffset;

  static {
    // Probes sun.misc.Perf reflectively; any exception leaves perf null and every method falls
    // back to System.currentTimeMillis. The offset to wall time is taken once here, so later drift
    // is not corrected.
    try {
      Class perfClass = Class.forName("sun.misc.Perf");
      perfClass.getMethod("highResFrequency");
      perfClass.getMethod("highResCounter");
      perf = Perf.getPerf();
      ticksPerSecond = perf.highResFrequency();
      logger.info("Use sun.misc.Perf for currentMillis. ticks per second = " + ticksPerSecond);
      /* It seams that the time of getMillisFromHighResCounter is not the same as compared by System.currentMillis().
       * Therefore we calculate an offest value.
       */
      timeOffset = System.currentTimeMillis() - getMillisFromHighResCounter();
    }
    catch (Exception e) {
      logger.info("Class sun.misc.Perf not available, Use System.currentTimeMillis().");
    }
  }
  
  static boolean highResCounter() {
    return perf != null;
  }
  
  /**
   * Returns the elapsed high resolution time in milliseconds since some arbitrary time origin.
   */
  public static long currentMillis() {
    // The origin is arbitrary, so only differences of these values are meaningful.
    if (perf != null) {
      return getMillisFromHighResCounter();
    }
    else
      return System.currentTimeMillis();
  }
  
  /**
   * If {@link #highResCounter()} is true this returns <code>{@link #currentMillis()} + offset</code> 
   * where offset is the
   * difference between {@link #currentMillis()} and {@link System#currentTimeMillis()}. Otherwise this method 
   * is equivalent to {@link System#currentTimeMillis()}.
   */
  public static long currentTimeMillis() {
    if (perf != null) {
      return getMillisFromHighResCounter() + timeOffset;
    }
    else
      return System.currentTimeMillis();
  }

  /**
   * Returns the elapsed high resolution time in microseconds since some arbitrary time origin. If the 
   * underlying VM implementation does not have a possibility of a high resolution time this will 
   * return <code>System.currentTimeMillis() * 1000</code>.
   */
  public static long currentMicros() {
    if (perf != null) {
      return getFractionFromHighResCounter(1000000L);
    }
    else
      return System.currentTimeMillis() * 1000L;
  }

  private static long getMillisFromHighResCounter() {
    // E.g. 10,000,000 ticks per second and a counter of 25,000,000 gives 2500 ms.
    return getFractionFromHighResCounter(1000L);
  }
  
  private static long getFractionFromHighResCounter(long fraction) {
    long currTick = perf.highResCounter();
    // Split calculation to make be an overflow error less possible.
    long fullSeconds = currTick / ticksPerSecond;
    long remainder = currTick % ticksPerSecond;
    // E.g. 3 ticks per second, counter 10, fraction 1,000,000: 3 * 1,000,000 + 1 * 1,000,000 / 3 =
    // 3,333,333.
    return fullSeconds * fraction + remainder * fraction / ticksPerSecond;
  }
  
  /**
   * msg is a MessageFormat pattern whose {0} receives the elapsed millis. A start of 0 or less
   * only returns the current time, which can serve as start for the next call.
   */
  public static long logPeriodInfo(String msg, long start) {
    long end = currentMillis();
    if (start > 0 && logger.isInfoEnabled()) {
      if (msg == null)
        logger.info(Long.toString(end - start));
      else
        logger.info(MessageFormat.format(msg, Long.toString(end - start)));
    }
    return end;
  }

}

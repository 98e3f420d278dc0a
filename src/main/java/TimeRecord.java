/**
 * Plain record of four long time fields and two int counters, with no behaviour.
 */
public final class TimeRecord {

  public long startTime;

  public long endTime;

  public long pausedTime;

  public long elapsed;

  public int sessionCount;

  public int lapCount;
}

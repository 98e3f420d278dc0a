/**
 * Plain mutable record of fourteen public fields: integer counters, a long timestamp and one
 * boolean flag; no behaviour.
 */
public final class SaveData {

  public int level;

  public int score;

  public int lives;

  public int stage;

  public int coins;

  public int health;

  public int ammo;

  public int difficulty;

  public int bestStage;

  public int unlockedCount;

  public long timestamp;

  public int version;

  public boolean completed;

  public int shield;
}

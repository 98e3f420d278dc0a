// Start check for .ci/run: starts the program with the README's headless arguments, waits until a
// painted frame has taken it through loading to the first menu screen, and fails if it never
// gets there or quits on a failure within three seconds.
public class StartCheck {
  public static void main(String[] args) throws Exception {
    org.microemu.app.Headless.main(args);
    // Fifteen seconds for the program to reach its menu, counted from when Headless.main comes
    // back.
    long end = System.currentTimeMillis() + 15000L;
    // State 1 with the canvas made and loading cleared is isMainMenu without its screen test, so
    // the language screen passes too.
    while (!(BitmapFont.gameState == 1 && BitmapFont.mainCanvas != null && !BitmapFont.loading)) {
      if (System.currentTimeMillis() > end) {
        System.err.println("start check: the program never painted its first screen");
        System.exit(1);
      }
      Thread.sleep(50L);
    }
    // destroyApp and quitGame set quitting, so three more seconds give a quitting failure time to
    // show.
    Thread.sleep(3000L);
    if (BitmapFont.quitting) {
      System.err.println("start check: the program quit");
      System.exit(1);
    }
    System.out.println("start check: first screen painted");
    System.exit(0);
  }
}

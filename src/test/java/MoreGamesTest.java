/*
 * Tests the program's more-games screen against the local HTTP server. Method names fix the order,
 * so the r-tests run first, each on a fresh MoreGamesScreen. Then t1 to td run on the one screen s
 * that the program created, and each starts from the state, selection and server pause the
 * previous test left, so none of them can run alone. Private fields are read and written by
 * reflection. Keys and commands go through the display's event thread, so each has been handled
 * before the test looks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

// The more-games screen as the program runs it, in order, with the stand-in server from stubs/;
// then (r*) the rules it rests on, on screens of their own.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {
  /**
   * Shared by every t-test; the r-tests never touch it.
   */
  static MoreGamesScreen s;
  static HttpServer server;
  /**
   * Collects the text of every MicroEmulator message; td looks for the opened link in it.
   */
  static String message = "";

  @BeforeClass
  public static void start() throws Exception {
    server = MoreGamesServer.start(8123);
    Message.addListener((level, title, text, t) -> message += text);
    Host.start();
    // Polish, the program's language the screen lacks.
    for (int i = 0; i < 7; i++) {
      Host.press(-2);
    }
    Host.press(-5);
    assertEquals("pl", BitmapFont.mainCanvas.getLabel());
    s = BitmapFont.moreGames;
  }

  static Field field(String name) throws ReflectiveOperationException {
    Field f = MoreGamesScreen.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /**
   * Checked reflection failures become AssertionError, so get can run inside lambdas given to
   * Host.until, whose BooleanSupplier cannot throw them.
   */
  static Object get(Object o, String name) {
    try {
      return field(name).get(o);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static void set(Object o, String name, Object value) throws Exception {
    field(name).set(o, value);
  }

  // Runs r on the display's event thread, where the keys and the canvas' ticks run, and waits.
  static void onEvents(Runnable r) throws Exception {
    // An array holds the flag because the lambda can capture only an effectively final variable;
    // the test thread polls it until r has run.
    boolean[] done = {false};
    BitmapFont.display.callSerially(() -> {
      r.run();
      done[0] = true;
    });
    Host.until(() -> done[0]);
  }

  static void key(int keyCode) throws Exception {
    // Press and release go in one event-thread call, so both are handled by the time key returns
    // and tests can assert the new state at once.
    onEvents(() -> {
      Globals.canvas.keyPressed(keyCode);
      Globals.canvas.keyReleased(keyCode);
    });
  }

  static void command(String name) throws Exception {
    // Fires a private Command such as backCommand or okCommand with nameBox as the source, as the
    // text box would.
    Command c = (Command) get(s, name);
    onEvents(() -> Globals.canvas.commandAction(c, s.nameBox));
  }

  static void state(int state) throws Exception {
    // Polls, for changes that come from the worker or from a size change rather than from a key.
    Host.until(() -> s.state == state);
  }

  static String text() throws Exception {
    // Joined with spaces, so text wrapped over several lines compares as one string.
    return String.join(" ", (String[]) get(s, "lines"));
  }

  static String items() throws Exception {
    String shown = "";
    // Every item ends with a comma, so the expected lists end with one too.
    for (String[] item : (String[][]) get(s, "itemLines")) {
      shown += String.join(" ", item) + ",";
    }
    return shown;
  }

  /**
   * Paints s straight into a 240 by 320 image on the calling thread; the mask drops alpha so
   * results compare with 0xRRGGBB values.
   */
  static int pixel(int x, int y) {
    Image frame = Image.createImage(240, 320);
    s.paint(frame.getGraphics());
    int[] rgb = new int[1];
    frame.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  /**
   * Each group prints its first element, then a colon and the rest comma-separated if it has more;
   * {"action","g1","g2"} and {"solo"} give "action:g1,g2 solo".
   */
  static String groups(MoreGamesScreen m) throws Exception {
    String shown = "";
    for (String[] group : (String[][]) get(m, "groups")) {
      shown += group[0] + (group.length > 1 ? ":" : "");
      for (int i = 1; i < group.length; i++) {
        shown += group[i] + (i < group.length - 1 ? "," : "");
      }
      shown += " ";
    }
    return shown.trim();
  }

  @Test
  public void t1_loadingBarWhileTheWorkerRunsInitScreen() throws Exception {
    Host.press(-2);
    Host.press(-2);
    Host.press(-2);
    assertEquals("More games", BitmapFont.itemText(BitmapFont.items[BitmapFont.selection]));
    // What the menu's "More games" does.
    assertTrue(s.start(null));
    assertEquals(0, s.state);
    // A pixel in the bar's area that is not white shows the loading bar painted while state is
    // still 0.
    assertNotEquals(0xffffff, pixel(31, 155));
    Globals.canvas.screen = s;
    Globals.canvas.showScreen(Globals.canvas);
    // The wait ends once the canvas is shown and the worker has moved state past 0.
    Host.until(() -> Globals.canvas.isShown() && s.state != 0);
  }

  @Test
  public void t2_languageListWhenTheProgramsLanguageIsNotAmongTheScreens() throws Exception {
    // With the program set to pl, t1 ends on the language list. One step down picks Français, sets
    // Globals.language to fr and opens the first group.
    assertEquals(1, s.state);
    assertEquals("English,Français,Italiano,Deutsch,Español,Português,Nederlands,", items());
    key(-2);
    key(-5);
    assertEquals("fr", Globals.language);
    assertEquals(2, s.state);
    assertEquals("Jeux d'action", text());
  }

  @Test
  public void t3_groupListHasIconsSharedAndSupportItemsAndMovesBetweenGroups() throws Exception {
    // Entries carry 24-pixel icons and the Nouveaux jeux item has none; in the puzzle group,
    // reached by right, the support item Aide réflexion has one.
    assertEquals("Turbo Track,Night Rally,Stunt Park,Nouveaux jeux,", items());
    Image[] icons = (Image[]) get(s, "itemIcons");
    assertEquals(24, icons[2].getWidth());
    assertNull(icons[3]);
    key(-4);
    assertEquals("Block Drop,Word Maze,Aide réflexion,", items());
    assertNotNull(((Image[]) get(s, "itemIcons"))[2]);
    key(-4);
    // The single entry opens as a preview.
    assertEquals(3, s.state);
    assertEquals("Racing Cup", ((String[]) get(s, "lines"))[0]);
    // Right from that preview wraps to the first group, and left from there comes back to the same
    // preview, so the one-entry group holds its place in the cycle of groups.
    key(-4);
    assertEquals("Jeux d'action", text());
    key(-3);
    assertEquals(3, s.state);
    key(-4);
    assertEquals(2, s.state);
  }

  @Test
  public void t4_previewShowsImageScrollingTextOtherEntriesAndTheLinkBox() throws Exception {
    // OK on Turbo Track opens its preview: a 160-pixel image, the hint, and text long enough to
    // scroll, so one step down sets firstLine to 1.
    key(-5);
    assertEquals(3, s.state);
    assertEquals(160, ((Image) get(s, "previewImage")).getWidth());
    assertEquals("Appuyez sur OK pour l'obtenir", String.join(" ", (String[]) get(s, "infoLines")));
    assertTrue(text().startsWith("Turbo Track Foncez"));
    assertTrue((Boolean) get(s, "canScrollDown"));
    key(-2);
    assertEquals(1, get(s, "firstLine"));
    // Right moves to the group's next entry without going back to the list; Night Rally shows
    // placeholderImage.
    key(-4);
    assertSame(s.placeholderImage, get(s, "previewImage"));
    assertTrue(text().startsWith("Night Rally"));
    key(-3);
    assertTrue(text().startsWith("Turbo Track"));
  }

  @Test
  public void t5_staticLinkScreen() throws Exception {
    set(s, "adsMode", "static");
    // static is set only around this one OK, so later tests see wap again; the link text shows the
    // server's host and port.
    key(-5);
    set(s, "adsMode", "wap");
    assertEquals(5, s.state);
    assertEquals("Visitez 127.0.0.1:8123/mg/ avec le navigateur du téléphone pour plus de jeux.", text());
    key(-7);
    assertEquals(3, s.state);
  }

  @Test
  public void t6_landscapeNoticeAndBack() throws Exception {
    Host.resize(320, 240);
    // state() waits because the size change reaches the screen through the device, not through a
    // key.
    state(6);
    assertEquals("Remettez le téléphone droit pour continuer.", text());
    Host.resize(240, 320);
    state(3);
    assertTrue(text().startsWith("Turbo Track"));
  }

  @Test
  public void t7_confirmationThenTheUpdateMergesNewEntries() throws Exception {
    // Back to the list, then three steps down reach the fourth item, Nouveaux jeux. The first OK
    // asks first (state 9), and the second OK fetches the update.
    key(-7);
    for (int i = 0; i < 3; i++) {
      key(-2);
    }
    key(-5);
    assertEquals(9, s.state);
    assertTrue(text().startsWith("Ceci se connecte"));
    key(-5);
    state(2);
    // The fetched Drift King goes ahead of the entries already listed.
    assertEquals("Drift King,Turbo Track,Night Rally,Stunt Park,Nouveaux jeux,", items());
  }

  @Test
  public void t8_textThenPreviewImageFromTheServer() throws Exception {
    // Three steps down now reach Stunt Park, the fourth item since Drift King was added.
    for (int i = 0; i < 3; i++) {
      key(-2);
    }
    key(-5);
    state(3);
    assertTrue(text().startsWith("Stunt Park Jump the ramps"));
    // The text shows first while the preview bytes are still arriving into index 5 of the entry;
    // state stays 3 until the image is built at 160 pixels.
    Host.until(() -> ((Object[]) s.entries.get("g3"))[5] instanceof byte[]);
    state(3);
    Host.until(() -> get(s, "previewImage") != null && ((Image) get(s, "previewImage")).getWidth() == 160);
  }

  @Test
  public void t9_aHeldKeySkipsASlowDownload() throws Exception {
    // Back, right to the puzzle group and down to Word Maze, whose download the 3000 ms pause
    // spreads out.
    key(-7);
    key(-4);
    key(-2);
    MoreGamesServer.pause = 3000;
    key(-5);
    assertEquals(8, s.state);
    TransitionThread worker = (TransitionThread) get(s, "worker");
    // Waits until the request for g5's text is partly through, so the bar has something to fill.
    Host.until(() -> worker.pendingUrl.contains("g5.txt") && worker.progressDone > 0);
    assertTrue(worker.progressDone < worker.progressTotal);
    // The bar's filled left end.
    assertEquals(0x30a030, pixel(31, 145));
    // OK held for 600 ms drops the download and returns to the list, leaving g5's text empty.
    onEvents(() -> Globals.canvas.keyPressed(-5));
    Thread.sleep(600L);
    onEvents(() -> Globals.canvas.keyReleased(-5));
    assertEquals(2, s.state);
    assertEquals("", ((Object[]) s.entries.get("g5"))[2]);
    // The dropped request's late answer.
    Host.until(() -> s.pendingAnswer == 2);
    MoreGamesServer.pause = 0;
  }

  @Test
  public void ta_aLateAnswerIsNotTakenForTheNextRequest() throws Exception {
    // OK on the same entry again. After 300 ms the 1000 ms answer is still coming, and the preview
    // that follows shows Word Maze's own text, not the answer t9 dropped.
    MoreGamesServer.pause = 1000;
    key(-5);
    Thread.sleep(300L);
    assertEquals(8, s.state);
    state(3);
    assertTrue(text().startsWith("Word Maze Find the words"));
    // Waits for the preview bytes too, so no transfer is still running when the pause goes back to
    // 0.
    Host.until(() -> ((Object[]) s.entries.get("g5"))[5] instanceof byte[]);
    MoreGamesServer.pause = 0;
  }

  @Test
  public void tb_errorWhenTheServerIsDown() throws Exception {
    // Back, then left to the action group; with the server stopped, OK on the selected entry ends
    // in the error screen, state 14.
    key(-7);
    key(-3);
    server.stop(0);
    key(-5);
    state(14);
    assertEquals("Le serveur est injoignable. Réessayez plus tard.", text());
    key(-7);
    assertEquals(2, s.state);
    // Restarted on the same port for tc and td.
    server = MoreGamesServer.start(8123);
  }

  @Test
  public void tc_infoNameBoxSendingAndResult() throws Exception {
    // Right to the puzzle group and OK open a preview; key 48, the 0 key, opens the info screen,
    // which shows the entry's page link.
    key(-4);
    key(-5);
    assertEquals(3, s.state);
    key(48);
    assertEquals(13, s.state);
    assertTrue(text().contains("http://127.0.0.1:8123/mg/g4.html"));
    key(-5);
    // Polled, as the switch to nameBox is not relied on to be done when key returns.
    Host.until(() -> BitmapFont.display.getCurrent() == s.nameBox);
    command("backCommand");
    assertEquals(3, s.state);
    Host.until(() -> BitmapFont.display.getCurrent() == Globals.canvas);
    key(48);
    key(-5);
    // A number typed into nameBox is sent by okCommand: state 11 while sending, and 12 once the
    // server has answered.
    s.nameBox.setString("5551234");
    command("okCommand");
    assertEquals(11, s.state);
    state(12);
    assertEquals("Votre message a été envoyé.", text());
    key(-7);
    assertEquals(3, s.state);
  }

  /**
   * Named td so it runs last of all: its final OK makes the program quit.
   */
  @Test
  public void td_linkScreenOpensTheUrlThroughTheProgram() throws Exception {
    // An entry with no text and no preview opens its link screen straight from the list.
    key(-7);
    // The entry's text (index 2) and preview (index 5) are saved, blanked for the first OK, and
    // put back before the next one.
    Object[] g4 = (Object[]) s.entries.get("g4");
    Object text = g4[2];
    Object preview = g4[5];
    g4[2] = "";
    g4[5] = null;
    key(-5);
    assertEquals(4, s.state);
    assertEquals(g4[3], get(s, "pendingUrl"));
    key(-7);
    assertEquals(2, s.state);
    g4[2] = text;
    g4[5] = preview;
    // Once restored, the entry opens its preview first, and a second OK goes on to the link
    // screen.
    key(-5);
    key(-5);
    assertEquals(4, s.state);
    assertTrue(text().startsWith("Appuyez sur OK pour ouvrir"));
    key(-5);
    // The program's openUrl asks the device and quits.
    assertTrue(BitmapFont.quitting);
    Host.until(() -> message.contains("http://127.0.0.1:8123/mg/g4.html"));
  }

  /**
   * A fresh screen holds g3 and g5, which are not local. With remoteEnabled off, loadEntries
   * rebuilds entries and groups from scratch and drops them, keeping every group.
   */
  @Test
  public void r1_withoutRemoteModeOnlyLocalEntriesAndTheirGroupsStay() throws Exception {
    MoreGamesScreen m = new MoreGamesScreen();
    assertEquals("action:g1,g2,g3 puzzle:g4,g5 solo", groups(m));
    m.remoteEnabled = false;
    m.entries = null;
    set(m, "groups", null);
    m.loadEntries();
    assertEquals("action:g1,g2 puzzle:g4 solo", groups(m));
    assertNull(m.entries.get("g3"));
  }

  /**
   * The entries map also holds the groups' sources under the group names; with action and puzzle
   * removed, only solo is left in the order.
   */
  @Test
  public void r2_groupsFollowTheOrderSettingLessMissingSources() throws Exception {
    MoreGamesScreen m = new MoreGamesScreen();
    m.entries.remove("action");
    m.entries.remove("puzzle");
    set(m, "groups", null);
    m.loadEntries();
    assertEquals("solo", groups(m));
  }

  /**
   * An update record with the id twice, empty text at index 2, the link at index 3 and the local
   * flag at index 7.
   */
  static Object[] record(String id, String url, String local) {
    return new Object[] {id, id, "", url, "", "", "0", local};
  }

  @Test
  public void r3_mergeKeepsLocalEntriesAndTheSelectedSource() throws Exception {
    MoreGamesScreen m = new MoreGamesScreen();
    set(m, "selectedSource", 0);
    Object[] g1 = (Object[]) m.entries.get("g1");
    Object[] g3 = (Object[]) m.entries.get("g3");
    g3[5] = new byte[1];
    // The order names zz, which has no source, and leaves solo out. The new lists put n1 and g3
    // ahead of action's existing g1 and g2, and g4 follows puzzle's g5.
    m.mergeEntries(new Object[] {record("n1", "http://n1", "0"), record("g1", "http://x", "0"),
        record("g3", "", "0"), record("n2", "http://n2", "1")}, null, "puzzle,zz,action",
        new Object[] {"action,n1,g3,n2", "puzzle,g5"});
    assertEquals("puzzle:g5,g4 action:n1,g3,g1,g2", groups(m));
    // action was selected at index 0 and is now second, so selectedSource follows it to 1.
    assertEquals(1, get(m, "selectedSource"));
    // g1 stays the same local record despite the update's own g1. g3 is replaced but keeps its old
    // link, because the new one is empty, and it keeps its preview bytes.
    assertSame(g1, m.entries.get("g1"));
    Object[] g3New = (Object[]) m.entries.get("g3");
    assertNotSame(g3, g3New);
    assertEquals(g3[3], g3New[3]);
    assertSame(g3[5], g3New[5]);
    // n2, flagged local in the update, is not taken in.
    assertNull(m.entries.get("n2"));
    // An order without the selected source keeps the groups and selects the first.
    m.returnState = 0;
    // With no records and only solo in the order, the groups stay and returnState is set to 2.
    m.mergeEntries(null, null, "solo", new Object[0]);
    assertEquals("puzzle:g5,g4 action:n1,g3,g1,g2", groups(m));
    assertEquals(0, get(m, "selectedSource"));
    assertEquals(2, m.returnState);
  }
}

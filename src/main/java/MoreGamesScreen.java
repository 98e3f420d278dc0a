/*
 * Runs a catalogue of other games on a 240x320 canvas as a small numbered state machine: setState
 * builds the layout for a state, paint draws it, update advances timers and reacts to results on
 * each tick, and handleKey moves between states. Records live in the entries Hashtable, keyed by
 * id, and groups lists for each source its own id followed by the ids of its child entries; nearly
 * every screen reads both through selectedSource and selectedEntry. The constructor reads the
 * configuration and calls loadEntries. start creates the TransitionThread worker and shows a load
 * bar, and initScreen, which dereferences that worker, then loads images and fonts and opens
 * either the language list or the first source. Results from outside arrive through mergeEntries,
 * updateMatch, setPendingChoice and the public pending fields, and stop releases everything and
 * parks the screen in state 15.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MoreGamesScreen extends BaseScreen
{
  /**
   * Choice result for the advanced-mode submission: -1 means none, and state 11 sets it to 0
   * before submitting. update leaves state 11 for state 12 only once it becomes positive, and
   * state 12 has a message only for 1 and 2.
   */
  private int pendingChoice = -1;
  
  /**
   * True only when adsMode is not "off" and loadEntries produced at least one group; start refuses
   * to run otherwise.
   */
  public boolean moreGamesEnabled;
  private int padding;
  /**
   * Font indexes use 0 to mean "not chosen yet", so initScreen picks each one only once, and stop
   * resets both to force a new pick.
   */
  private byte titleFontIndex = 0;
  private byte fontIndex = 0;
  /**
   * Milliseconds counted in state 11, in steps of 100 per update, used to advance shiftStep.
   */
  private int shiftTimer;
  /**
   * stop clears the worker's URL and running flag while holding this monitor, then calls notify on
   * it before halting the worker.
   */
  private final Object lock = new Object();
  /**
   * Index into groups of the source on screen; -1 until the first nextSource or previousSource
   * call, which wraps it to a valid index.
   */
  private int selectedSource = -1;
  /**
   * Column within groups[selectedSource]: 0 is the source record itself (a single entry), and 1
   * and up are its children, so in the list selectedEntry is selectedItem + 1.
   */
  private int selectedEntry = 0;
  /**
   * Direction of the last source change. While either flag is set in state 3, left/right keys
   * change source instead of cycling children, and a preview with nothing to show keeps moving in
   * that direction.
   */
  private boolean movingNext = true, movingPrev = false;
  /**
   * Each record is an Object[]. From their use here: field 1 is the title, 2 the description (null
   * when absent), 3 a URL, 4 an icon path later replaced by its Image, 5 the preview cache, 6 "1"
   * for a single entry rather than a group, and 7 "1" for a local entry.
   */
  public Hashtable entries; //All entries
  /**
   * URL that the link screen (state 4) opens when select is pressed there.
   */
  private String pendingUrl;
  private Command okCommand;
  private Command backCommand;
  /**
   * Set in the constructor only when a server URL and partner id are both configured; it decides
   * whether non-local records are loaded and whether missing previews are marked for fetching.
   */
  public boolean remoteEnabled = false;
  private String serverUrl = null;
  private String partnerId = null;
  private TransitionThread worker;
  private boolean pendingRedraw;
  private int frameCount;
  private int tickCount;
  /**
   * Row x is {sourceId, childId...}; a single-entry source has length 1, and a group keeps only
   * children present in entries.
   */
  private String groups[][];//Groups of sources
  public TextBox nameBox;
  /**
   * Enables the number entry, submission and result states 10 to 13, plus the extra message frame
   * on the preview.
   */
  private boolean hasAdvancedMode = true;
  /**
   * shiftStep cycles 0 to 3; pulseOffset is shiftStep times stepWidth (the width of "." in the
   * title font), which makes the state 11 prompt creep sideways.
   */
  private int shiftStep;
  private int stepWidth;
  private int pulseOffset;
  private int labelWidth;
  private String promptText;
  /**
   * listTop, boxWidth and boxHeight place the advanced-mode message frame drawn under the preview
   * image.
   */
  private int listTop;
  private int boxWidth;
  private int boxHeight;
  private int boxXs[];
  private String boxLines[];
  /**
   * Set once the user accepts the confirmation in state 9; after that, states 7 and 8 are entered
   * without asking again. stop clears it.
   */
  private boolean confirmed = false;
  /**
   * List checked with Globals.contains against source ids; a matching source loads even with no
   * children and gets the extra shared row in its list.
   */
  private String userB;
  /**
   * Extra rows appended after the children in the group list, shared first, then support;
   * handleKey finds them by their position from the end.
   */
  private boolean hasSharedEntry;
  private boolean hasSupportEntry;
  /**
   * Blinking box over the bottom of the preview image that prompts the user to open the link;
   * infoLines are wrapped once and kept until stop.
   */
  private String infoLines[];
  private int editTop;
  private int editWidth;
  private int editHeight;
  private int infoXs[];
  /**
   * True when select on the preview can open a link: the record has a URL and, in static mode,
   * linkUrl is non-empty.
   */
  private boolean hasBody;
  /**
   * showCursor flips every 9 updates and gates drawing of the info box, making it blink.
   */
  private boolean showCursor = false;
  private int ticks = 0;
  /**
   * Per-row layout of the list states: wrapped text, text x, row height (at least the tallest
   * icon) and optional icon.
   */
  private String[][] itemLines;
  private Image itemIcons[];
  private int itemXs[];
  private int[] itemHeights;
  private int selectedItem;
  /**
   * Index of the topmost row drawn; selectNextItem and the up key move it to keep the selection
   * inside viewTop..viewBottom.
   */
  private int firstVisibleItem;
  private int viewBottom;
  private int viewTop;
  private int textY;
  /**
   * Shared by all text states. In the list they hold the title, in the preview the title plus
   * description, and in message states the message. In the preview lineXs covers only the title
   * lines, which are centred; later lines are drawn left-aligned.
   */
  private int[] lineXs;
  private String[] lines;
  private int textWidth;
  /**
   * Used as a width, not an edge: the text box spans boxLeft - toAdd to boxLeft - toAdd +
   * boxRight.
   */
  private int boxRight;
  private int boxTop;
  private int boxBottom;
  private int boxLeft;
  /**
   * Scroll window over lines: firstLine is the first row drawn, visibleLines the number that fit,
   * and lineY the y of the first row.
   */
  private int firstLine;
  private int visibleLines;
  private int lineY;
  private int itemGap;
  private int lineGap;
  private int contentTop;
  private int contentHeight;
  /**
   * lineHeight is the pixel size of the title font and fontHeight that of the body font; both come
   * from Globals.canvas.sizes.
   */
  private int lineHeight;
  private int fontHeight;
  private int marginX;
  private int iconX;
  private int iconWidth;
  private int iconHeight;
  private boolean canScrollUp;
  private boolean canScrollDown;
  private boolean scrollable;
  /**
   * State to go back to when a sub-screen ends; also saved before the landscape screen (state 6)
   * takes over.
   */
  public byte returnState;
  /**
   * State to enter after the confirmation (state 9) or the information screen (state 13) is
   * accepted.
   */
  public byte pendingState = -1;
  /**
   * pendingCheck and pendingAnswer are never set to a non-negative value in this class. update
   * acts on a pair only when pendingCheck matches the current state (0 for 7, 1 for 8, 2 for 3),
   * then resets both to -1.
   */
  public byte pendingCheck = -1;
  public byte pendingAnswer = -1;
  private Image arrowImage;
  private Image softKeyLeftImage;
  private Image softKeyRightImage;
  private Image scrollArrowImage;
  /**
   * blinkOn flips every 5 updates and makes arrows and scroll cues bob by a few pixels.
   */
  private boolean blinkOn = false;
  private int blinkCounter = 0;
  /**
   * arrowImage holds two frames side by side, each arrowHalfWidth wide: the left half is drawn at
   * the left edge and the right half at the right edge.
   */
  private int arrowHalfWidth;
  private int arrowHeight;
  private int arrowSize;
  /**
   * scrollArrowImage holds two frames stacked, each scrollArrowHeight tall: the top one is drawn
   * as the "up" cue and the bottom one as the "down" cue.
   */
  private int scrollArrowWidth;
  private int scrollArrowHeight;
  public  Image cornerImage;
  public  Image barImage;
  public  Image placeholderImage;
  public  Image frameCornerImage;
  public  Image selectedFrameImage;
  /**
   * cornerImage and frameCornerImage are squares of twice these half sizes; each quadrant is drawn
   * as the matching corner of a box.
   */
  private int cornerHalf;
  private int frameHalf;
  /**
   * barImage is a strip of seven tiles, each tileWidth wide: tiles 0 to 2 draw the empty track,
   * tiles 3 to 6 the filled part.
   */
  private int tileWidth;
  private int tileHeight;
  private Image previewImage;
  private int previewX;
  private int previewY;
  private int previewBoxX;
  private int previewBoxY;
  private int previewBoxWidth;
  private int previewBoxHeight;
  /**
   * selectedMatches is true when the record named in the last updateMatch call is the one on
   * screen; it gates progress drawing and the state 3 answer in update.
   */
  private boolean selectedMatches;
  private boolean previewLoading;
  private int softKeyLeftX;
  private int softKeyRightX;
  private int screenBottom;
  private int arrowY;
  private int arrowCenterX;
  /**
   * Normalised to exactly "wap", "static" or "off"; "static" replaces the link screen with a text
   * screen showing linkUrl.
   */
  private String adsMode;
  private String linkUrl = null;

  /**
   * Fills entries and groups lazily; both stay untouched while non-null, so the work runs again
   * only after stop has set them to null.
   */
  public final void loadEntries()
  {
    // The user list is read once, and only in remote mode.
    if (remoteEnabled && (userB == null))
    {
      userB = (String) Globals.canvas.convertText(Globals.getValue(25, true)); //User B
      if (userB != null) userB = userB.trim();
    }
    if (entries == null)
    {
      entries = new Hashtable();
      // Table 1 holds single entries. An empty description becomes null and field 3 is converted;
      // without remote mode only records marked local ("1" in field 7) are kept.
      Object[] t = Globals.loadTable(1, "/gs_moregames.bin", "common");
      for (int j = 0; j < t.length; j++)
      {
        Object[] record = (Object[])t[j];
        if ("".equals(record[2])) record[2] = null;
        record[3] = Globals.canvas.convertText(record[3]);
        if (remoteEnabled || "1".equals(record[7])) entries.put(record[0], record);
      }
      // Table 2 holds groups. It is loaded after table 1 because a group is kept only if it is in
      // the user list or at least one of its listed children is already in entries.
      Object[] t2 = Globals.loadTable(2, "/gs_moregames.bin", "common");
      for (int j = 0; j < t2.length; j++)
      {
        Object[] record = (Object[])t2[j];
        if ("".equals(record[2])) record[2] = null;
        record[3] = Globals.canvas.convertText(record[3]);
        String key = (String)Globals.getValue(41, true);
        // The child list of a group is a configuration value whose key is the value under 41
        // followed by the group id, split on commas.
        String childsStr = (String)Globals.canvas.convertText(key + record[0]);
        Vector childs = new Vector();
        if (childsStr != null)
        {
          Vector tmp = Globals.splitList(childsStr, ',');
          for (int k = 0; k < tmp.size(); k++)
          {
            if (entries.containsKey(tmp.elementAt(k))) childs.addElement(tmp.elementAt(k));
          }
        }
        //UserList or group is not empty
        if ((Globals.contains(userB, (String) record[0])) || (childs.size() > 0)) entries.put(record[0], record);
      }
    }
    // Sources come from a comma list; ids not in entries are dropped, so groups can end up empty.
    // When the list itself is missing, groups stays null and moreGamesEnabled becomes false.
    if (groups == null)//Create sources groups if needed
    {
      String entriesStr = (String)Globals.canvas.convertText(Globals.getValue(40, true));
      if (entriesStr != null)
      {
        Vector tmp = Globals.splitList(entriesStr, ',');
        int k = 0;
        while (k < tmp.size())//Remove missing entries
        {
          if (!entries.containsKey(tmp.elementAt(k))) tmp.removeElementAt(k);
          else k++;
        }
        for(int x=0;x<tmp.size();x++)
        {
          if(!entries.containsKey(tmp.elementAt(x))) tmp.removeElementAt(x);
        }
        groups = new String[tmp.size()][];
        for(int x=0;x<tmp.size();x++)
        {
          String id = (String)tmp.elementAt(x);
          Object[] entry = (Object[])entries.get(id);
          // Example: source list "a,g" where "a" is single and g's children are "x,y" with only x
          // loaded gives groups {{"a"},{"g","x"}}. A group whose children are all missing becomes
          // {"g"}.
          if ("1".equals(entry[6]))//Not a group
          {
            groups[x] = new String[1];
            groups[x][0] = id;
          }
          else//It is a group
          {
            String key = (String)Globals.getValue(41, true);
            String s = (String)Globals.canvas.convertText(key + id);
            Vector childs = new Vector();
            if (s != null)//Get group's childs
            {
              Vector childIds = Globals.splitList(s, ',');
              for (int y = 0; y < childIds.size(); y++)
              {
                if (entries.containsKey(childIds.elementAt(y)))//If the id is found, keep it
                {
                  childs.addElement(childIds.elementAt(y));
                }
              }
            }
            groups[x] = new String[childs.size() + 1];//Add childs to source array
            groups[x][0] = id;
            for (int y = 0; y < childs.size(); y++)
            {
              groups[x][y + 1] = (String)childs.elementAt(y);
            }
          }
        }
      }
    }
    return;
  }

  /**
   * Reads the ads mode, server and partner settings, then loads entries; the same loadEntries call
   * later reuses what this one built.
   */
  public MoreGamesScreen()
  {
    String s = (String)Globals.getValue(38, true);//Static or WAP
    adsMode = (String)Globals.canvas.codec.convert(s);
    // The mode is compared without regard to case, so "WAP" becomes "wap"; empty or unknown values
    // become "off".
    if ((adsMode == null) || (adsMode.length() == 0)) adsMode = "off";
    else
    {
      if ("wap".toLowerCase().equals(adsMode.toLowerCase())) adsMode = "wap";
      else if ("static".toLowerCase().equals(adsMode.toLowerCase())) adsMode = "static";
      else adsMode = "off";
    }
    String srvStr = null;
    if ((srvStr = (String)Globals.getValue(43, true)) != null) serverUrl = (String)Globals.canvas.codec.convert(srvStr);
    partnerId = (String)Globals.canvas.codec.convert((String)Globals.getValue(39, true));
    // Remote mode needs a server URL that is not blank and not "off" (any case) and a non-empty
    // partner id; otherwise serverUrl is cleared.
    if ((serverUrl == null) || (serverUrl.trim().length() == 0) || (serverUrl.toLowerCase().equals("off".toLowerCase())) || (partnerId == null) || (partnerId.length() == 0))
    {
      serverUrl = null;
      remoteEnabled = false;
    }
    else remoteEnabled = true;

    loadEntries();
    moreGamesEnabled = (!("off".equals(adsMode)) && (groups != null) && (groups.length > 0));
    String ed = (String)Globals.getValue(28, true);
    String mode = null;
    // Advanced mode is on only when the configured value is "Y" or "y".
    if (((mode = (String)Globals.canvas.codec.convert(ed)) != null) && ("Y".toLowerCase().equals(mode.toLowerCase()))) this.hasAdvancedMode = true;//Advanced mode on!
    else this.hasAdvancedMode = false;
    linkUrl = (String)Globals.canvas.convertText(Globals.getValue(23, true));
  }  

  /**
   * Each tickCount++ below is one of the thirteen steps that frameCount, set by start, expects, so
   * the state 0 load bar fills as this method proceeds. An exception at any point abandons the
   * rest silently through the outer catch.
   */
  public final void initScreen()
  {
    loadEntries();
    tickCount++;
    try
    {
      // The preview size is "WxH", e.g. "200x150" gives width 200 and height 150; a malformed
      // value keeps the previous numbers.
      String previewSize = (String)Globals.getValue(34, true);
      try
      {
        previewBoxWidth = Integer.parseInt(previewSize.substring(0, previewSize.indexOf('x')));
        previewBoxHeight = Integer.parseInt(previewSize.substring(previewSize.indexOf('x') + 1, previewSize.length()));
      }
      catch (Exception e){}
      tickCount++;
      if (arrowImage == null) arrowImage = (Image)Globals.getValue(44, true);
      // Images are fetched only when not already held; stop clears them so a later start fetches
      // them again.
      arrowHalfWidth = arrowImage.getWidth() / 2;
      arrowHeight = arrowImage.getHeight();
      tickCount++;
      if (scrollArrowImage == null) scrollArrowImage = (Image)Globals.getValue(37, true);
      scrollArrowWidth = scrollArrowImage.getWidth();
      scrollArrowHeight = scrollArrowImage.getHeight() / 2;
      tickCount++;
      if (softKeyLeftImage == null) softKeyLeftImage = (Image)Globals.getValue(30, true);
      tickCount++;
      if (softKeyRightImage == null) softKeyRightImage = (Image)Globals.getValue(31, true);
      tickCount++;
      if (frameCornerImage == null)
      {
        frameCornerImage = (Image)Globals.getValue(27, true);
        frameHalf = frameCornerImage.getWidth() / 2;
      }
      tickCount++;
      if (selectedFrameImage == null) selectedFrameImage = (Image)Globals.getValue(24, true);
      tickCount++;
      if (cornerImage == null)
      {
        cornerImage = (Image)Globals.getValue(42, true);
        cornerHalf = cornerImage.getWidth() / 2;
      }
      tickCount++;
      // The soft-key area is as tall as the taller soft-key image, e.g. 24 pixels gives
      // screenBottom 296; the right key is aligned to the right edge.
      int softKeyHeight = softKeyLeftImage.getHeight() > softKeyRightImage.getHeight() ? softKeyLeftImage.getHeight() : softKeyRightImage.getHeight();
      int softKeyWidth = softKeyLeftImage.getWidth() > softKeyRightImage.getWidth() ? softKeyLeftImage.getWidth() : softKeyRightImage.getWidth();
      screenBottom = 320 - softKeyHeight;
      softKeyLeftX = 0;
      softKeyRightX = 240 - softKeyRightImage.getWidth();
      tickCount++;
      if (fontIndex == 0) fontIndex = Globals.canvas.pickIndex(new int[] {11, 4}, 6);
      tickCount++;
      if (titleFontIndex == 0) titleFontIndex = Globals.canvas.pickIndex(new int[] {19, 13}, 9);
      tickCount++;
      fontHeight = Globals.canvas.sizes[fontIndex];
      lineHeight = Globals.canvas.sizes[titleFontIndex];
      // Padding is a quarter of the title line height above 10 pixels and half otherwise, e.g. 16
      // gives 4 and 8 gives 4.
      if (lineHeight > 10) padding = lineHeight / 4;
      else padding = lineHeight / 2;
      // Size of the triangular "more text" cue, e.g. fontHeight 12 gives 5.
      arrowSize = (fontHeight / 2) - 1;
      stepWidth = Globals.canvas.textWidth(".", titleFontIndex);
      // worker is dereferenced here, so start must have run before initScreen.
      if (remoteEnabled) worker.partner = partnerId;
      String path = (String)Globals.getValue(32, true);
      worker.setTarget(serverUrl);
      worker.path = path;
      if (okCommand == null) okCommand = new Command("Ok", 4, 1);
      if (backCommand == null) backCommand = new Command("Back", 2, 1);
      tickCount++;
      // With no saved language, an existing Globals.language is used, otherwise the language list
      // opens. A saved language replaces the current one only if it is among the seven codes;
      // otherwise the list opens.
      String savedLanguage = null;
      String language = Globals.language;
      if ((savedLanguage = (String)Globals.canvas.codec.readLanguage()) == null)
      {
        if (language != null)
        {
          refreshEntryState();
          nextSource();
        }
        else
        {
          returnState = 1;
          setState((byte)1);
        }
      }
      else
      {
        if (!(savedLanguage.equals(language)))//Set previous language selected if supported
        {
          String[] codes = Globals.toStringArray(Globals.splitList("en,fr,it,de,es,pt,nl", ','));
          int rightIndex = -1;
          for(int y=0;y<codes.length;y++)
          {
            if(codes[y].equals(savedLanguage))
            {
            rightIndex = y;
            // Setting y to the array length ends the search at the first match.
            y = codes.length;
            }
          }
          if (rightIndex == -1)
          {
            returnState = 1;
            setState((byte)1);
          }
          else//Language selected is supported
          {
            Globals.language = codes[rightIndex];
            refreshEntryState();
            nextSource();
          }
        }
        else
        {
          refreshEntryState();
          nextSource();
        }
      }
    }
    catch (Exception e){}
  }

  /**
   * Returns false and does nothing when the screen is disabled; otherwise it sets up the load bar
   * and the worker and returns true.
   */
  public final boolean start(Object[] uses)
  {
    if (!moreGamesEnabled) return(false);
      System.gc();
      if (barImage == null)
      {
        barImage = (Image)Globals.getValue(29, true);
        // The bar tiles are measured here because state 0 draws the bar before initScreen runs.
        tileWidth = barImage.getWidth() / 7;
        tileHeight = barImage.getHeight();
      }
      worker = new TransitionThread(this);
      worker.start();
      // Thirteen matches the number of tickCount increments in initScreen.
      frameCount = 13;
      tickCount = 0;
      state = 0;//Load screen
      worker.send((byte)4, null);
    return true;
  }

  /**
   * Stops the worker first: its URL and running flag are cleared under the lock and it is notified
   * before halt, so no pending request survives. Then every cached record, image and layout array
   * is released and state 15 leaves paint only clearing the screen.
   */
  public final void stop()
  {
    synchronized(lock)
    {
      worker.pendingUrl = null;
      worker.running = false;
      lock.notify();
    }
    confirmed = false;
    worker.halt();
    worker = null;
    // Clearing entries and groups makes the next loadEntries rebuild them from the tables.
    if (entries != null)
    {
      entries.clear();
      entries = null;
    }
    if (groups != null)
    {
      for (int j = 0; j < groups.length; j++)
      {
        for (int i = 0; i < groups[j].length; i++) groups[j][i] = null;
      }
      groups = null;
    }
    if (itemIcons != null)
    {
      for (int j = 0; j < itemIcons.length; j++)//Reset all memory used
      {
        itemIcons[j] = null;
      }
      itemIcons = null;
    }
    itemHeights = null;
    if (lines != null)//Reset all memory used
    {
      for (int j = 0; j < lines.length; j++) lines[j] = null;
      lines = null;
    }
    
    scrollArrowImage = null;
    arrowImage = null;
    selectedFrameImage = null;
    frameCornerImage = null;
    cornerImage = null;
    softKeyRightImage = null;
    softKeyLeftImage = null;
    barImage = null;
    placeholderImage = null;
    previewImage = null;
    
    if (boxLines != null)//Reset all memory used
    {
      for(int i=0;i<boxLines.length;i++) boxLines[i] = null;
      boxLines = null;
    }
    if (infoLines != null)//Reset all memory used
    {
      for(int i=0;i<infoLines.length;i++) infoLines[i] = null;
      infoLines = null;
    }
    infoXs = null;
    Globals.canvas.cleanup();
    fontIndex = 0;
    titleFontIndex = 0;
    selectedSource = -1;
    System.gc();
    state = 15;
  }

  /**
   * Called once per tick. It handles orientation, key skipping, results set from outside, the
   * state 11 animation and the blink counters, in that order.
   */
  public final void update()
  {
    // The product is negative only when the height is smaller than the width, so a landscape
    // screen switches to state 6 and the previous state is kept in returnState.
    if((80 * (Globals.canvas.screenHeight - Globals.canvas.screenWidth)) < 0 )//Horizontal mode
    {
      if (state != 6)
      {
        returnState = state;
        setState((byte)6);
      }
    }
    else
    {
      if (state == 6) setState(returnState);
    }
    // Each update with a key down takes 100 off the worker's timer; once it goes negative the
    // worker is asked to skip, and progress states 7 and 8 return to returnState.
    if ((Globals.lastKeyCode >= 0))//Any key pressed
    {
      worker.timer -= 100;//Counter to skip all the action (all the waiting)
      if (worker.timer < 0) worker.skipRequested = true;
    }
    if ((Globals.lastKeyCode >= 0) && (worker.timer < 0))//Any key pressed && skipRequested
    {
      if ((state == 7) || (state == 8))
      {
        setState(returnState);//Return to normal state
      }
    }
    // After state 7, answer 1 leads to message state 14 and anything else goes back.
    if ((state == 7) && (pendingCheck == 0) && (pendingAnswer >= 0))
    {
      if (pendingAnswer == 1)
      {
        setState((byte)14);
      }
      else
      {
        setState(returnState);
      }
      pendingAnswer = -1;
      pendingCheck = -1;
    }
    else if ((state == 8) && (pendingCheck == 1) && (pendingAnswer >= 0))
    {
      if (pendingAnswer == 1)
      {
        setState((byte)14);
      }
      else if (pendingAnswer == 2)
      {
        setState(returnState);
      }
      else
      {
        setState((byte)3);
      }
      pendingAnswer = -1;
      pendingCheck = -1;
    }
    else if ((state == 3) && (pendingCheck == 2) && (pendingAnswer >= 0))
    {
      if (selectedMatches)
      {
        if (pendingAnswer == 1)
        {
          Object[] tmp = null;
          try
          {
            tmp = (Object[])entries.get(groups[selectedSource][selectedEntry]);
          }
          catch (Exception e) {}
          if (tmp != null) tmp[5] = null;//Clean up the cache
        }
        setState((byte)3);
      }
      pendingAnswer = -1;
      pendingCheck = -1;
    }
    if (pendingRedraw)
    {
      pendingRedraw = false;
      if ((state == 3) && (selectedMatches))
      {
        setState((byte)3);
      }
    }
    // Each update adds 100 ms, and the reset to 0 means the step advances every fifth update.
    // After five updates shiftStep is 1 and pulseOffset equals one dot width; after twenty it
    // wraps back to 0.
    if (hasAdvancedMode && (state == 11))
    {
      if (pendingChoice > 0)
      {
        setState((byte)12);
        pendingChoice = -1;
      }
      shiftTimer += 100;
      if ((shiftTimer % 500) == 0)
      {
        shiftStep++;
        if(shiftStep == 4) shiftStep = 0;
        shiftTimer = 0;
      }
      pulseOffset = (shiftStep*stepWidth);
    }
    // blinkOn flips when the counter passes 4, i.e. every fifth update; showCursor flips every
    // ninth.
    blinkCounter++;
    if (blinkCounter > 4)
    {
      blinkOn = !blinkOn;
      blinkCounter = 0;
    }
    ticks++;
    if(ticks > 8)
    {
      showCursor = !showCursor;
      ticks = 0;
    }
    return;
  }

  /**
   * Codes handled: 1 select, 2 back, 3 and 4 step forward and back through sources or children, 5
   * and 6 scroll up and down, and 48 opens the information screen from the preview in advanced
   * mode.
   */
  public final void handleKey(int k)
  {
    switch(k)
    {
      case 1:
        switch(state)
        {
          case 1://Language selection screen
            String[] langCodes = Globals.toStringArray(Globals.splitList("en,fr,it,de,es,pt,nl", ','));
            // selectedItem indexes the same seven-code list that setState used to build the rows.
            Globals.language = langCodes[selectedItem];
            refreshEntryState();
            nextSource();
            break;
          case 2://Main screen  
            returnState = state;
            movingPrev = false;
            movingNext = false;
            // The shared row sits second from last when a support row follows it, last otherwise.
            // Example: 3 children plus both rows gives 5 rows, shared at index 3 and support at 4.
            if ((((hasSharedEntry) && (hasSupportEntry)) && (selectedItem == (itemLines.length - 2))) || (((hasSharedEntry) && (!hasSupportEntry)) && (selectedItem == (itemLines.length - 1))))//User information
            {
              if (!confirmed)//If not confirmed
              {
                pendingState = 7;
                setState((byte)9);
              }
              else setState((byte)7);
            }
            else if ((hasSupportEntry) && (selectedItem == (itemLines.length - 1)))//Support
            {
              // The support row opens the source record's own URL, field 3.
              pendingUrl = (String)((Object[])entries.get(groups[selectedSource][0]))[3];
              if ((adsMode != null) && ("static".toLowerCase().equals(adsMode.toLowerCase())))//Static links used
              {
                setState((byte)5);
              }
              else
              {
                setState((byte)4);//Link screen for URL navigation
              }
            }
            else//Show preview
            {
              // Column 0 of the group row is the source itself, so list row n maps to column n +
              // 1.
              selectedEntry = selectedItem + 1;
              movingPrev = false;
              movingNext = false;
              setState((byte)3);//Preview screen
            }
          break;
          case 3://Preview screen
            // Select on a preview does nothing unless there is a link to open.
            if (hasBody)
            {
              returnState = state;
              pendingUrl = (String)((Object[])entries.get(groups[selectedSource][selectedEntry]))[3];
              if ((adsMode != null) && ("static".toLowerCase().equals(adsMode.toLowerCase())))//Static links used
              {
                setState((byte)5);
              }
              else setState((byte)4);//Link screen
            }
          break;
          case 4://Link screen
            try
            {
              // Any failure to open the URL falls back to the static text screen.
              Globals.canvas.openUrl(pendingUrl);
            }
            catch (Throwable t){setState((byte)5);}
          break;
          case 9://Confirmation
            // Accepting records confirmation for the rest of the session, then continues to
            // whichever state asked for it.
            confirmed = true;
            setState(pendingState);
          break;
          case 10://Name box
            String name = nameBox.getString();
            // The number is cut to 12 characters and an empty one keeps the name box open.
            if(nameBox.getString().length() > 12)
            {
              name = name.substring(0, 12);
            }
            nameBox.setString(name);
            if (nameBox.getString().length() > 0)
            {
              setState((byte)11);
              Globals.canvas.saveName(Globals.canvas);
            }
          break;
          case 13://Information
            setState(pendingState);
          break;
        }
      break;
      case 2:
        // In the list states, and on a preview reached while changing sources, back is passed to
        // the canvas instead of being handled here.
        if ((state != 1) && (state != 2) && (!((state == 3) && ((movingNext) || (movingPrev)))))
        {
          if (state == 3) //Preview screen
          {
            // Restores the list selection to the previewed child (column n is row n - 1).
            selectedItem = selectedEntry - 1;
            setState((byte)2);
          }
          else if (state == 9)
          {
            // Declining the confirmation keeps moving in the direction of travel, so the entry
            // that needed it is skipped.
            if (movingNext)
            {
              nextSource();
            }
            else if (movingPrev)
            {
              previousSource();
            }
            else
            {
              setState(returnState);
            }
          }
          else if ((state == 7) || (state == 8))
          {
            // Back during a progress state acts only when Globals.lastKeyCode holds the value
            // tested for that state. It tells the worker to skip, then returns to the list or, for
            // a single-entry source (column 0), moves to the next source.
            if ((state == 7) && (Globals.lastKeyCode == 0))
            {
              worker.skipRequested = true;
              selectedEntry = selectedItem + 1;
              setState((byte)2);
            }
            else if ((state == 8) && (Globals.lastKeyCode == 1))
            {
              worker.skipRequested = true;
              if (selectedEntry == 0)
              {
                nextSource();
              }
              else
              {
                selectedEntry = selectedItem + 1;
                setState((byte)2);
              }
            }
          }
          else if (state == 14)
          {
            if (movingNext)
            {
              nextSource();
            }
            else if (movingPrev)
            {
              previousSource();
            }
            else
            {
              setState(returnState);
            }
          }
          else if (state == 10)//Name box
          {
            setState(returnState);
            Globals.canvas.saveName(Globals.canvas);
          }
          else if (state != 6)
          {
            setState(returnState);
          }
        }
        else Globals.canvas.navigate(0, false);
      break;
      case 3:
        if ((state != 2) && (!((state == 3) && ((movingNext) || (movingPrev)))))
        {
          if (state == 3)
          {
            // Cycles through children with wrap-around, skipping column 0. Example: a row of
            // length 4 goes 1, 2, 3, then back to 1.
            if (selectedEntry < (groups[selectedSource].length - 1))
            {
              selectedEntry = selectedEntry + 1;
            }
            else
            {
              selectedEntry = 1;
            }
            selectedItem = selectedEntry - 1;
            setState((byte)3);
          }
        }
        else nextSource();
      break;
      case 4:
        if ((state != 2) && (!((state == 3) && ((movingNext) || (movingPrev)))))
        {
          if (state == 3)
          {
            // Same cycle backwards: from column 1 it wraps to the last child.
            if (selectedEntry > 1)
            {
              selectedEntry = selectedEntry - 1;
            }
            else
            {
              selectedEntry = groups[selectedSource].length - 1;
            }
            selectedItem = selectedEntry - 1;
            setState((byte)3);
          }
        }
        else previousSource();
      break;
      case 5://Up navigation
        if ((state != 1) && (state != 2))
        {
          // Outside the list states, up scrolls the text window and recomputes both cues from the
          // new firstLine.
          if (canScrollUp)
          {
            firstLine = firstLine - 1;
            canScrollUp = (firstLine > 0);
            canScrollDown = (firstLine < (lines.length - visibleLines));
          }
        }
        else
        {
          if(selectedItem > 0)
          { 
            // Moving up from the topmost visible row scrolls the list by one row.
            if(selectedItem == firstVisibleItem)
            {
              firstVisibleItem--;
            }
            selectedItem--;
            canScrollUp = ((scrollable) && (selectedItem > 0));
            canScrollDown = ((scrollable) && (selectedItem < itemHeights.length));
          }
        }
      break;
      case 6: //Down navigation
        // Down scrolls text until the last visibleLines rows are shown; in the list states it
        // moves the selection.
        if ((state != 1) && (state != 2))
        {
          if(canScrollDown)
          {
            firstLine = firstLine + 1;
            canScrollDown = firstLine < (lines.length - visibleLines);
            canScrollUp = firstLine > 0;
          }
        }
        else selectNextItem();
      break;
      case 48:
        // From a preview in advanced mode, the information screen comes first; accepting it leads
        // to the name box (state 10).
        if ((hasAdvancedMode) && (state == 3))
        {
          returnState = state;
          pendingState = 10;
          setState((byte)13);
        }
      break;
    }
    return;
  }

  /**
   * Draws a shaded rounded box: corners come from the quadrants of corner, the inside is split at
   * the middle into an upper fill, a 2-pixel band and a lower fill, and fixed greys shade the
   * bottom. The clip is reset to the full screen afterwards, so callers need not restore it.
   */
  private void drawFrame(Graphics g, int x, int y, int w, int h, int upperEdge, int upperFill, int middleBand, int lowerFill, int bottomShade, int lowerEdge, Image corner)
  {
    y = y + 1;
    g.setClip(x, y, frameHalf, frameHalf);
    g.drawImage(corner, x, y, g.TOP|g.LEFT);
    g.setClip(x, y+h-frameHalf, frameHalf, frameHalf);
    g.drawImage(corner, x, y+h-(2*frameHalf), g.TOP|g.LEFT);
    g.setClip(x+w-frameHalf, y, frameHalf, frameHalf);
    g.drawImage(corner, x+w-(2*frameHalf), y, g.TOP|g.LEFT);
    g.setClip(x+w-frameHalf, y+h-frameHalf, frameHalf, frameHalf);
    g.drawImage(corner, x+w-(2*frameHalf), y+h-(2*frameHalf), g.TOP|g.LEFT);
    g.setClip(x, y, w, h);
    // The vertical strips between the corners are drawn only when the box is taller than one
    // corner, and the horizontal strip only when it is wider. Example: frameHalf 6 and w 100 give
    // a strip 88 pixels wide starting at x + 6.
    int sideTop = y + frameHalf;
    int sideBottom = y + h - frameHalf;
    int middleY = y + (h / 2);
    if(sideTop < sideBottom)
    {
      g.setColor(0x00e2e2e2);
      g.drawLine(x, sideTop, x, sideBottom);
      g.setColor(upperEdge);
      g.drawLine(x+1, sideTop, x+1, middleY);
      g.drawLine(x+w-1, sideTop, x+w-1, middleY);
      g.setColor(lowerEdge);
      g.drawLine(x+1, sideBottom, x+1, middleY);
      g.drawLine(x+w-1, sideBottom, x+w-1, middleY);
      g.setColor(upperFill);
      g.fillRect(x+2, sideTop, w-3, middleY-sideTop);
      g.setColor(middleBand);
      g.fillRect(x+2, middleY, w-3, 2);
      g.setColor(lowerFill);
      g.fillRect(x+2, middleY+2, w-3, sideBottom-middleY-2);
    }
    int innerX = x + frameHalf;
    if((x+w-frameHalf) > innerX)
    {
      g.setColor(upperEdge);
      g.drawLine(innerX, y, innerX+w-(2*frameHalf), y);
      g.setColor(upperFill);
      g.fillRect(innerX, y+1, w-(2*frameHalf), middleY-y-1);
      g.setColor(middleBand);
      g.fillRect(innerX, middleY, w-(2*frameHalf), 2);
      g.setColor(lowerFill);
      g.fillRect(innerX, middleY+2, w-(2*frameHalf), (y+h-middleY)-6);
      g.setColor(bottomShade);
      g.drawLine(innerX, y+h-5, innerX+w-(2*frameHalf), y+h-5);
      g.setColor(lowerEdge);
      g.drawLine(innerX, y+h-4, innerX+w-(2*frameHalf), y+h-4);
      g.setColor(0x00adadad);
      g.drawLine(innerX, y+h-3, innerX+w-(2*frameHalf), y+h-3);
      g.setColor(0x00c2c2c2);
      g.drawLine(innerX, y+h-2, innerX+w-(2*frameHalf), y+h-2);
      g.setColor(0x00e0e0e0);
      g.drawLine(innerX, y+h-1, innerX+w-(2*frameHalf), y+h-1);
    }
    g.setClip(0, 0, 240, 320);
    return;
  }

  /**
   * Draws the list states: bobbing scroll arrows, the title frame and text, then rows from
   * firstVisibleItem until one would cross viewBottom.
   */
  private void paintItems(Graphics g)
  {
    g.setClip(0, 0, 240, 320);
    // When blinkOn is set the arrows shift by an eighth of their height, the down arrow down and
    // the up arrow up.
    int w = scrollArrowHeight/8;
    if(!blinkOn)
    {
      w = 0;
    }
    if((scrollable) && (selectedItem < (itemLines.length - 1)))
    {
      g.setClip((240/2) - (scrollArrowWidth/2), 320 - (9*scrollArrowHeight)/8 - w, scrollArrowWidth, scrollArrowHeight);
      // The drawImage y is one frame above the clip, so the bottom (down) frame of the scroll
      // arrow shows.
      g.drawImage(scrollArrowImage, (240/2) - (scrollArrowWidth/2), 320 - (9*scrollArrowHeight)/8 - w - scrollArrowHeight, g.TOP|g.LEFT);
    }
    if((scrollable) && (selectedItem > 0))
    {
      g.setClip((240/2) - (scrollArrowWidth/2), (viewTop - (9*scrollArrowHeight)/8) - (lineHeight/2) + w, scrollArrowWidth, scrollArrowHeight);
      g.drawImage(scrollArrowImage, (240/2) - (scrollArrowWidth/2), (viewTop - (9*scrollArrowHeight)/8) - (lineHeight/2) + w, g.TOP|g.LEFT);
    }
    g.setClip(0, 0, 240, 320);
    drawFrame(g, marginX-(2 * padding), contentTop - padding, 240-(2*marginX)+(2*padding), contentHeight+(2*padding), 0x00aa2411, 0x00fb6200, 0x00cf3d00, 0x00dc3a00, 0x00bf2600, 0x00560606, frameCornerImage);//Title frame
    g.setColor(0x00fcfcfc);
    int titleY = contentTop;
    for (int k = 0; k < lines.length; k++)
    {
      Globals.canvas.drawText(g, titleFontIndex, (byte)1, lines[k], lineXs[k], titleY, 16, 0, 0, 240, 320);
      titleY = titleY + lineHeight + lineGap;
    }
    int itemY = viewTop;
    for (int itemIndex = firstVisibleItem; itemIndex < itemHeights.length; itemIndex++)
    {
      if ((itemY + itemHeights[itemIndex]) > viewBottom) break;
      // Centres the text block in the row. Example: row height 40 and 2 lines with lineHeight 16
      // and lineGap 4 give a 36-pixel block, so textY = itemY + 20 - 18.
      textY = (itemY + (itemHeights[itemIndex] / 2)) - ((((lineHeight + lineGap) * itemLines[itemIndex].length) - lineGap) / 2);
      g.setClip(0, 0, 240, 320);
      int mode = 0;
      // The selected row gets a darker frame and is drawn in light text with mode 1; the others
      // are black.
      if (itemIndex == selectedItem)//Chosen item
      {
        drawFrame(g, marginX-(2 * padding), itemY- padding, 240-(2*marginX)+(4*padding), itemHeights[itemIndex]+(2*padding), 0x007a0a08, 0x00ae1308, 0x00b64f42, 0x00a7341a, 0x00bf2600, 0x006c0d0d, selectedFrameImage);
        g.setColor(0x00fcfcfc);//White-ish
        mode = 1;
      }
      else
      {
        g.setColor(0x00000000); //Black
      }
      for (int k = 0; k < itemLines[itemIndex].length; k++)
      {
        Globals.canvas.drawText(g, titleFontIndex, (byte)mode, itemLines[itemIndex][k], itemXs[itemIndex], textY, 0, 0, viewTop, 240, viewBottom-viewTop);
        textY = textY + lineHeight + lineGap;
      }
      if ((itemIcons != null) && (itemIcons[itemIndex] != null))
      {
        g.setClip(iconX, itemY, iconWidth, itemHeights[itemIndex]);
        g.drawImage(itemIcons[itemIndex], (iconX+(iconWidth / 2)), itemY+(itemHeights[itemIndex]/2), g.HCENTER|g.VCENTER);
      }
      itemY = itemY + itemHeights[itemIndex] + itemGap;
    }
  }

  /**
   * Draws the empty track from tiles 0 to 2, then the filled part from tiles 3 to 6, in proportion
   * complete/total. Each tile is drawn by clipping to one tile and offsetting the strip.
   */
  private void drawBar(Graphics g, int x, int y, int w, boolean moving, int total, int complete)
  {
    g.setClip(x, y, tileWidth, tileHeight);//Draw first tile
    g.drawImage(barImage, x, y, 0);
    for (int k = x + tileWidth; k < (x + w - (2*tileWidth)); k = k + tileWidth)//Draw bar tiles
    {
      g.setClip(k, y, tileWidth, tileHeight);
      g.drawImage(barImage, k - tileWidth, y, 0);
    }
    g.setClip(x+w-(2*tileWidth), y, tileWidth, tileHeight);//Draw last tiles
    g.drawImage(barImage, (x+w-(2*tileWidth)) - tileWidth, y, 0);
    g.setClip(x+w-tileWidth, y, tileWidth, tileHeight);
    g.drawImage(barImage, (x+w-tileWidth) - (2*tileWidth), y, 0);
    if ((moving) && (total > 0) && (complete > 0))//Draw moving tiles
    {
      // Example: w 180, total 13, complete 5 gives 69 pixels. With tileWidth 10 the fill is drawn
      // because 69 is at least two tiles; within one tile of the end it snaps to full width, and
      // the full bar ends in tile 6 instead of 5.
      int completeWidth = (w * complete) / total;
      if ((w - completeWidth) < tileWidth) completeWidth = w;
      else if (completeWidth < (2*tileWidth)) return;
      g.setClip(x, y, tileWidth, tileHeight);//Draw first moving tile
      g.drawImage(barImage, x - (3*tileWidth), y, 0);
      for (int k = x + tileWidth; k < (x + completeWidth - tileWidth); k = k + tileWidth)//Draw moving tiles
      {
        g.setClip(k, y, tileWidth, tileHeight);
        g.drawImage(barImage, k - (4*tileWidth), y, 0);
      }
      g.setClip(x+completeWidth-tileWidth, y, tileWidth, tileHeight);//Draw last moving tile
      if (w == completeWidth) g.drawImage(barImage, (x+completeWidth-tileWidth) - (6*tileWidth), y, 0);
      else g.drawImage(barImage, x+completeWidth-tileWidth - (5*tileWidth), y, 0);
    }
  }

  /**
   * Draws the current state on a white background, then the soft keys and the left/right arrows
   * that apply to it.
   */
  public final void paint(Graphics g)
  {
    // The name box is a native TextBox shown by setState, so nothing is painted under it.
    if ((hasAdvancedMode) && (state == 10)) return;//Name box
    g.setColor(0x00ffffff);
    if (state == 6)
    {
      g.setClip(0, 0, Globals.canvas.screenWidth, Globals.canvas.screenHeight);//Horizontal mode
      g.fillRect(0, 0, Globals.canvas.screenWidth, Globals.canvas.screenHeight);
    }
    else
    {
      g.setClip(0, 0, 240, 320);
      g.fillRect(0, 0, 240, 320);
    }
    if (state == 15) return;//Don't perform remaining steps
    if ((state == 1) || (state == 2))
    {
        paintItems(g);
    }
    else if (state == 3)
    {
      int toAdd = fontHeight / 2;
      // The light preview frame is drawn only while there is no preview image; inside it goes the
      // progress bar if a fetch is running, else the placeholder.
      if(previewImage == null)
      {
        g.setClip(0, 0, 240, 320);//Reset clip
        g.setColor(0x00ffffff);
        g.fillRect(previewBoxX+2, previewBoxY+2, previewBoxWidth-4, previewBoxHeight-4);
        g.setColor(0x00ededed);
        g.drawRect(previewBoxX+1, previewBoxY+1, previewBoxWidth-1, previewBoxHeight-1);
        g.setColor(0x00dddddd);
        g.drawLine(previewBoxX, previewBoxY, previewBoxX, previewBoxY + previewBoxHeight);
        g.drawLine(previewBoxX, previewBoxY, previewBoxX + previewBoxWidth, previewBoxY);
      }
      if (previewImage != null)
      {
        g.drawImage(previewImage, previewX, previewY, 0);
      }
      else if (previewLoading)
      {
        int w = (4*previewBoxWidth)/5;
        // The bar fills only when the worker's progress concerns the record on screen.
        drawBar(g, (240/2) - (w/2), previewBoxY + (previewBoxHeight/2) - tileHeight, w, selectedMatches, worker.progressTotal, worker.progressDone);
      }
      else g.drawImage(placeholderImage, previewX, previewY, 0);

      g.setClip(0, 0, 240, 320);
      // The red info box blinks with showCursor and shows only when a link can be opened.
      if((hasBody) && (showCursor))
      {
        g.setColor(0x00ff0000);//Red
        g.fillRect((240/2) - (editWidth/2) - (toAdd/2), editTop - (toAdd/2), editWidth+toAdd, editHeight+toAdd);
          int y = editTop;
          g.setColor(0x00fcfcfc);//White-ish
          for (int k = 0; k < infoLines.length; k++)
          {
            Globals.canvas.drawText(g, fontIndex, (byte)1, infoLines[k], infoXs[k], y, 0, 0, editTop, 240, editHeight);
            y = y + fontHeight + lineGap;
          }
      }
      if(hasAdvancedMode)
      {
        g.setClip(0, 0, 240, 320);
        drawFrame(g, (240/2) - (boxWidth/2) - (fontHeight/2), listTop - (fontHeight/2), boxWidth+(fontHeight), boxHeight+(fontHeight), 0x00aa2411, 0x00fb6200, 0x00cf3d00, 0x00dc3a00, 0x00bf2600, 0x00560606, frameCornerImage);//Main choices frame
        g.setColor(0x00fcfcfc);//White-ish
        int boxLineY = listTop;
        for(int j=0;j<boxLines.length;j++)
        {
          Globals.canvas.drawText(g, fontIndex, (byte)1, boxLines[j], boxXs[j], boxLineY, 0, 0, 0, 240, 320);
          boxLineY = boxLineY + fontHeight + lineGap;
        }
      }
      // The text box is a rounded rectangle: four corners from the quadrants of cornerImage plus
      // two overlapping fills making a cross shape.
      g.setClip(boxLeft - toAdd, boxTop - toAdd, cornerHalf, cornerHalf);//Up left
      g.drawImage(cornerImage, boxLeft - toAdd, boxTop - toAdd, g.TOP|g.LEFT);
      g.setClip(boxLeft - toAdd, (boxBottom+toAdd) - cornerHalf, cornerHalf, cornerHalf);//Down left
      g.drawImage(cornerImage, boxLeft - toAdd, (boxBottom+toAdd) - (2*cornerHalf), g.TOP|g.LEFT);
      g.setClip(boxLeft - toAdd + boxRight - cornerHalf, boxTop - toAdd, cornerHalf, cornerHalf);//Up right
      g.drawImage(cornerImage, boxLeft - toAdd + boxRight - (2*cornerHalf), boxTop - toAdd, g.TOP|g.LEFT);
      g.setClip(boxLeft - toAdd + boxRight - cornerHalf, (boxBottom+toAdd) - cornerHalf, cornerHalf, cornerHalf);//Down right
      g.drawImage(cornerImage, boxLeft - toAdd + boxRight - (2*cornerHalf), (boxBottom+toAdd) - (2*cornerHalf), g.TOP|g.LEFT);
      g.setClip(0, 0, 240, 320);
      g.setColor(0x00e4e4e4);
      g.fillRect(boxLeft - toAdd + cornerHalf, boxTop - toAdd, boxRight-(2*cornerHalf), (boxBottom - boxTop) + (2*toAdd));//Top to down
      g.fillRect(boxLeft - toAdd, boxTop - toAdd + cornerHalf, boxRight, ((boxBottom - boxTop) + (2*toAdd)) - (2*cornerHalf));//Left to right
      g.setColor(0x00000000);
      int yy = lineY;
      int lastLine = firstLine + visibleLines - 1;
      for (int r = firstLine; (r < lines.length) && (r <= lastLine); r++)
      {
        // Rows covered by lineXs are the centred title; rows after them are the description, drawn
        // left-aligned at boxLeft.
        if (r < lineXs.length)
        {
          Globals.canvas.drawText(g, fontIndex, (byte)0, lines[r], lineXs[r], yy, 16, boxLeft, boxTop, textWidth, boxBottom-boxTop);
        }
        else Globals.canvas.drawText(g, fontIndex, (byte)0, lines[r], boxLeft, yy, 0, 0, 0, 240, 320);
        yy = yy + fontHeight + lineGap;
      }
      g.setClip(0, 0, 240, 320);
      g.setColor(0x00000000);
      int xx = arrowSize/3;
      if(!blinkOn)
      {
        xx = 0;
      }
      // Each cue is a triangle drawn row by row: row k is a line of half-width k. For "down" the
      // rows widen upwards so it points down; for "up" they widen downwards.
      if (canScrollDown)//Draw 'more text' cue
      {
        int y = (boxBottom - arrowSize) - (xx);
        if((boxBottom - boxTop) <= (3*arrowSize))
        {
          y += (arrowSize/2);
        }
        for (int k = 0; k <= arrowSize; k++)
        {
          g.drawLine(arrowCenterX - k, y - k - (xx), arrowCenterX + k, y - k - (xx));
        }
        g.drawLine(arrowCenterX, y - (xx), arrowCenterX - (arrowSize/2) - 1, y - (arrowSize) - (xx));
        g.drawLine(arrowCenterX, y - (xx), arrowCenterX + (arrowSize/2) + 1, y - (arrowSize) - (xx));
      }
      if (canScrollUp)//Draw 'more text' cue
      {
        int y = boxTop + (arrowSize/2) + (xx);
        for (int k = 0; k <= arrowSize; k++)
        {
          g.drawLine(arrowCenterX - k, y + k + (xx), arrowCenterX + k, y + k + (xx));
        }
        g.drawLine(arrowCenterX, y + (xx), arrowCenterX - (arrowSize/2) - 1, y + arrowSize + (xx));
        g.drawLine(arrowCenterX, y + (xx), arrowCenterX + (arrowSize/2) + 1, y + arrowSize + (xx));
      }
    }
    else if ((state == 4) || (state == 5) || (state == 6) || (state == 9) || (state == 14) || ((hasAdvancedMode) && (state == 12)) || ((hasAdvancedMode) && (state == 13)) || ((hasAdvancedMode) && (state == 11)))
    {
      g.setClip(0, 0, Globals.canvas.screenWidth, Globals.canvas.screenHeight);//Horizontal mode
      g.setColor(0x00000000);
      int yy = lineY;
      for (int r = firstLine; (r < lines.length) && (r < (firstLine + visibleLines)); r++)
      {
        // In state 11 the last line, the prompt, slides with pulseOffset.
        if ((state == 11) && (r == (lines.length - 1)))
        {
          Globals.canvas.drawText(g, titleFontIndex, (byte)0, lines[r], lineXs[r] + (2*stepWidth) - pulseOffset, yy, 16, 0, boxTop, 240, boxBottom-boxTop);
        }
        else Globals.canvas.drawText(g, titleFontIndex, (byte)0, lines[r], lineXs[r], yy, 16, 0, boxTop, Globals.canvas.screenWidth, boxBottom-boxTop);
        yy = yy + lineHeight + lineGap;
      }
      g.setClip(0, 0, Globals.canvas.screenWidth, Globals.canvas.screenHeight);//Horizontal mode
      int xx = scrollArrowHeight/8;
      if(!blinkOn)
      {
        xx = 0;
      }
      if(canScrollUp)
      {
        // The up cue shows the top frame of the scroll arrow, above the text box.
        g.setClip((240/2) - (scrollArrowWidth/2), boxTop -(5*scrollArrowHeight)/4 - (lineHeight/2) + xx, scrollArrowWidth, scrollArrowHeight);
        g.drawImage(scrollArrowImage, (240/2) - (scrollArrowWidth/2), boxTop -(5*scrollArrowHeight)/4 - (lineHeight/2) + xx, g.TOP | g.LEFT);
      }
      if(canScrollDown)
      {
        g.setClip((240/2) - (scrollArrowWidth/2), 320 - ((5*scrollArrowHeight)/4) - xx, scrollArrowWidth, scrollArrowHeight);
        g.drawImage(scrollArrowImage, (240/2) - (scrollArrowWidth/2), 320 - ((5*scrollArrowHeight)/4) - (xx) - scrollArrowHeight, g.TOP|g.LEFT);
      }
    }
    else if ((state == 7) || (state == 8))
    {
      // Progress states reuse the bar with the worker's counters, always filling.
      drawBar(g, 240/8, (screenBottom/2) - (tileHeight/2), (3*(240/4)), true, worker.progressTotal, worker.progressDone);
    }
    else if(state == 0)//Load screen  
    {
      drawBar(g, 240/8, (320/2) - (tileHeight/2), (3*(240/4)), true, frameCount, tickCount);
    }
    else if ((hasAdvancedMode) && (state == 11))
    {
      g.setColor(0x00000000);//Black
      Globals.canvas.drawText(g, titleFontIndex, (byte)0, promptText, 240/2 +(3*stepWidth) - pulseOffset, screenBottom/2 - lineHeight/2, 17, (240/2) - (labelWidth/2), screenBottom/2 - lineHeight/2, labelWidth, lineHeight);
    }
    if (state != 6)
    {
      g.setClip(0, 0, 240, 320);
      // The left soft key is hidden in the load, progress, static and result states; the right one
      // shows everywhere except the load screen.
      if (((state != 7) && (state != 8) && (state != 5) && (state != 11) && (state != 12) && (state != 14)) && (state != 0))
      {
        g.drawImage(softKeyLeftImage, softKeyLeftX, 320, g.BOTTOM|g.LEFT);
      }
      if(state != 0)
      {
        g.drawImage(softKeyRightImage, softKeyRightX, 320, g.BOTTOM|g.LEFT);
      }
    }
    // The side arrows show only when stepping leads somewhere else: another source from the list,
    // another source from a single-entry preview, or another child when the row has at least two
    // children.
    if (((state == 2) && (groups.length > 1)) || ((state == 3) && (selectedEntry == 0) && (groups.length > 1)) || ((state == 3) && (selectedEntry > 0) && (groups[selectedSource].length > 2)))//Left or/and right arrow
    {
      int lo = arrowHalfWidth / 8;
      int ro = 240 - ((9*arrowHalfWidth)/8);
      int blo = arrowHalfWidth / 8;
      if(!blinkOn)
      {
        blo = 0;
      }
      g.setClip(lo+(blo), arrowY, arrowHalfWidth, arrowHeight);
      g.drawImage(arrowImage, lo+(blo), arrowY, g.TOP | g.LEFT);
      g.setClip(ro-(blo), arrowY, arrowHalfWidth, arrowHeight);
      g.drawImage(arrowImage, ro-(blo)-arrowHalfWidth, arrowY, g.TOP | g.LEFT);
    }
    return;
  }

  /**
   * Select and back codes are dropped here, so they reach handleKey only when it is called
   * directly, as onCommand does.
   */
  public final void onKey(int k)
  {
    if ((k != 1) && (k != 2))
    {
      handleKey(k);
    }
    return;
  }
  
  /**
   * Moves the selection down one row and, if the new row would end below viewBottom, drops rows
   * from the top until the freed height covers it. Example: rows of 30 pixels and a view fitting
   * three; selecting row 3 drops row 0 and firstVisibleItem becomes 1.
   */
  private void selectNextItem()//Navigate through items
  {        
    if(selectedItem == (itemHeights.length - 1))
    {
      return;
    }
    else
    {
      selectedItem++;
    }
    int y = viewTop;
    for(int i=firstVisibleItem;i<selectedItem;i++)
    {
      y = y + itemHeights[i] + itemGap;
    }
    if((y + itemHeights[selectedItem]) > viewBottom)
    {
      if(firstVisibleItem >= 0)
      {
        int total = 0;
        while(total < itemHeights[selectedItem])
        {
          total += itemHeights[firstVisibleItem];
          firstVisibleItem++;
        }
      }
    }
    canScrollUp = ((scrollable) && (selectedItem > 0));
    canScrollDown = ((scrollable) && (selectedItem < (itemHeights.length - 1)));
    return;
  }

  /**
   * Moves to the next source with wrap-around and opens its preview (single entry) or its list
   * (group). With only one source it does nothing once that source is already on screen, but still
   * records the direction.
   */
  public final void nextSource() 
  {
    movingNext = true;
    movingPrev = false;
    if ((groups.length == 1) && ((state == 2) || (state == 3)))
    {
      return;
    }
    selectedItem = 0;
    if (selectedSource < (groups.length - 1))
    {
      selectedSource++;
    }
    else selectedSource = 0;
    boolean isSingle = "1".equals(((Object[])entries.get(groups[selectedSource][0]))[6]);
    if (isSingle)
    {
      selectedEntry = 0;
      setState((byte)3);
    }
    else
    {
      // setState(2) treats a column of 1 or less as "no previous selection" and starts at the
      // first row.
      selectedEntry = 1;
      setState((byte)2);
    }
    return;
  }

  /**
   * Mirror of nextSource, moving backwards and wrapping from 0 to the last source.
   */
  public final void previousSource()
  {
    movingPrev = true;
    movingNext = false;
    if ((groups.length == 1) && ((state == 2) || (state == 3)))
    {
      return;
    }
    selectedItem = 0;
    if (selectedSource > 0) selectedSource--;
    else selectedSource = (groups.length - 1);
    boolean isSingle = "1".equals(((Object[])(entries.get(groups[selectedSource][0])))[6]);
    if (isSingle)
    {
      selectedEntry = 0;
      setState((byte)3);
    }
    else
    {
      selectedEntry = 1;
      setState((byte)2);
    }
    return;
  }

  /**
   * Stores the chosen font indexes, then copies the text fields for Globals.language from both
   * tables into records already in entries. Records not loaded by loadEntries are ignored.
   */
  private void refreshEntryState()
  {
    Globals.canvas.saveIndex(new int[] {11, 4}, 6, fontIndex);
    Globals.canvas.saveIndex(new int[] {19, 13}, 9, titleFontIndex);
    Object[] t1 = Globals.loadTable(1, "/gs_moregames.bin", Globals.language);
    for (int j = 0; j < t1.length; j++)
    {
      Object[] record = (Object[])t1[j];
      Object[] tmp = (Object[])entries.get(record[0]);
      if (tmp != null)
      {
        tmp[1] = record[1];
        tmp[2] = record[2];
      }
    }
    Object[] t2 = Globals.loadTable(2, "/gs_moregames.bin", Globals.language);
    for (int j = 0; j < t2.length; j++)
    {
      Object[] record = (Object[])t2[j];
      Object[] tmp = (Object[])entries.get(record[0]);
      if (tmp != null)
      {
        String url = (String)record[3];
        String label = (String)record[2];
        // A group keeps its URL only when both the URL and its label are non-empty, and a
        // converted URL that comes out empty becomes null.
        if((url != null) && (url.length() > 0) && (label != null) && (label.length() > 0))
        {
          record[3] = Globals.canvas.codec.convert(url);
          if ("".equals(record[3]))
          {
            record[3] = null;
          }
        }
        else
        {
          record[3] = null;
        }
        tmp[1] = record[1];
        tmp[2] = record[2];
        tmp[3] = record[3];
      }
    }
  }

  /**
   * Merges updated records and a new source list into entries and groups. mg records are added
   * unless they or the records they would replace are local; an empty URL inherits the old one and
   * a byte[] preview cache is kept when the new field 5 is "". upg records replace any non-local
   * record, also inheriting an empty URL.
   */
  public final void mergeEntries(Object[] mg, Object[] upg, String stg, Object[] stgch)
  {
    String id = null;
    // The id of the source on screen is kept so that the selection can follow it into the new
    // list.
    if (selectedSource >= 0)
    {
      try
      {
        id = groups[selectedSource][0];
      }
      catch (Exception e){}
    }
    if (mg != null)
    {
      for (int i = 0; i < mg.length; i++)
      {
        Object[] t = (Object[])mg[i];
        Object[] tmp = (Object[])entries.get(t[0]);
        if (!"1".equals(t[7]) && (!((tmp != null) && ("1".equals(tmp[7])))))
        {
          if ((tmp != null) && (((String)t[3]).length() == 0)) t[3] = tmp[3];
          if ((tmp != null) && (tmp[5] instanceof byte[]) && "".equals(t[5])) t[5] = tmp[5]; //'Cache' icon
          if("".equals(t[3])) t[3] = null;//Clear the empty urls
          entries.put(t[0], t);
        }
      }
    }
    if (upg != null)
    {
      for (int i = 0; i < upg.length; i++)
      {
        Object[] t = (Object[])upg[i];
        Object[] tmp = (Object[])entries.get(t[0]);
        if (!((tmp != null) && ("1".equals(tmp[7]))))
        {
          if ((tmp != null) && (((String)t[3]).length() == 0)) t[3] = tmp[3];
          entries.put(t[0], t);
        }
      }
    }
    // stg is a comma list of source ids; ids not in entries after the merge are dropped.
    Vector ids = Globals.splitList(stg, ',');//Load the new 'upgraded' sources
    int x = 0;
    while(x < ids.size())//Remove missing entries
    {
      if (!entries.containsKey(ids.elementAt(x))) ids.removeElementAt(x);
      else x++;  
    }
    String retGroups[][] = new String[ids.size()][];
    for(x=0;x<ids.size();x++)//Create new items
    {
      String groupId = (String)ids.elementAt(x);
      Object[] s = (Object[])entries.get(groupId);
      if ("1".equals(s[6]))//Non-group
      {
        retGroups[x] = new String[1];
        retGroups[x][0] = groupId;
      }
      else
      {
        Vector childs = new Vector();
        // Each stgch string is "groupId,child,child..." and only children present in entries are
        // kept.
        for(int k=0;k<stgch.length;k++)
        {
          String t = (String)stgch[k];
          if (groupId.equals(t.substring(0, t.indexOf(','))))
          {
            String childsStr = t.substring(t.indexOf(',') + 1, t.length());
            Vector tmp = Globals.splitList(childsStr, ',');
            for (int j = 0; j < tmp.size(); j++)
            {
              if (entries.containsKey(tmp.elementAt(j))) childs.addElement(tmp.elementAt(j));
            }
          } 
        }
        // Local children of the old row for the same id are appended if not already listed.
        // Example: stgch "g,a,b" and old row {"g","c"} with c local give {"g","a","b","c"}.
        for(int k=0;k<groups.length;k++)
        {
          if (groupId.equals(groups[k][0]))
          {
            for (int j = 1; j < groups[k].length; j++)
            {
              Object[] tmp = null;
              if ((!childs.contains(groups[k][j])) && ((tmp = (Object[])entries.get(groups[k][j])) != null) && ("1".equals(tmp[7]))) childs.addElement(groups[k][j]);
            }
          }
        }
        retGroups[x] = new String[childs.size() + 1];//Add childs to source array
        retGroups[x][0] = groupId;
        for (int j = 0; j < childs.size(); j++)
        {
          retGroups[x][j + 1] = (String)childs.elementAt(j);
        }
      }
    }
    boolean found = false;
    // groups is replaced only when the source on screen is present in the new list, and
    // selectedSource follows it. Otherwise selection falls back to index 0 of the current groups,
    // and with no source on screen nothing is replaced.
    if(id != null)
    {
      for(int k=0;k<retGroups.length;k++)
      {
        if(id.equals(retGroups[k][0]))
        {
          found = true;
          groups = retGroups;
          selectedSource = k;
          returnState = 2;
          return;
        }
      }
      if(!found)
      {
        selectedSource = 0;
        if ("1".equals(((Object[])entries.get(groups[selectedSource][0]))[6])) returnState = 3;
        else returnState = 2;
      }
    }
    return;
  }

  /**
   * Request types 1 and 2 compare by equals, which for Object[] is identity, against the record on
   * screen; the result gates the progress bar and the state 3 answer.
   */
  public final void updateMatch(byte request, Object[] entry)//Checks whether the entry is the one being shown
  {
    if ((request == 1) || (request == 2))
    {
      selectedMatches = entry.equals(entries.get(groups[selectedSource][selectedEntry]));
    }
    return;
  }

  /**
   * Drops field 5 from every record except the one on screen unless it is a String (a path or the
   * "" marker), then requests garbage collection and sleeps half a second on the caller's thread.
   */
  public final void clearUnused()
  {
    Object e = entries.get(groups[selectedSource][selectedEntry]);
    for (Enumeration en = entries.elements(); en.hasMoreElements();)
    {
      Object[] t = (Object[])en.nextElement();
      if ((!t.equals(e)) && (!(t[5] instanceof String))) t[5] = null;
    }
    System.gc();
    try
    {
      Thread.sleep(500L);
    }
    catch (Exception e2) {}
    return;
  }
  
  /**
   * Builds the layout for newState and usually records it as state. Any exception is swallowed,
   * which leaves state unchanged for states that assign it at the end. Both scroll cues are
   * cleared first so each layout sets only the ones it needs.
   */
  public final void setState(byte newState)
  {
    try
    {
      canScrollDown = false;
      canScrollUp = false;
      if((newState == 1) || (newState == 2))//Item list
      {
        arrowY = screenBottom - arrowHeight;
        showCursor = true;
        ticks = 0;
        contentTop = 10 + (lineHeight / 2);
        lineGap = lineHeight / 4;
        itemGap = (3 * lineHeight) / 4;
        String title;
        if (newState == 1)
        {
          // The language list is narrower than a group list, and its title comes from
          // configuration rather than from a source record.
          marginX = ((3 * arrowHalfWidth) / 4) + itemGap;
          title = (String)Globals.getValue(33, true);
        }
        else
        {
          marginX = arrowHalfWidth;
          title = (String)((Object[])entries.get(groups[selectedSource][0]))[1];
        }
        // Old wrapped lines are nulled before rewrapping, the same release pattern stop uses.
        if (lines != null)
        {
          for (int k = 0; k < lines.length; k++) lines[k] = null;
          lines = null;
        }
        lines = Globals.canvas.wrapText(title, 240 - (2*marginX), titleFontIndex);
        lineXs = new int[lines.length];
        for (int k = 0; k < lines.length; k++)
        {
          lineXs[k] = (240/2) - (Globals.canvas.textWidth(lines[k], titleFontIndex) / 2);
        }
        contentHeight = (lines.length * (lineHeight + lineGap)) - lineGap;
        if (itemLines != null)
        {
          for (int k = 0; k < itemLines.length; k++) itemLines[k] = null;
          itemLines = null;
        }
        itemXs = null;
        itemHeights = null;
        itemIcons = null;
        int maxWidth = 0;
        int count;
        String[] texts;
        if (newState == 1)//Language names
        {
          // names is a flat list in which each code is followed by its display name, e.g.
          // {"en","English","fr","Français"}. A code that is missing, or that sits last with no
          // name after it, is shown as the code itself.
          Object[] names = (Object[])Globals.getValue(36, true);
          String[] codes = Globals.toStringArray(Globals.splitList("en,fr,it,de,es,pt,nl", ','));
          texts = new String[count = codes.length];
          for (int k = 0; k < count; k++)
          {
            int found = -1;
            for (int n = 0; n < names.length; n++)
            {
              if (((String)names[n]).trim().equals(codes[k].trim()))
              {
                found = n;
                n = names.length;
              }
            }
            if ((found != -1) && (found != (names.length - 1))) texts[k] = (String)names[found + 1];
            else texts[k] = codes[k];
          }
        }
        else
        {
          // Rows are the children, then the shared row, then the support row labelled by the
          // source's description field.
          count = groups[selectedSource].length - 1;
          Object[] group = (Object[])entries.get(groups[selectedSource][0]);
          if (Globals.contains(userB, (String)group[0]))
          {
            hasSharedEntry = true;
            count++;
          }
          else hasSharedEntry = false;
          if (group[3] != null)
          {
            count++;
            hasSupportEntry = true;
          }
          else hasSupportEntry = false;
          texts = new String[count];
          int n = 0;
          for (int k = 0; k < (groups[selectedSource].length - 1); k++)
          {
            texts[k] = (String)((Object[])entries.get(groups[selectedSource][k + 1]))[1];
            n++;
          }
          if (hasSharedEntry)
          {
            texts[n] = (String)Globals.getValue(5, false);
            n++;
          }
          if (hasSupportEntry)
          {
            texts[n] = (String)group[2];
          }
        }
        itemHeights = new int[count];
        itemXs = new int[count];
        itemLines = new String[count][];
        itemIcons = new Image[count];
        iconHeight = 0;
        iconWidth = 0;
        boolean hasIcons = false;
        int textArea = 240 - (2*marginX);
        if (newState == 2)//Load item icons
        {
          int n = 0;
          for (int k = 0; k < (groups[selectedSource].length - 1); k++)
          {
            Object[] item = (Object[])entries.get(groups[selectedSource][k + 1]);
            // Icon paths are turned into Images once and stored back in the record, so later
            // visits reuse them; a failed load stores null.
            if (item[4] instanceof String)
            {
              try
              {
                item[4] = Image.createImage("/" + item[4]);
              }
              catch (Exception e) { item[4] = null; }
            }
            if (item[4] != null)
            {
              itemIcons[k] = (Image)item[4];
              iconWidth = itemIcons[k].getWidth() > iconWidth ? itemIcons[k].getWidth() : iconWidth;
              iconHeight = itemIcons[k].getHeight() > iconHeight ? itemIcons[k].getHeight() : iconHeight;
              hasIcons = true;
            }
            else itemIcons[k] = null;
            n++;
          }
          if (hasSharedEntry)
          {
            itemIcons[n] = null;
            n++;
          }
          Object[] group = (Object[])entries.get(groups[selectedSource][0]);
          if ((hasSupportEntry) && (group[4] != null) && (group[4] instanceof String))
          {
            try
            {
              group[4] = Image.createImage("/" + group[4]);
            }
            catch (Exception e) { group[4] = null; }
          }
          if ((hasSupportEntry) && (group[4] != null))
          {
            itemIcons[n] = (Image)group[4];
            iconWidth = itemIcons[n].getWidth() > iconWidth ? itemIcons[n].getWidth() : iconWidth;
            iconHeight = itemIcons[n].getHeight() > iconHeight ? itemIcons[n].getHeight() : iconHeight;
            hasIcons = true;
          }
        }
        // When any row has an icon, all text shifts right by the icon column plus one line height.
        if (hasIcons) textArea -= lineHeight + iconWidth;
        int totalHeight = 0;
        for (int k = 0; k < texts.length; k++)
        {
          itemLines[k] = Globals.canvas.wrapText(texts[k], textArea, titleFontIndex);
          int itemHeight = (itemLines[k].length * (lineHeight + lineGap)) - lineGap;
          // A row is as tall as its wrapped text or the tallest icon, whichever is larger.
          itemHeights[k] = itemHeight > iconHeight ? itemHeight : iconHeight;
          totalHeight += itemHeights[k] + itemGap;
          if (newState == 1)
          {
            for (int n = 0; n < itemLines[k].length; n++)
            {
              int m = Globals.canvas.textWidth(itemLines[k][n], titleFontIndex);
              maxWidth = m > maxWidth ? m : maxWidth;
            }
          }
        }
        int listHeight = totalHeight - itemGap;
        int textX = iconX = marginX;
        if (hasIcons) textX += iconWidth + lineHeight;
        for (int k = 0; k < itemXs.length; k++)
        {
          // Language rows share one x based on the widest line, so the list is centred as a block;
          // group rows start after the icon column.
          if (newState == 1) itemXs[k] = (240/2) - (maxWidth/2);
          else itemXs[k] = textX;
        }
        viewTop = contentTop + contentHeight + lineHeight;
        // With several sources the list must stay above the side arrows.
        if ((newState == 2) && (groups.length > 1)) viewBottom = arrowY - (lineHeight/2);
        else viewBottom = screenBottom - (lineHeight/2);
        canScrollUp = false;
        // A list taller than the view becomes scrollable and makes room for the scroll arrows.
        // Otherwise it is centred: e.g. a 200-pixel view and a 120-pixel list move viewTop down by
        // 40.
        canScrollDown = scrollable = listHeight > (viewBottom - viewTop);
        if (scrollable)
        {
          viewTop += ((3*scrollArrowHeight)/2) - (lineHeight/2);
          if ((newState == 2) && (groups.length > 1)) viewBottom = arrowY < (320 - (3*scrollArrowHeight)/2) ? arrowY - (lineHeight/2) : 320 - (3*scrollArrowHeight)/2 - (lineHeight/2);
          else viewBottom = (320 - screenBottom) > ((3*scrollArrowHeight)/2) ? screenBottom - (lineHeight/2) : 320 - (3*scrollArrowHeight)/2 - lineHeight;
        }
        else
        {
          viewTop += (viewBottom - viewTop - listHeight) / 2;
          viewBottom = viewTop + listHeight;
        }
        // Replays selectNextItem up to the previous row so the list scrolls exactly as it would
        // have by hand.
        if (selectedEntry > 1)//Restore the previous selection
        {
          int target = selectedEntry - 1;
          selectedItem = 0;
          firstVisibleItem = 0;
          selectedEntry = 1;
          for (int k = 0; k < target; k++) selectNextItem();
        }
        else
        {
          selectedItem = 0;
          firstVisibleItem = 0;
          selectedEntry = 0;
        }
      }
      else if (newState == 7)
      {
        // state is set and painted before the worker is asked, so the progress screen is visible
        // first.
        state = newState;
        Globals.canvas.repaint();
        Globals.canvas.serviceRepaints();
        worker.send((byte)0, null);
      }
      else if (newState == 8)
      {
        // State 8 sends the record on screen to the worker.
        Object[] entry = (Object[])entries.get(groups[selectedSource][selectedEntry]);
        state = newState;
        Globals.canvas.repaint();
        Globals.canvas.serviceRepaints();
        worker.send((byte)1, entry);
      }
      else if(newState == 3)//Preview screen 
      {  
        // Builds the preview of the record at groups[selectedSource][selectedEntry]. It may hand
        // over to another state (link screen, confirmation, fetch, next source), which is why it
        // sets state itself at the end and the final assignment skips state 3.
        lineGap = 2;
        previewLoading = false;
        selectedMatches = false;
        previewImage = null;
        System.gc();
        previewY = 10;
        previewBoxY = 10;
        previewBoxX = previewX = (240/2) - (previewBoxWidth/2);
        Object[] record = (Object[])entries.get(groups[selectedSource][selectedEntry]);
        boolean isLocal = "1".equals(record[7]);
        // Without a URL, or in static mode without a link address, select cannot open anything.
        if ((record[3] == null) || ((adsMode.toLowerCase().equals("static")) && ((linkUrl == null) || (linkUrl.length() == 0))))
        {
          hasBody = false;
        }
        else hasBody = true;
        previewImage = null;
        if (record[5] != null)//'Cached' image in memory or filesystem
        {
          // A non-empty String is an image resource. If it fails to load, a remote, non-local
          // record is marked "" (fetch later) and any other becomes null, as does an empty path on
          // a local or non-remote record.
          if (record[5] instanceof String)//File
          {
            String iconPath = null;
            if ((iconPath = (String)record[5]).length() > 0)
            {
              try
              {
                previewImage = Image.createImage("/" + record[5]);
              }
              catch (Exception e)
              {
                if ((!isLocal) && (remoteEnabled)) record[5] = "";//Remote mode
                else record[5] = null;
              }
            }
            else if ((isLocal) || (!remoteEnabled)) record[5] = null;
          }
          else if (record[5] instanceof byte[])//Memory
          {
            byte[] data = (byte[])record[5];
            try
            {
              previewImage = Image.createImage(data, 0, data.length);
            }
            catch (Exception e) { record[5] = null; }//Bad image
          }
        }
        if ("".equals(record[2]) && ((isLocal) || (!remoteEnabled))) record[2] = null;
        boolean resources = false;
        // A record with neither description nor image shows only while moving through sources,
        // jumps straight to its link (back then leads to the list), or is skipped when it has no
        // link.
        if ((record[2] == null) && (previewImage == null))
        {
          if (record[3] != null)
          {
            if ((movingNext) || (movingPrev)) resources = true;
            else
            {
              // The link screen opens this entry's URL; back returns to the list.
              pendingUrl = (String)record[3];
              returnState = 2;
              setState((byte)4);
            }
          }
          else//Jump to next item
          {
            if (movingNext) nextSource();
            else if (movingPrev) previousSource();
            else setState((byte)2);
          }
        }
        else if ((isLocal) || (!"".equals(record[2])))
        {
          resources = true;
        }
        else if (!confirmed)//Ask for confirmation first
        {
          pendingState = 8;
          setState((byte)9);
        }
        else setState((byte)8);
        if (!resources) return;
        if (placeholderImage == null) placeholderImage = (Image)Globals.getValue(26, true);
        // Preview source: null shows the placeholder, "" starts a background load with a progress
        // bar, and any other value is taken as a cached Image.
        if (previewImage == null)
        {
          if (record[5] == null)
          {
            previewImage = placeholderImage;//Placeholder
          }
          else if ("".equals(record[5]))//Load the image in the background
          {
            worker.send((byte)2, record);
            previewLoading = true;
          }
          else previewImage = (Image)record[5];//Cached icon
        }
        if (previewImage != null)
        {
          previewX = (240/2) - (previewImage.getWidth()/2);
          previewY = (previewBoxY + (previewBoxHeight/2)) - (previewImage.getHeight()/2);
        }
        else
        {
          previewX = (240/2) - (placeholderImage.getWidth()/2);
          previewY = (previewBoxY + (previewBoxHeight/2)) - (placeholderImage.getHeight()/2);
        }
        // Side space is one and a half arrow halves plus half a font height. Example:
        // arrowHalfWidth 20 and fontHeight 12 give a textWidth of 240 - 60 - 12 = 168 and a box
        // width of 180.
        int separator = (3*arrowHalfWidth)/2;
        int space = fontHeight / 2;
        textWidth = 240-(2*separator) - (2*space);
        boxRight = textWidth+(2*space);
        if((hasBody) && (infoLines == null))//Create info lines
        {
          String infoMsg  = (String)Globals.getValue(15, false);
          infoLines = Globals.canvas.wrapText(infoMsg, textWidth, titleFontIndex);
          infoXs = new int[infoLines.length];//X of each line
          int w = 0;
          for (int k = 0; k < infoLines.length; k++)
          {
            int m = Globals.canvas.textWidth(infoLines[k], fontIndex);
            infoXs[k] = (240/2) - (m/2);
            w = w > m ? w : m;
          }
          editWidth = w;
        }
        if(hasBody)
        {          
          editHeight = (infoLines.length * (fontHeight + lineGap)) - lineGap;
        }
        else editHeight = 0;
        if (hasAdvancedMode)
        {
          if(boxLines == null)
          {
            String boxMsg = (String)Globals.getValue(8, false);
            boxLines = Globals.canvas.wrapText(boxMsg, 240-(2*fontHeight), fontIndex);
            boxXs = new int[boxLines.length];
            int w = 0;
            for(int k=0;k<boxLines.length;k++)
            {
              int m = Globals.canvas.textWidth(boxLines[k], fontIndex);
              boxXs[k] = (240/2) - (m/2);
              w = w > m ? w : m;
            }
            boxWidth = (w < textWidth ? textWidth : w);
          }
          boxHeight = (boxLines.length * (fontHeight + lineGap)) - lineGap;
        }
        // The info box overlaps the bottom of the preview by one and a half times its height, but
        // never rises above the preview's top.
        editTop = previewBoxY + previewBoxHeight - (3*editHeight) / 2;
        if(editTop < previewBoxY) editTop = previewBoxY;
        boxTop = previewBoxY + previewBoxHeight + (3*space);
        arrowY = screenBottom - arrowHeight;
        if(hasAdvancedMode)
        {
          listTop = previewBoxY + previewBoxHeight + (2*space);
          boxTop = boxTop + boxHeight + (2*space);
          // If the frame is too wide to leave room for the side arrows beside it, and the arrows
          // would overlap it, they move above the frame.
          if ((arrowY <= listTop + boxHeight + (fontHeight / 2)) && ((240 - (boxWidth + fontHeight)) < ((5 * arrowHalfWidth) / 2)))
          {
            arrowY = listTop - arrowHeight - (fontHeight / 2);
          }
        }
        if(10 < space) boxBottom = 320 - space;
        else boxBottom = 320 - 10;
        String text = (String)record[1];
        if (record[2] != null) text += "\n" + record[2];
        boxLeft = space + separator;
        lines = Globals.canvas.wrapText(text, textWidth, fontIndex);
        // Example: a 100-pixel box with fontHeight 12 and lineGap 2 fits (100 + 2) / 14 = 7 lines.
        visibleLines = ((boxBottom - boxTop) + lineGap) / (fontHeight + lineGap);
        canScrollUp = false;
        if (visibleLines < lines.length)
        {
          // Overflowing text is rewrapped narrower to make room for the scroll cue to its right.
          canScrollDown = true;
          textWidth = textWidth - (2*arrowSize) - 1;//Room for the 'more text' cue
          lines = Globals.canvas.wrapText(text, textWidth, fontIndex);//Rebuild using new width
          arrowCenterX = boxLeft + textWidth + arrowSize + 1;
        }
        else canScrollDown = false;
        // Only the title part gets centred x positions; the description lines that follow it are
        // drawn left-aligned by paint.
        String[] ls = Globals.canvas.wrapText((String)record[1], textWidth, fontIndex);
        lineXs = new int[ls.length];
        for (int k = 0; k < ls.length; k++) lineXs[k] = boxLeft + (textWidth/2) - (Globals.canvas.textWidth(ls[k], fontIndex)/2);
        // Centres the visible block vertically in the box.
        lineY = boxTop + ((boxBottom - boxTop - (fontHeight * visibleLines) - (lineGap * (visibleLines - 1))) / 2);
        firstLine = 0;
        canScrollUp = false;
        ticks = 0;
        showCursor = true;
        state = 3;
      }
      else if(newState == 5)
      {
        int offset = -1;
        if ((offset = linkUrl.indexOf("http://")) != -1) linkUrl = linkUrl.substring(offset + 7, linkUrl.length());
        setText((String)Globals.getValue(2, false) + linkUrl + (String)Globals.getValue(12, false), lineHeight / 3, 220);
      }
      else if(newState == 6)
      {
        // Landscape text is wrapped to the real screen width instead of 220.
        setText((String)Globals.getValue(17, false), lineHeight / 3, Globals.canvas.screenWidth - 20);//Horizontal mode
      }
      else if (newState == 4)
      {
        setText((String)Globals.getValue(3, false), lineHeight / 3, 220);
      }
      else if (newState == 13)//Information
      {
        Object[] record = (Object[])entries.get(groups[selectedSource][selectedEntry]);
        String it = (String)Globals.getValue(7, false);
        String dq = (String)Globals.getValue(1, false);
        String cl = (String)Globals.getValue(16, false);
        // The message embeds the record's field 3 between configured text pieces.
        String na = (String)record[3];
        setText(it+cl+na+dq, lineHeight / 3, 220);
      }
      else if (newState == 14)
      {
        setText((String)Globals.getValue(10, false), lineHeight / 3, 220);
      }
      else if (newState == 9)
      {
        setText((String)Globals.getValue(21, false), lineHeight / 3, 220);
      }
      else if ((hasAdvancedMode) && (newState == 10))//Name box
      {
        if(nameBox == null)
        {
          // Created once and accepts at most 13 phone-number characters; its commands go to the
          // canvas as command listener.
          nameBox = new TextBox("Enter number", "", 13, TextField.PHONENUMBER);
          nameBox.addCommand(okCommand);
          nameBox.addCommand(backCommand);
          nameBox.setCommandListener(Globals.canvas);
        }
        Globals.canvas.showScreen(nameBox);
      }
      else if ((hasAdvancedMode) && (newState == 11))
      {
        if(promptText == null)
        {
          promptText = (String)Globals.getValue(14, false);
          labelWidth = Globals.canvas.textWidth(promptText, titleFontIndex);
        }
        // The prompt is cached with its width, which paint uses to clip the sliding text.
        setText(promptText, lineHeight / 3, 220);
        Object[] record = (Object[])entries.get(groups[selectedSource][selectedEntry]);
        String name = (String)record[3];
        String user = (String)Globals.getValue(16, false);
        user = user + " " + name;
        String num = nameBox.getString();
        String key = (String)Globals.getValue(35, true);
        // When a key value is configured, it is appended to the number after a colon.
        if ((key != null) && (!"".equals(key)))
        {
          num = num + ":" + key;
        }
        // Cleared before submitting so only a result set afterwards through setPendingChoice moves
        // on to state 12. A failed submit returns before state is set to 11.
        pendingChoice = 0;
        if(!Globals.canvas.submit(2, new Object[]
        {new Integer(Globals.canvas.requestCode), num, user}, false))
        {
          setState(returnState);//Error
          return;
        }
      }
      else if ((hasAdvancedMode) && (newState == 12))
      {
        String mStr = null;
        // Only choices 1 and 2 have a message; anything else goes straight back.
        switch(pendingChoice)
        {
          case 1:
            mStr = (String)Globals.getValue(18, false);
          break;
          case 2:
            mStr = (String)Globals.getValue(20, false);
          break;
        }
        if(mStr != null)
        {
          setText(mStr, lineHeight / 3, 220);
        }
        else
        {
          setState(returnState);
          return;
        }
      }
      // State 3 sets state itself, and any nested setState call it made must not be overwritten
      // here.
      if (newState != 3)
      {
        state = newState;
      }
    }catch(Exception e)
    {
      return;
    }
    return;
  }

  /**
   * Lays out a centred message in the title font between y 10 and the soft keys, wrapped to width
   * minus 20 and centred on width / 2. Example: a 286-pixel box with lineHeight 16 and textGap 5
   * fits (286 + 5) / 21 = 13 lines.
   */
  private void setText(String message, int textGap, int width)//Helper screen (textbox) 
  {
    boxTop = 10;
    boxBottom = screenBottom;
    lineGap = textGap;
    if(lines != null)
    {
      for(int i=0;i<lines.length;i++)
      {
        lines[i] = null;
      }
      lines = null;
    }
    lines = Globals.canvas.wrapText(message, width-(2*10), titleFontIndex);
    lineXs = new int[lines.length];
    textWidth = 0;
    int i;
    for(i=0;i<lineXs.length;i++)
    {
      lineXs[i] = (width / 2) - (Globals.canvas.textWidth(lines[i], titleFontIndex) / 2);
    }
    canScrollUp = false;
    visibleLines = ((boxBottom - boxTop) + lineGap) / (lineHeight + lineGap);
    if (visibleLines > lines.length) visibleLines = lines.length;
    canScrollDown = visibleLines < lines.length;
    int xx = 3 * scrollArrowHeight / 2;
    // When the text overflows, the top moves down by one and a half scroll-arrow heights for the
    // up cue, the bottom moves up if the soft-key area is shorter than that, and text starts at
    // the top instead of being centred.
    if (canScrollDown)
    {
      boxTop = boxTop + xx;
      boxBottom = 320 - screenBottom > xx ? screenBottom : 320 - xx;
      visibleLines = ((boxBottom - boxTop) + lineGap) / (lineHeight + lineGap);
      if (visibleLines > lines.length) visibleLines = lines.length;
      lineY = boxTop;
    }
    else lineY = boxTop + ((boxBottom - boxTop - (lineHeight * visibleLines) - (lineGap * (visibleLines - 1))) / 2);
    firstLine = 0;
    canScrollUp = false;
    return;
  }

  /**
   * Maps the name box's Ok and Back commands to the select and back keys in advanced mode; these
   * are the only paths here by which codes 1 and 2 reach handleKey.
   */
  public final void onCommand(Command cmd)
  {
    if(!hasAdvancedMode) return;
    if(cmd == okCommand)
    {
      handleKey(1);
    }
    else if(cmd == backCommand)
    {
      handleKey(2);
    }
    return;
  }

  public final boolean isAvailable()
  {
    return true;
  }
  
  /**
   * Stores the choice for update, which acts on it only while in state 11 and only when it is
   * above 0.
   */
  public final void setPendingChoice(int yesNo)
  {
    pendingChoice = yesNo;
    return;
  }
}

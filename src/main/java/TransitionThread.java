/*
 * Runs the more-games screen's slow work off the event thread. The screen queues one command with
 * send, and run waits on the thread's monitor, takes the command under the lock and runs it
 * outside the lock, so a new send can replace the next command while one is under way. Commands 0
 * to 2 fetch over HTTP, store the result in the entry or merge the update into the screen, and
 * report through the screen's pendingCheck and pendingAnswer. Command 3 posts a message and ends
 * the thread, and halt ends it otherwise.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The more-games screen's worker thread. send(4) runs initScreen behind the loading bar. send(0)
 * fetches the update of the groups, send(1) an entry's text and send(2) its preview image from the
 * server (target + path + "update.txt", id + ".txt", id + ".png", with the partner and language
 * as query), reporting progressTotal/progressDone while reading, then pendingCheck (the request)
 * and pendingAnswer (0 done, 1 failed, 2 skipped). send(3) posts submit's message to
 * "send.txt" and hands the reply (1 sent, 2 not sent) to setPendingChoice; that thread then ends.
 */
public final class TransitionThread extends Thread
{
  /**
   * Cleared by halt and after command 3; run tests it only between commands.
   */
  public boolean running = true;
  // Set by the screen after a key is held for timer ms: the request is dropped.
  public boolean skipRequested;
  public int timer;
  /**
   * progressTotal is the reply's length, -1 when the server gives none; progressDone counts the
   * bytes read so far.
   */
  public int progressTotal;
  public int progressDone;
  public String partner;
  public String path;
  public String pendingUrl;
  private String target;
  private byte command = -1;
  private Object argument;
  private MoreGamesScreen screen;

  public TransitionThread(MoreGamesScreen screen)
  {
    this.screen = screen;
  }

  public final void setTarget(String url)
  {
    target = url;
  }

  /**
   * Queues command c; a command not yet started is replaced. The previous answer is cleared here,
   * so a late one is not read as this request's.
   */
  public final synchronized void send(byte c, Object arg)
  {
    // Cleared before the command changes, under the same lock run takes the command with.
    screen.pendingCheck = -1;
    screen.pendingAnswer = -1;
    command = c;
    argument = arg;
    notify();
  }

  public final synchronized void halt()
  {
    running = false;
    notify();
  }

  public final void run()
  {
    while (running)
    {
      byte c;
      Object arg;
      synchronized (this)
      {
        if (command < 0)
        {
          try
          {
            // No command: wait until send or halt notifies.
            wait();
          }
          catch (InterruptedException e) {}
          // continue re-tests running, so a halt that wakes the thread ends it before any command
          // runs.
          continue;
        }
        c = command;
        arg = argument;
        // Taken and cleared under the lock; the work below runs unlocked.
        command = -1;
      }
      if (c == 4) screen.initScreen();
      else if (c == 3)
      {
        int result = 2;
        try
        {
          // The reply is a number as text; a failed post or a reply that is not a number leaves 2,
          // not sent.
          result = Integer.parseInt(new String(fetch(target + path + "send.txt", ((String)arg).getBytes("UTF-8")), "UTF-8").trim());
        }
        catch (Exception e) {}
        screen.setPendingChoice(result);
        // One message per thread: this ends it.
        running = false;
      }
      else request(c, (Object[])arg);
    }
  }

  private void request(byte c, Object[] entry)
  {
    // A key held this long (in ms, 100 an update) skips the request.
    timer = 300;
    skipRequested = false;
    progressTotal = 0;
    progressDone = 0;
    // updateMatch runs before any network use.
    screen.updateMatch(c, entry);
    byte answer = 0;
    try
    {
      String name = "update.txt";
      // Example: entry[0] "12" gives "12.txt" for command 1 and "12.png" for command 2.
      if (c == 1) name = entry[0] + ".txt";
      else if (c == 2)
      {
        // Room for the image: the images of the entries not shown are dropped first.
        screen.clearUnused();
        name = entry[0] + ".png";
      }
      pendingUrl = target + path + name + "?p=" + partner + "&l=" + Globals.language;
      byte[] data = fetch(pendingUrl, null);
      // Text goes to entry[2] and image bytes to entry[5], so the entry must have at least six
      // fields.
      if (c == 0) merge(new String(data, "UTF-8"));
      else if (c == 1) entry[2] = new String(data, "UTF-8");
      else entry[5] = data;
    }
    catch (Exception e)
    {
      // A skipped image is given up like a failed one: the preview shows the placeholder.
      answer = (byte)((skipRequested && (c != 2)) ? 2 : 1);
    }
    // Written after every request, a failed one included, so each request gets an answer.
    screen.pendingCheck = c;
    screen.pendingAnswer = answer;
  }

  /**
   * The update holds lines of tab-separated fields: "mg" then an entry record, "upg" then a group
   * record (both as in /gs_moregames.bin), "stg" then the comma list of sources in order, "stgch"
   * then a group id and its children, comma-separated.
   */
  private void merge(String update)
  {
    Vector mg = new Vector();
    Vector upg = new Vector();
    Vector stgch = new Vector();
    String stg = "";
    Vector lines = Globals.splitList(update, '\n');
    for (int j = 0; j < lines.size(); j++)
    {
      // Unknown tags and empty lines are skipped; an "stg" or "stgch" line with no field throws,
      // and request reports that as failed.
      Vector fields = Globals.splitList((String)lines.elementAt(j), '\t');
      String tag = (String)fields.elementAt(0);
      fields.removeElementAt(0);
      Object[] record = new Object[fields.size()];
      fields.copyInto(record);
      if (tag.equals("mg")) mg.addElement(record);
      else if (tag.equals("upg")) upg.addElement(record);
      else if (tag.equals("stg")) stg = (String)record[0];
      else if (tag.equals("stgch")) stgch.addElement(record[0]);
    }
    Object[] mgs = new Object[mg.size()];
    mg.copyInto(mgs);
    Object[] upgs = new Object[upg.size()];
    upg.copyInto(upgs);
    Object[] stgchs = new Object[stgch.size()];
    stgch.copyInto(stgchs);
    screen.mergeEntries(mgs, upgs, stg, stgchs);
  }

  // The body of url (posting post when not null), counting the bytes read in progressDone.
  private byte[] fetch(String url, byte[] post) throws IOException
  {
    // If Connector.open throws, there is no connection to close.
    HttpConnection connection = (HttpConnection)Connector.open(url);
    try
    {
      if (post != null)
      {
        connection.setRequestMethod(HttpConnection.POST);
        OutputStream out = connection.openOutputStream();
        out.write(post);
        out.close();
      }
      if (connection.getResponseCode() != HttpConnection.HTTP_OK) throw new IOException(url);
      // getLength gives -1 when the reply has no length.
      progressTotal = (int)connection.getLength();
      InputStream in = connection.openInputStream();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buf = new byte[64];
      int n;
      while ((n = in.read(buf)) > 0)
      {
        // Tested after each read of up to 64 bytes; the thrown skip passes through the finally, so
        // the connection still closes.
        if (skipRequested) throw new IOException("skipped");
        data.write(buf, 0, n);
        progressDone += n;
      }
      in.close();
      return(data.toByteArray());
    }
    finally
    {
      connection.close();
    }
  }
}

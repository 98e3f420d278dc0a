/*
 * Reads the more-games tables from a tab-separated text resource and keeps the module's shared
 * statics. getValue asks loadTable for table 0 of one section and returns the record whose first
 * field is the id, loading an Image when the value names a .png. loadTable reads the whole
 * resource on each call and splits it with splitList, which contains also uses for comma lists.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The more-games module's statics: its canvas, the chosen language, the key held, and the reading
 * of /gs_moregames.bin (plain UTF-8 text, one record a line: section ("common" or a language code),
 * table (0 values, 1 entries, 2 groups), then the record's fields, all separated by tabs).
 */
public final class Globals
{
  public static MoreGamesCanvas canvas;
  public static String language;
  // The game action of the key held on the canvas; -1 while none is.
  public static int lastKeyCode = -1;

  /**
   * Value id of table 0, in section "common" or else in the current language. A value naming a
   * .png comes back as its Image, a record with several values as an Object[] of them; null when
   * absent.
   */
  public static Object getValue(int id, boolean common)
  {
    // Every call reads and parses the whole file again; nothing is cached.
    Object[] t = loadTable(0, "/gs_moregames.bin", common ? "common" : language);
    for (int j = 0; j < t.length; j++)
    {
      Object[] record = (Object[])t[j];
      // Ids match as text: id 7 matches a first field "7" but not "07".
      if (String.valueOf(id).equals(record[0]))
      {
        // More than one value after the id: all the values, without the id, come back as an
        // Object[].
        if (record.length > 2)
        {
          Object[] values = new Object[record.length - 1];
          System.arraycopy(record, 1, values, 0, values.length);
          return(values);
        }
        String value = (String)record[1];
        if (!value.endsWith(".png")) return(value);
        try
        {
          // A .png that fails to load gives null, like an absent id.
          return(Image.createImage("/" + value));
        }
        catch (Exception e)
        {
          return(null);
        }
      }
    }
    return(null);
  }

  /**
   * The records of one table and section of the file at path, each an Object[] of its fields as
   * Strings (empty fields as "").
   */
  public static Object[] loadTable(int table, String path, String section)
  {
    Vector records = new Vector();
    try
    {
      // A missing resource gives a null stream; the read then throws, the catch swallows it, and
      // the table comes back empty.
      InputStream in = Globals.class.getResourceAsStream(path);
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int n;
      while ((n = in.read(buf)) > 0) data.write(buf, 0, n);
      in.close();
      Vector lines = splitList(new String(data.toByteArray(), "UTF-8"), '\n');
      for (int j = 0; j < lines.size(); j++)
      {
        Vector fields = splitList((String)lines.elementAt(j), '\t');
        // Only lines with a section, a table and at least one field count; both leading fields are
        // removed, so the record starts at its first field.
        if ((fields.size() > 2) && fields.elementAt(0).equals(section) && fields.elementAt(1).equals(String.valueOf(table)))
        {
          fields.removeElementAt(0);
          fields.removeElementAt(0);
          Object[] record = new Object[fields.size()];
          fields.copyInto(record);
          records.addElement(record);
        }
      }
    }
    catch (Exception e){}
    Object[] t = new Object[records.size()];
    records.copyInto(t);
    return(t);
  }

  // The parts of s between the separators, empty parts included.
  public static Vector splitList(String s, char separator)
  {
    Vector parts = new Vector();
    int from = 0;
    // Example: "a,,b" gives "a", "", "b"; "" gives one empty string, and a trailing separator
    // gives a trailing empty part.
    for (int i = s.indexOf(separator); i != -1; i = s.indexOf(separator, from))
    {
      parts.addElement(s.substring(from, i));
      from = i + 1;
    }
    parts.addElement(s.substring(from));
    return(parts);
  }

  // Whether the comma list names id; a null list names nothing.
  public static boolean contains(String list, String id)
  {
    // Exact matches only: "1,12" names "12" but not "2".
    return((list != null) && splitList(list, ',').contains(id));
  }

  public static String[] toStringArray(Vector v)
  {
    String[] a = new String[v.size()];
    v.copyInto(a);
    return(a);
  }
}

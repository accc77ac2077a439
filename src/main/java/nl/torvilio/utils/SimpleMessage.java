/*
 * Parses and builds line-based text messages whose first line is a method and whose following
 * lines are "NAME: value" items. Messages come from a string or from a reader up to an empty line,
 * can be queried by name, and are written back as bytes ending in a blank line.
 */
package nl.torvilio.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class SimpleMessage {

  private class MessageItem {
    public String name;
    public String value;

    public MessageItem(String s) {
      // Splits at the first colon, so values may contain colons; a line without a colon keeps a
      // null name and value but is still added.
      int col = s.indexOf(':');

      if(col < 0) {
        return;
      }

      // Parsed names are uppercased, so byName needs uppercase keys for them, while add() stores
      // names exactly as given.
      name = s.substring(0, col).trim().toUpperCase();
      value = s.substring(col + 1).trim();
    }

    public MessageItem() {
    }
  }

  public String method;
  private List<MessageItem> list;

  public SimpleMessage(String s) {
    list = new ArrayList<MessageItem>();

    Scanner scanner = new Scanner(s);

    // Empty input leaves method null and the list empty.
    if(!scanner.hasNextLine()) {
      return;
    }

    method = scanner.nextLine();

    while(scanner.hasNextLine()) {
      list.add(new MessageItem(scanner.nextLine()));
    }
  }

  public void loadFromStream(BufferedReader br) throws IOException {
    String s = br.readLine();

    // Stops at the first empty line or end of stream, leaving anything after it unread; once
    // method is set, every further line becomes an item.
    while(s != null && s.length() > 0) {
      // read lines until empty line
      if(method == null) {
        method = s;
      } else {
        MessageItem mi = new MessageItem(s);
        list.add(mi);
      }

      s = br.readLine();
    }
  }

  public SimpleMessage() {
    list = new ArrayList<MessageItem>();
  }

  public void add(String name, String value) {
    MessageItem mi = new MessageItem();
    mi.name = name;
    mi.value = value;
    list.add(mi);
  }

  public String byName(String name) {

    for(MessageItem mi: list) {
      // Returns the first match, so later duplicates are never seen.
      if(mi.name != null && mi.name.equals(name)) {
        return mi.value;
      }
    }

    return null;
  }

  public byte[] getBytes() {

    StringBuilder sb = new StringBuilder();

    // A null method is written as "null", and a colon-less item as "null: null".
    sb.append(method);
    sb.append("\n");

    for(MessageItem mi: list) {
      sb.append(mi.name);
      sb.append(": ");
      sb.append(mi.value);
      sb.append("\n");
    }

    // The closing blank line is what loadFromStream stops on.
    sb.append("\n");

    return sb.toString().getBytes();
  }
}

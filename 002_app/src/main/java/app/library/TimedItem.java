/*
 * Getter contract for an item with an int id, text fields and a duration string.
 */
package app.library;

public interface TimedItem {

    int getId();
    String getName();
    String getCategory();
    String getImg();
    String getHash();
    String getLanguage();
    String getDuration();
}

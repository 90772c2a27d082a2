/*
 * Getter contract for a recent entry: a long date, an int id, text fields and a finished flag.
 */
package app.library;

public interface RecentItem {

    long getDate();
    int getId();
    String getName();
    String getCategory();
    String getImg();
    String getHash();
    String getLanguage();
    String getDescription();
    boolean isFinished();
}

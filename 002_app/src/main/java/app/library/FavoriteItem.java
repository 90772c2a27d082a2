/*
 * Getter contract for a favorite: an int id and several text fields, with no setters.
 */
package app.library;

public interface FavoriteItem {

    int getId();
    String getName();
    String getCategory();
    String getImg();
    String getHash();
    String getLanguage();
    String getDescription();
}

/*
 * Getter contract for a stored file: an int id plus text fields, with path, size and date all held
 * as strings.
 */
package app.library;

public interface FileItem {

    int getId();
    String getName();
    String getPath();
    String getImg();
    String getDate();
    String getSize();
    String getHash();
    String getLanguage();
    String getCategory();
    String getDuration();
    String getDescription();
}

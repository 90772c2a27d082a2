/*
 * Fills the title, subtitle and body of a Leanback details description from either a Stream or a
 * Download item.
 */
package app.player.ui;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import app.tv.model.Download;
import app.tv.model.Stream;

public class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

    @Override
    public void onBindDescription(ViewHolder vh, Object item) {
        if (item instanceof Stream) {
            Stream stream = (Stream) item;
            vh.getTitle().setText(stream.title);
            vh.getSubtitle().setText(stream.category);
            vh.getBody().setText(stream.description);
        } else if (item instanceof Download) {
            Download download = (Download) item;
            vh.getTitle().setText(download.title);
            vh.getSubtitle().setText(download.author);
            vh.getBody().setText(download.description);
        }
    }
}

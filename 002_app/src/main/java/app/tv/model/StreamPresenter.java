/*
 * Renders Stream items as focusable cards in a Leanback row. onCreateViewHolder inflates the card
 * and caches its subviews in a StreamViewHolder. onBindViewHolder fills them from a Stream: it
 * picks the title header by status and shows a geoblock overlay when alternateUrl is set. It also
 * prefixes favourites with a star, applies fonts and text, and loads the image through the shared
 * Volley image loader. Typefaces and the favourites repository are fetched once in the constructor
 * and shared by every bind.
 */
package app.tv.model;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import app.image.ImageCacheManager;
import app.library.FavoriteRepository;

import com.android.volley.toolbox.NetworkImageView;
import com.sydavel.android.App;
import com.sydavel.android.R;

public class StreamPresenter extends Presenter {
    /**
     * Created once per presenter from bundled fonts instead of on each bind.
     */
    public final Typeface mediumTypeface, regularTypeface;
    public FavoriteRepository favorites;

    public StreamPresenter() {
        AssetManager am = App.getAppContext().getAssets();
        mediumTypeface = Typeface.createFromAsset(am, "fonts/Roboto-Medium.ttf");
        regularTypeface = Typeface.createFromAsset(am, "fonts/Roboto-Regular.ttf");

        // Favourites are queried on each bind, so a redraw reflects the current list.
        favorites = FavoriteRepository.getInstance();
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder vh, Object item) {
        // Assumes the row holds only Stream items; any other type throws ClassCastException.
        // Status 2 shows the final title view and hides the holder view, and any other status does
        // the reverse.
        Stream stream = (Stream) item;

        // Change title
        if (stream.status == 2) {
            ((StreamViewHolder) vh).listTitleHolder.setVisibility(View.GONE);
            ((StreamViewHolder) vh).listTitleFinal.setVisibility(View.VISIBLE);
        } else {
            ((StreamViewHolder) vh).listTitleHolder.setVisibility(View.VISIBLE);
            ((StreamViewHolder) vh).listTitleFinal.setVisibility(View.GONE);
        }

        // Distinguish between geoblocked or normal streams
        if (stream.alternateUrl != null) {
            ((StreamViewHolder) vh).overlay.setVisibility(View.VISIBLE);
            ((StreamViewHolder) vh).geoblockText
                    .setText(String.format(App.getAppContext().getString(R.string.geoblock_stream), stream.alternateUrl));
        } else {
            ((StreamViewHolder) vh).overlay.setVisibility(View.GONE);
        }

        // Check if title is available for this stream, then set title.
        String title = stream.title;
        // With a null title, no title text is set on this binding.
        if (title != null) {
            // A favourite stream has its title prefixed with the star string; "News" becomes the
            // star followed by "News".
            if (favorites.containsId(stream.id)) {
                // Prepend star to the title of favorited streams.
                title = App.getAppContext().getString(R.string.favorite_star) + title;
            }
            ((StreamViewHolder) vh).title.setText(title);
        }

        // Set typeface for all views.
        ((StreamViewHolder) vh).title.setTypeface(mediumTypeface);
        ((StreamViewHolder) vh).language.setTypeface(regularTypeface);
        ((StreamViewHolder) vh).description.setTypeface(regularTypeface);

        // Set description and language for the view.
        ((StreamViewHolder) vh).description.setText(stream.description);
        ((StreamViewHolder) vh).language.setText(stream.language);

        // Set image.
        ((StreamViewHolder) vh).image.setImageUrl(stream.imageUrl, ImageCacheManager.getInstance().imageLoader);
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View streamItem = inflater.inflate(R.layout.tv_stream_item, parent, false);

        // Focusable so the D-pad can select the card, in touch mode too.
        streamItem.setFocusable(true);
        streamItem.setFocusableInTouchMode(true);

        return new StreamViewHolder(streamItem);
    }

    /**
     * Nothing is released here; the next bind sets a new image URL on the recycled
     * NetworkImageView.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }

    /**
     * Caches each card's subviews once per inflated view, so binds do no findViewById lookups.
     */
    public static class StreamViewHolder extends Presenter.ViewHolder {
        public TextView title, description, language, geoblockText;

        public NetworkImageView image;

        public View overlay, listTitleFinal, listTitleHolder;

        public StreamViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            description = (TextView) v.findViewById(R.id.description);
            image = (NetworkImageView) v.findViewById(R.id.image);
            language = (TextView) v.findViewById(R.id.language);
            overlay = v.findViewById(R.id.image_overlay);
            geoblockText = (TextView) v.findViewById(R.id.text_geoblock);
            listTitleHolder = v.findViewById(R.id.list_title_holder);
            listTitleFinal = v.findViewById(R.id.list_title_final);
        }
    }

}

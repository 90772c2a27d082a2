/*
 * Tells Leanback's list diffing when two row items are the same entry and when a bound card has to
 * be redrawn. Both methods test the pair against the same fixed order of model types: Download,
 * RecentItem, Favorite, Live, Stream. The first type that both items share decides the answer, and
 * two items with no shared type never match.
 */
package app.tv.browse;

import androidx.annotation.NonNull;
import androidx.leanback.widget.DiffCallback;

import app.tv.model.Download;
import app.tv.model.Favorite;
import app.tv.model.Live;
import app.tv.model.RecentItem;
import app.tv.model.Stream;

import java.util.Objects;

public class ItemDiffCallback extends DiffCallback<Object> {

    @Override
    public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
        // Identity is the numeric id compared with ==, so two Downloads with id 7 are the same
        // item even if every other field differs.
        if(oldItem instanceof Download && newItem instanceof Download) return ((Download) oldItem).id == ((Download) newItem).id;
        if(oldItem instanceof RecentItem && newItem instanceof RecentItem) return ((RecentItem) oldItem).id == ((RecentItem) newItem).id;
        if(oldItem instanceof Favorite && newItem instanceof Favorite) return ((Favorite) oldItem).id == ((Favorite) newItem).id;
        if(oldItem instanceof Live && newItem instanceof Live) return ((Live) oldItem).id == ((Live) newItem).id;
        if(oldItem instanceof Stream && newItem instanceof Stream) return ((Stream) oldItem).id == ((Stream) newItem).id;
        // Reached when the items share none of the listed types, such as a Live compared with a
        // Favorite.
        return false;
    }

    @Override
    public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
        if(oldItem instanceof Download && newItem instanceof Download) {
            Download od = (Download) oldItem, nd = (Download) newItem;
            int oid = od.id, nid = nd.id;
            String osize = od.progress, nsize = nd.progress;
            String oimage = od.imageUrl, nimage = nd.imageUrl;
            int ostatus = od.status, nstatus = nd.status;
            // Contents follow id, status, size and path, with nulls compared safely.
            // Any change in one of them rebinds the card.
            if(ostatus != nstatus) return false;
            // Example: two Downloads with id 3 and status 1 but progress "40" and "41" compare
            // unequal, so the card is rebound. A status mismatch returns false before any string
            // is compared.
            return oid == nid && Objects.equals(osize, nsize) && Objects.equals(oimage, nimage);
        }
        if(oldItem instanceof RecentItem && newItem instanceof RecentItem) {
            RecentItem or = (RecentItem) oldItem, nr = (RecentItem) newItem;
            // Only the id is compared, so once areItemsTheSame has matched ids, a RecentItem
            // counts as unchanged even if its title or image changed. Favorite and Stream below
            // follow the same rule.
            return or.id == nr.id;
        }
        if(oldItem instanceof Favorite && newItem instanceof Favorite) {
            Favorite of = (Favorite) oldItem, nf = (Favorite) newItem;
            return of.id == nf.id;
        }
        if(oldItem instanceof Live && newItem instanceof Live) {
            Live ol = (Live) oldItem, nl = (Live) newItem;
            // Flipping onAir alone changes the contents, so a tile switching to or from "more"
            // rebinds.
            boolean oon = ol.onAir, non = nl.onAir;
            return ol.id == nl.id && oon == non;
        }
        if(oldItem instanceof Stream && newItem instanceof Stream) {
            Stream os = (Stream) oldItem, ns = (Stream) newItem;
            return os.id == ns.id;
        }
        return false;
    }
}

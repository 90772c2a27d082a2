/*
 * Collects the subviews of one inflated ad layout, which onCreateViewHolder finds by the
 * template's ids through findRequiredView or findOptionalView. It also remembers which holder was
 * last bound into them.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetra.sdk.AdChoicesView;
import com.bribetra.sdk.NativeAdMediaView;

import java.lang.ref.WeakReference;

/**
 * Internal representation of various views in a native view layout.
 */
public final class NativeAdViews {
    public NativeAdTemplate template = null;

    /**
     * Top-most ViewGroup of the native ad view.
     */
    public ViewGroup root;

    public TextView title = null;
    public TextView callToAction = null;
    public TextView description = null;
    public TextView rating = null;
    public ImageView icon = null;
    public ImageView cover = null;
    public NativeAdMediaView media = null;
    public AdChoicesView adChoices = null;

    /**
     * Starts as a reference to null so the first bind sees no previous holder, and is weak so the
     * row alone does not keep a holder alive.
     */
    public WeakReference<NativeAdHolder> holderRef = new WeakReference<>(null);

    public NativeAdViews(NativeAdTemplate template) {
        this.template = template;
    }

    public static <T extends View> T findRequiredView(
        View view,
        String field,
        int viewId,
        Class<T> viewClass
    ) {
        View vu = view.findViewById(viewId);
        if (vu == null) {
            throw new MissingViewException(field, viewId);
        }
        // isAssignableFrom accepts subclasses, so a subclass of TextView satisfies TextView.
        if (!viewClass.isAssignableFrom(vu.getClass())) {
            throw new ViewTypeMismatchException(field, viewId, viewClass);
        }
        return (T)vu;
    }

    public static <T extends View> T findOptionalView(
            View view,
            String field,
            int viewId,
            Class<T> viewClass
    ) {
        // An id of 0 means the template leaves the view out; any other id must resolve, or
        // findRequiredView throws.
        if (viewId == 0) {
            return null;
        } else {
            return NativeAdViews.findRequiredView(view, field, viewId, viewClass);
        }
    }
}

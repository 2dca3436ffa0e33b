/*
 * Binds the views of the main activity layout to typed, final fields so callers can reach them
 * without looking each one up. `inflate` builds the view tree from `R.layout.activity_main` and
 * then calls `bind`. `bind` looks up every required child by id, casts each to its declared widget
 * type and passes them all to the private constructor. If any id is absent, `bind` stops at the
 * first one and throws, so a binding only exists when every view was found. The fields are set
 * once, so a binding always refers to the tree it was built from; a new tree needs a new `bind`
 * call.
 */
package cl.gardedor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.gardedor.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.osmdroid.views.MapView;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private and exposed through `getRoot`; it is the same object as the public `root`
     * field, because `bind` passes the same cast argument for both.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final LinearLayout actions;

    @NonNull
    public final MaterialButton btnDelete;

    @NonNull
    public final FloatingActionButton btnLayers;

    @NonNull
    public final FloatingActionButton btnMore;

    @NonNull
    public final FloatingActionButton btnMyLocation;

    @NonNull
    public final MaterialButton btnNewSession;

    @NonNull
    public final MaterialButton btnPhotos;

    @NonNull
    public final MaterialButton btnReference;

    @NonNull
    public final MaterialButton btnRename;

    @NonNull
    public final MaterialButton btnResults;

    @NonNull
    public final MaterialButton btnShowOnMap;

    @NonNull
    public final FloatingActionButton fabRegister;

    @NonNull
    public final MaterialCardView gpsCard;

    /**
     * Declared as a plain `View` rather than a widget subclass, so only `View` methods are
     * available on it without a cast.
     */
    @NonNull
    public final View gpsDot;

    @NonNull
    public final TextView gpsExternal;

    @NonNull
    public final TextView gpsText;

    /**
     * An osmdroid `MapView`, looked up like the other children; the binding only holds the
     * reference and does nothing else with it.
     */
    @NonNull
    public final MapView map;

    @NonNull
    public final LinearLayout mapButtons;

    @NonNull
    public final MaterialCardView panel;

    @NonNull
    public final LinearLayout panelContent;

    /**
     * Refers to the same `CoordinatorLayout` as `rootView`; this public alias comes from the
     * layout root carrying an id.
     */
    @NonNull
    public final CoordinatorLayout root;

    @NonNull
    public final TextView roundText;

    @NonNull
    public final TextView selectedStatus;

    @NonNull
    public final TextView selectedSubtitle;

    @NonNull
    public final TextView selectedTitle;

    @NonNull
    public final LinearLayout strip;

    @NonNull
    public final TextView stripEmpty;

    @NonNull
    public final HorizontalScrollView stripScroll;

    /**
     * Only `bind` calls this, after every lookup has succeeded. Parameters are positional and
     * several share a type, such as the `MaterialButton` and `TextView` runs. Swapping two of the
     * same type would still compile but would put the wrong view in a field, so the argument order
     * in `bind` must match this list.
     */
    private ActivityMainBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout actions,
            @NonNull MaterialButton btnDelete, @NonNull FloatingActionButton btnLayers,
            @NonNull FloatingActionButton btnMore, @NonNull FloatingActionButton btnMyLocation,
            @NonNull MaterialButton btnNewSession, @NonNull MaterialButton btnPhotos,
            @NonNull MaterialButton btnReference, @NonNull MaterialButton btnRename,
            @NonNull MaterialButton btnResults, @NonNull MaterialButton btnShowOnMap,
            @NonNull FloatingActionButton fabRegister, @NonNull MaterialCardView gpsCard,
            @NonNull View gpsDot, @NonNull TextView gpsExternal, @NonNull TextView gpsText,
            @NonNull MapView map, @NonNull LinearLayout mapButtons, @NonNull MaterialCardView panel,
            @NonNull LinearLayout panelContent, @NonNull CoordinatorLayout root,
            @NonNull TextView roundText, @NonNull TextView selectedStatus,
            @NonNull TextView selectedSubtitle, @NonNull TextView selectedTitle,
            @NonNull LinearLayout strip, @NonNull TextView stripEmpty,
            @NonNull HorizontalScrollView stripScroll) {
        this.rootView = rootView;
        this.actions = actions;
        this.btnDelete = btnDelete;
        this.btnLayers = btnLayers;
        this.btnMore = btnMore;
        this.btnMyLocation = btnMyLocation;
        this.btnNewSession = btnNewSession;
        this.btnPhotos = btnPhotos;
        this.btnReference = btnReference;
        this.btnRename = btnRename;
        this.btnResults = btnResults;
        this.btnShowOnMap = btnShowOnMap;
        this.fabRegister = fabRegister;
        this.gpsCard = gpsCard;
        this.gpsDot = gpsDot;
        this.gpsExternal = gpsExternal;
        this.gpsText = gpsText;
        this.map = map;
        this.mapButtons = mapButtons;
        this.panel = panel;
        this.panelContent = panelContent;
        this.root = root;
        this.roundText = roundText;
        this.selectedStatus = selectedStatus;
        this.selectedSubtitle = selectedSubtitle;
        this.selectedTitle = selectedTitle;
        this.strip = strip;
        this.stripEmpty = stripEmpty;
        this.stripScroll = stripScroll;
    }

    /**
     * The return type narrows `ViewBinding`'s `View` to `CoordinatorLayout`, so callers get the
     * concrete root type without a cast.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and without attaching. With a null parent, `LayoutInflater` cannot
     * resolve the layout parameters declared on the root against a container.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflation always passes `false` for attaching, even when the caller asked to attach.
        // With `true`, `LayoutInflater.inflate` would return the parent instead of the new layout
        // root, and `bind` would then search the wrong tree. Attaching is done afterwards by hand,
        // which requires `parent` to be non-null whenever `attachToParent` is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // `bind` runs on the freshly inflated root whether or not it was added to a parent, so
        // both paths yield the same set of fields.
        return bind(root);
    }

    /**
     * Works on any view tree that contains all the listed ids and whose root is a
     * `CoordinatorLayout`, whether or not it came from `inflate`. The lookups run in a fixed
     * order, so when several views are missing, only the first in that order is reported.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Assigned just before each lookup, so once a `break` leaves the block, it still holds the
        // id that failed. For example, if `actions` and `btnDelete` are found but `btnLayers` is
        // not, it holds `R.id.btnLayers` when the error path reads it.
        int id;
        // The labeled block gives every failed lookup a single exit. Because the block ends in a
        // `return`, control only reaches the code after it through a `break`.
        missingId: {
            id = R.id.actions;
            // `findChildViewById` is generic and takes its type from the variable it is assigned
            // to. If the layout puts a different widget class under this id, the assignment fails
            // with a `ClassCastException` instead of taking the missing-id path.
            LinearLayout actions = ViewBindings.findChildViewById(rootView, id);
            if (actions == null) {
                break missingId;
            }
            id = R.id.btnDelete;
            MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
            if (btnDelete == null) {
                break missingId;
            }
            id = R.id.btnLayers;
            FloatingActionButton btnLayers = ViewBindings.findChildViewById(rootView, id);
            if (btnLayers == null) {
                break missingId;
            }
            id = R.id.btnMore;
            FloatingActionButton btnMore = ViewBindings.findChildViewById(rootView, id);
            if (btnMore == null) {
                break missingId;
            }
            id = R.id.btnMyLocation;
            FloatingActionButton btnMyLocation = ViewBindings.findChildViewById(rootView, id);
            if (btnMyLocation == null) {
                break missingId;
            }
            id = R.id.btnNewSession;
            MaterialButton btnNewSession = ViewBindings.findChildViewById(rootView, id);
            if (btnNewSession == null) {
                break missingId;
            }
            id = R.id.btnPhotos;
            MaterialButton btnPhotos = ViewBindings.findChildViewById(rootView, id);
            if (btnPhotos == null) {
                break missingId;
            }
            id = R.id.btnReference;
            MaterialButton btnReference = ViewBindings.findChildViewById(rootView, id);
            if (btnReference == null) {
                break missingId;
            }
            id = R.id.btnRename;
            MaterialButton btnRename = ViewBindings.findChildViewById(rootView, id);
            if (btnRename == null) {
                break missingId;
            }
            id = R.id.btnResults;
            MaterialButton btnResults = ViewBindings.findChildViewById(rootView, id);
            if (btnResults == null) {
                break missingId;
            }
            id = R.id.btnShowOnMap;
            MaterialButton btnShowOnMap = ViewBindings.findChildViewById(rootView, id);
            if (btnShowOnMap == null) {
                break missingId;
            }
            id = R.id.fabRegister;
            FloatingActionButton fabRegister = ViewBindings.findChildViewById(rootView, id);
            if (fabRegister == null) {
                break missingId;
            }
            id = R.id.gpsCard;
            MaterialCardView gpsCard = ViewBindings.findChildViewById(rootView, id);
            if (gpsCard == null) {
                break missingId;
            }
            id = R.id.gpsDot;
            // No cast to a subclass is needed here, so any view type under this id is accepted as
            // long as it exists.
            View gpsDot = ViewBindings.findChildViewById(rootView, id);
            if (gpsDot == null) {
                break missingId;
            }
            id = R.id.gpsExternal;
            TextView gpsExternal = ViewBindings.findChildViewById(rootView, id);
            if (gpsExternal == null) {
                break missingId;
            }
            id = R.id.gpsText;
            TextView gpsText = ViewBindings.findChildViewById(rootView, id);
            if (gpsText == null) {
                break missingId;
            }
            id = R.id.map;
            MapView map = ViewBindings.findChildViewById(rootView, id);
            if (map == null) {
                break missingId;
            }
            id = R.id.mapButtons;
            LinearLayout mapButtons = ViewBindings.findChildViewById(rootView, id);
            if (mapButtons == null) {
                break missingId;
            }
            id = R.id.panel;
            MaterialCardView panel = ViewBindings.findChildViewById(rootView, id);
            if (panel == null) {
                break missingId;
            }
            id = R.id.panelContent;
            LinearLayout panelContent = ViewBindings.findChildViewById(rootView, id);
            if (panelContent == null) {
                break missingId;
            }
            // The root needs no lookup because it is the view passed in. This cast sits after the
            // first group of lookups, so a root that is not a `CoordinatorLayout` fails with a
            // `ClassCastException` only when those earlier views are all present; a missing
            // earlier view reports first.
            CoordinatorLayout root = (CoordinatorLayout) rootView;
            id = R.id.roundText;
            TextView roundText = ViewBindings.findChildViewById(rootView, id);
            if (roundText == null) {
                break missingId;
            }
            id = R.id.selectedStatus;
            TextView selectedStatus = ViewBindings.findChildViewById(rootView, id);
            if (selectedStatus == null) {
                break missingId;
            }
            id = R.id.selectedSubtitle;
            TextView selectedSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (selectedSubtitle == null) {
                break missingId;
            }
            id = R.id.selectedTitle;
            TextView selectedTitle = ViewBindings.findChildViewById(rootView, id);
            if (selectedTitle == null) {
                break missingId;
            }
            id = R.id.strip;
            LinearLayout strip = ViewBindings.findChildViewById(rootView, id);
            if (strip == null) {
                break missingId;
            }
            id = R.id.stripEmpty;
            TextView stripEmpty = ViewBindings.findChildViewById(rootView, id);
            if (stripEmpty == null) {
                break missingId;
            }
            id = R.id.stripScroll;
            HorizontalScrollView stripScroll = ViewBindings.findChildViewById(rootView, id);
            if (stripScroll == null) {
                break missingId;
            }

            // `rootView` is cast again for the first argument, and the local `root` is the same
            // object, so both fields of the result point to one view. Every argument here was
            // checked non-null above, which upholds the `@NonNull` on every field.
            return new ActivityMainBinding((CoordinatorLayout) rootView, actions, btnDelete, btnLayers, btnMore, btnMyLocation, btnNewSession, btnPhotos, btnReference, btnRename, btnResults, btnShowOnMap, fabRegister, gpsCard, gpsDot, gpsExternal, gpsText, map, mapButtons, panel, panelContent, root, roundText, selectedStatus, selectedSubtitle, selectedTitle, strip, stripEmpty, stripScroll);
        }
        // getResourceName turns the id into a full name such as "cl.gardedor:id/btnDelete", so
        // the message names the view rather than a raw number. A missing view always ends in this
        // exception, so no caller ever gets a partly filled binding or a null.
        String missingId = rootView.getResources().getResourceName(id);
        // Reached only through a `break`; the message is the fixed prefix followed by the resource
        // name of the id that failed.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

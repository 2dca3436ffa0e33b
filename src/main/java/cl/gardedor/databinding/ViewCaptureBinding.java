/*
 * Wraps the view_capture layout by finding twenty required child views by ID and exposing them,
 * plus the root, as final fields, so callers avoid repeated findViewById calls. The inflate
 * overloads build the hierarchy from R.layout.view_capture and then hand it to bind. bind can also
 * be used alone on a hierarchy that was inflated elsewhere. The constructor is private, so every
 * instance comes from bind and holds only views that were found.
 */
package cl.gardedor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.gardedor.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;

public final class ViewCaptureBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView assetName;

    @NonNull
    public final LinearLayout bottomBar;

    @NonNull
    public final MaterialButton btnClose;

    @NonNull
    public final MaterialButton btnDone;

    @NonNull
    public final HorizontalScrollView candidateScroll;

    @NonNull
    public final LinearLayout candidateStrip;

    /**
     * Not looked up by ID: bind casts the root view itself, so this always refers to the same
     * object that getRoot returns.
     */
    @NonNull
    public final LinearLayout captureRoot;

    @NonNull
    public final TextView compassChip;

    @NonNull
    public final TextView distanceChip;

    @NonNull
    public final View flash;

    @NonNull
    public final TextView gpsChip;

    @NonNull
    public final TextView hint;

    @NonNull
    public final TextView photoCount;

    @NonNull
    public final PreviewView preview;

    @NonNull
    public final FrameLayout previewContainer;

    @NonNull
    public final View reticleDot;

    @NonNull
    public final View reticleRing;

    @NonNull
    public final ImageButton shutter;

    @NonNull
    public final ShapeableImageView thumbnail;

    @NonNull
    public final LinearLayout topBar;

    @NonNull
    public final TextView zoomChip;

    /**
     * Only bind calls this, and only after every lookup has succeeded, so none of the fields can
     * be null.
     */
    private ViewCaptureBinding(@NonNull LinearLayout rootView, @NonNull TextView assetName,
            @NonNull LinearLayout bottomBar, @NonNull MaterialButton btnClose,
            @NonNull MaterialButton btnDone, @NonNull HorizontalScrollView candidateScroll,
            @NonNull LinearLayout candidateStrip, @NonNull LinearLayout captureRoot,
            @NonNull TextView compassChip, @NonNull TextView distanceChip, @NonNull View flash,
            @NonNull TextView gpsChip, @NonNull TextView hint, @NonNull TextView photoCount,
            @NonNull PreviewView preview, @NonNull FrameLayout previewContainer,
            @NonNull View reticleDot, @NonNull View reticleRing, @NonNull ImageButton shutter,
            @NonNull ShapeableImageView thumbnail, @NonNull LinearLayout topBar,
            @NonNull TextView zoomChip) {
        this.rootView = rootView;
        this.assetName = assetName;
        this.bottomBar = bottomBar;
        this.btnClose = btnClose;
        this.btnDone = btnDone;
        this.candidateScroll = candidateScroll;
        this.candidateStrip = candidateStrip;
        this.captureRoot = captureRoot;
        this.compassChip = compassChip;
        this.distanceChip = distanceChip;
        this.flash = flash;
        this.gpsChip = gpsChip;
        this.hint = hint;
        this.photoCount = photoCount;
        this.preview = preview;
        this.previewContainer = previewContainer;
        this.reticleDot = reticleDot;
        this.reticleRing = reticleRing;
        this.shutter = shutter;
        this.thumbnail = thumbnail;
        this.topBar = topBar;
        this.zoomChip = zoomChip;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the top-level LinearLayout, which the caller must add to a window or parent when
        // inflate was called with attachToParent false.
        return rootView;
    }

    @NonNull
    public static ViewCaptureBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent and false, so the root gets no layout params from a parent and stays
        // detached until the caller adds getRoot().
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewCaptureBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attach false, even when attachToParent is true. Passing parent
        // still lets LayoutInflater build layout params for the root from it. Attaching is done
        // explicitly below, so the inflated view, not the parent, is what reaches bind.
        View root = inflater.inflate(R.layout.view_capture, parent, false);
        // parent must be non-null when attachToParent is true, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after attaching, so if a required view is missing, the exception is thrown
        // with the root already added to parent.
        return bind(root);
    }

    @NonNull
    public static ViewCaptureBinding bind(@NonNull View rootView) {
        // id is reassigned before every lookup, so when a break leaves the block it still holds
        // the ID that was not found.
        int id;
        // Each failed lookup breaks out to the error path after the block, and the return inside
        // is reached only if all twenty lookups find a view. Lookups run in a fixed sequence, so
        // only the first missing ID in that sequence is reported.
        missingId: {
            id = R.id.assetName;
            // findChildViewById searches beneath rootView and returns null when nothing matches.
            // The result is typed by the variable it is assigned to, so a view with the right ID
            // but a different class fails with ClassCastException rather than reaching the error
            // path.
            TextView assetName = ViewBindings.findChildViewById(rootView, id);
            if (assetName == null) {
                break missingId;
            }

            id = R.id.bottomBar;
            LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
            if (bottomBar == null) {
                break missingId;
            }

            id = R.id.btnClose;
            MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) {
                break missingId;
            }

            id = R.id.btnDone;
            MaterialButton btnDone = ViewBindings.findChildViewById(rootView, id);
            if (btnDone == null) {
                break missingId;
            }

            id = R.id.candidateScroll;
            HorizontalScrollView candidateScroll = ViewBindings.findChildViewById(rootView, id);
            if (candidateScroll == null) {
                break missingId;
            }

            id = R.id.candidateStrip;
            LinearLayout candidateStrip = ViewBindings.findChildViewById(rootView, id);
            if (candidateStrip == null) {
                break missingId;
            }

            // rootView must be a LinearLayout or this cast throws ClassCastException. No ID is
            // needed because the layout root itself fills the captureRoot field.
            LinearLayout captureRoot = (LinearLayout) rootView;

            id = R.id.compassChip;
            TextView compassChip = ViewBindings.findChildViewById(rootView, id);
            if (compassChip == null) {
                break missingId;
            }

            id = R.id.distanceChip;
            TextView distanceChip = ViewBindings.findChildViewById(rootView, id);
            if (distanceChip == null) {
                break missingId;
            }

            id = R.id.flash;
            View flash = ViewBindings.findChildViewById(rootView, id);
            if (flash == null) {
                break missingId;
            }

            id = R.id.gpsChip;
            TextView gpsChip = ViewBindings.findChildViewById(rootView, id);
            if (gpsChip == null) {
                break missingId;
            }

            id = R.id.hint;
            TextView hint = ViewBindings.findChildViewById(rootView, id);
            if (hint == null) {
                break missingId;
            }

            id = R.id.photoCount;
            TextView photoCount = ViewBindings.findChildViewById(rootView, id);
            if (photoCount == null) {
                break missingId;
            }

            id = R.id.preview;
            PreviewView preview = ViewBindings.findChildViewById(rootView, id);
            if (preview == null) {
                break missingId;
            }

            id = R.id.previewContainer;
            FrameLayout previewContainer = ViewBindings.findChildViewById(rootView, id);
            if (previewContainer == null) {
                break missingId;
            }

            id = R.id.reticleDot;
            View reticleDot = ViewBindings.findChildViewById(rootView, id);
            if (reticleDot == null) {
                break missingId;
            }

            id = R.id.reticleRing;
            View reticleRing = ViewBindings.findChildViewById(rootView, id);
            if (reticleRing == null) {
                break missingId;
            }

            id = R.id.shutter;
            ImageButton shutter = ViewBindings.findChildViewById(rootView, id);
            if (shutter == null) {
                break missingId;
            }

            id = R.id.thumbnail;
            ShapeableImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
            if (thumbnail == null) {
                break missingId;
            }

            id = R.id.topBar;
            LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
            if (topBar == null) {
                break missingId;
            }

            id = R.id.zoomChip;
            TextView zoomChip = ViewBindings.findChildViewById(rootView, id);
            if (zoomChip == null) {
                break missingId;
            }

            // rootView is cast again for the rootView field, so rootView and captureRoot end up
            // referencing the same object.
            return new ViewCaptureBinding((LinearLayout) rootView, assetName, bottomBar, btnClose,
                    btnDone, candidateScroll, candidateStrip, captureRoot, compassChip,
                    distanceChip, flash, gpsChip, hint, photoCount, preview, previewContainer,
                    reticleDot, reticleRing, shutter, thumbnail, topBar, zoomChip);
        }
        // getResourceName turns the numeric id into its "package:type/entry" form. For example, if
        // thumbnail is absent, id equals R.id.thumbnail when the block is left, and the message
        // ends with id/thumbnail.
        String missingId = rootView.getResources().getResourceName(id);
        // A NullPointerException reports that the layout lacks a required view, and no partial
        // binding is ever returned.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

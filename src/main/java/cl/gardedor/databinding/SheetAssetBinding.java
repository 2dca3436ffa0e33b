/*
 * Binds the eleven required views of the sheet_asset layout, whose root is a NestedScrollView, to
 * final typed fields: four buttons, six text views and a ShapeableImageView. The inflate overloads
 * inflate the layout and pass the root to bind. bind searches for each id in a fixed order and
 * either builds the binding with all eleven views or throws a NullPointerException naming the
 * first id it could not find. Nothing is cached or shared between instances, so each bind call
 * runs the lookups again.
 */
package cl.gardedor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.gardedor.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * The constructor is private, so bind is the only way to get an instance, and it never yields one
 * with a null field.
 */
public final class SheetAssetBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * The buttons and text fields below are public and final. Callers may set listeners or text on
   * them, but cannot replace the references.
   */
  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final MaterialButton btnDelete;

  @NonNull
  public final MaterialButton btnRemeasure;

  @NonNull
  public final MaterialButton btnVisit;

  @NonNull
  public final TextView details;

  @NonNull
  public final TextView history;

  @NonNull
  public final TextView name;

  @NonNull
  public final ShapeableImageView photo;

  @NonNull
  public final TextView photoCount;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView visits;

  private SheetAssetBinding(@NonNull NestedScrollView rootView, @NonNull MaterialButton btnClose,
      @NonNull MaterialButton btnDelete, @NonNull MaterialButton btnRemeasure,
      @NonNull MaterialButton btnVisit, @NonNull TextView details, @NonNull TextView history,
      @NonNull TextView name, @NonNull ShapeableImageView photo, @NonNull TextView photoCount,
      @NonNull TextView status, @NonNull TextView visits) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnDelete = btnDelete;
    this.btnRemeasure = btnRemeasure;
    this.btnVisit = btnVisit;
    this.details = details;
    this.history = history;
    this.name = name;
    this.photo = photo;
    this.photoCount = photoCount;
    this.status = status;
    this.visits = visits;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Returns the NestedScrollView that bind was given, so callers can attach it to a container or
    // sheet as the content view.
    return rootView;
  }

  @NonNull
  public static SheetAssetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and no attaching. The root's layout_* attributes then have no
    // parent LayoutParams until a container adds the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAssetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false, even when a parent is given, so that the add below is explicit.
    // attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.sheet_asset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAssetBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // The labeled block groups the lookups. Any miss breaks out with id left at the failed lookup,
    // while full success returns from inside, so the code after the block only builds the error.
    missingId: {
      id = R.id.btnClose;
      // findChildViewById looks through the descendants of rootView, not rootView itself. A root
      // that is not a ViewGroup finds nothing, so the first lookup fails and btnClose is reported.
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnRemeasure;
      MaterialButton btnRemeasure = ViewBindings.findChildViewById(rootView, id);
      if (btnRemeasure == null) {
        break missingId;
      }

      id = R.id.btnVisit;
      MaterialButton btnVisit = ViewBindings.findChildViewById(rootView, id);
      if (btnVisit == null) {
        break missingId;
      }

      id = R.id.details;
      TextView details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      id = R.id.history;
      TextView history = ViewBindings.findChildViewById(rootView, id);
      if (history == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.photo;
      // Declared as ShapeableImageView. A view with this id but a different class throws
      // ClassCastException at this assignment, not the missing-view exception.
      ShapeableImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.photoCount;
      TextView photoCount = ViewBindings.findChildViewById(rootView, id);
      if (photoCount == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.visits;
      TextView visits = ViewBindings.findChildViewById(rootView, id);
      if (visits == null) {
        break missingId;
      }

      // The root is cast to NestedScrollView only after all eleven lookups succeed, so a wrong
      // root class shows up as a ClassCastException here.
      return new SheetAssetBinding((NestedScrollView) rootView, btnClose, btnDelete, btnRemeasure,
          btnVisit, details, history, name, photo, photoCount, status, visits);
    }
    // Example: if the first eight lookups pass and photoCount is absent, id equals
    // R.id.photoCount, and the thrown message ends with that id's name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

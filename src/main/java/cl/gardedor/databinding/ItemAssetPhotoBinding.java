/*
 * Binds the required views of the item_asset_photo layout, whose root is a MaterialCardView, to
 * final typed fields. The inflate overloads inflate the layout and pass the root to bind. bind
 * checks each required id in order and either builds the instance or throws naming the first id it
 * could not find.
 */
package cl.gardedor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.gardedor.R;

import com.google.android.material.card.MaterialCardView;

/**
 * The private constructor means that only bind creates instances, and only after all five lookups
 * succeed.
 */
public final class ItemAssetPhotoBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView distance;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView photo;

  @NonNull
  public final ImageView placeholder;

  /**
   * Typed as plain View, so a view of any class under this id satisfies the lookup.
   */
  @NonNull
  public final View statusDot;

  private ItemAssetPhotoBinding(@NonNull MaterialCardView rootView, @NonNull TextView distance,
      @NonNull TextView name, @NonNull ImageView photo, @NonNull ImageView placeholder,
      @NonNull View statusDot) {
    this.rootView = rootView;
    this.distance = distance;
    this.name = name;
    this.photo = photo;
    this.placeholder = placeholder;
    this.statusDot = statusDot;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    // Gives the card root with its own type, so callers can use card members without a cast.
    return rootView;
  }

  @NonNull
  public static ItemAssetPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAssetPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build LayoutParams here. Adding to it happens in the next step,
    // and only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_asset_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAssetPhotoBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Lookups run distance, name, photo, placeholder, statusDot. If the layout lacks both photo
    // and statusDot, only photo is reported, because the block is left at the first miss.
    missingId: {
      id = R.id.distance;
      // The lookup searches the root's descendants, not the root. A view of another class under
      // this id fails with ClassCastException at this assignment.
      TextView distance = ViewBindings.findChildViewById(rootView, id);
      if (distance == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.placeholder;
      ImageView placeholder = ViewBindings.findChildViewById(rootView, id);
      if (placeholder == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      // Reached only when every lookup found a view. The cast throws ClassCastException if the
      // layout's root is not a MaterialCardView.
      return new ItemAssetPhotoBinding((MaterialCardView) rootView, distance, name, photo,
          placeholder, statusDot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

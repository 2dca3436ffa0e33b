/*
 * Binds the required views of the dialog_layers layout to typed, final fields, so callers get them
 * without repeated lookups. Both inflate methods end in bind, and a caller that already has an
 * inflated root can call bind directly. bind looks up each required child by id in a fixed order,
 * casts the root to LinearLayout and builds the instance. If any child is missing, it throws a
 * NullPointerException that names the first missing id. Once built, the fields never change, and
 * getRoot returns the same root that was bound.
 */
package cl.gardedor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.gardedor.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * Instances come only from bind, because the constructor is private, so every instance has passed
 * every lookup.
 */
public final class DialogLayersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is set once in the constructor and is non-null in any instance that bind
   * returns, so callers need no null checks.
   */
  @NonNull
  public final MaterialButton baseMap;

  @NonNull
  public final MaterialButton baseSatellite;

  @NonNull
  public final MaterialButtonToggleGroup baseToggle;

  @NonNull
  public final MaterialSwitch switchAssets;

  @NonNull
  public final MaterialSwitch switchGps;

  @NonNull
  public final MaterialSwitch switchReferences;

  @NonNull
  public final MaterialSwitch switchSession;

  private DialogLayersBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton baseMap,
      @NonNull MaterialButton baseSatellite, @NonNull MaterialButtonToggleGroup baseToggle,
      @NonNull MaterialSwitch switchAssets, @NonNull MaterialSwitch switchGps,
      @NonNull MaterialSwitch switchReferences, @NonNull MaterialSwitch switchSession) {
    this.rootView = rootView;
    this.baseMap = baseMap;
    this.baseSatellite = baseSatellite;
    this.baseToggle = baseToggle;
    this.switchAssets = switchAssets;
    this.switchGps = switchGps;
    this.switchReferences = switchReferences;
    this.switchSession = switchSession;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view that bind received, typed as LinearLayout rather than plain View.
    return rootView;
  }

  @NonNull
  public static DialogLayersBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build LayoutParams for the root until a
    // container adds it later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLayersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach always false lets the inflater build LayoutParams for the
    // parent's type, while the add is left to the step below. attachToParent true with a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.dialog_layers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so a layout that lacks any required id fails even when it was
    // just inflated.
    return bind(root);
  }

  @NonNull
  public static DialogLayersBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Each failed lookup breaks out of this labeled block with id still set to the view that was
    // not found. A full set of lookups returns from inside the block, so the lines after it run
    // only on failure.
    missingId: {
      id = R.id.baseMap;
      // findChildViewById searches below rootView and does not match rootView itself. A view found
      // under this id but of another class throws ClassCastException at this assignment, not the
      // missing-view error.
      MaterialButton baseMap = ViewBindings.findChildViewById(rootView, id);
      if (baseMap == null) {
        break missingId;
      }

      id = R.id.baseSatellite;
      MaterialButton baseSatellite = ViewBindings.findChildViewById(rootView, id);
      if (baseSatellite == null) {
        break missingId;
      }

      id = R.id.baseToggle;
      MaterialButtonToggleGroup baseToggle = ViewBindings.findChildViewById(rootView, id);
      if (baseToggle == null) {
        break missingId;
      }

      id = R.id.switchAssets;
      MaterialSwitch switchAssets = ViewBindings.findChildViewById(rootView, id);
      if (switchAssets == null) {
        break missingId;
      }

      id = R.id.switchGps;
      MaterialSwitch switchGps = ViewBindings.findChildViewById(rootView, id);
      if (switchGps == null) {
        break missingId;
      }

      id = R.id.switchReferences;
      MaterialSwitch switchReferences = ViewBindings.findChildViewById(rootView, id);
      if (switchReferences == null) {
        break missingId;
      }

      id = R.id.switchSession;
      MaterialSwitch switchSession = ViewBindings.findChildViewById(rootView, id);
      if (switchSession == null) {
        break missingId;
      }

      // This cast needs the layout's root to be a LinearLayout. Any other root class throws
      // ClassCastException here, after all lookups have passed.
      return new DialogLayersBinding((LinearLayout) rootView, baseMap, baseSatellite, baseToggle,
          switchAssets, switchGps, switchReferences, switchSession);
    }
    // Example: if baseMap and baseSatellite are found but baseToggle is not, id holds
    // R.id.baseToggle, and the message ends with that id's full name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the four required views of the sheet_sampling layout, a cancel button, two text views and
 * a LinearProgressIndicator under a LinearLayout root, to final fields. The inflate overloads
 * inflate and then call bind, which checks each id in order. bind either returns a full binding or
 * throws naming the first absent id.
 */
package cl.gardedor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.gardedor.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Only bind creates instances, through the private constructor, so all four fields are set in
 * every instance callers see.
 */
public final class SheetSamplingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView detail;

  /**
   * Typed as LinearProgressIndicator, so callers use its progress methods directly without
   * casting.
   */
  @NonNull
  public final LinearProgressIndicator progress;

  private SheetSamplingBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCancel,
      @NonNull TextView count, @NonNull TextView detail,
      @NonNull LinearProgressIndicator progress) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.count = count;
    this.detail = detail;
    this.progress = progress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout root that was bound, with its own type.
    return rootView;
  }

  @NonNull
  public static SheetSamplingBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetSamplingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so the explicit add below decides. That add needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_sampling, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetSamplingBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Order is btnCancel, count, detail, progress. Example: if count and progress are both absent,
    // the block exits at count, and only count is named.
    missingId: {
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new SheetSamplingBinding((LinearLayout) rootView, btnCancel, count, detail, progress);
    }
    // Runs only after a break, when id names the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the seventeen required views of the sheet_visit layout, whose root is a NestedScrollView,
 * to final typed fields. These include two LinearLayout containers, two ShapeableImageViews, a
 * text input, a switch, a toggle group and its buttons, and several text views and buttons. The
 * inflate overloads inflate the layout and call bind, which looks up every id in a fixed order.
 * bind builds the binding only if all seventeen are found. Otherwise it throws a
 * NullPointerException naming the first missing id, and no instance is made.
 */
package cl.gardedor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.gardedor.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

/**
 * The private constructor means bind is the only way to build an instance, so no field is ever
 * null in an instance.
 */
public final class SheetVisitBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * beforeColumn and compareRow are layout containers, but they are bound like any leaf view.
   * Their children are reached through the separate fields, not through these containers.
   */
  @NonNull
  public final LinearLayout beforeColumn;

  @NonNull
  public final TextView beforeLabel;

  @NonNull
  public final ShapeableImageView beforePhoto;

  @NonNull
  public final MaterialButton btnDiscard;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final LinearLayout compareRow;

  @NonNull
  public final TextView nowLabel;

  @NonNull
  public final ShapeableImageView nowPhoto;

  /**
   * Typed as TextInputEditText, so callers read and set the entered text through its EditText
   * methods.
   */
  @NonNull
  public final TextInputEditText observation;

  @NonNull
  public final MaterialSwitch report;

  /**
   * The toggle group and the sameUnsure and sameYes buttons are bound as separate fields. Each is
   * a required lookup, so a layout missing any one of them fails bind.
   */
  @NonNull
  public final MaterialButtonToggleGroup sameToggle;

  @NonNull
  public final MaterialButton sameUnsure;

  @NonNull
  public final MaterialButton sameYes;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView warning;

  private SheetVisitBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout beforeColumn, @NonNull TextView beforeLabel,
      @NonNull ShapeableImageView beforePhoto, @NonNull MaterialButton btnDiscard,
      @NonNull MaterialButton btnSave, @NonNull LinearLayout compareRow, @NonNull TextView nowLabel,
      @NonNull ShapeableImageView nowPhoto, @NonNull TextInputEditText observation,
      @NonNull MaterialSwitch report, @NonNull MaterialButtonToggleGroup sameToggle,
      @NonNull MaterialButton sameUnsure, @NonNull MaterialButton sameYes,
      @NonNull TextView subtitle, @NonNull TextView title, @NonNull TextView warning) {
    this.rootView = rootView;
    this.beforeColumn = beforeColumn;
    this.beforeLabel = beforeLabel;
    this.beforePhoto = beforePhoto;
    this.btnDiscard = btnDiscard;
    this.btnSave = btnSave;
    this.compareRow = compareRow;
    this.nowLabel = nowLabel;
    this.nowPhoto = nowPhoto;
    this.observation = observation;
    this.report = report;
    this.sameToggle = sameToggle;
    this.sameUnsure = sameUnsure;
    this.sameYes = sameYes;
    this.subtitle = subtitle;
    this.title = title;
    this.warning = warning;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Returns the bound NestedScrollView, the view that callers add to a window or sheet.
    return rootView;
  }

  @NonNull
  public static SheetVisitBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attach false, so the returned root is unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so that adding stays explicit below. attachToParent true needs a
    // non-null parent, or addView throws.
    View root = inflater.inflate(R.layout.sheet_visit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetVisitBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Lookups run in the order written. A break leaves id at the view that failed, and full
    // success returns inside the block, so the code after the block runs only to report a missing
    // view.
    missingId: {
      id = R.id.beforeColumn;
      // findChildViewById searches rootView's descendants, not rootView itself. If rootView is not
      // a ViewGroup, this first lookup already fails and beforeColumn is reported.
      LinearLayout beforeColumn = ViewBindings.findChildViewById(rootView, id);
      if (beforeColumn == null) {
        break missingId;
      }

      id = R.id.beforeLabel;
      TextView beforeLabel = ViewBindings.findChildViewById(rootView, id);
      if (beforeLabel == null) {
        break missingId;
      }

      id = R.id.beforePhoto;
      ShapeableImageView beforePhoto = ViewBindings.findChildViewById(rootView, id);
      if (beforePhoto == null) {
        break missingId;
      }

      id = R.id.btnDiscard;
      MaterialButton btnDiscard = ViewBindings.findChildViewById(rootView, id);
      if (btnDiscard == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.compareRow;
      LinearLayout compareRow = ViewBindings.findChildViewById(rootView, id);
      if (compareRow == null) {
        break missingId;
      }

      id = R.id.nowLabel;
      TextView nowLabel = ViewBindings.findChildViewById(rootView, id);
      if (nowLabel == null) {
        break missingId;
      }

      id = R.id.nowPhoto;
      ShapeableImageView nowPhoto = ViewBindings.findChildViewById(rootView, id);
      if (nowPhoto == null) {
        break missingId;
      }

      id = R.id.observation;
      // A view with this id of another class fails with ClassCastException at this assignment, not
      // with the missing-view exception.
      TextInputEditText observation = ViewBindings.findChildViewById(rootView, id);
      if (observation == null) {
        break missingId;
      }

      id = R.id.report;
      MaterialSwitch report = ViewBindings.findChildViewById(rootView, id);
      if (report == null) {
        break missingId;
      }

      id = R.id.sameToggle;
      // Example: if the layout lacks sameToggle and title, the block exits here, and only
      // sameToggle is named, because title comes later in the order.
      MaterialButtonToggleGroup sameToggle = ViewBindings.findChildViewById(rootView, id);
      if (sameToggle == null) {
        break missingId;
      }

      id = R.id.sameUnsure;
      MaterialButton sameUnsure = ViewBindings.findChildViewById(rootView, id);
      if (sameUnsure == null) {
        break missingId;
      }

      id = R.id.sameYes;
      MaterialButton sameYes = ViewBindings.findChildViewById(rootView, id);
      if (sameYes == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.warning;
      TextView warning = ViewBindings.findChildViewById(rootView, id);
      if (warning == null) {
        break missingId;
      }

      // Reached only after all seventeen lookups succeed. The cast throws ClassCastException if
      // the layout's root is not a NestedScrollView.
      return new SheetVisitBinding((NestedScrollView) rootView, beforeColumn, beforeLabel,
          beforePhoto, btnDiscard, btnSave, compareRow, nowLabel, nowPhoto, observation, report,
          sameToggle, sameUnsure, sameYes, subtitle, title, warning);
    }
    // Example: if every view up to sameYes is found and subtitle is not, id holds R.id.subtitle,
    // and the message ends with that id's full name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

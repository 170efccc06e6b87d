/*
 * Binds the views of the license-validation layout to typed fields, so an activity can use them
 * without repeated ID lookups. Callers normally use inflate, which builds
 * R.layout.activity_validation_license and passes the root to bind. bind finds each required child
 * by ID in a fixed order and stops at the first one that is absent. The root view is cast to
 * ConstraintLayout, so the layout's root must be one.
 */
package com.alnolix.stampssdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alnolix.stampssdk.R;

public final class ActivityValidationLicenseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final FrameLayout vProcessingIcon;

  private ActivityValidationLicenseBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull TextView tvDescription,
      @NonNull TextView tvStatus, @NonNull TextView tvTitle,
      @NonNull FrameLayout vProcessingIcon) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.tvDescription = tvDescription;
    this.tvStatus = tvStatus;
    this.tvTitle = tvTitle;
    this.vProcessingIcon = vProcessingIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityValidationLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityValidationLicenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and adding the view afterwards lets a non-null parent
    // supply layout params while attaching only on request. Passing true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_validation_license, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityValidationLicenseBinding bind(@NonNull View rootView) {
    // id always holds the ID being checked, so after a break the error names exactly the first
    // missing view. For example, if tvStatus is absent, the progressBar and tvDescription checks
    // pass and the message names tvStatus's resource.
    int id;
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vProcessingIcon;
      FrameLayout vProcessingIcon = ViewBindings.findChildViewById(rootView, id);
      if (vProcessingIcon == null) {
        break missingId;
      }

      // Reached only when all five views exist. A root that is not a ConstraintLayout throws
      // ClassCastException here.
      return new ActivityValidationLicenseBinding((ConstraintLayout) rootView, progressBar,
          tvDescription, tvStatus, tvTitle, vProcessingIcon);
    }
    // getResourceName gives the full package:type/entry name, so the message points at the exact
    // layout ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the activity_stamps layout to typed fields in the same way. inflate builds the tree and
 * calls bind, and bind looks up five child ids in order, throwing on the first missing one. The
 * root doubles as the viewContainer field, so only five of the six fields come from lookups.
 */
package com.alnolix.stampssdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alnolix.stampssdk.R;

public final class ActivityStampsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline gl1;

  @NonNull
  public final Guideline glv1;

  @NonNull
  public final ImageView ivBtnDocument;

  @NonNull
  public final ImageView ivBtnPhoto;

  @NonNull
  public final ImageView ivJaak;

  /**
   * Never looked up by id. bind fills it with the root view itself, so it is the same object
   * getRoot returns.
   */
  @NonNull
  public final ConstraintLayout viewContainer;

  private ActivityStampsBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline gl1,
      @NonNull Guideline glv1, @NonNull ImageView ivBtnDocument, @NonNull ImageView ivBtnPhoto,
      @NonNull ImageView ivJaak, @NonNull ConstraintLayout viewContainer) {
    this.rootView = rootView;
    this.gl1 = gl1;
    this.glv1 = glv1;
    this.ivBtnDocument = ivBtnDocument;
    this.ivBtnPhoto = ivBtnPhoto;
    this.ivJaak = ivJaak;
    this.viewContainer = viewContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStampsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStampsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the layout's own root is returned. The root is added to the parent
    // only when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_stamps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStampsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported below.
    int id;
    missingId: {
      // Lookup order decides the error. If gl1 and ivJaak are both missing, only gl1 is named.
      id = R.id.gl1;
      Guideline gl1 = ViewBindings.findChildViewById(rootView, id);
      if (gl1 == null) {
        break missingId;
      }

      id = R.id.glv1;
      Guideline glv1 = ViewBindings.findChildViewById(rootView, id);
      if (glv1 == null) {
        break missingId;
      }

      id = R.id.ivBtnDocument;
      ImageView ivBtnDocument = ViewBindings.findChildViewById(rootView, id);
      if (ivBtnDocument == null) {
        break missingId;
      }

      id = R.id.ivBtnPhoto;
      ImageView ivBtnPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivBtnPhoto == null) {
        break missingId;
      }

      id = R.id.ivJaak;
      ImageView ivJaak = ViewBindings.findChildViewById(rootView, id);
      if (ivJaak == null) {
        break missingId;
      }

      // Both this cast and the one in the constructor call throw a ClassCastException if the root
      // is not a ConstraintLayout.
      ConstraintLayout viewContainer = (ConstraintLayout) rootView;

      return new ActivityStampsBinding((ConstraintLayout) rootView, gl1, glv1, ivBtnDocument,
          ivBtnPhoto, ivJaak, viewContainer);
    }
    // Reached only through a break. A missing viewContainer cannot cause this error, because it is
    // never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

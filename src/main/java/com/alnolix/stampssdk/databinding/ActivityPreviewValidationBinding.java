/*
 * Gives typed access to the views of the activity_preview_validation layout. inflate creates the
 * view tree and hands it to bind. bind looks up every required child by ID and stops at the first
 * one that is missing, throwing an exception that names it. Only when all are found does it call
 * the private constructor, so every public field of a built instance refers to a view in that
 * tree.
 */
package com.alnolix.stampssdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alnolix.stampssdk.R;

public final class ActivityPreviewValidationBinding implements ViewBinding {
  /**
   * The layout's top-level view. The same object is also exposed as viewContainer.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline gl1;

  @NonNull
  public final Guideline gl2;

  @NonNull
  public final Guideline gl3;

  @NonNull
  public final Guideline glMiddleH;

  @NonNull
  public final Guideline glMiddleV;

  @NonNull
  public final ImageView ivBackCrop;

  @NonNull
  public final ImageView ivBackOriginal;

  @NonNull
  public final ImageView ivContent;

  @NonNull
  public final ImageView ivFrontCrop;

  @NonNull
  public final ImageView ivFrontOriginal;

  @NonNull
  public final TextView tvBackCropLabel;

  @NonNull
  public final TextView tvBackOriginalLabel;

  @NonNull
  public final TextView tvBtnAgain;

  @NonNull
  public final TextView tvConsgratulation;

  @NonNull
  public final TextView tvContinue;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvFrontCropLabel;

  @NonNull
  public final TextView tvFrontOriginalLabel;

  /**
   * Not looked up by ID: bind takes it from the root view passed in, so it is always the same
   * object as rootView.
   */
  @NonNull
  public final ConstraintLayout viewContainer;

  /**
   * Private so that instances come only from bind, after every view has been found. It only stores
   * the references.
   */
  private ActivityPreviewValidationBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline gl1,
      @NonNull Guideline gl2, @NonNull Guideline gl3, @NonNull Guideline glMiddleH,
      @NonNull Guideline glMiddleV, @NonNull ImageView ivBackCrop, @NonNull ImageView ivBackOriginal,
      @NonNull ImageView ivContent, @NonNull ImageView ivFrontCrop, @NonNull ImageView ivFrontOriginal,
      @NonNull TextView tvBackCropLabel, @NonNull TextView tvBackOriginalLabel,
      @NonNull TextView tvBtnAgain, @NonNull TextView tvConsgratulation,
      @NonNull TextView tvContinue, @NonNull TextView tvDescription,
      @NonNull TextView tvFrontCropLabel, @NonNull TextView tvFrontOriginalLabel,
      @NonNull ConstraintLayout viewContainer) {
    this.rootView = rootView;
    this.gl1 = gl1;
    this.gl2 = gl2;
    this.gl3 = gl3;
    this.glMiddleH = glMiddleH;
    this.glMiddleV = glMiddleV;
    this.ivBackCrop = ivBackCrop;
    this.ivBackOriginal = ivBackOriginal;
    this.ivContent = ivContent;
    this.ivFrontCrop = ivFrontCrop;
    this.ivFrontOriginal = ivFrontOriginal;
    this.tvBackCropLabel = tvBackCropLabel;
    this.tvBackOriginalLabel = tvBackOriginalLabel;
    this.tvBtnAgain = tvBtnAgain;
    this.tvConsgratulation = tvConsgratulation;
    this.tvContinue = tvContinue;
    this.tvDescription = tvDescription;
    this.tvFrontCropLabel = tvFrontCropLabel;
    this.tvFrontOriginalLabel = tvFrontOriginalLabel;
    this.viewContainer = viewContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the root is created without layout params from any container.
   */
  @NonNull
  public static ActivityPreviewValidationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPreviewValidationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so that layout params can be generated for the root. Attachment stays
    // false so that inflate returns the layout root itself rather than the parent, which is what
    // bind needs.
    View root = inflater.inflate(R.layout.activity_preview_validation, parent, false);
    // When attachToParent is true, parent must be non-null, since it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Either returns a complete binding or throws NullPointerException, never a partial one.
   * rootView must be a ConstraintLayout, or the casts at the end fail with ClassCastException.
   */
  @NonNull
  public static ActivityPreviewValidationBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be reported by name.
    int id;
    // Any break leaves this labelled block and falls through to the throw, with id still holding
    // the ID that was not found. Lookups run in field order, so only the first missing view is
    // reported. For example, if gl1 is present and gl2 is absent, the message names gl2 even if
    // later views are absent too.
    missingId: {
      id = R.id.gl1;
      Guideline gl1 = ViewBindings.findChildViewById(rootView, id);
      if (gl1 == null) {
        break missingId;
      }

      id = R.id.gl2;
      Guideline gl2 = ViewBindings.findChildViewById(rootView, id);
      if (gl2 == null) {
        break missingId;
      }

      id = R.id.gl3;
      Guideline gl3 = ViewBindings.findChildViewById(rootView, id);
      if (gl3 == null) {
        break missingId;
      }

      id = R.id.glMiddleH;
      Guideline glMiddleH = ViewBindings.findChildViewById(rootView, id);
      if (glMiddleH == null) {
        break missingId;
      }

      id = R.id.glMiddleV;
      Guideline glMiddleV = ViewBindings.findChildViewById(rootView, id);
      if (glMiddleV == null) {
        break missingId;
      }

      id = R.id.ivBackCrop;
      ImageView ivBackCrop = ViewBindings.findChildViewById(rootView, id);
      if (ivBackCrop == null) {
        break missingId;
      }

      id = R.id.ivBackOriginal;
      ImageView ivBackOriginal = ViewBindings.findChildViewById(rootView, id);
      if (ivBackOriginal == null) {
        break missingId;
      }

      id = R.id.ivContent;
      ImageView ivContent = ViewBindings.findChildViewById(rootView, id);
      if (ivContent == null) {
        break missingId;
      }

      id = R.id.ivFrontCrop;
      ImageView ivFrontCrop = ViewBindings.findChildViewById(rootView, id);
      if (ivFrontCrop == null) {
        break missingId;
      }

      id = R.id.ivFrontOriginal;
      ImageView ivFrontOriginal = ViewBindings.findChildViewById(rootView, id);
      if (ivFrontOriginal == null) {
        break missingId;
      }

      id = R.id.tvBackCropLabel;
      TextView tvBackCropLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvBackCropLabel == null) {
        break missingId;
      }

      id = R.id.tvBackOriginalLabel;
      TextView tvBackOriginalLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvBackOriginalLabel == null) {
        break missingId;
      }

      id = R.id.tvBtnAgain;
      TextView tvBtnAgain = ViewBindings.findChildViewById(rootView, id);
      if (tvBtnAgain == null) {
        break missingId;
      }

      id = R.id.tvConsgratulation;
      TextView tvConsgratulation = ViewBindings.findChildViewById(rootView, id);
      if (tvConsgratulation == null) {
        break missingId;
      }

      id = R.id.tvContinue;
      TextView tvContinue = ViewBindings.findChildViewById(rootView, id);
      if (tvContinue == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvFrontCropLabel;
      TextView tvFrontCropLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvFrontCropLabel == null) {
        break missingId;
      }

      id = R.id.tvFrontOriginalLabel;
      TextView tvFrontOriginalLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvFrontOriginalLabel == null) {
        break missingId;
      }

      // The root is not searched for by ID; the passed view itself serves as the container.
      ConstraintLayout viewContainer = (ConstraintLayout) rootView;

      return new ActivityPreviewValidationBinding((ConstraintLayout) rootView, gl1, gl2, gl3,
          glMiddleH, glMiddleV, ivBackCrop, ivBackOriginal, ivContent, ivFrontCrop,
          ivFrontOriginal, tvBackCropLabel, tvBackOriginalLabel, tvBtnAgain, tvConsgratulation,
          tvContinue, tvDescription, tvFrontCropLabel, tvFrontOriginalLabel, viewContainer);
    }
    // Reached only through a break. The numeric ID is turned into its full resource name so the
    // message says which view is absent from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

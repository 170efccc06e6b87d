/*
 * Binds the views of the activity_scan_stamps layout to typed public fields so callers avoid
 * repeated findViewById calls and casts. Callers use either inflate, which builds the view tree
 * and then calls bind, or bind directly on a tree that is already inflated. bind looks up every
 * required child id in a fixed order and passes the results to the private constructor. If any
 * lookup returns null, bind throws and no binding object is created, so every field of a returned
 * binding is non-null. getRoot hands back the inflated root for the caller to attach or display.
 */
package com.alnolix.stampssdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.alnolix.stampssdk.R;

/**
 * Instances exist only through bind, because the constructor is private, and they hold fixed
 * references to the views of one inflated tree. A binding is never refreshed, so inflating the
 * layout again needs a new binding.
 */
public final class ActivityScanStampsBinding implements ViewBinding {
  /**
   * The same view object that was passed to bind, cast to ConstraintLayout. getRoot returns it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every public field is final and set once by the constructor. bind checks each one for null
   * before construction, so callers can use them without null checks.
   */
  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnFlash;

  /**
   * Declared as a TextView rather than a button class. The view at this id only needs to be a
   * TextView or a subclass of it to pass the assignment in bind.
   */
  @NonNull
  public final TextView btnSkipBack;

  @NonNull
  public final ImageButton btnSwitchCamera;

  @NonNull
  public final FloatingActionButton fabManualCapture;

  /**
   * Typed as a plain View, so any view class at this id is accepted.
   */
  @NonNull
  public final View flashOverlay;

  /**
   * A Guideline is a ConstraintLayout helper that is not drawn. It is still a required lookup, so
   * bind throws if the layout lacks it.
   */
  @NonNull
  public final Guideline glBottom;

  @NonNull
  public final Guideline glLeft;

  @NonNull
  public final Guideline glRight;

  @NonNull
  public final Guideline glTop;

  @NonNull
  public final ImageView ivCompletedIcon;

  @NonNull
  public final ImageView ivCornerBottomLeft;

  @NonNull
  public final ImageView ivCornerBottomRight;

  @NonNull
  public final ImageView ivCornerTopLeft;

  @NonNull
  public final ImageView ivCornerTopRight;

  @NonNull
  public final ImageView ivFlipAnimation;

  @NonNull
  public final ImageView ivJaakLogo;

  @NonNull
  public final LinearLayout llPoweredByJaak;

  @NonNull
  public final LinearLayout llStatusContainer;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvCenterMessage;

  @NonNull
  public final TextView tvConfigPanel;

  @NonNull
  public final TextView tvDebugMetrics;

  @NonNull
  public final TextView tvFlipInstruction;

  @NonNull
  public final TextView tvGuidanceMessage;

  @NonNull
  public final TextView tvInstructions;

  @NonNull
  public final TextView tvLowEndModeMessage;

  @NonNull
  public final TextView tvPoweredBy;

  @NonNull
  public final TextView tvStatusMessage;

  @NonNull
  public final TextView tvStatusSubtitle;

  /**
   * Eleven parameters are TextViews and four are ImageButton or ImageView pairs of the same type.
   * Because of this, the compiler cannot catch two swapped arguments of the same type. The
   * argument order in bind's constructor call must follow this parameter list exactly.
   */
  private ActivityScanStampsBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnFlash, @NonNull TextView btnSkipBack,
      @NonNull ImageButton btnSwitchCamera, @NonNull FloatingActionButton fabManualCapture,
      @NonNull View flashOverlay, @NonNull Guideline glBottom, @NonNull Guideline glLeft,
      @NonNull Guideline glRight, @NonNull Guideline glTop, @NonNull ImageView ivCompletedIcon,
      @NonNull ImageView ivCornerBottomLeft, @NonNull ImageView ivCornerBottomRight,
      @NonNull ImageView ivCornerTopLeft, @NonNull ImageView ivCornerTopRight,
      @NonNull ImageView ivFlipAnimation, @NonNull ImageView ivJaakLogo,
      @NonNull LinearLayout llPoweredByJaak, @NonNull LinearLayout llStatusContainer,
      @NonNull PreviewView previewView, @NonNull ProgressBar progressBar,
      @NonNull TextView tvCenterMessage, @NonNull TextView tvConfigPanel,
      @NonNull TextView tvDebugMetrics, @NonNull TextView tvFlipInstruction,
      @NonNull TextView tvGuidanceMessage, @NonNull TextView tvInstructions,
      @NonNull TextView tvLowEndModeMessage, @NonNull TextView tvPoweredBy,
      @NonNull TextView tvStatusMessage, @NonNull TextView tvStatusSubtitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnFlash = btnFlash;
    this.btnSkipBack = btnSkipBack;
    this.btnSwitchCamera = btnSwitchCamera;
    this.fabManualCapture = fabManualCapture;
    this.flashOverlay = flashOverlay;
    this.glBottom = glBottom;
    this.glLeft = glLeft;
    this.glRight = glRight;
    this.glTop = glTop;
    this.ivCompletedIcon = ivCompletedIcon;
    this.ivCornerBottomLeft = ivCornerBottomLeft;
    this.ivCornerBottomRight = ivCornerBottomRight;
    this.ivCornerTopLeft = ivCornerTopLeft;
    this.ivCornerTopRight = ivCornerTopRight;
    this.ivFlipAnimation = ivFlipAnimation;
    this.ivJaakLogo = ivJaakLogo;
    this.llPoweredByJaak = llPoweredByJaak;
    this.llStatusContainer = llStatusContainer;
    this.previewView = previewView;
    this.progressBar = progressBar;
    this.tvCenterMessage = tvCenterMessage;
    this.tvConfigPanel = tvConfigPanel;
    this.tvDebugMetrics = tvDebugMetrics;
    this.tvFlipInstruction = tvFlipInstruction;
    this.tvGuidanceMessage = tvGuidanceMessage;
    this.tvInstructions = tvInstructions;
    this.tvLowEndModeMessage = tvLowEndModeMessage;
    this.tvPoweredBy = tvPoweredBy;
    this.tvStatusMessage = tvStatusMessage;
    this.tvStatusSubtitle = tvStatusSubtitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanStampsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanStampsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the layout's own root and not the parent. A
    // non-null parent is used only to build matching layout params. Attaching is done separately
    // below.
    View root = inflater.inflate(R.layout.activity_scan_stamps, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root has been added to the parent. If a required view is missing, the
    // exception is thrown while the root is already attached.
    return bind(root);
  }

  @NonNull
  public static ActivityScanStampsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported below.
    int id;
    // Every success path ends in the return inside this block. Code after the block runs only when
    // a break has left id set to the failing lookup.
    missingId: {
      // Lookups run in field order, so only the first missing view is reported. If both btnFlash
      // and tvStatusSubtitle are absent, the message names btnFlash.
      id = R.id.btnBack;
      // findChildViewById returns a generic type that is assigned here. If a view at this id has
      // an unexpected class, a ClassCastException is thrown at this assignment instead of the
      // NullPointerException below.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnFlash;
      ImageButton btnFlash = ViewBindings.findChildViewById(rootView, id);
      if (btnFlash == null) {
        break missingId;
      }

      id = R.id.btnSkipBack;
      TextView btnSkipBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipBack == null) {
        break missingId;
      }

      id = R.id.btnSwitchCamera;
      ImageButton btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCamera == null) {
        break missingId;
      }

      id = R.id.fabManualCapture;
      FloatingActionButton fabManualCapture = ViewBindings.findChildViewById(rootView, id);
      if (fabManualCapture == null) {
        break missingId;
      }

      id = R.id.flashOverlay;
      View flashOverlay = ViewBindings.findChildViewById(rootView, id);
      if (flashOverlay == null) {
        break missingId;
      }

      id = R.id.glBottom;
      Guideline glBottom = ViewBindings.findChildViewById(rootView, id);
      if (glBottom == null) {
        break missingId;
      }

      id = R.id.glLeft;
      Guideline glLeft = ViewBindings.findChildViewById(rootView, id);
      if (glLeft == null) {
        break missingId;
      }

      id = R.id.glRight;
      Guideline glRight = ViewBindings.findChildViewById(rootView, id);
      if (glRight == null) {
        break missingId;
      }

      id = R.id.glTop;
      Guideline glTop = ViewBindings.findChildViewById(rootView, id);
      if (glTop == null) {
        break missingId;
      }

      id = R.id.ivCompletedIcon;
      ImageView ivCompletedIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivCompletedIcon == null) {
        break missingId;
      }

      id = R.id.ivCornerBottomLeft;
      ImageView ivCornerBottomLeft = ViewBindings.findChildViewById(rootView, id);
      if (ivCornerBottomLeft == null) {
        break missingId;
      }

      id = R.id.ivCornerBottomRight;
      ImageView ivCornerBottomRight = ViewBindings.findChildViewById(rootView, id);
      if (ivCornerBottomRight == null) {
        break missingId;
      }

      id = R.id.ivCornerTopLeft;
      ImageView ivCornerTopLeft = ViewBindings.findChildViewById(rootView, id);
      if (ivCornerTopLeft == null) {
        break missingId;
      }

      id = R.id.ivCornerTopRight;
      ImageView ivCornerTopRight = ViewBindings.findChildViewById(rootView, id);
      if (ivCornerTopRight == null) {
        break missingId;
      }

      id = R.id.ivFlipAnimation;
      ImageView ivFlipAnimation = ViewBindings.findChildViewById(rootView, id);
      if (ivFlipAnimation == null) {
        break missingId;
      }

      id = R.id.ivJaakLogo;
      ImageView ivJaakLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivJaakLogo == null) {
        break missingId;
      }

      id = R.id.llPoweredByJaak;
      LinearLayout llPoweredByJaak = ViewBindings.findChildViewById(rootView, id);
      if (llPoweredByJaak == null) {
        break missingId;
      }

      id = R.id.llStatusContainer;
      LinearLayout llStatusContainer = ViewBindings.findChildViewById(rootView, id);
      if (llStatusContainer == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvCenterMessage;
      TextView tvCenterMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvCenterMessage == null) {
        break missingId;
      }

      id = R.id.tvConfigPanel;
      TextView tvConfigPanel = ViewBindings.findChildViewById(rootView, id);
      if (tvConfigPanel == null) {
        break missingId;
      }

      id = R.id.tvDebugMetrics;
      TextView tvDebugMetrics = ViewBindings.findChildViewById(rootView, id);
      if (tvDebugMetrics == null) {
        break missingId;
      }

      id = R.id.tvFlipInstruction;
      TextView tvFlipInstruction = ViewBindings.findChildViewById(rootView, id);
      if (tvFlipInstruction == null) {
        break missingId;
      }

      id = R.id.tvGuidanceMessage;
      TextView tvGuidanceMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvGuidanceMessage == null) {
        break missingId;
      }

      id = R.id.tvInstructions;
      TextView tvInstructions = ViewBindings.findChildViewById(rootView, id);
      if (tvInstructions == null) {
        break missingId;
      }

      id = R.id.tvLowEndModeMessage;
      TextView tvLowEndModeMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvLowEndModeMessage == null) {
        break missingId;
      }

      id = R.id.tvPoweredBy;
      TextView tvPoweredBy = ViewBindings.findChildViewById(rootView, id);
      if (tvPoweredBy == null) {
        break missingId;
      }

      id = R.id.tvStatusMessage;
      TextView tvStatusMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusMessage == null) {
        break missingId;
      }

      id = R.id.tvStatusSubtitle;
      TextView tvStatusSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusSubtitle == null) {
        break missingId;
      }

      // The root is cast only after all children are found. A root that is not a ConstraintLayout
      // causes a ClassCastException here, even though every lookup succeeded.
      return new ActivityScanStampsBinding((ConstraintLayout) rootView, btnBack, btnFlash,
          btnSkipBack, btnSwitchCamera, fabManualCapture, flashOverlay, glBottom, glLeft, glRight,
          glTop, ivCompletedIcon, ivCornerBottomLeft, ivCornerBottomRight, ivCornerTopLeft,
          ivCornerTopRight, ivFlipAnimation, ivJaakLogo, llPoweredByJaak, llStatusContainer,
          previewView, progressBar, tvCenterMessage, tvConfigPanel, tvDebugMetrics,
          tvFlipInstruction, tvGuidanceMessage, tvInstructions, tvLowEndModeMessage, tvPoweredBy,
          tvStatusMessage, tvStatusSubtitle);
    }
    // Turns the numeric id into its resource name, of the form package:id/entry, so the message
    // shows the XML id and not a number.
    String missingId = rootView.getResources().getResourceName(id);
    // The message ends with the resolved name, for example "Missing required view with ID:
    // <package>:id/btnFlash".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the views of the activity_loading layout to typed fields so callers can reach them without
 * their own lookups. The inflate methods build the view tree and pass its root to bind, which
 * resolves every child by id, fails on the first one absent, and hands them all to the private
 * constructor; getRoot then returns that root.
 */
package com.draririo.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.draririo.vpn.R;

public final class ActivityLoadingBinding implements ViewBinding {
  /**
   * The same object as rootLayout; both come from the one root view passed to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton accept;

  @NonNull
  public final TextView accesToSome;

  @NonNull
  public final View bgview;

  @NonNull
  public final ConstraintLayout bottomLines;

  @NonNull
  public final TextView buttonName;

  @NonNull
  public final TextView checkCompleted;

  @NonNull
  public final CircularProgressBar circularProgressBar;

  @NonNull
  public final Guideline guideline6;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final TextView loaderText;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView percents;

  @NonNull
  public final ImageView rocket;

  @NonNull
  public final TextView rom;

  /**
   * Not looked up by id: it is the root view itself cast to ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ImageView safety;

  @NonNull
  public final LinearLayout textviewFirst;

  @NonNull
  public final TextView textviewTOTAL;

  @NonNull
  public final ConstraintLayout topLines;

  /**
   * Private, so every instance comes from bind after each view has been checked as non-null.
   */
  private ActivityLoadingBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton accept,
      @NonNull TextView accesToSome, @NonNull View bgview, @NonNull ConstraintLayout bottomLines,
      @NonNull TextView buttonName, @NonNull TextView checkCompleted,
      @NonNull CircularProgressBar circularProgressBar, @NonNull Guideline guideline6,
      @NonNull ImageView imageView, @NonNull ImageView imageView1, @NonNull TextView loaderText,
      @NonNull ImageView logo, @NonNull TextView percents, @NonNull ImageView rocket,
      @NonNull TextView rom, @NonNull ConstraintLayout rootLayout, @NonNull ImageView safety,
      @NonNull LinearLayout textviewFirst, @NonNull TextView textviewTOTAL,
      @NonNull ConstraintLayout topLines) {
    this.rootView = rootView;
    this.accept = accept;
    this.accesToSome = accesToSome;
    this.bgview = bgview;
    this.bottomLines = bottomLines;
    this.buttonName = buttonName;
    this.checkCompleted = checkCompleted;
    this.circularProgressBar = circularProgressBar;
    this.guideline6 = guideline6;
    this.imageView = imageView;
    this.imageView1 = imageView1;
    this.loaderText = loaderText;
    this.logo = logo;
    this.percents = percents;
    this.rocket = rocket;
    this.rom = rom;
    this.rootLayout = rootLayout;
    this.safety = safety;
    this.textviewFirst = textviewFirst;
    this.textviewTOTAL = textviewTOTAL;
    this.topLines = topLines;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is left detached and gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is always false here, so the inflater returns the layout's own root rather
    // than the parent, while a non-null parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_loading, parent, false);
    // Attaching is done by hand afterwards, so parent must be non-null whenever attachToParent is
    // true.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups run against the fresh tree; a missing view surfaces as the exception from bind.
    return bind(root);
  }

  @NonNull
  public static ActivityLoadingBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first one missing is reported by its id.
    int id;
    // id is set before every lookup, so after a break it still holds the id of the view that was
    // not found, which the code after the block turns into a name.
    missingId: {
      id = R.id.accept;
      // findChildViewById searches below rootView and returns null when nothing matches; its
      // generic return type lets the result be assigned without a cast.
      ImageButton accept = ViewBindings.findChildViewById(rootView, id);
      if (accept == null) {
        break missingId;
      }

      id = R.id.accesToSome;
      TextView accesToSome = ViewBindings.findChildViewById(rootView, id);
      if (accesToSome == null) {
        break missingId;
      }

      id = R.id.bgview;
      View bgview = ViewBindings.findChildViewById(rootView, id);
      if (bgview == null) {
        break missingId;
      }

      id = R.id.bottomLines;
      ConstraintLayout bottomLines = ViewBindings.findChildViewById(rootView, id);
      if (bottomLines == null) {
        break missingId;
      }

      id = R.id.buttonName;
      TextView buttonName = ViewBindings.findChildViewById(rootView, id);
      if (buttonName == null) {
        break missingId;
      }

      id = R.id.checkCompleted;
      TextView checkCompleted = ViewBindings.findChildViewById(rootView, id);
      if (checkCompleted == null) {
        break missingId;
      }

      id = R.id.circularProgressBar;
      CircularProgressBar circularProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (circularProgressBar == null) {
        break missingId;
      }

      id = R.id.guideline6;
      Guideline guideline6 = ViewBindings.findChildViewById(rootView, id);
      if (guideline6 == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.imageView1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      id = R.id.loaderText;
      TextView loaderText = ViewBindings.findChildViewById(rootView, id);
      if (loaderText == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.percents;
      TextView percents = ViewBindings.findChildViewById(rootView, id);
      if (percents == null) {
        break missingId;
      }

      id = R.id.rocket;
      ImageView rocket = ViewBindings.findChildViewById(rootView, id);
      if (rocket == null) {
        break missingId;
      }

      id = R.id.rom;
      TextView rom = ViewBindings.findChildViewById(rootView, id);
      if (rom == null) {
        break missingId;
      }

      // Taken from the root itself, so no lookup or missing check applies; if the root is not a
      // ConstraintLayout this cast throws ClassCastException before safety and the views after it
      // are looked up.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.safety;
      ImageView safety = ViewBindings.findChildViewById(rootView, id);
      if (safety == null) {
        break missingId;
      }

      // Field name and resource id differ here: the id is textview_first while the field is
      // textviewFirst.
      id = R.id.textview_first;
      LinearLayout textviewFirst = ViewBindings.findChildViewById(rootView, id);
      if (textviewFirst == null) {
        break missingId;
      }

      id = R.id.textviewTOTAL;
      TextView textviewTOTAL = ViewBindings.findChildViewById(rootView, id);
      if (textviewTOTAL == null) {
        break missingId;
      }

      id = R.id.topLines;
      ConstraintLayout topLines = ViewBindings.findChildViewById(rootView, id);
      if (topLines == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups succeeded; the root is cast again for the rootView
      // field, so rootView and rootLayout refer to the same object.
      return new ActivityLoadingBinding((ConstraintLayout) rootView, accept, accesToSome, bgview,
          bottomLines, buttonName, checkCompleted, circularProgressBar, guideline6, imageView,
          imageView1, loaderText, logo, percents, rocket, rom, rootLayout, safety, textviewFirst,
          textviewTOTAL, topLines);
    }
    // If, say, the logo lookup broke out, id is R.id.logo and this reads its full resource name,
    // of the form package:id/logo, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so bind never hands back a binding with a null view field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Connects LoginActivity's view fields to the views of its inflated layout, and disconnects them
 * again. bind looks up each view by resource id, fails if a required view is missing, and casts it
 * to the field's type. unbind sets the same ten fields back to null.
 */
package com.draralio.notes;

import android.view.View;

import butterknife.ButterKnife;

public class LoginActivity$$ViewBinder<T extends com.draralio.notes.LoginActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The text passed with each lookup names the target field and appears in the error raised when
   * the view is absent or of the wrong type. problemTextView is bound to R.id.infoTextView, an id
   * that does not match its field name.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.infoTextView, "field 'problemTextView'");
    target.problemTextView = finder.castView(view, R.id.infoTextView, "field 'problemTextView'");
    view = finder.findRequiredView(source, R.id.progress_wheel, "field 'progressWheel'");
    target.progressWheel = finder.castView(view, R.id.progress_wheel, "field 'progressWheel'");
    view = finder.findRequiredView(source, R.id.loginEditText, "field 'loginEditText'");
    target.loginEditText = finder.castView(view, R.id.loginEditText, "field 'loginEditText'");
    view = finder.findRequiredView(source, R.id.passwordEditText, "field 'passwordEditText'");
    target.passwordEditText = finder.castView(view, R.id.passwordEditText, "field 'passwordEditText'");
    view = finder.findRequiredView(source, R.id.loginButton, "field 'loginButton'");
    target.loginButton = finder.castView(view, R.id.loginButton, "field 'loginButton'");
    view = finder.findRequiredView(source, R.id.registerButton, "field 'registerButton'");
    target.registerButton = finder.castView(view, R.id.registerButton, "field 'registerButton'");
    view = finder.findRequiredView(source, R.id.eyeImageView, "field 'eyeImageView'");
    target.eyeImageView = finder.castView(view, R.id.eyeImageView, "field 'eyeImageView'");
    view = finder.findRequiredView(source, R.id.rememberTextView, "field 'rememberTextView'");
    target.rememberTextView = finder.castView(view, R.id.rememberTextView, "field 'rememberTextView'");
    view = finder.findRequiredView(source, R.id.agreementTextView, "field 'agreementTextView'");
    target.agreementTextView = finder.castView(view, R.id.agreementTextView, "field 'agreementTextView'");
    view = finder.findRequiredView(source, R.id.backgroundImageView, "field 'backgroundImageView'");
    target.backgroundImageView = finder.castView(view, R.id.backgroundImageView, "field 'backgroundImageView'");
  }

  /**
   * Clears every field that bind assigned, so the activity no longer holds its views; those fields
   * must not be used until bind runs again.
   */
  @Override public void unbind(T target) {
    target.problemTextView = null;
    target.progressWheel = null;
    target.loginEditText = null;
    target.passwordEditText = null;
    target.loginButton = null;
    target.registerButton = null;
    target.eyeImageView = null;
    target.rememberTextView = null;
    target.agreementTextView = null;
    target.backgroundImageView = null;
  }
}

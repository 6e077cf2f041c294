/*
 * Wires the camera fragment's views. It stores the preview frame and the shutter, switch and photo
 * selector buttons in the fragment's fields, and gives each button a click listener built around
 * the fragment. reset nulls the four fields but leaves the listeners attached to the views
 * themselves.
 */
package com.vellanex.sobrr.util;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import butterknife.ButterKnife$Finder;

import com.vellanex.sobrr.R;

import unnamed.PhotoSelectClickListener;
import unnamed.ShutterClickListener;
import unnamed.SwitchClickListener;

public class SobrrCamera$$ViewInjector {
  public static void inject(ButterKnife$Finder finder, final SobrrCamera target, Object source) {
    target.previewFrame = (FrameLayout) finder.findRequiredView(source, R.id.camera_preview_frame, "field 'previewFrame'");
    // One local is reused for each clickable view, so the same object is both cast into its field
    // and given its listener.
    View view;
    view = finder.findRequiredView(source, R.id.camera_shutter, "field 'cameraShutter' and method 'cameraShutterClicked'");
    target.cameraShutter = (Button) view;
    view.setOnClickListener(
      new ShutterClickListener(target) 
      );
    view = finder.findRequiredView(source, R.id.camera_switch_button, "field 'cameraSwitch' and method 'switchButtonClicked'");
    target.cameraSwitch = (ImageButton) view;
    view.setOnClickListener(
      new SwitchClickListener(target) 
      );
    view = finder.findRequiredView(source, R.id.photo_selector, "field 'photoSelector' and method 'startPhotoSelector'");
    target.photoSelector = (Button) view;
    view.setOnClickListener(
      new PhotoSelectClickListener(target) 
      );
  }

  public static void reset(SobrrCamera target) {
    target.previewFrame = null;
    target.cameraShutter = null;
    target.cameraSwitch = null;
    target.photoSelector = null;
  }
}

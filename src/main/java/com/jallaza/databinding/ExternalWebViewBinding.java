/*
 * Inflates the external_web_view layout and keeps its root LinearLayout together with the toolbar
 * and WebView found inside it, so screens reach those views without their own lookups.
 */
package com.jallaza.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.jallaza.R;

/**
 * View binding of layout external_web_view, in the form the view binding generator gives it.
 */
public final class ExternalWebViewBinding {
  private final LinearLayout rootView;

  public final Toolbar toolbar;

  public final WebView webView;

  private ExternalWebViewBinding(LinearLayout rootView, Toolbar toolbar, WebView webView) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.webView = webView;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ExternalWebViewBinding inflate(LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.external_web_view, null, false);
    // The layout's root must be a LinearLayout or the cast throws; with no parent and attach
    // false, the caller sets the root as content.
    return new ExternalWebViewBinding((LinearLayout) root, root.findViewById(R.id.toolbar), root.findViewById(R.id.webView));
  }
}

/*
 * Inflates the main_web_view layout, whose root view is itself the WebView.
 */
package com.jallaza.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;

import com.jallaza.R;

/**
 * View binding of layout main_web_view, in the form the view binding generator gives it.
 */
public final class MainWebViewBinding {
  private final WebView rootView;

  public final WebView webView;

  private MainWebViewBinding(WebView rootView, WebView webView) {
    this.rootView = rootView;
    this.webView = webView;
  }

  public WebView getRoot() {
    return rootView;
  }

  public static MainWebViewBinding inflate(LayoutInflater inflater) {
    WebView root = (WebView) inflater.inflate(R.layout.main_web_view, null, false);
    // The one inflated WebView is passed twice, so getRoot() and webView always refer to the same
    // object.
    return new MainWebViewBinding(root, root);
  }
}

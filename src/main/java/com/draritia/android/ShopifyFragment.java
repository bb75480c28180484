/*
 * Loads AppConstants.SHOP_URL into a new WebView on each onCreateView.
 */
package com.draritia.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draritia.android.utils.AppConstants;

/**
 * The shop, shown in a web view.
 */
public class ShopifyFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(AppConstants.SHOP_URL);
		return webView;
	}
}

/*
 * Extends WebView so that scrolling toggles a companion view. The view given to setScrollUpView
 * disappears once the page scrolls past its height and comes back when the page returns to the
 * very top.
 */
package solvovia.Blar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class BlarWebView extends WebView {
	/**
	 * Stays null until setScrollUpView is called; while it is null, scroll changes go only to the
	 * superclass.
	 */
	View scrollUpView;

	public BlarWebView(Context context) {
		super(context);
	}

	public BlarWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlarWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public BlarWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
	    super(context, attrs, defStyle, privateBrowsing);
	}
	
	public void setScrollUpView(View view) {
		scrollUpView = view;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	    super.onScrollChanged(l, t, oldl, oldt);
	    // hide the scroll-up view once scrolled past it, show it again when back at the top
	    if (scrollUpView != null) {
		    // The comparison is strict: with a 120-pixel view, scrollY 121 hides it but 120 does
		    // not.
		    if (scrollUpView.getHeight() < getScrollY() && scrollUpView.getVisibility() != View.GONE) {
		    	scrollUpView.setVisibility(View.GONE);
		    } else if (scrollUpView.getVisibility() == View.GONE && getScrollY() == 0) {
		    	scrollUpView.setVisibility(View.VISIBLE);
		    	scrollTo(getScrollX(), 0);
		    }
	    }
	}
}

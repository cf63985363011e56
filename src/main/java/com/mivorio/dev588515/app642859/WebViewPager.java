/*
 * A plain ViewPager subclass with only the context-and-attributes constructor the layout inflater
 * calls, so it can be declared in XML.
 */
package com.mivorio.dev588515.app642859;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The detail screen's pager; each page holds a web view.
 */
public class WebViewPager extends ViewPager {
    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

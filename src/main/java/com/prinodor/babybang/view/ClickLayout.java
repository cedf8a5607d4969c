/*
 * LinearLayout that claims every touch event before its children see it, so the whole area is
 * handled as one clickable view.
 */
package com.prinodor.babybang.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 列表项中可单独点击的区域: 拦截子控件的触摸事件，整块区域响应自己的点击
 */
public class ClickLayout extends LinearLayout {

	public ClickLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}
}

package com.evnelin.selfiecamera;

import android.app.Activity;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The screen Preview returns to. It holds the filter that Preview applies to each capture: the
 * plain filter, which leaves the picture as it is, until another is chosen.
 */
public class MainActivity extends Activity {
	public static GPUImageFilter filter = new GPUImageFilter();
}

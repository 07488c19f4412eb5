package com.mibeza.sdk.android.videoad;

/**
 * A model of an ad that is shown in a view.
 */
public class ViewAdModel extends AdModel {
}

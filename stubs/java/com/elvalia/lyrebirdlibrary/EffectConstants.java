/*
 * Stand-in for the maker's filter library constants (com.elvalia.lyrebirdlibrary), which no
 * registry serves: the filter strip's thumbnails, one per EffectFragment filter (0 the original).
 */
package com.elvalia.lyrebirdlibrary;

import drarerel.makeupcamera.R;

public class EffectConstants {
    public static final int[] filterIds = {
            R.drawable.lib_filter_00, R.drawable.lib_filter_01, R.drawable.lib_filter_02, R.drawable.lib_filter_03,
            R.drawable.lib_filter_04, R.drawable.lib_filter_05, R.drawable.lib_filter_06, R.drawable.lib_filter_07,
            R.drawable.lib_filter_08, R.drawable.lib_filter_09, R.drawable.lib_filter_10, R.drawable.lib_filter_11,
            R.drawable.lib_filter_12, R.drawable.lib_filter_13, R.drawable.lib_filter_14, R.drawable.lib_filter_15,
            R.drawable.lib_filter_16, R.drawable.lib_filter_17, R.drawable.lib_filter_18, R.drawable.lib_filter_19,
            R.drawable.lib_filter_20, R.drawable.lib_filter_21, R.drawable.lib_filter_22, R.drawable.lib_filter_23,
            R.drawable.lib_filter_24, R.drawable.lib_filter_25, R.drawable.lib_filter_26, R.drawable.lib_filter_27,
            R.drawable.lib_filter_28, R.drawable.lib_filter_29, R.drawable.lib_filter_30, R.drawable.lib_filter_31,
            R.drawable.lib_filter_32};
}

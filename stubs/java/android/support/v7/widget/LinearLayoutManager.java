/*
 * Stand-in for the support library's LinearLayoutManager: holds the orientation that the
 * RecyclerView stand-in lays its items out in.
 */
package android.support.v7.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearLayoutManager {
    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    int orientation = LinearLayout.VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    /**
     * This takes any value; the support library throws unless it is HORIZONTAL or VERTICAL.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}

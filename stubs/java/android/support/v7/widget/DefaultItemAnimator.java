/*
 * Stand-in for the support library's DefaultItemAnimator: the RecyclerView stand-in animates
 * nothing.
 */
package android.support.v7.widget;

/**
 * This is empty, unlike the support library's, which animates item changes.
 */
public class DefaultItemAnimator {
}

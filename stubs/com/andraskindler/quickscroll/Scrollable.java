/*
 * Stand-in for the QuickScroll library's Scrollable interface (com.andraskindler.quickscroll is
 * not served by any registry): what a list adapter answers to the fast-scroll bar.
 */
package com.andraskindler.quickscroll;

public interface Scrollable {

    /** The label shown in the popup while the bar is at this position, or null for none. */
    String getIndicatorForPosition(int childposition, int groupposition);

    /** The list position to scroll to for this bar position. */
    int getScrollPosition(int childposition, int groupposition);
}

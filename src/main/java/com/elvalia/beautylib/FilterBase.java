/*
 * Holds two integer settings, 3 and 1 by default, that subclasses such as FieldWarpFilter inherit.
 */
package com.elvalia.beautylib;

public abstract class FilterBase {

   protected int primaryValue = 3;
   protected int secondaryValue = 1;

}

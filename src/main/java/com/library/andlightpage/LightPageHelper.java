/*
 * Declares a final class with no fields, constructors or methods.
 */
package com.library.andlightpage;

public final class LightPageHelper {
}

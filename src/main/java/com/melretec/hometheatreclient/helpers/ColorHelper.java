/*
 * Declares a class with no fields, methods or constructors beyond the default one.
 */
package com.melretec.hometheatreclient.helpers;

public class ColorHelper {
}

/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorvavo.android.view;

public class BackAwareEditText {
}

/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.belvolix.belvolix;

public class FirebaseCrashlytics {
}

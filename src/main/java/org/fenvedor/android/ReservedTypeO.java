/*
 * Declares an empty abstract class with no fields or methods.
 */
package org.fenvedor.android;

public abstract class ReservedTypeO {}

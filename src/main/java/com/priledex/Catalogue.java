/*
 * Declares an empty final class with no fields or methods.
 */
package com.priledex;

public final class Catalogue {
}

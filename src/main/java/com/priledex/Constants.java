package com.priledex;

/**
 * The Class Constants.
 */
public final class Constants {
}

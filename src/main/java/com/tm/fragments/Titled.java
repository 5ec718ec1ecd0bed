/*
 * Supplies a display title; the fragments here return their title argument.
 */
package com.tm.fragments;

public interface Titled {
    String getTitle();
}

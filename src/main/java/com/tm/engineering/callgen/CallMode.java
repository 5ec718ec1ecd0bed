package com.tm.engineering.callgen;

/**
 * Which automatic call sequence is on: none, outgoing (MO) or incoming (MT) calls.
 */
public enum CallMode {
    OFF, MO, MT
}

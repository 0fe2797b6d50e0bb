/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, doing the real work.
 */
package com.tds.common.entities;

import java.util.HashSet;
import java.util.Set;

public class TapBillboardConfig {
    public Set<Pair<String, String>> dimensionSet = new HashSet<>();
}

/*
 * HashSet of string pairs; addPair returns add's result for the new StringPair.
 */
package com.zendeno.agent.util;

import java.util.HashSet;

public class StringPairSet extends HashSet {
    public boolean addPair(String s1, String s2) {
        return add(new StringPair(s1, s2));
    }
}

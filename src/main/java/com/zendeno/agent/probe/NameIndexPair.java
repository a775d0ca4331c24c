/*
 * Plain holder pairing a name with an int index, with no behavior of its own.
 */
package com.zendeno.agent.probe;

public class NameIndexPair {
    String name;
    int index;

}

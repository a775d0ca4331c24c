/*
 * Mutable, serializable holder for a single int whose toString prints the bare number.
 */
package com.zendeno.agent.util;

import java.io.Serializable;

public class RecursionState implements Serializable
{
    public int value;

    public RecursionState(int value)
    {
        this.value = value;
    }

    public RecursionState()
    {
    }

    public String toString()
    {
        return String.valueOf(value);
    }
}

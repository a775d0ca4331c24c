/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.zendeno.agent.probe.structures;

class EmptyStub {
}

/*
 * Holds the Field that LockManager.findOwnerField finds.
 */
package com.zendeno.agent;

import java.lang.reflect.Field;

class OwnerFieldInfo {
    Field ownerField;
}

/*
 * Holds two reflective Field slots, both starting as the inherited unresolvedField.
 */
package com.zendeno.agent.probe.jpa;

import java.lang.reflect.Field;

public class HibernateProbeState extends ProbeStateBase
{

    /**
     * Package-private, so code in this package can replace them.
     */
    Field currentStatementField = unresolvedField;
    Field entityNameField = unresolvedField;
}

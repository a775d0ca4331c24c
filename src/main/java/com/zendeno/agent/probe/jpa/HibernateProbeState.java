package com.zendeno.agent.probe.jpa;

import java.lang.reflect.Field;

public class HibernateProbeState extends ProbeStateBase
{

    Field statement = UNRESOLVED_FIELD;
    Field entityNameField = UNRESOLVED_FIELD;
}

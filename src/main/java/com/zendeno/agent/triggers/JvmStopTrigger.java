/*
 * Trigger that runs its actions when the JVM shuts down, through a shutdown hook registered in the
 * constructor.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class JvmStopTrigger extends RuntimeTrigger
{
    public JvmStopTrigger (XMLElement xmlElement) throws IOException {
        super (xmlElement);
        Runtime.getRuntime().addShutdownHook(new ShutdownThread());
    }

    /**
     * Nothing to switch here, because the hook stays registered and checks isEnabled when it runs.
     */
    @Override
    protected void changeEnabled (boolean enabled) {
    }

    private class ShutdownThread extends Thread {
        public ShutdownThread () {
            super ("_zendeno_trigger_shutdown");
        }

        @Override
        public void run () {
            // The effective state is read at shutdown time, so a disable before exit suppresses
            // the actions.
            if (isEnabled())
                TriggerManager.executeActions(getActions(), true);
        }
    }
}

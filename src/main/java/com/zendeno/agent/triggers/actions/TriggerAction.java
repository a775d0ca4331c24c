package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.io.ProfileDataInput;
import com.zendeno.agent.io.StreamWriter;

import java.io.IOException;

public abstract class TriggerAction {
    
    public abstract void execute();
    
    /**
     * @return <code>true</code> if this action may only be used at the top level of a trigger.
     */
    public boolean isTopLevelOnly() {
        return false;
    }
    
    public void read(ProfileDataInput stream) throws IOException {
    }
    
    public void write(StreamWriter stream, int version) throws IOException {
    }

}

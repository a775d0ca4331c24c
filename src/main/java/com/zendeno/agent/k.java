/*
 * Reads the JVM's startup arguments from the agent properties and keeps only the two garbage
 * collector flags checked below. ArgsProvider uses it outside 1.5 runtimes.
 */
package com.zendeno.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import jdk.internal.vm.VMSupport;

// Instantiated by name from ArgsProvider, so the class name must stay as it is.
public class k extends ArgsProvider {

     public List getJvmArgs() {
          ArrayList argsList = new ArrayList();

          try {
               // The arguments come as one space-separated string under "sun.jvm.args"; a missing
               // or blank value yields an empty list.
               Properties props = VMSupport.getAgentProperties();
               String jvmArgs = props.getProperty("sun.jvm.args");
               if(jvmArgs != null && jvmArgs.trim().length() > 0) {
                    StringTokenizer st = new StringTokenizer(jvmArgs, " ");

                    while(st.hasMoreTokens()) {
                         String token = st.nextToken();
                         // only the garbage collector selection flags are of interest
                         if(!token.startsWith("-XX:+UseParNewGC") && !token.startsWith("-XX:+UseConcMarkSweepGC")) {
                              continue;
                         }
                         argsList.add(token);
                    }
               }
          } catch (Throwable ignored) {
          }

          // On any failure, whatever was collected up to that point is returned.
          return argsList;
     }
}

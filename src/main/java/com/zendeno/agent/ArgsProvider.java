/*
 * Picks one process-wide source of JVM arguments when the class loads. The base class returns an
 * empty list, and k supplies the arguments outside 1.5 runtimes.
 */
package com.zendeno.agent;

import java.util.Collections;
import java.util.List;

public class ArgsProvider {

     private static ArgsProvider instance;

     static {
          try {
               // On a 1.5 runtime the base class with its empty list is used.
               if (System.getProperty("java.version").startsWith("1.5")) {
                    instance = new ArgsProvider();
               } else {
                    instance = (ArgsProvider) Class.forName ("com.zendeno.agent.k").newInstance();
               }
          } catch (Throwable t) {
               // Any failure while loading or creating k also falls back to the base class.
               instance = new ArgsProvider();
          }
     }

     public static ArgsProvider getInstance() {
          return instance;
     }

     protected ArgsProvider() {
     }

     public List getJvmArgs() {
          return Collections.emptyList();
     }
}

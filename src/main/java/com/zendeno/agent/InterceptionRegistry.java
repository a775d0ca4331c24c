/*
 * Keeps the table from integer interceptor id to InterceptedMethod that intercepted calls report
 * into. registerInterceptors gives each method in a new set an id: it reuses the id of an equal
 * method already in the table and otherwise takes a fresh id from nextId. It then swaps in the new
 * table and passes the new methods, plus reflective handles on their fields, to native code.
 * Native code then calls isInterceptedClass to ask a method's callback whether a class is covered,
 * and calls onInvoke, onReturn and onThrow to dispatch events by id. registerAnnotatedClassNames
 * separately hands three name maps to native code.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.ByteKeyMap;
import com.zendeno.agent.util.StringPairSet;
import com.zendeno.agent.util.collections.primitive.DefinitionTable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InterceptionRegistry {
     /**
      * Gates only the three dispatch methods; isInterceptedClass ignores it.
      */
     private static boolean enabled = true;
     private static DefinitionTable interceptorTable = new DefinitionTable();
     /**
      * Starts at 1 and only grows, so a fresh id never repeats one handed out earlier.
      */
     private static int nextId = 1;

     private static native void registerInterceptionAnnotations0(InterceptedMethod[] methods, Field signatureField, Field declaredPublicField, Field enabledField, Field syntheticField, Field idField, Class registryClass, Method isInterceptedClassMethod);

     private static native void addAnnotatedClassNames0(Method matchMethod, ByteKeyMap classNames, ByteKeyMap referencedFields, ByteKeyMap methodNames, ByteBuffer buffer, int bufferSize, Method lookupMethod);


     public static void setEnabled(boolean value) {
          enabled = value;
     }

     public static void registerAnnotatedClassNames(Map classNames, Map referencedFields, Map methodNames) {
          try {
               ByteKeyMap classNamesMap = new ByteKeyMap(classNames);
               ByteKeyMap referencedFieldMap = new ByteKeyMap(referencedFields);
               ByteKeyMap methodNameMap = new ByteKeyMap(methodNames);
               // One direct buffer sized to the longest key of the three maps; maximum key lengths
               // of 12, 30 and 20 give 30 bytes.
               ByteBuffer buffer = ByteBuffer.allocateDirect(Math.max(Math.max(referencedFieldMap.getMaxKeyLength(), methodNameMap.getMaxKeyLength()), classNamesMap.getMaxKeyLength()));
               // An empty map is passed as null rather than as an empty ByteKeyMap.
               addAnnotatedClassNames0(StringPairSet.class.getMethod("addPair", new Class[] { String.class, String.class }), classNamesMap.size() > 0 ? classNamesMap : null, referencedFieldMap.size() > 0 ? referencedFieldMap : null, methodNameMap.size() > 0 ? methodNameMap : null, buffer, buffer.capacity(), ByteKeyMap.lookupMethod());
          } catch (NoSuchMethodException nsme) {
              nsme.printStackTrace();
          }
     }

     public static void registerInterceptors(Set interceptedMethods) {
          try {
               DefinitionTable nextIdTable = new DefinitionTable();
               // Maps each registered method to itself, so an equal incoming method can find the
               // existing instance and its id. Equality covers signature, the declared-public,
               // synthetic and enabled flags, but not the id or the callback.
               Map idMap = buildIdMap();
               Iterator iterator = interceptedMethods.iterator();

               InterceptedMethod method;
               while(iterator.hasNext()) {
                    method = (InterceptedMethod)iterator.next();
                    InterceptedMethod existing = (InterceptedMethod)idMap.get(method);
                    // keep the id of an equal, already registered method
                    if (existing == null) {
                         // Example: the table holds ids 1 and 2 and nextId is 3. A set with a
                         // method equal to id 2 and one new method assigns 2 and 3, leaving nextId
                         // at 4.
                         method.e = nextId++;
                    } else {
                         method.e = existing.e;
                    }

                    nextIdTable.put(method.e, method);
               }

               // Taken before old entries are added back, so native code receives only the methods
               // passed in this call.
               InterceptedMethod[] methods = toArray(nextIdTable);
               iterator = idMap.keySet().iterator();

               // Previously registered methods that are missing from the new set stay in the table
               // under their old ids. Calls still carrying those ids therefore find a method.
               while(iterator.hasNext()) {
                    method = (InterceptedMethod)iterator.next();
                    if (!interceptedMethods.contains(method)) {
                         nextIdTable.put(method.e, method);
                    }
               }

               // The table is replaced before the reflective lookups. If a field or method is not
               // found, the new table is live but the native call is skipped.
               interceptorTable = nextIdTable;
               // Native code receives handles on the Descriptor fields a to d, on
               // InterceptedMethod.e and on isInterceptedClass. Renaming any of them leads to the
               // exception path below.
               registerInterceptionAnnotations0(methods, Descriptor.class.getDeclaredField("a"), Descriptor.class.getDeclaredField("b"), Descriptor.class.getDeclaredField("c"), Descriptor.class.getDeclaredField("d"), InterceptedMethod.class.getDeclaredField("e"), InterceptionRegistry.class, InterceptionRegistry.class.getMethod("isInterceptedClass", new Class[]{Integer.TYPE, String.class, String.class}));
          } catch (NoSuchFieldException e) {
              e.printStackTrace();
          } catch (NoSuchMethodException e) {
              e.printStackTrace();
          }
     }

     public static boolean isInterceptedClass(int id, String ownerSlashType, String methodName) {
          InterceptedMethod method = (InterceptedMethod)interceptorTable.get(id);
          // False when the id is unknown or the method has no callback. Otherwise the callback
          // decides, using the method's signature.
          return method != null && method.getCallback() != null?method.getCallback().isInterceptedClass(method.getSignature(), ownerSlashType, methodName):false;
     }

     private static Map buildIdMap() {
          HashMap result = new HashMap();
          Iterator iterator = interceptorTable.values().iterator();

          while(iterator.hasNext()) {
               InterceptedMethod im = (InterceptedMethod)iterator.next();
               result.put(im, im);
          }

          return result;
     }

    private static InterceptedMethod[] toArray(DefinitionTable nextIdTable) {
        InterceptedMethod[] result = new InterceptedMethod[nextIdTable.size()];
        int index = 0;
        Iterator iterator = nextIdTable.values().iterator();

        while(iterator.hasNext()) {
             InterceptedMethod m = (InterceptedMethod)iterator.next();
             result[index++] = m;
        }

        return result;
    }

    /**
     * Looks up the method by id and forwards the call to its callback. Unknown ids are ignored,
     * and anything the callback throws goes to ProbeHandler.handleThrowable instead of reaching
     * the intercepted code.
     */
    public static void onInvoke(int interceptorId, Class caller, String ownerSlashType, String methodName, String methodSignature, Object obj, Object[] args) {
         if(enabled) {
              try {
                   InterceptedMethod method = (InterceptedMethod)interceptorTable.get(interceptorId);
                   if(method != null) {
                        method.callback.onInvoke(method, obj, caller, ownerSlashType, methodName, methodSignature, args);
                   }
              } catch (Throwable throwable) {
                   ProbeHandler.handleThrowable(throwable);
              }
         }
    }

    /**
     * obj is the return value; it is passed to the callback as the last argument.
     */
    public static void onReturn(Object obj, int interceptorId, Class caller, String ownerSlashType, String methodName, String methodSignature) {
         if(enabled) {
              try {
                   InterceptedMethod method = (InterceptedMethod)interceptorTable.get(interceptorId);
                   if(method != null) {
                        method.callback.onReturn(method, caller, ownerSlashType, methodName, methodSignature, obj);
                   }
              } catch (Throwable throwable) {
                   ProbeHandler.handleThrowable(throwable);
              }
         }
    }

    /**
     * t is the throwable from the intercepted call; it is passed to the callback as the last
     * argument.
     */
    public static void onThrow(Throwable t, int interceptorId, Class caller, String ownerSlashType, String methodName, String methodSignature) {
         if(enabled) {
              try {
                   InterceptedMethod method = (InterceptedMethod)interceptorTable.get(interceptorId);
                   if(method != null) {
                        method.callback.onThrow(method, caller, ownerSlashType, methodName, methodSignature, t);
                   }
              } catch (Throwable throwable) {
                   ProbeHandler.handleThrowable(throwable);
              }
         }
    }
}

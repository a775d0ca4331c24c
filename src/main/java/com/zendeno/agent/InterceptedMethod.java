/*
 * Adds an interceptor id and a callback to a Descriptor. InterceptionRegistry assigns the id and
 * uses the callback to dispatch events.
 */
package com.zendeno.agent;

public class InterceptedMethod extends Descriptor {
     // interceptor id; the field name is looked up reflectively by InterceptionRegistry
     int e;
     InterceptorCallback callback;

     public InterceptedMethod(Descriptor other) {
          super(other);
     }

     public InterceptorCallback getCallback() {
          return this.callback;
     }

     public void setCallback(InterceptorCallback callback) {
          this.callback = callback;
     }

     public int getId() {
          return this.e;
     }

     public void setId(int id) {
          this.e = id;
     }

     public boolean equals(Object o) {
          // Also requires the same enabled flag. The inherited hashCode ignores that flag, and it
          // stays consistent because it only has to match for equal objects.
          return !super.equals(o)?false:((Descriptor)o).c == this.c;
     }

     public boolean isDeclaredPublic() {
          return this.b;
     }
}

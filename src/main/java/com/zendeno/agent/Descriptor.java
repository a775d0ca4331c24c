/*
 * Describes an intercepted type by its signature and by declared-public, enabled and synthetic
 * flags. Equality and hashing use the signature, declared-public and synthetic, but not enabled,
 * so toggling enabled never moves an instance between hash buckets.
 */
package com.zendeno.agent;

public class Descriptor {

     // Field names are looked up reflectively by InterceptionRegistry.
     // type signature
     protected String a;
     // declared public
     protected boolean b;
     // enabled
     protected boolean c;
     // synthetic
     protected boolean d;

     public Descriptor(String signature, boolean declaredPublic, boolean enabled, boolean synthetic) {
          this.b = declaredPublic;
          this.c = enabled;
          this.d = synthetic;
          // Dotted names become type descriptors: "java.lang.String" becomes "Ljava/lang/String;".
          // A value already ending in ";" is kept as is, and a null signature throws
          // NullPointerException here.
          if(signature.endsWith(";")) {
               this.a = signature;
          } else {
               this.a = "L" + signature.replace('.', '/') + ";";
          }
     }

     /**
      * Copies all four fields, the enabled flag included.
      */
     public Descriptor(Descriptor other) {
          this.b = other.b;
          this.c = other.c;
          this.d = other.d;
          this.a = other.a;
     }

     public String getSignature() {
          return this.a;
     }

     public void setEnabled(boolean enabled) {
          this.c = enabled;
     }

     public boolean isEnabled() {
          return this.c;
     }

     public boolean isSynthetic() {
          return this.d;
     }

     public boolean equals(Object o) {
          if(this == o) {
               return true;
          } else if(!(o instanceof Descriptor)) {
               return false;
          } else {
               Descriptor that = (Descriptor)o;
               if(this.d != that.d) {
                    return false;
               } else if(this.b != that.b) {
                    return false;
               } else if(!this.a.equals(that.a)) {
                    return false;
               } else {
                    return true;
               }
          }
     }

     /**
      * Uses the same three fields as equals, so equal descriptors always hash alike.
      */
     public int hashCode() {
          int result = this.a.hashCode();
          result = 31 * result + (this.b?1:0);
          result = 31 * result + (this.d?1:0);
          return result;
     }

     public String toString() {
          return this.a;
     }
}

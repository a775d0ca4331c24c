/*
 * Lets ReflectionUtil.findConstructor run a public-constructor lookup under doPrivileged; run()
 * returns a ConstructorWrapper for the matching constructor, holding null if none matches.
 */
package com.zendeno.agent.util.reflection;

import java.security.PrivilegedAction;

final class ConstructorLookupAction implements PrivilegedAction {

    final Class target;
    final Class[] parameterTypes;

    ConstructorLookupAction(Class target, Class[] parameters) {
      this.target = target;
      this.parameterTypes = parameters;
    }

    public ConstructorWrapper resolveConstructor() {
      return ReflectionUtil.getPublicConstructor(target, parameterTypes);
    }

    public Object run() {
      return resolveConstructor();
    }
  }

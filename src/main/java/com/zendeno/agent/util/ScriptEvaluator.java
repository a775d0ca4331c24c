/*
 * A singleton that runs a compiled script against a value. setScriptSource registers sources by
 * name, and evaluation loads the script class through ScriptClassLoaders against the class loader
 * of the value's class. The resulting instance is cached in a LoaderCache keyed by that loader and
 * held only through a WeakReference, so it is rebuilt once collected. evaluateBoolean and
 * evaluateString pass the value as a one-element array and return false or null for a null value.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.util.collections.LoaderCache;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ScriptEvaluator
{
  private static ScriptEvaluator instance = new ScriptEvaluator();
  private Map scriptsByLoader;
  private Map scriptSources;
  private String scriptName;
  private ScriptClassLoaders scriptLoader;

  public static ScriptEvaluator getInstance()
  {
    return instance;
  }

  private ScriptEvaluator()
  {
    this.scriptsByLoader = new LoaderCache();
    this.scriptSources = new HashMap();

    this.scriptLoader = new ScriptClassLoaders();
  }

  /**
   * With reset, the cache, sources and loaders are discarded and name becomes the class that gets
   * loaded; without reset, the source is only added under its name, for example as an extra class
   * used by that script.
   */
  public void setScriptSource(boolean reset, String name, byte[] source)
  {
    if (reset)
    {
      this.scriptsByLoader.clear();
      this.scriptSources.clear();
      this.scriptName = name;
      this.scriptLoader = new ScriptClassLoaders();
    }
    this.scriptSources.put(name, source);
  }

  public boolean evaluateBoolean(Object value)
    throws Throwable
  {
    if (value == null)
      return false;
    Script script = getScriptFor(value);
    if (script != null)
    {
      // The script must return a Boolean for this cast to succeed.
      Boolean result = (Boolean)script.evaluate(new Object[] { value });
      return result.booleanValue();
    }
    return false;
  }

  private Script getScriptFor(Object value)
    throws Throwable
  {
    Script script = null;
    ClassLoader loader = value.getClass().getClassLoader();
    // Bootstrap classes report a null loader, so the system loader stands in as the cache key and
    // as the loader passed on.
    if (loader == null)
      loader = ClassLoader.getSystemClassLoader();
    Reference reference = (Reference)this.scriptsByLoader.get(loader);
    if (reference != null)
      script = (Script)reference.get();
    if (script == null)
    {
      script = createScript(loader);
      // Weakly held: once the script is collected, the next call sees null above and compiles it
      // again.
      this.scriptsByLoader.put(loader, new WeakReference(script));
    }
    return script;
  }

  private Script createScript(ClassLoader loader)
    throws Throwable
  {
    return (Script)this.scriptLoader.loadClassWithMap(this.scriptName, this.scriptSources, loader).newInstance();
  }

  public String evaluateString(Object value)
    throws Throwable
  {
    if (value == null)
      return null;
    Script script = getScriptFor(value);
    if (script != null)
    {
      return (String)script.evaluate(new Object[] { value });
    }
    return null;
  }
}

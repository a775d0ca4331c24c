package com.zendeno.agent.util;

class StringPair
{
  final String first;
  final String second;

  StringPair(String first, String second)
  {
    this.first = first;
    this.second = second;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof StringPair))
      return false;
    StringPair other = (StringPair)o;
    return equal(this.first, other.first) && equal(this.second, other.second);
  }

  private static boolean equal(String a, String b)
  {
    return a == null ? b == null : a.equals(b);
  }

  public int hashCode()
  {
    return 31 * (this.first == null ? 0 : this.first.hashCode()) + (this.second == null ? 0 : this.second.hashCode());
  }
}

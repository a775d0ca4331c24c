package com.zendeno.agent.util;

import java.util.Objects;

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
    return Objects.equals(this.first, other.first) && Objects.equals(this.second, other.second);
  }

  public int hashCode()
  {
    return 31 * Objects.hashCode(this.first) + Objects.hashCode(this.second);
  }
}

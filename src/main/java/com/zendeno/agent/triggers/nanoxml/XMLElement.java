package com.zendeno.agent.triggers.nanoxml;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An element of the XML config: its name, attributes and child elements. The parsing is done by
 * the JDK's XML parser.
 */
public class XMLElement
{
  private String name;
  private final HashMap attributes = new HashMap();
  private final Vector children = new Vector();

  public XMLElement()
  {
  }

  /**
   * Reads a document and makes this element its root element.
   */
  public void parseFromReader(Reader reader) throws IOException
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      read(factory.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement());
    }
    catch (IOException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new IOException(e.toString(), e);
    }
  }

  private void read(Element element)
  {
    this.name = element.getTagName();
    NamedNodeMap attributeNodes = element.getAttributes();
    for (int i = 0; i < attributeNodes.getLength(); i++)
    {
      Node attribute = attributeNodes.item(i);
      this.attributes.put(attribute.getNodeName(), attribute.getNodeValue());
    }
    NodeList nodes = element.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      if (nodes.item(i) instanceof Element)
      {
        XMLElement child = new XMLElement();
        child.read((Element)nodes.item(i));
        this.children.add(child);
      }
    }
  }

  public String getName()
  {
    return this.name;
  }

  /**
   * @return the child elements, in document order
   */
  public Vector getChildren()
  {
    return this.children;
  }

  public String getStringAttribute(String name)
  {
    return getStringAttribute(name, null);
  }

  public String getStringAttribute(String name, String defaultValue)
  {
    String value = (String)this.attributes.get(name);
    return value == null ? defaultValue : value;
  }

  public int getIntAttribute(String name)
  {
    return getIntAttribute(name, 0);
  }

  public int getIntAttribute(String name, int defaultValue)
  {
    String value = (String)this.attributes.get(name);
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }

  public boolean getBooleanAttribute(String name, boolean defaultValue)
  {
    String value = (String)this.attributes.get(name);
    return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
  }
}

/*
 * Holds a probe configuration's list of integers, stored as child elements named "id" that each
 * carry a "value" attribute. configure reads an XMLElement tree, and bindElement reads through the
 * superclass's generic element accessors. unbindElement writes the list back as such children.
 * Both readers replace the list with a new one and skip any child whose value is not a parseable
 * int. Equality and hash code depend only on the list.
 */
package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class IntegerListConfig extends ProbeConfiguration {
    private static final String ID_KEY = "id";
    private static final String VALUE_KEY = "value";
    private List values = new ArrayList();

    public List getValues() {
        return values;
    }

    public void setValues(List values) {
        this.values = values;
    }

    @Override
    public void unbindElement(Object element) {
        // setValues may store null, in which case no children are written.
        if (values != null) {
            for (Iterator it = values.iterator(); it.hasNext();) {
                Integer value = (Integer) it.next();
                Object child = createChild(ID_KEY);
                setAttribute(child, VALUE_KEY, String.valueOf(value));
                addChild(element, child);
            }
        }
    }

    @Override
    public void bindElement(Object root) {
        List idElements = getChildren(root, ID_KEY);
        // A fresh list replaces the old one, so repeated binds don't accumulate; for example,
        // children with values "3", "x" and "7" yield [3, 7].
        values = new ArrayList();
        for (Iterator it = idElements.iterator(); it.hasNext();) {
            Object element = it.next();
            try {
                // A missing attribute falls back to "", which parseInt rejects, so that child is
                // skipped.
                int value = Integer.parseInt(getAttribute(element, VALUE_KEY, ""));
                values.add(Integer.valueOf(value));
            } catch (NumberFormatException exception) {
                /* ignore */
            }
        }
    }

    @Override
    public void configure(XMLElement xml) throws IOException {
        super.configure(xml);

        Vector children = xml.getChildren();
        // Replaced here as in bindElement, after the superclass has processed the same element.
        values = new ArrayList();
        for (int i = 0; i < children.size(); i++) {
            XMLElement child = (XMLElement) children.get(i);
            // The name match ignores case, so "ID" children count too.
            if (child.getName().equalsIgnoreCase(ID_KEY)) {
                try {
                    int value = Integer.parseInt(child.getStringAttribute(VALUE_KEY));
                    values.add(Integer.valueOf(value));
                } catch (NumberFormatException exception) {
                    /* ignore */
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        IntegerListConfig that = (IntegerListConfig) o;

        if (!values.equals(that.values)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // A null list hashes to 0.
        return values != null ? values.hashCode() : 0;
    }
}

/*
 * Holds four on/off switches for JPA provider support, each defaulting to true, and keeps them in
 * step across three paths. configure reads them from XML attributes, bindElement reads them as
 * strings from a transfer object, and unbindElement writes them back as strings. equals and
 * hashCode compare only these four flags.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class JpaConfig extends ProbeConfiguration {
	/**
	 * Attribute names shared by configure, bindElement and unbindElement, so XML and transfer data
	 * use the same keys.
	 */
	private static final String HIBERNATE3_KEY = "hibernate3";
	private static final String HIBERNATE4_KEY = "hibernate4";
	private static final String ECLIPSELINK23_KEY = "eclipseLink23";
	private static final String OPENJPA21_KEY = "openJpa21";

	public boolean isOpenJpa21Enabled() {
		return openJpa21Enabled;
	}

	public void setOpenJpa21Enabled(final boolean value) {
		openJpa21Enabled = value;
	}

	/**
	 * All flags start enabled, which matches the true default passed on every read.
	 */
	private boolean hibernate3Enabled = true;
	private boolean hibernate4Enabled = true;
	private boolean eclipseLink23Enabled = true;
	private boolean openJpa21Enabled = true;

	public boolean isHibernate3Enabled() {
		return this.hibernate3Enabled;
	}

	public void setHibernate3Enabled(final boolean value) {
		hibernate3Enabled = value;
	}

	public boolean isHibernate4Enabled() {
		return this.hibernate4Enabled;
	}

	public void setHibernate4Enabled(final boolean value) {
		this.hibernate4Enabled = value;
	}

	public boolean isEclipseLink23Enabled() {
		return this.eclipseLink23Enabled;
	}

	public void setEclipseLink23Enabled(final boolean value) {
		eclipseLink23Enabled = value;
	}

	@Override
	public void configure(final XMLElement element) throws IOException {
		// The superclass reads its own settings first; each flag then falls back to true when its
		// attribute is absent.
		super.configure(element);
		hibernate3Enabled = element.getBooleanAttribute(HIBERNATE3_KEY, true);
		hibernate4Enabled = element.getBooleanAttribute(HIBERNATE4_KEY, true);
		eclipseLink23Enabled = element.getBooleanAttribute(ECLIPSELINK23_KEY, true);
		openJpa21Enabled = element.getBooleanAttribute(OPENJPA21_KEY, true);
	}

	@Override
	public void bindElement(final Object transferData) {
		// Each value is read with "true" as the fallback. Boolean.parseBoolean returns true only
		// for a case-insensitive "true", so other stored text such as "yes" or "1" turns the
		// provider off.
		hibernate3Enabled = Boolean.parseBoolean(getAttribute(transferData, HIBERNATE3_KEY, "true"));
		hibernate4Enabled = Boolean.parseBoolean(getAttribute(transferData, HIBERNATE4_KEY, "true"));
		eclipseLink23Enabled = Boolean.parseBoolean(getAttribute(transferData, ECLIPSELINK23_KEY, "true"));
		openJpa21Enabled = Boolean.parseBoolean(getAttribute(transferData, OPENJPA21_KEY, "true"));
	}

	@Override
	public void unbindElement(final Object transferData) {
		// Values are written with Boolean.toString, so they read back unchanged through
		// bindElement.
		setAttribute(transferData, HIBERNATE3_KEY, Boolean.toString(hibernate3Enabled));
		setAttribute(transferData, HIBERNATE4_KEY, Boolean.toString(hibernate4Enabled));
		setAttribute(transferData, ECLIPSELINK23_KEY, Boolean.toString(eclipseLink23Enabled));
		setAttribute(transferData, OPENJPA21_KEY, Boolean.toString(openJpa21Enabled));
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final JpaConfig that = (JpaConfig) o;

		if (eclipseLink23Enabled != that.eclipseLink23Enabled) {
			return false;
		}
		if (hibernate3Enabled != that.hibernate3Enabled) {
			return false;
		}
		if (hibernate4Enabled != that.hibernate4Enabled) {
			return false;
		}
		if (openJpa21Enabled != that.openJpa21Enabled) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the flags in with the multiplier 31. All four true gives 1, then 32, then 993,
		// then 30784; all false gives 0.
		int result = hibernate3Enabled ? 1 : 0;
		result = 31 * result + (hibernate4Enabled ? 1 : 0);
		result = 31 * result + (eclipseLink23Enabled ? 1 : 0);
		result = 31 * result + (openJpa21Enabled ? 1 : 0);
		return result;
	}
}

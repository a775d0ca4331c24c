/*
 * Records an id and the server's MBeanServerId, read once at construction, while holding the
 * MBeanServer only weakly. Once the server has been collected getServer returns null, but the
 * agent id stays available.
 */
package com.zendeno.agent.b;

import java.lang.ref.WeakReference;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;

public class ServerInfo {
	private WeakReference serverRef;
	private String agentId;
	private int infoId;

	public ServerInfo(int infoId, MBeanServer server) {
		this.infoId = infoId;
		serverRef = new WeakReference(server);
		agentId = readAgentId(server);
	}

	MBeanServer getServer() {
		return (MBeanServer)serverRef.get();
	}

	public String getAgentId() {
		return agentId;
	}

	public int getInfoId() {
		return infoId;
	}

	private static String readAgentId(MBeanServer server) {
		try {
			return (String)server.getAttribute(MBeanServerDelegate.DELEGATE_NAME, "MBeanServerId");
		}
		catch (JMException e) {
		}
		// A JMException while reading the attribute leaves the agent id null.
		return null;
	}

	public @Override String toString() {
		return "ServerInfo{" +
				"server=" + serverRef +
				", agentId='" + agentId + '\'' +
				", id=" + infoId +
				'}';
	}
}

// Stand-in for com.comphenix.protocol.events.ListenerPriority.
package com.comphenix.protocol.events;

public enum ListenerPriority { MONITOR }

/*
 * A plain holder for one upload: the constructor stores its five arguments unchanged in public
 * fields, which callers may read or replace later, and nothing is checked, so any of them may be
 * null.
 */
package com.norleno.audioengine;

import com.norleno.audioengine.model.ListenedEvent;

import java.util.ArrayList;

/**
 * One tracking upload: who listens, with what, and the listened spans.
 */
public class AEEventBundle {
	public String uuid;
	public String partner_name;
	public AEDescriptor audioengine;
	public AESystemInfo system;
	public ArrayList<ListenedEvent> events;

	public AEEventBundle(String uuid, String partner_name, AEDescriptor audioengine, AESystemInfo system,
			ArrayList<ListenedEvent> events) {
		this.uuid = uuid;
		this.partner_name = partner_name;
		this.audioengine = audioengine;
		this.system = system;
		this.events = events;
	}
}

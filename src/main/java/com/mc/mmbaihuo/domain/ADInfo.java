/*
 * A plain holder for one banner entry, filled through its setters and read by ImageCycleView and
 * its listener. url starts as "" rather than null.
 */
package com.mc.mmbaihuo.domain;

/**
 * One banner image of ImageCycleView: the image address, and what a tap opens (type 1 product,
 * 2 recommendation, other article; node_id is the pid or mid).
 */
public class ADInfo {

	private String url = "";
	private int node_id;
	private int type;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getNode_id() {
		return node_id;
	}

	public void setNode_id(int node_id) {
		this.node_id = node_id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}

/*
 * A read-only row that SelectProvinceActivity shows by node_name and returns by node_id. area_id
 * and area_name are read only at the school step.
 */
package com.mc.mmbaihuo.domain;

/**
 * A row of setting/schoolGet: a city of a province (node_id = city_id, node_name = city name) or a
 * school of a city (node_id = school_id, node_name = school name, area_id / area_name = its area).
 */
public class SelectItem {

	private int node_id;
	private String node_name;
	private int area_id;
	private String area_name;

	public int getNode_id() {
		return node_id;
	}

	public String getNode_name() {
		return node_name;
	}

	public int getArea_id() {
		return area_id;
	}

	public String getArea_name() {
		return area_name;
	}
}

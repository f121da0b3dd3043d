/*
 * Tree of REST path segments: each node holds one segment name, its children, and optionally a
 * target class, endpoint string and API flag. A segment in braces is a placeholder with rank 2,
 * literal segments keep rank 1, and compareTo orders by rank then name. findNode uses that order
 * so literal matches win over placeholders, getLeafs gathers nodes for listing, and dump prints
 * the tree.
 */
package com.lanteza.wms.rest.swagger.utils;

import com.lanteza.wms.rest.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

public class EndPointTreeNode implements Comparable<EndPointTreeNode> {
	private String name = null;
	private List<EndPointTreeNode> children = new ArrayList<EndPointTreeNode>();
	private Class<?> targetClass = null;
	private String endPoint = null;
	private int rank = 1; // 1 is more influential than 2
	private boolean api = false;

	public EndPointTreeNode(String name) {
		setName(name);
	}

	public String getName() {
		return name;
	}

	/**
	 * Rank changes only when the new name is braced; a name without braces leaves the current
	 * rank.
	 */
	public void setName(String name) {
		this.name = name;
		if (this.name.startsWith("{") && this.name.endsWith("}"))
			this.rank = 2;
	}
	
	public Class<?> getTargetClass() {
		return targetClass;
	}

	public void setTargetClass(Class<?> targetClass) {
		this.targetClass = targetClass;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public void addChild(EndPointTreeNode child) {
		this.children.add(child);
	}

	public boolean hasChildren() {
		return (this.children != null && !this.children.isEmpty());
	}

	public boolean isAPI() {
		return api;
	}

	public void setAPI(boolean api) {
		this.api = api;
	}

	@Override
	public int compareTo(EndPointTreeNode o) {
		if (this.rank == o.rank)
			return this.name.compareTo(o.name);

		return this.rank - o.rank;
	}

	/**
	 * Example: with children users and {id}, findNode("users", false) returns users,
	 * findNode("42", false) returns {id}, and with exact true "42" gives null.
	 */
	public EndPointTreeNode findNode(String name, boolean exact) {
		EndPointTreeNode matchedNode = null;

		if (this.children != null) {
			Queue<EndPointTreeNode> queue = new PriorityQueue<EndPointTreeNode>();
			for (EndPointTreeNode node : children) {
				if (node.name.equals(name))
					queue.add(node);
				else if (exact == false && node.rank == 2)
					queue.add(node);
			}

			matchedNode = queue.poll();
		}

		return matchedNode;
	}

	/**
	 * A childless child is added even without an endpoint, while a child with children contributes
	 * itself only when it has one.
	 */
	public List<EndPointTreeNode> getLeafs(boolean skipAPIs) {
		List<EndPointTreeNode> leafs = new ArrayList<EndPointTreeNode>();

		if (this.endPoint != null)
			leafs.add(this);

		for (EndPointTreeNode child : this.children) {
			if (skipAPIs == true && child.api == true)
				continue;

			if (child.hasChildren() == false)
				leafs.add(child);
			else
				leafs.addAll(child.getLeafs(skipAPIs));
		}

		return leafs;
	}

	/**
	 * Each level is indented by the parent's indent plus its name length plus two.
	 */
	public void dump(int indent) {
		List<EndPointTreeNode> leafs = new ArrayList<EndPointTreeNode>();
		System.out.println(indent(indent) + Utils.equals("5'", 22 - -2) + this.name);

		for (EndPointTreeNode child : this.children)
			child.dump(indent + this.name.length() + 2);
	}

	private final String indent(int length) {
		String indent = "";

		for (int i = 0; i < length; i++)
			indent = indent + " ";

		return indent;
	}

}

/*
 * One node of the license group tree: each option is an edge holding a choice and the node it
 * leads to, and a leaf carries the group it ends at. Lookups move from a node along the first edge
 * whose choice matches a constraint and repeat from that child, and treeDepth sums per-level
 * counts of distinct option ids.
 */
package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import java.util.ArrayList;

public class LicenseGroupTreeNode {
	public LicenseGroupTreeNode() {
		group = null;
		options = new ArrayList<LicenseGroupTreeOption>();
	}

	public LicenseGroupObject group;
	public ArrayList<LicenseGroupTreeOption> options;

	/**
	 * An edge matches when both option and value ids equal the constraint's; a constraint with no
	 * value matches only when its option is immutable, has a default value, and that default's id
	 * equals the edge's value id.
	 */
	public LicenseGroupTreeNode obtainNextNodeForConstraint(LicenseOptionObject constraint) {
		for (LicenseGroupTreeOption option : options) {
			// A constraint with no option can never match, so the whole edge list is scanned and
			// null comes back.
			if (constraint.option == null) continue;
			if (constraint.value != null && option.choice.option.objectId == constraint.option.objectId && option.choice.value.objectId == constraint.value.objectId)
				return option.nextNode;
			else if (constraint.value == null && constraint.option.isImmutableOption() && constraint.option.defaultValue != null
					&& option.choice.value.objectId == constraint.option.defaultValue.objectId)
				return option.nextNode;
		}
		return null;
	}

	public LicenseGroupTreeNode findNextMatchingNode(ArrayList<LicenseOptionObject> constraints) {
		// The public entry always passes false, so immutable-only filtering is never applied from
		// outside.
		return findNextMatchingNode(constraints, false);
	}

	private LicenseGroupTreeNode findNextMatchingNode(ArrayList<LicenseOptionObject> constraints, boolean onlyImmutableConstraints) {
		for (LicenseOptionObject constraint : constraints) {
			if (onlyImmutableConstraints && !constraint.option.immutableOption) continue;
			LicenseGroupTreeNode node = obtainNextNodeForConstraint(constraint);
			if (node != null) return node;
		}
		return null;
	}

	/**
	 * Example: if root matches constraint c1 into node N, and N matches nothing, the result is
	 * [root, N]; the starting node is always the first element.
	 */
	public ArrayList<LicenseGroupTreeNode> findDeepestMatchingTree(ArrayList<LicenseOptionObject> constraints) {
		ArrayList<LicenseGroupTreeNode> nodes = new ArrayList<LicenseGroupTreeNode>();
		LicenseGroupTreeNode node = this;
		LicenseGroupTreeNode matchingNode = this;
		while (node != null) {
			nodes.add(node);
			matchingNode = node.findNextMatchingNode(constraints);
			if (matchingNode != null) {
				node = matchingNode;
			} else node = null;
		}
		return nodes;
	}

	// Number of distinct options at this level plus the deepest child depth
	public int treeDepth() {
		ArrayList<OptionObject> optionsSeen = new ArrayList<OptionObject>();
		int childDepth = 0;
		
		for (LicenseGroupTreeOption option : options) {
			boolean newOption = true;
			for (OptionObject obj : optionsSeen)
				if (obj.objectId == option.choice.option.objectId) {
					newOption = false;
					break;
				}
			if (newOption)
				optionsSeen.add(option.choice.option);
			// Recurses into every child, so each edge must have a nextNode; buildNode in
			// LicenseObject always sets one.
			int depth = option.nextNode.treeDepth();
			if (depth > childDepth)
				childDepth = depth;
		}
		// Example: two edges for values of option A, each leading to a childless node, give 1 + 0
		// = 1.
		return optionsSeen.size() + childDepth;
	}
}

/*
 * Holds one license's parsed attributes and options, plus a decision tree built from its groups.
 * setGroups stores the groups and rebuilds groupTree: each group's options are split into runs
 * that share an option id, and buildNode inserts those runs as levels of a path from one root,
 * reusing matching edges and storing the group at the path's end. When several groups end at the
 * same node, they are told apart by extra edges under a synthetic "Tune" option. Edges are then
 * sorted at every level, and the tree is written to the debug log as it is built.
 */
package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LicenseObject extends BaseEditObject {

	private ArrayList<LicenseGroupObject> groups;
	public LicenseGroupObject selectedGroup;
	public int uId = -1;
	public int baseId = -1;
	public String unalteredVin = "";
	public String ecuSerial = "";
	public ArrayList<LicenseOptionObject> options = new ArrayList<LicenseOptionObject>();
	public ArrayList<LicenseOptionObject> allOptions = new ArrayList<LicenseOptionObject>();
	public ArrayList<LicenseAddOnObject> unvalidatedAddOns = new ArrayList<LicenseAddOnObject>();
	public LicenseGroupTreeNode groupTree = new LicenseGroupTreeNode();
	public boolean hasBeenValidated = false;
	public boolean hasBeenUpgraded = false;
	public boolean hasBeenActivated = false;
	public int editsLeft = 0;
	public boolean isPending = false;
	public boolean requiresRegen = false;
	public String baseName;
	public boolean hasUpgrades;

	/**
	 * The list is kept by reference and the whole tree is rebuilt on each call; groupTree changes
	 * only once the build completes.
	 */
	public void setGroups(ArrayList<LicenseGroupObject> groups) {
		this.groups = groups;
		buildGroupTree();
	}

	/**
	 * choices holds one list per level; each choice at level choicesIx either reuses a matching
	 * edge from node or gets a new edge, and the rest of the levels are built beneath it.
	 */
	private void buildNode(LicenseGroupTreeNode node, final LicenseGroupObject group, ArrayList<ArrayList<LicenseOptionObject>> choices, int choicesIx) {
		// A group with no options adds nothing, so it cannot be reached in the tree.
		if (choices.size() == 0) return;

		for (LicenseOptionObject choice : choices.get(choicesIx)) {
			LicenseGroupTreeNode nextNode = node.obtainNextNodeForConstraint(choice);
			if (nextNode == null) {
				LicenseGroupTreeOption treeOption = new LicenseGroupTreeOption();
				nextNode = new LicenseGroupTreeNode();
				treeOption.choice = choice;
				treeOption.nextNode = nextNode;
				if (!node.options.contains(treeOption))
					node.options.add(treeOption);
			}

			// Recursing for every choice at a level fans out the branches: options A{a1,a2} then
			// B{b1} give the paths a1→b1 and a2→b1.
			if (choicesIx + 1 < choices.size()) {
				buildNode(nextNode, group, choices, choicesIx + 1);
			} else if (nextNode.group == null && nextNode.options.size() == 0) {
				nextNode.group = group;
			} else {
				// Several groups end on the same node: split them with a synthetic "Tune" option
				OptionObject option;
				// On the first clash, the node's existing group is moved behind a new Tune edge
				// whose value id is one more than the option's id; after that, the existing option
				// of the node's first edge is reused.
				if (nextNode.options.size() == 0) {
					LicenseGroupTreeOption treeOption = new LicenseGroupTreeOption();
					option = new OptionObject();
					option.objectId = 100000000;
					option.setName("Tune");
					option.setNameFr("Tune");
					OptionValueObject value = new OptionValueObject();
					value.objectId = option.objectId + 1;
					value.setName(nextNode.group.getLanguageName("en"));
					value.setNameFr(nextNode.group.getLanguageName("fr"));
					option.values.add(value);
					LicenseOptionObject licenseOption = new LicenseOptionObject();
					licenseOption.option = option;
					licenseOption.value = value;
					LicenseGroupTreeNode newNode = new LicenseGroupTreeNode();
					newNode.group = nextNode.group;
					treeOption.choice = licenseOption;
					treeOption.nextNode = newNode;
					nextNode.options.add(treeOption);
					nextNode.group = null;
				} else {
					option = nextNode.options.get(0).choice.option;
				}
				LicenseGroupTreeOption treeOption = new LicenseGroupTreeOption();
				OptionValueObject value = new OptionValueObject();
				// Example: after the first clash the node has one edge, giving id 100000002; the
				// next clash, with two edges, gives 100000003.
				value.objectId = 100000001 + nextNode.options.size();
				value.setName(group.getLanguageName("en"));
				value.setNameFr(group.getLanguageName("fr"));
				option.values.add(value);
				LicenseOptionObject licenseOption = new LicenseOptionObject();
				licenseOption.option = option;
				licenseOption.value = value;
				treeOption.choice = licenseOption;
				LicenseGroupTreeNode newNode = new LicenseGroupTreeNode();
				newNode.group = group;
				treeOption.nextNode = newNode;
				nextNode.options.add(treeOption);
			}
		}
	}

	private void buildGroupTree() {
		LicenseGroupTreeNode rootNode = new LicenseGroupTreeNode();
		for (LicenseGroupObject group : groups) {
			Log.d("Tree", String.format("Before Group: %s", group.getLanguageName()));
			printNode(rootNode, 0);
			ArrayList<ArrayList<LicenseOptionObject>> choices = new ArrayList<ArrayList<LicenseOptionObject>>();
			LicenseOptionObject previousChoice = null;
			// Example: options with ids A, A, B give the runs [[A,A],[B]]; repeats that are not
			// next to each other form separate levels.
			for (LicenseOptionObject choice : group.getGroupOption()) {
				if (previousChoice == null || choice.option.objectId != previousChoice.option.objectId)
					choices.add(new ArrayList<LicenseOptionObject>());
				choices.get(choices.size() - 1).add(choice);

				Log.d("Tree", String.format("%s | %s", choice.option.getLanguageName(), choice.value.getLanguageName()));

				previousChoice = choice;
			}
			buildNode(rootNode, group, choices, 0);
		}
		// Sorting runs once every group is in the tree, so insertion order does not affect the
		// final order of edges.
		reorderNodeOptions(rootNode);
		groupTree = rootNode;
	}

	private void reorderNodeOptions(LicenseGroupTreeNode node) {
		Collections.sort(node.options, new Sortbyroll());
		for (LicenseGroupTreeOption option : node.options) {
			if (option.nextNode != null) {
				reorderNodeOptions(option.nextNode);
			}
		}
	}

	/**
	 * Compares the value field of each value, not its objectId.
	 */
	private class Sortbyroll implements Comparator<LicenseGroupTreeOption> {

		// Ascending by option id, then by value within the same option
		@Override
		public int compare(LicenseGroupTreeOption lhs, LicenseGroupTreeOption rhs) {

			if (lhs.choice.option.objectId == rhs.choice.option.objectId)
				return lhs.choice.value.value - rhs.choice.value.value;
			else
				return lhs.choice.option.objectId - rhs.choice.option.objectId;
		}
	}

	/**
	 * Debug dump of the tree: one dash per depth, each leaf's group and each edge's option and
	 * value.
	 */
	private void printNode(LicenseGroupTreeNode node, int depth) {
		String token = "";
		for (int i = 0; i < depth; i++)
			token += "-";
		if (node.group != null)
			Log.d("Tree", String.format("%sLeaf Node: %s", token, node.group.getLanguageName()));
		for (LicenseGroupTreeOption option : node.options) {
			Log.d("Tree", String.format("%sNormal Node: %s | %s", token, option.choice.option.getLanguageName(), option.choice.value.getLanguageName()));
			if (option.nextNode == null)
				Log.d("Tree", String.format("%sNo next", token));
			else
				printNode(option.nextNode, depth + 1);
		}
	}
}

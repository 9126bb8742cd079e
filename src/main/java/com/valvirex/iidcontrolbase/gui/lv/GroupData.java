/*
 * Holds one group's editable state (name, description, numeric id, owner uid, open flag and an
 * ordered list of member UserData) and converts it to the forms the rest of the app needs.
 * copyGroup makes an independent working copy, and isEqualToGroup compares two groups field by
 * field. membersToString flattens the members into a request string, and toDictionary and
 * fromDictionary map the group to and from a property-list dictionary. The group's own uid and
 * access flag live in the UserData superclass.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.data.UserData;

import java.util.ArrayList;
import java.util.Locale;

public class GroupData extends UserData {
	private String groupName;
	private String groupDescription;
	/**
	 * Order matters: isEqualToGroup compares members position by position, so the same members in
	 * another order count as different.
	 */
	private ArrayList<UserData> members;
	/**
	 * Starts at -1 from the constructor until a caller sets it.
	 */
	private int ownerUid;
	private int groupID;
	private boolean openGroup;
	
	/**
	 * Copies the scalar fields, then rebuilds each member as a new UserData with only uid, access
	 * flag, full name and user name, so edits to the copy's list or its entries leave toCopy
	 * unchanged. A null member list in the source gives an empty list in the copy, not null.
	 */
	public static GroupData copyGroup(GroupData toCopy){
		GroupData ret = new GroupData();
		ret.setGroupID(toCopy.getGroupID());
		ret.setGroupAccessFlag(toCopy.getGroupAccessFlag());
		ret.setGroupName(toCopy.getGroupName());
		ret.setGroupDescription(toCopy.getGroupDescription());
		ret.setUid(toCopy.getUid());
		ret.setOwnerUid(toCopy.getOwnerUid());
		ret.setOpenGroup(toCopy.getOpenGroup());
		ret.members=new ArrayList<UserData>();
		if(toCopy.getGroupMembers()==null){
			return ret;
		}
		for (UserData root : toCopy.getGroupMembers()){
			UserData newRoot=new UserData();
			newRoot.setUid(root.getUid());
			newRoot.setGroupAccessFlag(root.getGroupAccessFlag());
			newRoot.setFullName(root.getFullName());
			newRoot.setUserName(root.getUserName());
			ret.members.add(newRoot);
		}
		
		return ret;
	}
	
	/**
	 * Name and description start empty rather than null because isEqualToGroup and the edit screen
	 * call equalsIgnoreCase on them; openGroup keeps its default false.
	 */
	public GroupData(){
		super();
		groupName="";
		groupDescription="";
		ownerUid=-1;
		members=new ArrayList<UserData>();
		groupID=0;
	}
	
	/**
	 * Starts with the literal "1" and appends "||uid,flag" for each member in list order, using
	 * fixed-locale decimal digits. Example: members (uid 5, flag 15) and (uid 7, flag 1) give
	 * "1||5,15||7,1"; an empty list gives just "1".
	 */
	public String membersToString(){
		String ret="1";
		ArrayList<String> parts=new ArrayList<String>();
		for(UserData member : members){
			parts.add("||");
			parts.add(String.format(Locale.CANADA,"%d",member.getUid()));
			parts.add(",");
			parts.add(String.format(Locale.CANADA,"%d",member.getGroupAccessFlag()));
		}
		for(int i=0;i<parts.size();i++){
			ret+=parts.get(i);
		}
		return ret;
	}
	
	/**
	 * Returns false at the first difference found. Text fields are compared ignoring case and must
	 * be non-null on both sides. Members must match in count and, in order, by uid, access flag,
	 * full name and user name. The uid inherited from UserData is not compared.
	 */
	public boolean isEqualToGroup(GroupData other){
		if(super.getGroupAccessFlag() != other.getGroupAccessFlag()){
			return false;
		}
		if(getGroupID()!=other.getGroupID()){
			return false;
		}
		if(!getGroupName().equalsIgnoreCase(other.getGroupName())){
			return false;
		}
		if(!getGroupDescription().equalsIgnoreCase(other.getGroupDescription())){
			return false;
		}
		if(getOwnerUid()!=other.getOwnerUid()){
			return false;
		}
		if(getOpenGroup()!=other.getOpenGroup()){
			return false;
		}
		if(members.size()!=other.members.size()){
			return false;
		}
		for(int i=0;i<members.size();i++){
			UserData aMember=members.get(i);
			UserData otherMember=other.members.get(i);
			if(aMember.getUid()!=otherMember.getUid()){
				return false;
			}
			if(aMember.getGroupAccessFlag()!=otherMember.getGroupAccessFlag()){
				return false;
			}
			if(!aMember.getFullName().equalsIgnoreCase(otherMember.getFullName())){
				return false;
			}
			if(!aMember.getUserName().equalsIgnoreCase(otherMember.getUserName())){
				return false;
			}
		}
		return true;
	}

	@Override
	public NSDictionary toDictionary() {
		NSDictionary ret = new NSDictionary();
		ret.put("groupName", groupName);
		ret.put("groupDesc", groupDescription);
		ret.put("groupId", groupID);
		ArrayList<NSDictionary> mems=new ArrayList<>();
		for(int i=0;i<members.size();i++){
			mems.add(members.get(i).toDictionary());
		}
		ret.put("members", mems);
		return ret;
	}

	@Override
	public void fromDictionary(NSDictionary dict) {
		NSString groupName_node=(NSString)dict.objectForKey("groupName");
		if(groupName_node!=null){
			groupName=groupName_node.getContent();
		}
		NSString groupDesc_node=(NSString)dict.objectForKey("groupDesc");
		if(groupDesc_node!=null){
			groupDescription=groupDesc_node.getContent();
		}
		NSNumber groupID_node=(NSNumber)dict.objectForKey("groupId");
		if(groupID_node!=null){
			groupID=groupID_node.intValue();
		}
		NSArray mems_node=(NSArray)dict.objectForKey("members");
		members=new ArrayList<UserData>();
		for(int i=0;i<mems_node.count();i++){
			UserData newData=new UserData();
			newData.fromDictionary((NSDictionary)mems_node.objectAtIndex(i));
			members.add(newData);
		}
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupDescription() {
		return groupDescription;
	}

	public void setGroupDescription(String groupDescription) {
		this.groupDescription = groupDescription;
	}

	/**
	 * Returns the live list, not a copy; the edit screen adds to it directly.
	 */
	public ArrayList<UserData> getGroupMembers() {
		return members;
	}

	public void setGroupMembers(ArrayList<UserData> groupMembers) {
		this.members = groupMembers;
	}

	public int getOwnerUid() {
		return ownerUid;
	}

	public void setOwnerUid(int uid) {
		this.ownerUid = uid;
	}

	public boolean getOpenGroup() {
		return openGroup;
	}

	public void setOpenGroup(boolean openGroup) {
		this.openGroup = openGroup;
	}

	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}
	
	
}

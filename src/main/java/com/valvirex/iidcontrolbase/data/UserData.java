/*
 * Holds a user's account data: names, uid, status, access flags, owner, logged-in state and a map
 * of user flags keyed by flag code. toDictionary and fromDictionary convert a subset of these
 * fields to and from a plist dictionary, and boolForFlag reads single flags. The copy constructor
 * shares the flag map with its source, so flag changes made through either object are seen by
 * both.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.util.Collection;
import java.util.HashMap;

public class UserData implements SerializableData {

    private String userName;
    private String screenName;
    private String fullName;
    private String firstName;
    private String lastName;
    private String email;
    private int uid;
    private int debugAccessFlag;
    private int groupAccessFlag;
    private int userStatus;
    private int userAccessFlag;
    private int owner;

    private boolean loggedIn;

    /**
     * Set to red by the default constructor and reached only through private accessors.
     */
    private int userColor;

    private HashMap<String, UserFlagData> userFlags;

    /**
     * email, firstName, lastName, userAccessFlag and owner are left at their Java defaults (null
     * or 0).
     */
    public UserData() {
        this.loggedIn = false;
        this.setUserName("");
        this.setScreenName("");
        this.setFullName("");
        this.setUid(-1);
        this.setGroupAccessFlag(0);
        this.setDebugAccessFlag(0);
        this.setUserStatus(0);
        this.setLoggedIn(false);
        this.setUserColor(GlobalFunctions.colorForRed());

        this.userFlags = new HashMap<>();
    }

    /**
     * The userFlags map is the same object as the source's. email, firstName, lastName,
     * userAccessFlag and owner are not copied.
     */
    public UserData(UserData userData) {
        this.userName = userData.getUserName();
        this.screenName = userData.getScreenName();
        this.fullName = userData.getFullName();
        this.uid = userData.getUid();
        this.debugAccessFlag = userData.getDebugAccessFlag();
        this.groupAccessFlag = userData.getGroupAccessFlag();
        this.userStatus = userData.getUserStatus();
        this.loggedIn = userData.getLoggedIn();
        this.userColor = userData.getUserColor();
        this.userFlags = userData.getUserFlags();
    }

    public int getDebugAccessFlag() {
        return this.debugAccessFlag;
    }
    public void setDebugAccessFlag(int value) {
        this.debugAccessFlag = value;
    }

    public static final int DEBUG_ACCESS_HIDDEN_LEVEL_1 = 16;
    public static final int DEBUG_ACCESS_HIDDEN_LEVEL_2 = 32;
    public static final int DEBUG_ACCESS_HIDDEN_LEVEL_3 = 64;

    public String getUserName() {
        return this.userName;
    }
    public void setUserName(String value) {
        this.userName = value;
    }

    public int getUid() {
        return this.uid;
    }
    public void setUid(int value) {
        this.uid = value;
    }

    public String getScreenName() {
        return this.screenName;
    }
    public void setScreenName(String value) {
        this.screenName = value;
    }

    public String getEmail() {
        return this.email;
    }
    public void setEmail(String value) {
        this.email = value;
    }

    public String getFirstName() {
        return this.firstName;
    }
    public void setFirstName(String value) {
        this.firstName = value;
    }

    public String getLastName() {
        return this.lastName;
    }
    public void setLastName(String value) {
        this.lastName = value;
    }

    public int getUserStatus() {
        return this.userStatus;
    }
    public void setUserStatus(int value) {
        this.userStatus = value;
    }

    public HashMap<String, UserFlagData> getUserFlags() {
        return this.userFlags;
    }

    public int getGroupAccessFlag() {
        return this.groupAccessFlag;
    }
    public void setGroupAccessFlag(int value) {
        this.groupAccessFlag = value;
    }

    public String getFullName() {
        return this.fullName;
    }
    public void setFullName(String value) {
        this.fullName = value;
    }

    public boolean getLoggedIn() {
        return this.loggedIn;
    }

    public void setLoggedIn(boolean value) {
        this.loggedIn = value;
    }

    private int getUserColor() {
        return this.userColor;
    }

    private void setUserColor(int value) {
        this.userColor = value;
    }

    public int getOwner() {
        return this.owner;
    }

    public void setOwner(int value) {
        this.owner = value;
    }

    /**
     * A flag code that is not in the map counts as false.
     */
    public boolean boolForFlag(String code) {
        UserFlagData value = this.userFlags.get(code);
        if (value == null) {
            return false;
        }
        return value.isTrue();
    }

    /**
     * Only turns a null fullName into an empty string.
     */
    @Override
    public void postInit(SerializableData data) {
        if (this.fullName == null) {
            this.fullName = "";
        }
    }

    @Override
    public NSDictionary toDictionary() {
        // groupAccessFlag, loggedIn, email, firstName, lastName and userColor are not written.
        // Each flag is written as its own dictionary, in the map's value order.
        NSDictionary dict = new NSDictionary();
        dict.put("userName", this.userName);
        dict.put("screenName", this.screenName);
        dict.put("uid", this.uid);
        dict.put("userStatus", this.userStatus);
        dict.put("debugAccessFlag", this.debugAccessFlag);
        dict.put("userAccessFlag", this.userAccessFlag);
        dict.put("fullName", this.fullName);
        dict.put("owner", this.owner);

        Collection<UserFlagData> values = this.userFlags.values();
        NSDictionary[] data = new NSDictionary[values.size()];
        int i = 0;
        for (UserFlagData flag : values) {
            data[i] = flag.toDictionary();
            i++;
        }
        dict.put("userFlags", NSArray.wrap(data));

        return dict;
    }

    @Override
    public void fromDictionary(NSDictionary dict) {
        // A field whose key is missing keeps its current value. The one exception is
        // debugAccessFlag, which is reset to 0 before it is read.
        NSString str = (NSString) dict.objectForKey("userName");
        if (str != null) {
            this.userName = str.getContent();
        }

        str = (NSString) dict.objectForKey("screenName");
        if (str != null) {
            this.screenName = str.getContent();
        }

        str = (NSString) dict.objectForKey("fullName");
        if (str != null) {
            this.fullName = str.getContent();
        }

        NSNumber num = (NSNumber) dict.objectForKey("uid");
        if (num != null) {
            this.uid = num.intValue();
        }

        num = (NSNumber) dict.objectForKey("userStatus");
        if (num != null) {
            this.userStatus = num.intValue();
        }

        this.debugAccessFlag = 0;
        num = (NSNumber) dict.objectForKey("debugAccessFlag");
        if (num != null) {
            this.debugAccessFlag = num.intValue();
        }

        num = (NSNumber) dict.objectForKey("userAccessFlag");
        if (num != null) {
            this.userAccessFlag = num.intValue();

        }

        num = (NSNumber) dict.objectForKey("owner");
        if (num != null) {
            this.owner= num.intValue();

        }

        // A missing "userFlags" key keeps the current flags. Otherwise they are replaced, and when
        // two entries share a flag code the last one wins.
        NSArray list = (NSArray) dict.get("userFlags");
        if (list != null) {
            this.userFlags.clear();

            for (int i = 0; i < list.count(); i += 1) {
                UserFlagData userFlag = new UserFlagData();
                userFlag.fromDictionary((NSDictionary)list.objectAtIndex(i));
                this.userFlags.put(userFlag.getFlagCode(), userFlag);
            }
        }
    }

    /**
     * Clears the map in place, so a UserData made with the copy constructor loses its flags too.
     */
    public void removeUserFlags() {
        this.userFlags.clear();
    }
}

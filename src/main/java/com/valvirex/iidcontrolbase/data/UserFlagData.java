/*
 * Holds one user flag: a code, English and French name and description, an integer priority, a
 * string value, type, access and visibility enums, and two tool integers. The localized getters
 * fall back to the English text. toDictionary and fromDictionary convert the whole record to and
 * from a property-list dictionary, and compareTo orders flags by priority. isTrue interprets the
 * value lazily and caches the result; setValue and fromDictionary clear that cache, so any new
 * code that writes value must also clear isCached.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

public class UserFlagData implements SerializableData, Comparable
{

    private String flagCode;
    private String name;
    private String nameFr;
    private String description;
    private String descriptionFr;
    private int priority;
    private String value;
    private UserFlagType type;
    private UserFlagAccess access;
    private UserFlagVisibility visibility;
    private String valueHash;
    private int toolFlagIndex;
    private int toolDataSize;

    // Caching variables
    private boolean isCached;
    /**
     * Holds 1 or 0 as computed by isTrue, and is meaningful only while isCached is true.
     */
    private int cachedIntValue;
    private double cachedFloatValue;

    public UserFlagData()
    {
        flagCode = "";
        name = "";
        nameFr = "";
        description = "";
        descriptionFr = "";
        priority = 0;
        value = "";
        type = UserFlagType.Bool;
        access = UserFlagAccess.Read;
        visibility = UserFlagVisibility.Visible;
        valueHash = "";
        toolFlagIndex = -1;
        toolDataSize = 1;
        isCached = false;
        cachedIntValue = 0;
        cachedFloatValue = 0.0;
    }

    public String getFlagCode()
    {
        return flagCode;
    }

    public void setFlagCode(String flagCode)
    {
        this.flagCode = flagCode;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Uses the app's current language code, so the result can change when the language changes.
     */
    public String getLanguageName()
    {
        return getLanguageName(GlobalFunctions.currentLanguageCode());
    }

    public String getLanguageName(String languageCode)
    {

        // nameFr is picked only when the code is exactly "fr" and nameFr is non-empty; any other
        // code, including null, falls back to name. For example, ("fr" with nameFr "") returns
        // name.
        String returnValue = "fr".equals(languageCode) ? nameFr : null;
        returnValue = returnValue == null || returnValue.length() == 0 ? name : returnValue;
        return returnValue;
    }

    public void setName(String name)
    {
        this.name = name;
    }


    public String getNameFr()
    {
        return nameFr;
    }

    public void setNameFr(String nameFr)
    {
        this.nameFr = nameFr;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        // A null argument is ignored and the previous value stays, so setValue alone never makes
        // value null and isTrue can call methods on it.
        if (value == null) return;
        this.value = value;
        // Clearing the flag makes isTrue re-parse the new string on its next call.
        this.isCached = false;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescriptionFr()
    {
        return descriptionFr;
    }

    public void setDescriptionFr(String descriptionFr)
    {
        this.descriptionFr = descriptionFr;
    }

    public String getLanguageDescription()
    {
        return this.getLanguageDescription(GlobalFunctions.currentLanguageCode());
    }

    public String getLanguageDescription(String languageCode)
    {

        // Uses the same fallback as getLanguageName: descriptionFr only for "fr" and only when
        // non-empty, otherwise description.
        String returnValue = "fr".equals(languageCode) ? descriptionFr : null;
        returnValue = returnValue == null || returnValue.length() == 0 ? description : returnValue;
        return returnValue;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public UserFlagAccess getAccess()
    {

        return access;
    }

    public void setAccess(UserFlagAccess access)
    {

        this.access = access;
    }

    public UserFlagType getType()
    {
        return type;
    }

    public void setType(UserFlagType type)
    {
        this.type = type;
    }

    public UserFlagVisibility getVisibility()
    {
        return visibility;
    }

    public void setVisibility(UserFlagVisibility visibility)
    {
        this.visibility = visibility;
    }

    public String getValueHash()
    {
        return valueHash;
    }

    public void setValueHash(String valueHash)
    {
        this.valueHash = valueHash;
    }

    public int getToolFlagIndex()
    {
        return toolFlagIndex;
    }

    public void setToolFlagIndex(int toolFlagIndex)
    {
        this.toolFlagIndex = toolFlagIndex;
    }

    /**
     * Despite the is- prefix, this is the getter for toolDataSize, which defaults to 1.
     */
    public int isToolDataSize()
    {
        return toolDataSize;
    }

    public void setToolDataSize(int toolDataSize)
    {
        this.toolDataSize = toolDataSize;
    }

    /**
     * SerializableData overrides
     */
    @Override
    public NSDictionary toDictionary()
    {
        NSDictionary returnValue = new NSDictionary();
        returnValue.put("flagCode", flagCode);
        returnValue.put("name", name);
        returnValue.put("nameFr", nameFr);
        returnValue.put("description", description);
        returnValue.put("descriptionFr", descriptionFr);
        returnValue.put("priority", priority);
        returnValue.put("value", value);
        // Each enum is written as its ordinal, which fromDictionary maps back by index; reordering
        // or inserting enum constants changes the meaning of stored dictionaries.
        returnValue.put("type", type.ordinal());
        returnValue.put("access", access.ordinal());
        returnValue.put("visibility", visibility.ordinal());
        returnValue.put("valueHash", valueHash);
        returnValue.put("toolFlagIndex", toolFlagIndex);
        returnValue.put("toolDataSize", toolDataSize);
        return returnValue;
    }

    @Override
    public void fromDictionary(NSDictionary source)
    {

        NSString temp = null;
        NSNumber num = null;
        // Each key is optional: a missing key leaves its field as it is, so loading a partial
        // dictionary onto a new object keeps the constructor defaults for absent keys. A present
        // key of another plist type throws ClassCastException at the cast.
        temp = (NSString) source.objectForKey("flagCode");
        this.flagCode = temp != null ? temp.getContent() : this.flagCode;
        temp = (NSString) source.objectForKey("name");
        this.name = temp != null ? temp.getContent() : this.name;
        temp = (NSString) source.objectForKey("nameFr");
        this.nameFr = temp != null ? temp.getContent() : this.nameFr;
        temp = (NSString) source.objectForKey("description");
        this.description = temp != null ? temp.getContent() : this.description;
        temp = (NSString) source.objectForKey("descriptionFr");
        this.descriptionFr = temp != null ? temp.getContent() : this.descriptionFr;
        num = (NSNumber) source.objectForKey("priority");
        this.priority = num != null ? num.intValue() : this.priority;
        temp = (NSString) source.objectForKey("value");
        this.value = temp != null ? temp.getContent() : this.value;
        // The value may have changed, so the boolean cached by isTrue is dropped.
        this.isCached = false;

        num = (NSNumber) source.objectForKey("type");
        // An ordinal at or past the enum's size is not applied and the current type stays; for
        // example, 7 for the four-constant UserFlagType.
        if (num != null && num.intValue() < UserFlagType.values().length)
        {
            this.type = UserFlagType.values()[num.intValue()];
        }
        num = (NSNumber) source.objectForKey("access");
        if (num != null && num.intValue() < UserFlagAccess.values().length)
        {
            this.access = UserFlagAccess.values()[num.intValue()];
        }
        num = (NSNumber) source.objectForKey("visibility");
        if (num != null && num.intValue() < UserFlagVisibility.values().length)
        {
            this.visibility = UserFlagVisibility.values()[num.intValue()];
        }
        temp = (NSString) source.objectForKey("valueHash");
        this.valueHash = temp != null ? temp.getContent() : this.valueHash;
        num = (NSNumber) source.objectForKey("toolFlagIndex");
        this.toolFlagIndex = num != null ? num.intValue() : this.toolFlagIndex;
        num = (NSNumber) source.objectForKey("toolDataSize");
        this.toolDataSize = num != null ? num.intValue() : this.toolDataSize;
    }

    /**
     * Nothing runs after loading, because fromDictionary sets every field directly.
     */
    @Override
    public void postInit(SerializableData args)
    {

    }

    // Value getters to retrieve depending on type
    public boolean isTrue()
    {
        // If not cached, make a cache.
        if (!this.isCached)
        {
            // Only "1" or "yes" (any case) count as true. "true", "" or anything else is false.
            // The result is cached until setValue or fromDictionary.
            cachedIntValue = value.equalsIgnoreCase("1") || value.equalsIgnoreCase("YES") ? 1 : 0;
            this.isCached = true;
        }

        return cachedIntValue == 1;
    }

    @Override
    public int compareTo(Object other)
    {
        // An ascending sort puts lower priority numbers first. Flags with equal priority compare
        // as 0 whatever their other fields are. An argument that is not a UserFlagData throws
        // ClassCastException.
        UserFlagData obj = (UserFlagData) other;
        return Integer.compare(this.priority, obj.priority);
    }
}

/*
 * Holds one named favorite set: an ordered list of permanent value identifiers, plus custom names
 * and integer custom data keyed by each identifier's base64 string. toDictionary writes these into
 * a property-list dictionary and fromDictionary rebuilds every field from one, so a favorite can
 * be saved and reloaded through the SerializableData calls. containsValue, removeValue and
 * customNameForValue reach a ValueData's entry through its permanent identifier, and getFavorites
 * turns the identifier list into FavoriteSaveData entries.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteData implements SerializableData
{
    private String name;
    private ArrayList<PermaValueData> permaIdentifiers;
    private HashMap<String, String> customNames;
    private HashMap<String, Integer> customData;

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public ArrayList<PermaValueData> getPermaIdentifiers()
    {
        return this.permaIdentifiers;
    }

    public void setPermaIdentifiers(ArrayList<PermaValueData> permaIdentifiers)
    {
        this.permaIdentifiers = permaIdentifiers;
    }

    /**
     * Membership is tested with the list's equals-based contains on the value's permanent
     * identifier, so the result rests on how PermaValueData compares for equality.
     */
    public boolean containsValue(ValueData value)
    {
        return this.permaIdentifiers.contains(value.getPermanentIdentifier());
    }

    /**
     * List.remove(Object) drops only the first entry equal to the value's identifier; a value that
     * is not in the list leaves the list unchanged.
     */
    public void removeValue(ValueData value)
    {
        this.permaIdentifiers.remove(value.getPermanentIdentifier());
    }

    /**
     * The identifiers as favorites of category 0, in list order.
     */
    public ArrayList<FavoriteSaveData> getFavorites()
    {
        ArrayList<FavoriteSaveData> favorites = new ArrayList<>();
        for (PermaValueData perma : this.permaIdentifiers)
        {
            favorites.add(new FavoriteSaveData(perma, 0));
        }
        return favorites;
    }

    public HashMap<String, String> getCustomNames()
    {
        return this.customNames;
    }

    public void setCustomNames(HashMap<String, String> customNames)
    {
        this.customNames = customNames;
    }

    /**
     * The custom name stored for the value, keyed by its base64 permanent ID, or null.
     */
    public String customNameForValue(ValueData value)
    {
        return this.customNames.get(value.getPermanentIdentifier().generateBase64ID());
    }

    public HashMap<String, Integer> getCustomData()
    {
        return this.customData;
    }

    public void setCustomData(HashMap<String, Integer> customData)
    {
        this.customData = customData;
    }

    /**
     * Starts with an empty name and empty collections, so a new instance can be read and looked up
     * before fromDictionary runs.
     */
    public FavoriteData() {
        this.name = "";
        this.permaIdentifiers = new ArrayList<>();
        this.customNames = new HashMap<>();
        this.customData = new HashMap<>();
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("name", new NSString(this.name));

        // The (Object) cast selects the generic wrap overload, which turns the Java map into an
        // NSDictionary of plist values.
        NSDictionary customNamesDict = (NSDictionary)NSDictionary.wrap((Object) this.customNames);
        dict.put("customNames", customNamesDict);
        NSDictionary customDataDict = (NSDictionary)NSDictionary.wrap((Object) this.customData);
        dict.put("customData", customDataDict);

        // Identifiers are written as their base64 strings, and fromDictionary hands each string
        // back to the PermaValueData constructor. put wraps the Java list, so this key holds an
        // array of strings.
        ArrayList<String> idsArray = new ArrayList<>(this.permaIdentifiers.size());
        for (PermaValueData id: this.permaIdentifiers)
        {
            idsArray.add(id.generateBase64ID());
        }
        dict.put("permaIdentifiers", idsArray);
        return dict;
    }

    @Override
    public void fromDictionary(NSDictionary dict)
    {
        // Every field is replaced, not merged: a missing key leaves that field at its empty
        // default rather than at its earlier value.
        this.name = "";
        NSString name = (NSString)dict.objectForKey("name");
        if (name != null)
        {
            this.name = name.getContent();
        }

        NSDictionary customNamesDict = (NSDictionary)dict.objectForKey("customNames");
        this.customNames = new HashMap<>();
        if (customNamesDict != null)
        {
            for (String customNameKey: customNamesDict.allKeys())
            {
                // Each custom name must be a string and each custom data value a number. Otherwise
                // the cast throws ClassCastException partway through, after earlier fields have
                // already been replaced.
                NSString customName = (NSString)customNamesDict.get(customNameKey);
                this.customNames.put(customNameKey, customName.getContent());
            }
        }
        NSDictionary customDataDict = (NSDictionary)dict.objectForKey("customData");
        this.customData = new HashMap<>();
        if (customDataDict != null)
        {
            for (String customDataKey: customDataDict.allKeys())
            {
                NSNumber customValue = (NSNumber)customDataDict.get(customDataKey);
                this.customData.put(customDataKey, customValue.intValue());
            }
        }

        this.permaIdentifiers = new ArrayList<>();
        NSArray permaArray = (NSArray)dict.objectForKey("permaIdentifiers");
        if (permaArray != null)
        {
            for (int i = 0; i < permaArray.count(); i++)
            {
                String id = ((NSString)permaArray.objectAtIndex(i)).getContent();
                PermaValueData perma = new PermaValueData(id);
                this.permaIdentifiers.add(perma);
            }
        }
    }

    @Override
    public void postInit(SerializableData parent) {
        this.name = "";
        this.permaIdentifiers = new ArrayList<>();
        this.customNames = new HashMap<>();
        this.customData = new HashMap<>();
    }
}

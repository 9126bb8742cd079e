/*
 * Holds two lists of favorite sets, stored under the keys lvFavorites and ccfFavorites, and
 * converts them to and from a property-list dictionary. toDictionary asks each FavoriteData for
 * its own dictionary and stores the results as two arrays. fromDictionary rebuilds each list by
 * creating a FavoriteData for each array element and calling its fromDictionary.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;

public class FavoriteFileData implements SerializableData
{
    private ArrayList<FavoriteData> lvFavorites;
    private ArrayList<FavoriteData> ccfFavorites;

    public ArrayList<FavoriteData> getLvFavorites()
    {
        return this.lvFavorites;
    }

    public void setLvFavorites(ArrayList<FavoriteData> lvFavorites)
    {
        this.lvFavorites = lvFavorites;
    }

    public ArrayList<FavoriteData> getCcfFavorites()
    {
        return ccfFavorites;
    }

    public void setCcfFavorites(ArrayList<FavoriteData> ccfFavorites)
    {
        this.ccfFavorites = ccfFavorites;
    }

    public FavoriteFileData() {
        this.lvFavorites = new ArrayList<>();
        this.ccfFavorites = new ArrayList<>();
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();

        // Each list becomes an array of per-favorite dictionaries in list order, so reading the
        // file back keeps that order; an empty list writes an empty array.
        NSDictionary[] lvFavoritesDict = new NSDictionary[this.lvFavorites.size()];
        for (int i = 0; i < this.lvFavorites.size(); i++)
        {
            lvFavoritesDict[i] = this.lvFavorites.get(i).toDictionary();
        }
        dict.put("lvFavorites", NSArray.wrap(lvFavoritesDict));

        NSDictionary[] ccfFavoritesDict = new NSDictionary[this.ccfFavorites.size()];
        for (int i = 0; i < this.ccfFavorites.size(); i++)
        {
            ccfFavoritesDict[i] = this.ccfFavorites.get(i).toDictionary();
        }
        dict.put("ccfFavorites", NSArray.wrap(ccfFavoritesDict));

        return dict;
    }

    @Override
    public void fromDictionary(NSDictionary dict)
    {
        // A list is cleared and refilled only when its key is present. If the key is missing, the
        // current list is kept as it is, unlike FavoriteData.fromDictionary, which resets absent
        // fields.
        NSArray lvFavoritesArray = (NSArray)dict.objectForKey("lvFavorites");
        if (lvFavoritesArray != null)
        {
            this.lvFavorites.clear();
            for (int i = 0; i < lvFavoritesArray.count(); i++)
            {
                // Every element must be a dictionary, or the cast throws after the list has
                // already been cleared.
                NSDictionary favoriteDict = (NSDictionary)lvFavoritesArray.objectAtIndex(i);
                FavoriteData favorite = new FavoriteData();
                favorite.fromDictionary(favoriteDict);
                this.lvFavorites.add(favorite);
            }
        }
        NSArray ccfFavoritesArray = (NSArray)dict.objectForKey("ccfFavorites");
        if (ccfFavoritesArray != null)
        {
            this.ccfFavorites.clear();
            for (int i = 0; i < ccfFavoritesArray.count(); i++)
            {
                NSDictionary favoriteDict = (NSDictionary)ccfFavoritesArray.objectAtIndex(i);
                FavoriteData favorite = new FavoriteData();
                favorite.fromDictionary(favoriteDict);
                this.ccfFavorites.add(favorite);
            }
        }
    }

    @Override
    public void postInit(SerializableData parent) {
        this.lvFavorites = new ArrayList<>();
        this.ccfFavorites = new ArrayList<>();
    }
}

/*
 * Stores one vehicle record, keyed by its VIN, with a list of ECU info files and an assembly map,
 * and converts it to and from a property-list dictionary. The constructor calls postInit, which
 * resets every field and leaves vin null until setVin, getVin or fromDictionary fills it. Equality
 * and hashing both use the unaltered VIN with case folded, so records that differ only in VIN
 * letter case count as the same car.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.HashMap;

public class CarData implements SerializableData {
    private VinData vin;
    private int ecuInfoCount;
    private ArrayList<String> ecuInfoFiles;
    private String vehName;
    private String lastLogTime;
    private HashMap<String, String> ecuAssemblies;

    /**
     * Lazily creates an empty-string VIN so callers get a non-null value; the other VIN accessors
     * and toDictionary read the field directly and need it set first.
     */
    public VinData getVin() {
        if (this.vin == null) {
            this.vin = VinData.createVin( "" );
        }
        return vin;
    }
    public String getAlteredVin() {
        return this.vin.getAlteredVin();
    }
    public String getUnalteredVin() {
        return this.vin.getUnalteredVin();
    }
    public void setVin( VinData vin ) {
        this.vin = vin;
    }

    public int getEcuInfoCount() {
        return ecuInfoCount;
    }
    public void incrementEcuInfoCount() {
        this.ecuInfoCount++;
    }
    public ArrayList<String> getEcuInfoFiles() {
        return ecuInfoFiles;
    }
    public String getVehName() {
        return vehName;
    }
    public void setVehName(String vehName) {
        this.vehName = vehName;
    }
    public String getLastLogTime() {
        return lastLogTime;
    }
    public void setLastLogTime(String lastLogTime) {
        this.lastLogTime = lastLogTime;
    }
    public HashMap<String, String> getEcuAssemblies() {
        return ecuAssemblies;
    }
    public void setEcuAssemblies(HashMap<String, String> ecuAssemblies) {
        this.ecuAssemblies = ecuAssemblies;
    }
    public CarData() {
        postInit(this);
    }
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        CarData d2 = (CarData) o;
        // Compares only the unaltered VIN, ignoring case; every other field is ignored.
        if (d2.getVin().getUnalteredVin().equalsIgnoreCase(this.getVin().getUnalteredVin()))
            return true;
        return false;
    }
    @Override
    public int hashCode() {
        String s = getVin().getUnalteredVin();
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            // Folding each char through upper then lower case matches how equalsIgnoreCase
            // compares, which keeps hashCode consistent with equals. For "ab" or "AB": h = 31 * 97
            // + 98 = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }
    public NSDictionary toDictionary() {
        NSDictionary dic = new NSDictionary();
        dic.put("vin", vin.getUnalteredVin());
        dic.put("ecuInfoCount", ecuInfoCount);
        dic.put("lastLogTime", lastLogTime);
        // vehName is omitted when null, while lastLogTime is always written.
        if (vehName != null) dic.put("vehName", vehName);
        if (ecuInfoFiles!= null) {
            NSString[] array = new NSString[ecuInfoFiles.size()];
            for(int x=0;x<ecuInfoFiles.size();x++){
                array[x] = new NSString(ecuInfoFiles.get(x));
            }
            dic.put("ecuInfoFiles", NSArray.wrap(array));
        }
        if (ecuAssemblies!= null) {
            dic.put("ecuAssemblies", NSDictionary.wrap(ecuAssemblies));
        }

        return dic;
    }
    public void fromDictionary(NSDictionary dic) {
        NSString str = (NSString) dic.get("vin");
        if (str != null) vin = VinData.createVin(str.getContent());
        NSNumber num = (NSNumber) dic.get("ecuInfoCount");
        if (num != null) ecuInfoCount = num.intValue();
        str = (NSString) dic.get("vehName");
        if (str != null) vehName = str.getContent();
        str = (NSString) dic.get("lastLogTime");
        if (str != null) lastLogTime = str.getContent();
        NSArray arr = (NSArray)dic.get("ecuInfoFiles");
        if (arr != null) {
            // The existing list is emptied and refilled in place, and only when the key exists;
            // otherwise the old entries remain.
            ecuInfoFiles.clear();
            for (int i = 0; i < arr.count(); i++) {
                NSString elementAsString = (NSString)arr.objectAtIndex(i);
                ecuInfoFiles.add(elementAsString.getContent());

            }
        }
        // Unlike ecuInfoFiles, the assembly map is always replaced, so a dictionary without
        // ecuAssemblies leaves it empty.
        ecuAssemblies = new HashMap<String, String>();
        NSDictionary nsAssemblies = (NSDictionary)dic.get("ecuAssemblies");
        if (nsAssemblies != null) {
            HashMap<String, NSObject> hashMap = nsAssemblies.getHashMap();
            HashMap<String, String> tempMap = new HashMap<>();
            for (String key : hashMap.keySet()) {
                // Every value must be an NSString, or the cast throws.
                tempMap.put(key, ((NSString)hashMap.get(key)).getContent());
            }
            ecuAssemblies = tempMap;
        }

    }
  public void postInit(SerializableData root) {
        vin = null;
        vehName = null;
        lastLogTime = "";
        ecuInfoCount = 0;
        ecuInfoFiles = new ArrayList<String>();
        ecuAssemblies = new HashMap<String, String>();

    }
}

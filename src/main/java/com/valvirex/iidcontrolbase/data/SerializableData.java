package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;

/**
 * postInit receives a parent object that may be null.
 */
public interface SerializableData {
    // Convert to an NSDictionary (hierarchical data)
    NSDictionary toDictionary();
    // Convert from an NSDictionary (hierarchical data)
    void fromDictionary(NSDictionary nsDictionary);
    // Do additional initialization
    void postInit(SerializableData parent);
}

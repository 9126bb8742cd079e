/*
 * Keeps task settings as a map of named groups, each a map of string keys to string values, and
 * converts them to and from a plist dictionary. toDictionary stores the whole map under
 * "customData", and fromDictionary reads that key back.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import java.util.HashMap;

public class TaskSettingData implements SerializableData {
	private HashMap<String, HashMap<String, String>> setting;
	
	public TaskSettingData(){
		this.setting= new HashMap<String, HashMap<String, String>>();
	}
	
	public HashMap<String, HashMap<String, String>> getSetting() {
		return setting;
	}


	@Override
	public void postInit(SerializableData object) {
		
	}

	@Override
	public NSDictionary toDictionary() {
		NSDictionary result= new NSDictionary();
		// Wraps the nested Java maps into plist dictionaries, so each group becomes an inner
		// dictionary under "customData".
		result.put("customData", NSDictionary.wrap((Object) this.setting));
		
		return result;
	}

	@Override
	public void fromDictionary(NSDictionary dictionary) {
		// A dictionary without "customData" leaves the settings as they are. Loaded groups are
		// added to the existing map, replacing groups with the same name, and the map is not
		// cleared first.
		NSDictionary customData= (NSDictionary) dictionary.objectForKey("customData");
		if(customData!=null)
		{
			HashMap<String, String> innerDictionary;
			NSDictionary inner;
			
			for(String key:customData.allKeys())
			{
				inner=(NSDictionary) customData.get(key);
				innerDictionary= new HashMap<String, String>();
				
				for(String innerKey:inner.allKeys())
				{
					// Every inner value is expected to be a plist string, because each one is cast
					// to NSString before its content is read.
					innerDictionary.put(innerKey, ((NSString) inner.get(innerKey)).getContent());
				}
				this.setting.put(key, innerDictionary);
			}
			
		}
	}
}

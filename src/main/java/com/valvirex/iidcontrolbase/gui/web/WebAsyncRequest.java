package com.valvirex.iidcontrolbase.gui.web;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.model.WebDataListener;

import java.util.HashMap;

/**
 * A web request kept in pendingAsyncRequests.plist until the server accepts it. Method 0 is a
 * file upload (FileName and FilePath name the file), method 1 a command POST (FileName "POST",
 * FilePath the URL). Ref and Listener live in memory only and are fetched again after a restart.
 */
public class WebAsyncRequest implements SerializableData {
	private int method;
	private String fileName;
	private String filePath;
	private HashMap<String, String> params = new HashMap<>();
	private String type;
	private WebAsyncObject ref;
	private WebDataListener listener;
	private int asyncId;

	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public HashMap<String, String> getParams() {
		return params;
	}

	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public WebAsyncObject getRef() {
		return ref;
	}

	public void setRef(WebAsyncObject ref) {
		this.ref = ref;
	}

	public WebDataListener getListener() {
		return listener;
	}

	public void setListener(WebDataListener listener) {
		this.listener = listener;
	}

	public int getAsyncId() {
		return asyncId;
	}

	/**
	 * The id is also given to the referenced object, so that the object can be found again by id.
	 */
	public void setAsyncId(int asyncId) {
		this.asyncId = asyncId;
		if (ref != null)
			ref.setAsyncId(asyncId);
	}

	@Override
	public NSDictionary toDictionary() {
		// Entries with a null value are left out; they are not sent either.
		NSDictionary paramDict = new NSDictionary();
		for (String key : params.keySet()) {
			if (params.get(key) != null)
				paramDict.put(key, params.get(key));
		}
		NSDictionary dict = new NSDictionary();
		dict.put("method", method);
		if (fileName != null)
			dict.put("fileName", fileName);
		if (filePath != null)
			dict.put("filePath", filePath);
		if (type != null)
			dict.put("type", type);
		dict.put("asyncId", asyncId);
		dict.put("params", paramDict);
		return dict;
	}

	@Override
	public void fromDictionary(NSDictionary dict) {
		NSNumber num = (NSNumber) dict.objectForKey("method");
		if (num != null) method = num.intValue();

		NSString str = (NSString) dict.objectForKey("fileName");
		if (str != null) fileName = str.getContent();

		str = (NSString) dict.objectForKey("filePath");
		if (str != null) filePath = str.getContent();

		str = (NSString) dict.objectForKey("type");
		if (str != null) type = str.getContent();

		num = (NSNumber) dict.objectForKey("asyncId");
		if (num != null) asyncId = num.intValue();

		NSDictionary paramDict = (NSDictionary) dict.objectForKey("params");
		if (paramDict != null) {
			for (String key : paramDict.allKeys())
				params.put(key, ((NSString) paramDict.objectForKey(key)).getContent());
		}
	}

	@Override
	public void postInit(SerializableData parent) {
	}
}

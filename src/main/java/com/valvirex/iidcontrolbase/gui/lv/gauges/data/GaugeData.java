/*
 * Holds one gauge pack's catalogue entry (names, tags, thumbnails, per-device display names) and
 * loads the pack's layout definitions on demand. setup() loads once, then picks currentDefinition
 * from the device model and screen orientation; getDefaultSettings() and retrieveDefaultSettings()
 * read from that chosen definition, so setup or setCurrentGaugeDefinition must run before them.
 * Loading a preloaded pack unzips a raw resource named by the id into the ExtraFileData folder for
 * that id. It then parses each distinct display XML in that folder's data subfolder into
 * gaugeDefinitions and reports success or failure to the optional gauge pack listener. Thumbnails
 * are decoded from raw resources lazily and cached in fields.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.xml.GaugeDefinitionXMLParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class GaugeData
{
	private String id = "";
	private String name = "";
	private String nameFr = "";
	private ArrayList<String> tags = new ArrayList<String>();
	/**
	 * Decoded thumbnail caches filled by getThumbnail; when thumb and thumbLight name the same
	 * file, both fields hold the same drawable.
	 */
	private Drawable thumbImage;
	private Drawable thumbLightImage;
	/**
	 * Resource file names of the light and dark thumbnails; only the part before the first dot is
	 * used as the raw resource name.
	 */
	private String thumbLight = null;
	private String thumb = null;
	/**
	 * Only preloaded packs are loaded; for any other pack load() does nothing and loaded stays
	 * false.
	 */
	private boolean preloaded = false;
	/**
	 * Receives GAUGE_PACK_LOADED or GAUGE_PACK_NOT_LOADED; it may stay null, and then nothing is
	 * notified.
	 */
	private CarDataListener gaugePackListener;
	private boolean isHighSpeed;
	private boolean loaded;
	private boolean canHaveNoValue = true;
	
	/**
	 * Display names per device class, chosen by setCurrentGaugeDefinition and used both as keys in
	 * gaugeDefinitions and as XML file names.
	 */
	private GaugeDeviceData phone = new GaugeDeviceData();
	private GaugeDeviceData tablet = new GaugeDeviceData();
	
	/**
	 * Parsed definitions keyed by display name, filled by loadGaugePack.
	 */
	private HashMap<String, GaugeDefinitionData> gaugeDefinitions = new HashMap<String, GaugeDefinitionData>();
	
	/**
	 * Null until setCurrentGaugeDefinition finds a match; it can become null again if the selected
	 * display name has no entry.
	 */
	private GaugeDefinitionData currentDefinition = null;
	
	public GaugeData()
	{
	}
	
	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getNameFr()
	{
		return nameFr;
	}

	public ArrayList<String> getTags()
	{
		return tags;
	}

	public String getThumb()
	{
		return thumb;
	}
	
	public String getThumbLight()
	{
		return thumbLight;
	}

	public boolean isPreloaded()
	{
		return preloaded;
	}
	
	public GaugeDeviceData getPhone()
	{
		return phone;
	}
	
	public GaugeDeviceData getTablet()
	{
		return tablet;
	}
	
	public HashMap<String, GaugeDefinitionData> getGaugeDefinitions()
	{
		return gaugeDefinitions;
	}
	
	public void setCurrentDefinition(GaugeDefinitionData def)
	{
		currentDefinition = def;
	}
	
	public GaugeDefinitionData getCurrentDefinition()
	{
		return currentDefinition;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setNameFr(String nameFr)
	{
		this.nameFr = nameFr;
	}

	public void setThumb(String thumb)
	{
		this.thumb = thumb;
	}
	
	public void setThumbLight(String thumbLight)
	{
		this.thumbLight = thumbLight;
	}

	public void setPreloaded(boolean preloaded)
	{
		this.preloaded = preloaded;
	}

	public void setPhone(GaugeDeviceData phone)
	{
		this.phone = phone;
	}

	public void setTablet(GaugeDeviceData tablet)
	{
		this.tablet = tablet;
	}
	
	public boolean isHighSpeed()
	{
		return isHighSpeed;
	}

	public boolean isLoaded()
	{
		return loaded;
	}
	
	public boolean canHaveNoValue()
	{
		return canHaveNoValue;
	}
	
	public void setCanHaveNoValue(boolean value)
	{
		canHaveNoValue = value;
	}

	public void setHighSpeed(boolean isHighSpeed)
	{
		this.isHighSpeed = isHighSpeed;
	}

	public void setGaugeDefinitions(HashMap<String, GaugeDefinitionData> gaugeDefinitions)
	{
		this.gaugeDefinitions = gaugeDefinitions;
	}

	public void setGaugePackListener(CarDataListener gaugePackListener)
	{
		this.gaugePackListener = gaugePackListener;
	}

	/**
	 * For id "speed" this gives "GaugeSettings_speed.xml".
	 */
	public String getSaveFileName()
	{
		return "GaugeSettings_" + id + ".xml";
	}

	public void setup()
	{
		// Loads only while loaded is false, but the definition is reselected on every call from
		// the current model and orientation.
		if (!isLoaded())
			load();
		
		setCurrentGaugeDefinition(GlobalFunctions.getTopActivity().getModel(), GlobalFunctions.appContext.getResources().getConfiguration().orientation);
	}

	public void setCurrentGaugeDefinition(BaseModel model, int orientation)
	{
		// Nothing loaded yet: currentDefinition is left as it was.
		if (gaugeDefinitions.size() == 0)
			return;
		
		String displayName;
		// Any model other than PHONE uses the tablet names; for example a phone in portrait with
		// default names looks up "display".
		if(model == BaseModel.PHONE)
		{
			if(orientation == Configuration.ORIENTATION_PORTRAIT)
				displayName = phone.getVerticalDisplay();
			else
				displayName = phone.getHorizontalDisplay();
		}
		else
		{
			if(orientation == Configuration.ORIENTATION_PORTRAIT)
				displayName = tablet.getVerticalDisplay();
			else
				displayName = tablet.getHorizontalDisplay();
		}
		
		// HashMap.get returns null for a name that is not a key, so currentDefinition can end up
		// null.
		currentDefinition = gaugeDefinitions.get(displayName);
	}

	public SavedGaugeSettings getDefaultSettings()
	{
		// setup() must select a definition before its version and defaults are read below.
		setup();
		
		SavedGaugeSettings settings = new SavedGaugeSettings();
		settings.setApiVersion(GlobalFunctions.customSettings.GAP_SAVED_GAUGE_API_VERSION());
		settings.setXmlVersion(getCurrentDefinition().getVersion());
		settings.setID(id);
		
		getCurrentDefinition().retrieveDefaultSettings(settings);
		
		return settings;
	}
	
	/**
	 * Unlike getDefaultSettings this neither loads nor reselects; it adds this gauge's defaults
	 * into the given settings, as GaugeDefinitionData does for its sub-gauges.
	 */
	public void retrieveDefaultSettings(SavedGaugeSettings settings)
	{
		getCurrentDefinition().retrieveDefaultSettings(settings);
	}
	
	public void load()
	{
		// Packs that are not preloaded are not read here.
		if(isPreloaded())
		{
			//first we load a preloaded pack of gauges
			int fileId = GlobalFunctions.appContext.getResources().getIdentifier(getId(), "raw", GlobalFunctions.appContext.getPackageName());
			File gaugePackFile = null;
			// getIdentifier returns 0 when no raw resource has this id; the pack is then parsed
			// straight from its extraction folder, and the null file makes extractGaugePack skip.
			if (fileId != 0)
			{
				gaugePackFile = GlobalFunctions.getFileFromResource(fileId);
			}
			else
			{
				loadGaugePack();
			}
			
			// Set before extraction; a failed extraction clears it again.
			loaded = true;
			extractGaugePack(gaugePackFile);
		}
	}

	/**
	 * Notifies only when a listener was set; loadSucceeded follows the same rule.
	 */
	public void failedLoad()
	{		
		if(gaugePackListener != null)
			gaugePackListener.notifyCar(CarEvent.GAUGE_PACK_NOT_LOADED); 
	}

	public void loadSucceeded()
	{
		if(gaugePackListener != null)
			gaugePackListener.notifyCar(CarEvent.GAUGE_PACK_LOADED);
	}

	/**
	 * A null file does nothing. An IOException sends failedLoad and clears loaded.
	 */
	private void extractGaugePack(File gaugePackFile)
	{
		if(gaugePackFile != null)
		{
			try
			{
				//now extract the gauge pack from the resource to some writable location
				ExtraFileData extractedGaugeData = new ExtraFileData("", getId());
				
				// Any earlier extraction is removed first so files of an older pack do not remain
				// beside the new ones.
				if(extractedGaugeData.getFile().exists())
				{
					GlobalFunctions.deleteRecursive(extractedGaugeData.getFile());
				}
				
				GlobalFunctions.unzip(gaugePackFile, extractedGaugeData.getFile());
				loadGaugePack();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				loaded = false;
				failedLoad();
			}
		}
	}
	
	private void loadGaugePack()
	{
		// load the XML's inside the gauge pack
		String fileLocation = new ExtraFileData("", getId()).getFile().getAbsolutePath() + "/data/";
		
		// A set keeps each display name once: with the default "display" in all four slots only
		// display.xml is parsed.
		HashSet<String> xmlFilesToLoad = new HashSet<String>();
		xmlFilesToLoad.add(getPhone().getHorizontalDisplay());
		xmlFilesToLoad.add(getPhone().getVerticalDisplay());
		xmlFilesToLoad.add(getTablet().getHorizontalDisplay());
		xmlFilesToLoad.add(getTablet().getVerticalDisplay());
		
		// Each name maps to <extraction folder>/data/<name>.xml, e.g. "display" reads
		// data/display.xml.
		for(String fileName : xmlFilesToLoad)
		{
			// open the XML's as strings
			File current = new File(fileLocation + fileName + ".xml");
			String data = GlobalFunctions.openFileAsString(current);
			
			// parse the XML's.
			GaugeDefinitionXMLParser gaugeParser = new GaugeDefinitionXMLParser(fileLocation);

			// Each file gets its own parser given the data folder; its root gauge is stored under
			// the display name, replacing any previous entry.
			gaugeParser.parseXML(data);
			
			getGaugeDefinitions().put(fileName, gaugeParser.getRootGauge());
		}
		
		// Success is reported once, after every distinct file has been parsed.
		loadSucceeded();
	}

	public Drawable getThumbnail(Context c, boolean lightImage)
	{
		Drawable retval = null;
		String thumbToLoad = null;
		// A light request with thumb null returns null, as neither the cache nor a resource is
		// consulted without a dark name.
		if(lightImage)
		{
			if(thumb != null)
			{
				// Matching names share one cached image, so the light request reuses thumbImage.
				if(thumb.equalsIgnoreCase(thumbLight))
				{
					retval = thumbImage;
					
				}
				else
				{
					retval = thumbLightImage;
				}
			}
		}
		else
		{
			retval = thumbImage;
		}
		
		if(retval != null)
		{
			return retval;
		}

		if(lightImage)
		{
			if(thumb != null)
			{
				if(thumb.equalsIgnoreCase(thumbLight))
				{
					thumbToLoad = thumb;
				}
				else
				{
					thumbToLoad = thumbLight;
				}
			}
		}
		else
		{
			thumbToLoad = thumb;
		}
		
        if(thumbToLoad == null)
        	return null;
		
		// Only the part before the first dot names the raw resource: "gauge.png" looks up "gauge".
		int thumbId = c.getResources().getIdentifier(thumbToLoad.split("\\.")[0], "raw", c.getPackageName());
		if(thumbId != 0)
		{
			Bitmap thumbBitmap = BitmapFactory.decodeResource(c.getResources(), thumbId);
			retval = new BitmapDrawable(c.getResources(), thumbBitmap);
			
			// When thumb and thumbLight match, the image is cached in both fields, since it serves
			// both requests. A missing resource returns null and caches nothing.
			if(thumb.equalsIgnoreCase(thumbLight))
			{
				thumbLightImage = retval;
				thumbImage = retval;
			}
			else if(lightImage)
			{
				thumbLightImage = retval;
			}
			else
			{
				thumbImage = retval;
			}
		}
		
		return retval;
	}
}

/*
 * Wraps a 17-character VIN string, checks its form and interprets it against the shared car data
 * model's vehicle definitions. createVin sets the string and its validity, then tries
 * interpretVIN, which picks the first definition whose testVin passes and stores the extracted
 * characters in vinInfos. The display, platform, year and info accessors depend on that result. A
 * failed interpretation is retried on each later call, because isInterpreted is set only on
 * success.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.Locale;

public class VinData
{
	private static final int VIN_INFO_YEAR			= 0;
	private static final int VIN_INFO_ENGINE		= 1;
	private static final int VIN_INFO_COUNTRY		= 2;
	private static final int VIN_INFO_TRANSMISSION 	= 3;
	public static final int VIN_INFO_TRIM			= 4;		
	private static final int VIN_INFO_BODY			= 5;
	/**
	 * Holds char codes from VehicleVinData.extractInfo, indexed by the VIN_INFO constants; null
	 * until interpretVIN gets past its validity check.
	 */
	public int [] vinInfos;
	
	private String vin;
	private boolean isValid;
	private boolean isInterpreted;
	private VehicleVinData vehicle;
	private int[] yearsOffset = new int[] { 
			10, 11, 12, 13, 14, 15, 16, 17, 0, 18, 19, 20, 21,
			22, 0, 23, 0, 24, 25, 26, 27, 28, 29, 30, 31, 32
		};

	public boolean getValid() 
	{
		return isValid;
	}

	public String getAlteredVin()
	{
		// The bootloader text is checked before validity because it fails the VIN pattern and
		// would otherwise show as invalid. Both fixed strings are 17 characters, the same width as
		// a VIN.
		if (vin.equalsIgnoreCase(" IN BOOTLOADER   "))
			return vin;
		
		if (!isValid)
		{
			return "INVALID VIN      "; 
		}

		if (GlobalFunctions.userWantsVINObfuscated())
		{
			String s1 = vin.substring(0, 11);
			String s2 = "000000";
			return String.format("%s%s", new Object[] { s1, s2});
		}
		
		return vin;
	}

	public String getUnalteredVin()
	{
		if (vin.equalsIgnoreCase(" IN BOOTLOADER   "))
			return vin;
		
		if (!isValid)
		{
			return "INVALID VIN      "; 
		}

		return vin;
	}
	
	public static VinData createVin(String currentVin)
	{
		VinData ret = new VinData();
		ret.vin = currentVin;
		// Exactly 17 characters, each an uppercase letter, a digit or a lowercase 'x'.
		ret.isValid = currentVin.matches("[xA-Z0-9]{17}");
		ret.interpretVIN();
		
		return ret;
	}

	public boolean interpretVIN()
	{
		if (isInterpreted)
			return true;
		
		if (vin == null || !isValid)
			return false;

		vinInfos = new int[6];
		vinInfos[VIN_INFO_YEAR] = 0;
		vinInfos[VIN_INFO_ENGINE] = 0;
		vinInfos[VIN_INFO_COUNTRY] = 0;
		vinInfos[VIN_INFO_TRANSMISSION] = 0;
		vinInfos[VIN_INFO_TRIM] = 0;
		vinInfos[VIN_INFO_BODY] = 0;

		if (CarDataModel.getSharedInstance().getVehicleDefinitions().size() > 0)
		{
			for (VehicleVinData vh : CarDataModel.getSharedInstance().getVehicleDefinitions())
			{
				if (vh.testVin(vin))
				{
					vinInfos[VIN_INFO_COUNTRY] = vh.extractInfo(vh.getCountryPos(), vin);
					vinInfos[VIN_INFO_TRIM] = vh.extractInfo(vh.getTrimPos(), vin);
					vinInfos[VIN_INFO_TRANSMISSION] = vh.extractInfo(vh.getTransmissionPos(), vin);
					vinInfos[VIN_INFO_BODY] = vh.extractInfo(vh.getBodyPos(), vin);
					vinInfos[VIN_INFO_ENGINE] = vh.extractInfo(vh.getEnginePos(), vin);
					vinInfos[VIN_INFO_YEAR] = vh.extractInfo(vh.getYearPos(), vin);
					
					vehicle = vh;
					isInterpreted = true;
					return true;
				}
			}
		}
		return false;
	}

	public String vehicleDisplayName()
	{
		int year;
		
		if (!isValid || !interpretVIN())
			return GlobalFunctions.appContext.getResources().getString(R.string.unsupported_vehicle);
			
		year = vehicleYear();
		if (vehicle.getCode().length() != 0)
			return String.format(Locale.CANADA, "%s - %s %d", vehicle.getCode(), vehicle.getName(), year);

		return String.format(Locale.CANADA, "%s %d", vehicle.getName(), year);
	}

	public String vehiclePlatform()
	{
		if (!isValid || !interpretVIN())
			return "";
			
		return vehicle.getCode();
	}

	public int vehicleYear()
	{
		// Returned unchanged when the VIN is invalid or uninterpreted, or when the year character
		// is neither a digit nor an uppercase letter.
		int year = 2042;
		
		if (isValid && interpretVIN())
		{
			int x = vinInfos[VIN_INFO_YEAR];
			// Digits '0' to '9' give 2000 to 2009. An uppercase letter indexes yearsOffset from
			// 'A', so 'A' (65) gives index 0, offset 10 and year 2010.
			if (x >= 48 && x <= 57)
				year = 2000 + x - 48;
			else
			{
				x -= 65;
				if (x >= 0 && x < 26)
					year = 2000 + yearsOffset[x];
			}
		}
		
		return year;
	}
	
	public int vehicleNumber()
	{
		String str;
		int result;
		
		if (!isValid)
			return 0;
				
		// The last six characters. Any non-digit, such as a lowercase 'x' that the pattern allows,
		// makes parsing fail and gives -1.
		str = vin.substring(11);
		
		try 
		{
			result = Integer.parseInt(str);
		}
		catch (Exception e)
		{
			result = -1;
		}
		
		return result;
	}
	
	public int vinInfoOfType(int idx)
	{
		// An out-of-range index returns 0, the same as an uninterpreted VIN.
		if (!isValid || !interpretVIN())
			return 0;
		
		if (idx >= 0 && idx < 6)
			return vinInfos[idx];
		else
		 return 0;
	}
}

/*
 * Parses a metadata entry of the form "PREFIX-adUnitId" into a numeric vendor code and the rest of
 * the string as the ad unit id. The prefix DFP- maps to 1, FAN- to 2, ADCOLONY- to 3 and
 * FAN_NATIVE- to 4, and any other input gives vendor -1 and a null id. getVendorKey() maps a code
 * back to its prefix.
 */
package com.common.android.ads.platform.multiple;

import android.text.TextUtils;

public class AdUnitEntry {
	private int vendor = -1;
	private String adUnitId = null;
	/**
	 * The index stays -1 unless setIndex() is called; neither constructor sets it.
	 */
	private int index = -1;

	public AdUnitEntry() {
	}

	/**
	 * Example: "DFP-abc" gives vendor 1 and adUnitId "abc"; "XYZ-abc" gives -1 and null.
	 */
	public AdUnitEntry(String vendor_adunit) {
		this.vendor = matchVendor(vendor_adunit);
		this.adUnitId = paraseForAdID(vendor_adunit);
	}

	protected int matchVendor(String vendor_adunit) {
		if (!TextUtils.isEmpty(vendor_adunit)) {
			if (vendor_adunit.startsWith("DFP-")) {
				return 1;
			} else if (vendor_adunit.startsWith("FAN-")) {
				return 2;
			} else if (vendor_adunit.startsWith("FAN_NATIVE-")) {
				return 4;
			} else if (vendor_adunit.startsWith("ADCOLONY-")) {
				return 3;
			}
		}
		// Null, empty and unrecognized input all end here.
		return -1;

	}

	protected String paraseForAdID(String vendor_adunit) {
		if (!TextUtils.isEmpty(vendor_adunit)) {
			if (vendor_adunit.startsWith("DFP-")) {
				// Only the prefix is cut off; surrounding whitespace is kept, so callers trim the
				// entry first.
				return vendor_adunit.substring("DFP-".length());
			} else if (vendor_adunit.startsWith("FAN-")) {
				return vendor_adunit.substring("FAN-".length());
			} else if (vendor_adunit.startsWith("FAN_NATIVE-")) {
				return vendor_adunit.substring("FAN_NATIVE-".length());
			} else if (vendor_adunit.startsWith("ADCOLONY-")) {
				return vendor_adunit.substring("ADCOLONY-".length());
			}
		}
		return null;
	}

	protected String paraseForAppID(String vendor_appid) {
		// App ids use the same prefixed format, so the same parsing applies.
		return paraseForAdID(vendor_appid);
	}

	/**
	 * @return the vendor
	 */
	public int getVendor() {
		return vendor;
	}

	/**
	 * @param vendor the vendor to set
	 */
	public void setVendor(int vendor) {
		this.vendor = vendor;
	}

	/**
	 * @return the adUnitId
	 */
	protected String getAdUnitId() {
		return adUnitId;
	}

	/**
	 * @param adUnitId the adUnitId to set
	 */
	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Gives the same mapping as matchVendor() in a different check order; the order does not
	 * matter because no input matches two prefixes.
	 */
	public static int paraseVendorCode(String vendor_id) {
		if (!TextUtils.isEmpty(vendor_id)) {
			if (vendor_id.startsWith("DFP-")) {
				return 1;
			} else if (vendor_id.startsWith("FAN-")) {
				return 2;
			}else if (vendor_id.startsWith("ADCOLONY-")) {
				return 3;
			}else if(vendor_id.startsWith("FAN_NATIVE-")){
				return 4;
			}
		}
		return -1;

	}

	public static String getVendorKey(int vendor) {
		// Unknown codes, including -1, return an empty string.
		String strRet = "";
		switch (vendor) {
		case 1:
			strRet = "DFP-";
			break;
		case 2:
			strRet = "FAN-";
			break;
		case 3:
			strRet = "ADCOLONY-";
			break;
		case 4:
			strRet = "FAN_NATIVE-";
			break;
		default:
			break;

		}
		return strRet;
	}

}

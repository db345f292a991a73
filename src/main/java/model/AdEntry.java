package model;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the ad exchange's ad list, read through AdListTypeToken.
 */
public class AdEntry {
	public String id;
	public String creativeId;
	public String idSource = "creativeId";
	public String url;
	public String source;
	public String type = "";
	/**
	 * Kept as text in the 0:00:00 form; this default stands when the list gives no duration.
	 */
	public String duration = "0:00:00";
	public List<String> impressionUrls = new ArrayList<>();
	public List<String> errorUrls = new ArrayList<>();
}

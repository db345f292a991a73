package model;

import java.util.List;

/**
 * One entry of the ad exchange's ad list, read through AdListTypeToken.
 */
public class AdEntry {
	public String id;
	public String creativeId;
	public String idSource;
	public String url;
	public String source;
	public String type;
	public String duration;
	public List<String> impressionUrls;
	public List<String> errorUrls;
}

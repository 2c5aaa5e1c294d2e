/*
 * Turns a JSON search reply into a list of hits, each holding only a page number, and serves them
 * by index with bounds checks.
 */
package rmkj.lib.read.epub.search;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RMSpineSearchResult {

	public class RMEPUBSearchResultItem {
		private int page;
		
		public int getPage() {
			return page;
		}
	}
	
	private List<RMEPUBSearchResultItem> searchArray = null;

	/**
	 * A null json leaves the list null, so getCount gives 0 and getItem gives null; a missing
	 * "searchResult" array throws JSONException, and a hit whose "page" is absent or not an int
	 * gets page 0.
	 */
	public RMSpineSearchResult(JSONObject json) throws JSONException {
		if (json == null) {
			return;
		}

		if (searchArray == null) {
			searchArray = new ArrayList<RMEPUBSearchResultItem>();
		}

		JSONArray itemsArray = json.getJSONArray("searchResult");
		for (int i = 0; i < itemsArray.length(); i++) {
			RMEPUBSearchResultItem item = new RMEPUBSearchResultItem();
			JSONObject jsonObject = itemsArray.getJSONObject(i);

			try {
				item.page = jsonObject.getInt("page");
			} catch (Exception e) {
				item.page = 0;
			}
			searchArray.add(item);
		}
	}

	public RMEPUBSearchResultItem getItem(int i) {
		return (searchArray != null && searchArray.size() > i && i >= 0) ? searchArray.get(i) : null;
	}
	
	public int getCount() {
		return searchArray == null ? 0 : searchArray.size();
	}
}

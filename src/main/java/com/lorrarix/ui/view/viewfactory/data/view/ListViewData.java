/*
 * Turns a JSON list message into list-view state: parseData reads the message type, item count and
 * action, builds a TitleInfo from the page and title keys, then passes the "beans" array to the
 * subclass's parseItemData. Missing keys fall back to defaults rather than failing: type -1, count
 * 0, strings null. Because parseTitle runs before parseItemData, a subclass can already read
 * getTitleInfo while parsing its items.
 */
package com.lorrarix.ui.view.viewfactory.data.view;

import com.lorrarix.ui.ViewConstants;
import com.lorrarix.ui.view.viewfactory.data.ViewData;
import com.lorrarix.util.JSONBuilder;
import com.lorrarix.util.LogUtil;

import org.json.JSONArray;

public abstract class ListViewData extends ViewData {
    private TitleInfo titleInfo;
    private int msgType;
    private String action;
    protected int count;
    
	public ListViewData(int layoutId) {
		super(layoutId);
	}
	
	public TitleInfo getTitleInfo () {
		return titleInfo;
	}

	public int getCount() {
		return this.count;
	}
	
	public String getAction() {
		return this.action;
	}
	
	public int getMsgType() {
		return this.msgType;
	}

	public void parseData(String s) {
		JSONBuilder json = new JSONBuilder(s);
		msgType = json.getVal(ViewConstants.KEY_TYPE, Integer.class, -1);
		count = json.getVal("count", Integer.class, 0);
		LogUtil.logd("getListMsgFromJson type " + msgType);
		action = json.getVal(ViewConstants.KEY_ACTION, String.class, null);
		// Null when "beans" is absent, so parseItemData implementations must accept a null array.
		JSONArray beans = json.getVal("beans", JSONArray.class, null);
		parseTitle(json);
		parseItemData(beans);
	}

	public void parseTitle(JSONBuilder json) {
		int curPage = json.getVal("curPage", Integer.class, 0);
		int maxPage = json.getVal("maxPage", Integer.class, 0);
		String prefix = json.getVal("prefix", String.class, null);
		String titlefix = json.getVal("titlefix", String.class, null);
		String aftfix = json.getVal("aftfix", String.class, null);
		String city = json.getVal("city", String.class, null);
		String midfix = json.getVal("midfix", String.class, null);
		String prevPage = json.getVal("prevPage", String.class, null);
		String nextPage = json.getVal("nextPage", String.class, null);
		// A new TitleInfo replaces the old one on each parse, so values from an earlier message
		// never carry over.
		titleInfo = new TitleInfo();
		titleInfo.prefix = prefix;
		titleInfo.aftfix = aftfix;
		titleInfo.cityfix = city;
		titleInfo.curPage = curPage;
		titleInfo.titlefix = titlefix;
		titleInfo.midfix = midfix;
		titleInfo.maxPage = maxPage;
		titleInfo.nextPage = nextPage;
		titleInfo.prevPage = prevPage;
		titleInfo.tip = json.getVal("tips", String.class, null);
	}

	public abstract void parseItemData(JSONArray jsonArray);
	
	public static class TitleInfo {
		public int maxPage;
		public int curPage;
		public String prefix;
		public String aftfix;
		public String cityfix;
		public String titlefix;
		public String tip;
		public String midfix;
		public String nextPage;
		public String prevPage;
		/**
		 * Not set by parseTitle; it stays false unless other code sets it.
		 */
		public boolean hideDrawable;
	}

}

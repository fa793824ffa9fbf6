/*
 * Abstract list view that keeps the current and maximum page numbers for subclasses, which
 * implement paging, item selection and progress updates.
 */
package com.lorrarix.ui.view.viewfactory.view;

import com.lorrarix.ui.view.viewfactory.MsgViewBase;

public abstract class IListView extends MsgViewBase {
    public int mCurPage;
    public int mMaxPage;

    public abstract void snapPage(boolean isNext);
    public abstract void updateItemSelect(int index);
    /**
     * 更新进度条
     */
    public abstract void updateProgress(int count,int index);
    
    public int getCurPage() {
		return mCurPage;
	}
    
    public int getMaxPage() {
		return mMaxPage;
	}
}

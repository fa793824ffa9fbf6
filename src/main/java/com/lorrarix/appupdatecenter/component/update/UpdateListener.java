/*
 * Receives the single UpdateResult produced when an update pass ends.
 */
package com.lorrarix.appupdatecenter.component.update;

import com.lorrarix.appupdatecenter.bean.UpdateResult;

public interface UpdateListener {

    void onComplete(UpdateResult result);

}

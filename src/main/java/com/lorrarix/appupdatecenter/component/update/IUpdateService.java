/*
 * Entry point that runs one update pass and reports to a listener.
 */
package com.lorrarix.appupdatecenter.component.update;

/**
 * 完成app更新
 */
public interface IUpdateService {

    void update(UpdateListener listener);
}

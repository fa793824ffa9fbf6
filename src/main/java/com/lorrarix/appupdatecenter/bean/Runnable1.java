/*
 * Abstract Runnable holding one parameter, set at construction and replaceable through update.
 */
package com.lorrarix.appupdatecenter.bean;

public abstract class Runnable1<T1> implements Runnable {

    protected T1 mP1;

    public Runnable1(T1 p1) {
        mP1 = p1;
    }

    public void update(T1 p1) {
        this.mP1 = p1;
    }
}

/*
 * One-method callback interface: complete() takes no arguments and returns nothing.
 */
package com.jalsarex.promotion;

public interface AdsKillerListener {
    void complete();
}

/*
 * Holds sixteen integer values as static fields, which callers read by name without creating an
 * instance.
 */
package com.moloco.sdk;

public abstract class B {
    /**
     * No field here is final, so an assignment anywhere changes what later readers get; the values
     * increase in declaration order.
     */
    public static int a = 2131230933;
    public static int b = 2131231037;
    public static int c = 2131231039;
    public static int d = 2131231040;
    public static int e = 2131231041;
    public static int f = 2131231043;
    public static int g = 2131231202;
    public static int h = 2131231203;
    public static int i = 2131231204;
    public static int j = 2131231207;
    public static int k = 2131231209;
    public static int l = 2131231210;
    public static int m = 2131231211;
    public static int n = 2131231212;
    public static int o = 2131231214;
    public static int p = 2131231215;
}

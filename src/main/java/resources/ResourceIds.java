/*
 * Exposes a single non-final static integer, resId, which callers read without an instance.
 */
package resources;

public abstract class ResourceIds {
    public static int resId = 2131231218;
}
